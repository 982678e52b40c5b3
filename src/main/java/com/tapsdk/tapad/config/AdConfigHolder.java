/*
 * A process-wide singleton. AdRequestLoader stores the server URL here, and every other getter
 * reads the latest config answer from ConfigCache on each call, so values change as soon as a new
 * answer is kept.
 */
package com.tapsdk.tapad.config;

import com.tapsdk.tapad.internal.config.ConfigCache;
import com.tapsdk.tapad.model.entities.AdConfiguration;

/**
 * The ad server's address and the SDK settings from its config.
 */
public class AdConfigHolder {
    private static final AdConfigHolder INSTANCE = new AdConfigHolder();
    /**
     * volatile, so a URL set on one thread is seen by readers on other threads.
     */
    private volatile String serverUrl;

    public static AdConfigHolder getInstance() {
        return INSTANCE;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /** Milliseconds; 0 when the server set none. */
    public long getSplashTimeout() {
        return ConfigCache.get().optLong("splashTimeout");
    }

    public AdConfiguration getConfiguration() {
        return new AdConfiguration(ConfigCache.get());
    }

    public String getBackgroundImageUrl() {
        // optString gives an empty string when the key is absent.
        return ConfigCache.get().optString("backgroundImageUrl");
    }

    public String getSplashImageUrl() {
        return ConfigCache.get().optString("splashImageUrl");
    }
}
