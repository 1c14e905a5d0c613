package com.renverix.nctdream.bom;

import java.util.Locale;

/**
 * Formats a playback time for the player's time labels: "m:ss" below an hour, "h:mm:ss" from an
 * hour on. For example 65000 ms gives "1:05" and 3723000 ms gives "1:02:03".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String formatTime(int millis) {
        // Negative times show as 0:00. The part under a second is dropped, so 1999 ms shows as
        // 0:01.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
