/*
 * Keeps one process-wide map from each ApkDownloader's download tag to a weak reference, so a tag
 * carried by a notification action leads back to its downloader without the map keeping that
 * downloader in memory.
 */
package com.tapsdk.tapad.internal.download;

import com.tapsdk.tapad.internal.ApkDownloader;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running APK downloads by their task tag, so that the notification's actions reach them.
 */
public class DownloadListenerRegistry {
    private static final DownloadListenerRegistry INSTANCE = new DownloadListenerRegistry();
    private final Map<Object, WeakReference<ApkDownloader>> downloaders = new ConcurrentHashMap<>();

    public static DownloadListenerRegistry getInstance() {
        return INSTANCE;
    }

    public void register(ApkDownloader downloader) {
        // A later downloader with an equal tag replaces the earlier one.
        downloaders.put(downloader.getDownloadTag(), new WeakReference<>(downloader));
    }

    /** Null when no download has the tag. */
    public ApkDownloader find(Object tag) {
        // The tag is checked first because ConcurrentHashMap rejects a null key.
        WeakReference<ApkDownloader> ref = tag == null ? null : downloaders.get(tag);
        // Also null once the downloader has been collected, though its entry stays in the map.
        return ref == null ? null : ref.get();
    }
}
