package com.dranelix.LaguGigiMp3Offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not rebuilt here: it loads no ad and leaves the
 * ad container empty.
 */
final class AdHelper {

    private AdHelper() {}

    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void resume() {
    }
}
