/*
 * Wraps an empty marker interface that types onInfoReady's start information.
 */
package com.tapsdk.tapad.internal.download.callback.listener.assist;

public class ListenerAssist {
    /** What the engine tells of the start of a download. */
    public interface Listener {
    }
}
