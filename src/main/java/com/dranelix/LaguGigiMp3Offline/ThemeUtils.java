/*
 * Reads colours and resource ids from theme attributes, either from a context's own theme or from
 * a theme built by getThemeFromRes. Each colour read takes a one-entry TypedArray and recycles it
 * in a finally block, so the array is released even when getColor throws. The icon colour getters
 * read from a given theme; the secondary colour falls back to the primary one passed in.
 */
package com.dranelix.LaguGigiMp3Offline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
final class ThemeUtils {

    private ThemeUtils() {}

    static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // An unset attribute gives -1, which as an ARGB int is opaque white, so a caller
            // cannot tell it from a real white.
            return values.getColor(0, -1);
        }
        finally {
            values.recycle();
        }
    }

    /** The resource id the attribute points at, or 0 when it is not set. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references down to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Resources.Theme getThemeFromRes(Context context, int res) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts as a copy of the context's theme; forcing the style then overrides
        // attributes it already sets.
        theme.setTo(context.getTheme());
        theme.applyStyle(res, true);
        return theme;
    }

    static int getPrimaryIconColor(Resources.Theme theme) {
        return themeColor(theme, android.R.attr.textColorPrimary, -1);
    }

    static int getSecondaryIconColor(Resources.Theme theme, int primary) {
        return themeColor(theme, android.R.attr.textColorSecondary, primary);
    }

    private static int themeColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        }
        finally {
            values.recycle();
        }
    }
}
