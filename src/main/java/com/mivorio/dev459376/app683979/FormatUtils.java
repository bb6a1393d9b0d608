package com.mivorio.dev459376.app683979;

import android.content.Context;
import android.text.format.Formatter;

final class FormatUtils {

    private FormatUtils() {
    }

    /** "m:ss" or "h:mm:ss" of a time in ms */
    static String formatTime(int millis) {
        return formatDuration(millis / 1000);
    }

    /** "m:ss" or "h:mm:ss" of a length in seconds */
    static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }

    static String formatDownloadProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    static String formatDownloadBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in KiB, to fit a progress bar */
    static int scaleBytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
