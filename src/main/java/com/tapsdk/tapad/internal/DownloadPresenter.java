/*
 * Drives one ad's APK through download and install for its button. dispatch turns request events
 * into download, install or cancel, and an ApkDownloader does the download and reports back
 * through an anonymous listener. Each change reaches the DownloadListener as onStateChanged, then
 * the specific callback. State and progress are volatile, so the getters see the latest write from
 * the downloader's callbacks on whatever thread those run. A ReleaseEvent should come last: it
 * drops the listener, and later steps still run but tell no one.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tapsdk.tapad.internal.utils.AppIconUtils;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

/**
 * The download and install of an app ad's APK, behind its button: requests come in through
 * dispatch, and the listener hears each step.
 */
public class DownloadPresenter {

    /**
     * DEFAULT, COMPLETE and ERROR all let a new download start; only STARTED makes download
     * refuse.
     */
    public enum DownloadState {
        DEFAULT,
        STARTED,
        COMPLETE,
        ERROR
    }

    public interface DownloadListener {
        default void onDownloadStart() {
        }

        default void onProgressUpdate(int progress) {
        }

        default void onDownloadComplete() {
        }

        default void onDownloadError() {
        }

        /** The download was stopped, from the notification or for lack of progress. */
        default void onDownloadPause() {
        }

        default void onDownloadCancel() {
        }

        /** Back to DEFAULT after a cancel. */
        default void onReset() {
        }

        default void onInstallSuccess() {
        }

        default void onInstallFail() {
        }

        default void onStateChanged() {
        }
    }

    public static class RetryDownloadRequest extends DownloadEvent {
        public RetryDownloadRequest(AdInfo adInfo) {
            super(adInfo);
        }
    }

    public static class DownloadRequest extends DownloadEvent {
        public DownloadRequest(AdInfo adInfo) {
            super(adInfo);
        }
    }

    public static class InstallRequest extends DownloadEvent {
        public InstallRequest(AdInfo adInfo) {
            super(adInfo);
        }
    }

    public static class CancelRequest extends DownloadEvent {
        public CancelRequest() {
            super(null);
        }
    }

    private final Context context;
    private DownloadListener listener;
    private ApkDownloader downloader;
    private volatile DownloadState state = DownloadState.DEFAULT;
    private volatile int progress;

    public DownloadPresenter(Context context, DownloadListener listener) {
        // The application context is kept, so the presenter holds no Activity, and installApk adds
        // FLAG_ACTIVITY_NEW_TASK to suit it.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public DownloadState getDownloadState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    /** Events this presenter does not know, such as the reward presenter's, are ignored. */
    public void dispatch(PresenterEvent event) {
        // A retry and a first download take the same path; the installed-app and STARTED checks in
        // download decide what happens.
        if (event instanceof RetryDownloadRequest || event instanceof DownloadRequest) {
            download(((DownloadEvent) event).adInfo);
        } else if (event instanceof InstallRequest) {
            install(((DownloadEvent) event).adInfo);
        } else if (event instanceof CancelRequest) {
            cancel();
        } else if (event instanceof ReleaseEvent) {
            // The listeners are dropped, but no cancel is sent, so a running download carries on.
            listener = null;
            if (downloader != null) {
                downloader.clearListener();
            }
        }
    }

    private void download(AdInfo adInfo) {
        if (AppIconUtils.isAppInstalled(context, adInfo.appInfo.packageName)) {
            AppIconUtils.openApp(context, adInfo.appInfo.packageName);
            return;
        }
        // A second request while one runs is dropped, so repeated taps cannot start two downloads.
        if (state == DownloadState.STARTED) {
            return;
        }
        // Each download puts a fresh ApkDownloader in the field, so cancel and release act on the
        // latest one.
        downloader = new ApkDownloader(context, adInfo, 1);
        downloader.setListener(new ApkDownloader.ApkDownloadListener() {
            @Override
            public void onProgress(int value) {
                progress = value;
                if (listener != null) {
                    listener.onProgressUpdate(value);
                }
            }

            @Override
            public void onError(int errorCode, Exception exception) {
                // Code 4: the task was canceled, by the notification's pause or for lack of progress.
                setState(errorCode == 4 ? DownloadState.DEFAULT : DownloadState.ERROR);
                // Code 4 lands in DEFAULT so the next request downloads again: a notification
                // pause gives onStateChanged, then onDownloadPause, and a later tap builds a new
                // ApkDownloader.
                if (listener != null) {
                    if (errorCode == 4) {
                        listener.onDownloadPause();
                    } else {
                        listener.onDownloadError();
                    }
                }
            }

            @Override
            public void onComplete(File file) {
                // Progress is set to 100 before setState, so a listener reading getProgress in
                // onStateChanged already sees it.
                progress = 100;
                setState(DownloadState.COMPLETE);
                if (listener != null) {
                    listener.onDownloadComplete();
                }
            }
        });
        // Progress and state are reset before startDownload, so a progress callback that
        // startDownload brings on is not overwritten by this reset.
        progress = 0;
        setState(DownloadState.STARTED);
        if (listener != null) {
            listener.onDownloadStart();
        }
        downloader.startDownload();
    }

    private void install(AdInfo adInfo) {
        if (AppIconUtils.isAppInstalled(context, adInfo.appInfo.packageName)) {
            AppIconUtils.openApp(context, adInfo.appInfo.packageName);
            return;
        }
        // onInstallSuccess means the installer was opened on the file, not that the app is
        // installed.
        boolean installing = installApk(context, ApkDownloader.getApkFile(context, adInfo));
        if (listener != null) {
            if (installing) {
                listener.onInstallSuccess();
            } else {
                listener.onInstallFail();
            }
        }
    }

    private void cancel() {
        if (downloader != null) {
            // State and progress are reset here, and onDownloadCancel then onReset are told,
            // without waiting on what the downloader reports.
            downloader.clearListener();
            downloader.cancel();
        }
        progress = 0;
        setState(DownloadState.DEFAULT);
        if (listener != null) {
            listener.onDownloadCancel();
            listener.onReset();
        }
    }

    private void setState(DownloadState newState) {
        // Each path above calls this before its specific callback, so onStateChanged comes first.
        state = newState;
        if (listener != null) {
            listener.onStateChanged();
        }
    }

    /** Opens the package installer on the APK through TapADFileProvider; false without a file. */
    public static boolean installApk(Context context, File apk) {
        if (apk == null || !apk.exists()) {
            return false;
        }
        Uri uri = TapADFileProvider.getUriForFile(context, "com.tapsdk.tapad.fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the context may be an application or receiver context, and
        // the read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
        return true;
    }
}
