/*
 * Reads device state: whether an active network is connected, the free and total bytes of the data
 * partition, and manufacturer checks that select vendor-specific behaviour.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class DeviceUtil {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline rather than failing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** {free bytes, total bytes} of the data partition. */
    public static long[] getStorageSizes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The free value is the bytes available to apps, which can be less than the partition's
        // free blocks.
        return new long[]{stat.getAvailableBytes(), stat.getTotalBytes()};
    }

    /** Devices whose notifications do not show custom content views. */
    public static boolean isRestrictedDevice() {
        // Compared with Build.MANUFACTURER, ignoring case.
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSmartIdReportVendor() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
