/*
 * Holds only the ApkDownloadType enum that ApkUrlInfo picks from defaultDownload.
 */
package com.tapsdk.tapad.model.entities;

public class TapAdResp {
    public enum ApkDownloadType {
        ApkDownloadType_default,
        ApkDownloadType_other
    }
}
