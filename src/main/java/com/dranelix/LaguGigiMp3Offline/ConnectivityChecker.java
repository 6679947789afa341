package com.dranelix.LaguGigiMp3Offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. Its callers have no Context at hand, so it keeps the
 * application's, handed over where the app starts (the cache service's onCreate).
 */
final class ConnectivityChecker {

    private static volatile Context appContext;

    private ConnectivityChecker() {}

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected()
                && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
