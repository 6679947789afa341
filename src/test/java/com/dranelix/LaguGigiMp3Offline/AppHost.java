package com.dranelix.LaguGigiMp3Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of Android for the tests: binds the app's services as the system would, and
 * hands the intents the app starts to one live instance of each service.
 */
final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AppHost() {
        // Static state outlives a test: drop the broadcast receivers, cache maps and playlist of
        // earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMap", null);
        Audio619321_PlaylistManager.setCurrentPlaylist(null);
        bindable(AudioService.class, null, "com.dranelix.LaguGigiMp3Offline.audio.action.START",
                "com.dranelix.LaguGigiMp3Offline.audio.action.PLAY");
        bindable(AudioCacheService.class, null, AudioCacheService.ACTION_START);
    }

    /** Lets the app bind the service with intents of these actions (null: no action). */
    private <T extends Service> void bindable(Class<T> type, String... actions) {
        ComponentName component = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, component, service(type).onBind(intent));
        }
    }

    /** The live instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Writes the screen's saved playlist file, as the playlist manager saves it, holding these
     * items under the bundled list's id; the screen then loads it at launch.
     */
    Playlist writeSavedPlaylist(AudioItem... items) {
        Playlist.Expander expander = new Playlist.Expander(app);
        expander.ownerClass = Audio619321.class.getName();
        expander.path = "Audio619321/playlist_0";
        Playlist playlist = expander.build();
        playlist.items = new ArrayList<>(Arrays.asList(items));
        playlist.shuffle();
        try {
            new Playlist.Loader(playlist).saveToFile(app, "Audio619321_playlist.json");
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return playlist;
    }

    ActivityController<Audio619321> launch(Intent intent) {
        ActivityController<Audio619321> controller =
                Robolectric.buildActivity(Audio619321.class, intent).setup();
        settle();
        return controller;
    }

    ActivityController<Audio619321> launch() {
        return launch(new Intent(app, Audio619321.class));
    }

    /**
     * Delivers every intent the app has started to its service, lets the services' worker
     * threads finish, and runs what they posted to the main thread, until nothing is left.
     */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = service(serviceClass(intent));
            service.onStartCommand(intent, 0, ++startId);
            idleWorker(service);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void idleWorker(Service service) {
        if (!(service instanceof IntentService)) {
            return;
        }
        try {
            Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
            looperField.setAccessible(true);
            shadowOf((Looper) looperField.get(service)).idle();
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
