/*
 * Holds the two values every request needs; mServerUrl is the base that /ad, /reward and /record
 * are appended to.
 */
package com.tapsdk.tapad;

/**
 * The app's media id and the address of the ad server, e.g. "http://127.0.0.1:8080".
 */
public class TapAdConfig {
    public final long mMediaId;
    public final String mServerUrl;

    public TapAdConfig(long mediaId, String serverUrl) {
        mMediaId = mediaId;
        mServerUrl = serverUrl;
    }
}
