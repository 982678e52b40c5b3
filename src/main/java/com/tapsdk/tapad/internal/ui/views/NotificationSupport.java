/*
 * Supplies prepareChannels, an empty call made before the download channel is created.
 */
package com.tapsdk.tapad.internal.ui.views;

public final class NotificationSupport {

    // No-op.
    public static void prepareChannels() {
    }
}
