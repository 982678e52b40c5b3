/*
 * Parses one APK download link from a JSON object: its URL, its expire value and its download
 * type, which is the default type unless defaultDownload is explicitly false.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

public class ApkUrlInfo {
    public String url;
    /** Seconds; see ApkDownloader for relative values. */
    public long expire;
    public TapAdResp.ApkDownloadType apkDownloadType;

    public ApkUrlInfo(JSONObject o) {
        url = o.optString("url");
        expire = o.optLong("expire");
        apkDownloadType = o.optBoolean("defaultDownload", true) ? TapAdResp.ApkDownloadType.ApkDownloadType_default : TapAdResp.ApkDownloadType.ApkDownloadType_other;
    }
}
