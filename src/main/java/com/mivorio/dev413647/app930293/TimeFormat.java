package com.mivorio.dev413647.app930293;

import java.util.Locale;

/** Track times for display. */
public final class TimeFormat {
    /** "m:ss" below an hour, "h:mm:ss" from an hour on. */
    public static String format(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
