/*
 * Pairs an ad with the path of its downloaded APK file; both fields are final and set only by the
 * constructor.
 */
package com.tapsdk.tapad.model.entities;

/**
 * An app that was downloaded and not yet installed, with its APK path ("" when there is none).
 */
public class UninstalledAdInfo {
    public final AdInfo adInfo;
    public final String apkFilePath;

    public UninstalledAdInfo(AdInfo adInfo, String apkFilePath) {
        this.adInfo = adInfo;
        this.apkFilePath = apkFilePath;
    }
}
