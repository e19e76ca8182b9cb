package com.mivorio.dev325277.app455805;

import java.util.Locale;

/**
 * Formats playing times.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    // Milliseconds as minutes and seconds, e.g. 75000 -> "1:15" and 3725000 -> "62:05".
    static String format(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
