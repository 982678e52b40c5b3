/*
 * Wraps the NotificationChannel constructor in one static call, used by
 * DownloadNotificationManager to create its channel.
 */
package com.tapsdk.tapad.internal.ui.views;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {

    public static NotificationChannel createChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }
}
