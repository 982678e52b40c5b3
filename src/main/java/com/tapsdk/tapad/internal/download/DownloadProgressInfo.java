/*
 * Counts the bytes handed to add and divides them by the time since this object was made.
 */
package com.tapsdk.tapad.internal.download;

import java.util.Locale;

/**
 * The speed of a download since it started.
 */
public class DownloadProgressInfo {
    private final long startTime = System.currentTimeMillis();
    private long bytes;

    void add(long count) {
        bytes += count;
    }

    /** Bytes per second. */
    public long getSpeed() {
        // At least 1 ms, so a reading right after creation never divides by zero; 3,000,000 bytes
        // after 1500 ms gives 2,000,000 B/s.
        long elapsed = Math.max(System.currentTimeMillis() - startTime, 1);
        return bytes * 1000 / elapsed;
    }

    public String getSpeedText() {
        long speed = getSpeed();
        // 1,572,864 B/s prints as 1.5 MB/s; Locale.US keeps the decimal separator a dot on every
        // device.
        if (speed >= 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB/s", speed / 1024f / 1024f);
        }
        if (speed >= 1024) {
            return String.format(Locale.US, "%.1f KB/s", speed / 1024f);
        }
        return speed + " B/s";
    }
}
