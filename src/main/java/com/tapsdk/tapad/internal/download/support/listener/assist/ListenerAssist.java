/*
 * Holds ResumeCause, which implements the callback package's Listener so that it can be handed to
 * onInfoReady.
 */
package com.tapsdk.tapad.internal.download.support.listener.assist;

public class ListenerAssist {
    /** Why a download starts where it does. */
    public enum ResumeCause implements com.tapsdk.tapad.internal.download.callback.listener.assist.ListenerAssist.Listener {
        NEW_FILE,
        FROM_BREAKPOINT
    }
}
