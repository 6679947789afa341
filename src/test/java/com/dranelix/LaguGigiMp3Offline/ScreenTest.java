/*
 * Drives the main player screen through Robolectric and checks what it shows and remembers. Each
 * test starts the activity through the shared host. It then acts the way a user would, by clicking
 * views, picking toolbar menu items or calling context menu callbacks. Finally it reads back view
 * text, button tints, drawables, toasts and started intents. Several tests destroy the activity
 * and launch a new one, or recreate it from a saved Bundle, to prove that shuffle mode, repeat
 * mode, the status text and the refresh spinner survive.
 */
package com.dranelix.LaguGigiMp3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    /**
     * The toolbar with id action_bar holds the options menu, so the menu items are looked up
     * there.
     */
    static Menu menu(Audio619321 activity) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    static void select(Audio619321 activity, int itemId) {
        // This fires the item's action as a tap would, going through the activity's options item
        // handling.
        menu(activity).performIdentifierAction(itemId, 0);
    }

    private static String text(Audio619321 activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Starts the app as its launcher does and prints what the screen shows. */
    @Test
    public void screenOpensWithBundledTracks() {
        Audio619321 activity = host.launch().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // RecyclerView creates row views only during layout, so without measure and layout
        // getChildCount() would stay 0.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        System.out.println("Title: " + activity.getTitle());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = recycler.getChildAt(i).findViewById(R.id.item_title);
            System.out.println("Row " + i + ": " + title.getText());
        }
        assertEquals("Mp3 Offline", activity.getTitle().toString());
        // With nothing saved, the list shows three bundled rows, and the third one is titled Tone.
        assertEquals(3, recycler.getChildCount());
        assertEquals("Tone", ((TextView) recycler.getChildAt(2).findViewById(R.id.item_title)).getText());
        // Nothing has started playing yet, so both time labels read 0:00 and no title is set.
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals("No track", text(activity, R.id.track_title));
    }

    @Test
    public void shuffleSwitchesTintsToastsAndIsKept() {
        ActivityController<Audio619321> controller = host.launch();
        Audio619321 activity = controller.get();
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        // This is the tint of the button in its off state, used as the baseline for later
        // comparisons.
        ColorFilter offTint = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(offTint, shuffle.getColorFilter());
        // The menu is rebuilt and the main looper idled so that the check marks reflect the mode
        // the button just set.
        activity.invalidateOptionsMenu();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());

        // The menu items set the mode directly, and the button tint follows them back to the off
        // tint.
        select(activity, R.id.shuffle_mode_off);
        assertEquals(offTint, shuffle.getColorFilter());
        select(activity, R.id.shuffle_mode_on);
        // Shuffle is left on and the activity torn down, so the next launch must read the mode
        // back from storage.
        controller.pause().stop().destroy();

        Audio619321 next = host.launch().get();
        assertNotEquals(offTint, ((ImageButton) next.findViewById(R.id.indicator_shuffle)).getColorFilter());
        activity.invalidateOptionsMenu();
        assertTrue(menu(next).findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu(next).findItem(R.id.shuffle_mode_off).isChecked());
    }

    private static int repeatIcon(Audio619321 activity) {
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // Robolectric's shadow bitmap records which drawable resource it was decoded from, which
        // identifies the icon now shown.
        return shadowOf(((BitmapDrawable) repeat.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void repeatCyclesWithIconsAndToastsAndIsKept() {
        ActivityController<Audio619321> controller = host.launch();
        Audio619321 activity = controller.get();
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        ColorFilter offTint = repeat.getColorFilter();
        // Each click moves the repeat mode one step: off, then single, then all, then off again. A
        // toast names each new mode.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(activity));
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon(activity));
        // Both single and all use the tint that means on; only off goes back to the baseline tint.
        assertNotEquals(offTint, repeat.getColorFilter());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(offTint, repeat.getColorFilter());

        // Picking single from the menu switches the icon without a toast check. The test then
        // leaves the mode at all before tearing down.
        select(activity, R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(activity));
        select(activity, R.id.repeat_mode_all);
        controller.pause().stop().destroy();

        Audio619321 next = host.launch().get();
        next.invalidateOptionsMenu();
        shadowOf(next.getMainLooper()).idle();
        assertTrue(menu(next).findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon(next));
    }

    private static String sharedText(Audio619321 activity) {
        // Each call removes the next started intent, so every share must be read exactly once and
        // in order.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTrackOrScreenText() {
        // Album, artist and year are set on the first item so the shared text puts them in
        // parentheses after the title.
        AudioItem song = new AudioItem("http://localhost/song.mp3", "Song", null, AudioItem.Source.REMOTE);
        song.album = "Album";
        song.artist = "Band";
        song.year = "2020";
        host.writeSavedPlaylist(song, new AudioItem("http://localhost/b.mp3", "B", null, AudioItem.Source.REMOTE));
        Audio619321 activity = host.launch().get();

        // With no track playing, the toolbar share sends a line built from the app title.
        select(activity, R.id.share);
        assertEquals("Listening to Mp3 Offline", sharedText(activity));

        // The item id is the row index, and group 4 selects the row's share entry. This shares row
        // 0 even though nothing is playing.
        RoboMenuItem shareRow = new RoboMenuItem(0);
        shareRow.setGroupId(4);
        activity.onContextItemSelected(shareRow);
        assertEquals("Listening to Song (Album, Band, 2020) http://localhost/song.mp3", sharedText(activity));

        // Every media source reports a duration of 5000 ms with no preparation delay, so clicking
        // a row can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1)
                .itemView.performClick();
        host.settle();
        // B is now the current track, and it has no album, artist or year, so only its title and
        // url follow the prefix.
        select(activity, R.id.share);
        assertEquals("Listening to B http://localhost/b.mp3", sharedText(activity));
    }

    @Test
    public void gotoCurrentTrackTellsThereIsNone() {
        Audio619321 activity = host.launch().get();
        // The screen starts with nothing playing, so jumping to the current track only shows a
        // toast.
        select(activity, R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsStatusTextSpinnerAndModes() {
        host.writeSavedPlaylist(new AudioItem("a.mp3", "A", null, AudioItem.Source.ASSET));
        ActivityController<Audio619321> controller = host.launch();
        Audio619321 activity = controller.get();
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        ColorFilter offTint = shuffle.getColorFilter();
        shuffle.performClick();
        // The error broadcast's message replaces the track title in the status area.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.dranelix.LaguGigiMp3Offline.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.dranelix.LaguGigiMp3Offline.extra.ERROR_MESSAGE", "Cannot play"));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Cannot play", text(activity, R.id.track_title));
        // The playlist manager is busy expanding when the screen is recreated.
        activity.getSharedPreferences("com.dranelix.LaguGigiMp3Offline.Audio619321.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();

        Bundle state = new Bundle();
        // The state saved here is handed to the new activity, as Android does when it recreates a
        // screen.
        controller.pause().stop().saveInstanceState(state).destroy();
        ActivityController<Audio619321> recreated = Robolectric.buildActivity(Audio619321.class).create(state);
        // The error text is already back right after create(), before start or resume.
        assertEquals("Cannot play", text(recreated.get(), R.id.track_title));
        recreated.start().postCreate(state).resume().visible();
        shadowOf(activity.getMainLooper()).idle();
        // Because the stored status is EXPANDING, the rebuilt menu shows the refresh item expanded
        // as a busy indicator.
        assertTrue(menu(recreated.get()).findItem(R.id.refresh).isActionViewExpanded());
        assertNotEquals(offTint, ((ImageButton) recreated.get().findViewById(R.id.indicator_shuffle)).getColorFilter());
    }
}
