/*
 * Routes the download notification's broadcasts by action and extras, finding the running
 * ApkDownloader through DownloadListenerRegistry by the "download_task_tag" extra.
 */
package com.tapsdk.tapad.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tapsdk.tapad.internal.download.DownloadListenerRegistry;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

/**
 * The download notification's actions and the finished download: pause and delete stop the
 * download, resume runs it again or installs a finished file; the finished broadcast is left to the
 * screen that started the download, which installs.
 */
public class ApkNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The lookup comes first because pause, delete and resume all act on this downloader;
        // every branch that uses it allows for null.
        ApkDownloader downloader = DownloadListenerRegistry.getInstance().find(intent.getStringExtra("download_task_tag"));
        if ("notificaton_pause".equals(action) || "notificaton_delete".equals(action)) {
            if (downloader != null) {
                downloader.cancel();
            }
        } else if (intent.hasExtra("download_result")) {
            // The finished download: the screen that started it installs on onDownloadComplete.
        } else if (intent.getIntExtra("success", -1) == 0) {
            // A "success" extra of 0 installs; the default of -1 keeps an intent without the extra
            // out of this branch.
            install(context, intent);
        } else if (downloader != null) {
            downloader.startDownload();
        } else {
            // With no downloader for the tag, a resume rebuilds one from the "ad" parcel and
            // starts it; without that parcel nothing happens.
            AdInfo ad = intent.getParcelableExtra("ad");
            if (ad != null) {
                new ApkDownloader(context, ad, 1).startDownload();
            }
        }
    }

    private void install(Context context, Intent intent) {
        // Without a "filePath" extra nothing is installed; installApk also returns false for a
        // file that is not there.
        String path = intent.getStringExtra("filePath");
        if (path != null) {
            DownloadPresenter.installApk(context, new File(path));
        }
    }
}
