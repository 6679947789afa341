/*
 * Formats play times as minutes and zero-padded seconds; negative input shows 0:00, and minutes
 * never roll over into hours.
 */
package com.dranelix.LaguGigiMp3Offline;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {}

    /** Formats milliseconds as "M:SS"; 75000 gives "1:15". */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
