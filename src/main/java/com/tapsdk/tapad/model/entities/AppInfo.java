/*
 * Parses an app ad's app details from JSON, including its icon image and an ordered list of APK
 * links built through ApkUrlInfo. Absent strings read as empty and absent numbers as 0.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AppInfo {
    public enum ApkVerifyType {
        APK_VERIFY_TYPE_VERIFY,
        APK_VERIFY_TYPE_NOT_VERIFY
    }

    public String appName;
    public String packageName;
    public ImageInfo appIconImage;
    public String appDescUrl;
    public String appPrivacyPolicy;
    public String appPermissionsLink;
    public String appVersion;
    public String appDeveloper;
    public float tapScore;
    /** Bytes. */
    public long apkSize;
    /** The size as shown, e.g. "12.3MB". */
    public String appSize;
    public String apkMd5;
    public ApkVerifyType apkVerifyType;
    public List<ApkUrlInfo> apkUrls = new ArrayList<>();

    public AppInfo(JSONObject o) {
        appName = o.optString("appName");
        packageName = o.optString("packageName");
        // The icon is always built, from whatever AdInfo.object returns for appIconImage.
        appIconImage = new ImageInfo(AdInfo.object(o, "appIconImage"));
        appDescUrl = o.optString("appDescUrl");
        appPrivacyPolicy = o.optString("appPrivacyPolicy");
        appPermissionsLink = o.optString("appPermissionsLink");
        appVersion = o.optString("appVersion");
        appDeveloper = o.optString("appDeveloper");
        // tapScore becomes 0 when it is absent or not a number.
        tapScore = (float) o.optDouble("tapScore", 0);
        apkSize = o.optLong("apkSize");
        appSize = o.optString("appSize");
        apkMd5 = o.optString("apkMd5");
        // Verification is on by default: only an explicit apkVerify of false selects NOT_VERIFY.
        apkVerifyType = o.optBoolean("apkVerify", true) ? ApkVerifyType.APK_VERIFY_TYPE_VERIFY : ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY;
        JSONArray urls = o.optJSONArray("apkUrls");
        // A missing apkUrls array leaves the list empty; otherwise the links keep the server's
        // order.
        for (int i = 0; urls != null && i < urls.length(); i++) {
            apkUrls.add(new ApkUrlInfo(urls.optJSONObject(i)));
        }
    }
}
