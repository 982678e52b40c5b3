/*
 * Maps media ids to AdEventListener callbacks in one static thread-safe map, so any code holding
 * an id can set, look up or drop them.
 */
package com.tapsdk.tapad.internal;

import java.util.concurrent.ConcurrentHashMap;

public class AdDownloadRegistry {
    private static final ConcurrentHashMap<Integer, AdEventListener> listeners = new ConcurrentHashMap<>();
    public static AdEventListener getListener(Integer mediaId) {
        return listeners.get(mediaId);
    }

    /**
     * A second put for the same id replaces the first; ConcurrentHashMap rejects a null id or
     * listener with NullPointerException.
     */
    public static void putListener(Integer mediaId, AdEventListener listener) {
        listeners.put(mediaId, listener);
    }

    public static void removeListener(Integer mediaId) {
        listeners.remove(mediaId);
    }

    public interface AdEventListener {
        void onAdShow();

        void onAdClose();

        void onError(Throwable throwable);
    }
}
