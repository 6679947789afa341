package com.dranelix.LaguGigiMp3Offline;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /** Starts the app as its launcher does and prints what the screen shows. */
    @Test
    public void screenOpensWithBundledTracks() {
        AppHost host = new AppHost();
        Audio619321 activity = host.launch().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        System.out.println("Title: " + activity.getTitle());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = recycler.getChildAt(i).findViewById(R.id.item_title);
            System.out.println("Row " + i + ": " + title.getText());
        }
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void savedPlaylistIsLoadedAtLaunch() {
        AppHost host = new AppHost();
        host.writeSavedPlaylist(new AudioItem("http://localhost/a.mp3", "Remote A", null, AudioItem.Source.REMOTE));
        Audio619321 activity = host.launch().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals("Remote A", ((PlaylistAdapter) recycler.getAdapter()).getItem(0).title);
    }
}
