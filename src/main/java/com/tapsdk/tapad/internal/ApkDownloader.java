/*
 * Downloads an ad's APK into a shared external cache directory, trying the ad's URLs in order
 * until an unexpired one finishes and passes size and MD5 checks. startDownload checks the URL and
 * network, checks storage on an IO thread, then builds a DownloadTask and enqueues it through the
 * process-wide DownloadDispatcher. The inner DownloadListener turns library callbacks into
 * Messages on a main-thread Handler, which forwards progress, the file or an error code to the one
 * ApkDownloadListener. A Timer cancels the task when progress stops, and each failure moves
 * urlIndex forward and calls startDownload again.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tapsdk.tapad.data.UninstalledAdStore;
import com.tapsdk.tapad.internal.download.BaseDownloadListener;
import com.tapsdk.tapad.internal.download.StatusUtil;
import com.tapsdk.tapad.internal.download.DownloadContext;
import com.tapsdk.tapad.internal.download.DownloadListenerManager;
import com.tapsdk.tapad.internal.download.DownloadListenerRegistry;
import com.tapsdk.tapad.internal.download.DownloadProgressInfo;
import com.tapsdk.tapad.internal.download.DownloadTask;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointStore;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;
import com.tapsdk.tapad.internal.download.support.listener.DownloadListener;
import com.tapsdk.tapad.internal.download.support.listener.assist.ListenerAssist;
import com.tapsdk.tapad.internal.ui.views.DownloadNotificationManager;
import com.tapsdk.tapad.internal.utils.DeviceUtil;
import com.tapsdk.tapad.internal.utils.Md5Util;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.UserAgentUtil;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 开始前 检查 文件存储是否 足够。
 */
public class ApkDownloader {
    /**
     * Message.what values read by the handler; TYPE_COMPLETE is 1 and TYPE_ERROR is -1, so the
     * three never collide.
     */
    public static final int TYPE_PROGRESS = 0;
    public static final int TYPE_COMPLETE = TYPE_PROGRESS + 1;
    private static final int FLAG_ON = 1;
    private static final int FLAG_OFF = 0;
    private static final int TYPE_ERROR = -1;
    /**
     * Static and filled once by getCacheDir, so every ad's APK lands in the same directory; that
     * is why deleteAllApks can remove files of other ads.
     */
    private static String cacheDir;
    private final Context appContext;
    private final AdInfo adInfo;
    /**
     * 从 给定 List<ApkUrlInfo> 当中 抽取 URL
     *
     * @param urls 给定的 List<ApkUrlInfo>
     * @return 提取 List<String>
     */
    public static List<String> extractUrls(List<ApkUrlInfo> urls) {
        List<String> urlStrings = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            ApkUrlInfo url = urls.get(i);
            if (url != null && url.url != null && url.url.length() > 0) {
                urlStrings.add(url.url);
            }
        }
        return urlStrings;
    }
    /**
     * Epoch seconds when this downloader was built; relative expire values in getCurrentApkUrl are
     * counted from here, not from when each URL is tried.
     */
    private final long startTime = System.currentTimeMillis() / 1000;
    /**
     * True while a stall Timer is scheduled; startTimer checks it so repeated progress callbacks
     * do not start more timers.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Timer ticks since the last progress callback; progress resets it to zero, and the timer
     * cancels the task once it is above 5.
     */
    private final AtomicInteger timeoutCount = new AtomicInteger(0);
    private DownloadTask downloadTask;
    /**
     * Index into appInfo.apkUrls of the URL in use; it only moves forward, when getCurrentApkUrl
     * skips expired entries or requestNextUrl steps past a failed one.
     */
    private int urlIndex = 0;
    private boolean showView = false;
    private ApkDownloadListener apkDownloadListener;
    private DownloadListener downloadListener;
    private DownloadNotificationManager downloadNotification;
    /**
     * Mode 1 shows the notification and makes a duplicate start do nothing at all.
     */
    private int mode = 0;
    private Timer timer;
    /**
     * Bound to the main looper, so listener callbacks always run on the UI thread whatever thread
     * reports them. arg1 carries the percentage or the error code, obj the file path or the
     * exception. Messages that arrive after clearListener are logged and dropped.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int type = msg.what;
            if (apkDownloadListener == null) {
                TapADLogger.d("APKDownload download " + type + " apkDownloadListener is null");
                return;
            }
            switch (type) {
                case TYPE_PROGRESS:
                    int progress = msg.arg1;
                    apkDownloadListener.onProgress(progress);
                    break;
                case TYPE_COMPLETE:
                    String filePath = (String) msg.obj;
                    apkDownloadListener.onComplete(new File(filePath));
                    break;
                case TYPE_ERROR:
                    int code = msg.arg1;
                    Exception exception = (Exception) msg.obj;

                    apkDownloadListener.onError(code, exception);
                    break;
                default:
            }
        }
    };

    /**
     * Only mode 1 turns on the notification. The cache directory and listener are prepared here so
     * startDownload can use them.
     */
    public ApkDownloader(@NonNull Context context, @NonNull AdInfo adInfo, int mode) {
        this.adInfo = adInfo;
        if (mode == 1) {
            showView = true;
        }
        this.mode = mode;
        this.appContext = context.getApplicationContext();
        initCacheDir(context);
        initListener();
    }

    /**
     * The null check keeps one listener object for the life of this instance, so every
     * addListener, removeListener and isRunning call on the dispatcher refers to the same object.
     */
    private void initListener() {
        if (downloadListener == null) {
            downloadListener = new DownloadListener() {
                @Override
                public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull ListenerAssist.ResumeCause cause) {

                }

                @Override
                public void taskStart(@NonNull DownloadTask task) {
                    TapADLogger.d("APKDownload task taskStart end name= " + task.getFilename());
                }

                @Override
                public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull DownloadProgressInfo progressInfo) {
                    TapADLogger.d("APKDownload task end name= " + task.getFilename() + " state = " + cause + " realCause = " + (realCause == null ? "" : realCause.getMessage()));
                    running.set(false);
                    timeoutCount.set(0);
                    if (timer != null) timer.cancel();
                    Message message = handler.obtainMessage();
                    if (cause == EndCause.SAME_TASK_BUSY) {
                        message.what = TYPE_ERROR;
                        message.arg1 = -1;
                        message.obj = realCause;
                    } else if (cause == EndCause.ERROR) {
                        boolean network = DeviceUtil.isNetworkConnected(appContext);
                        if (!network) {
                            TapADLogger.d("APKDownload download fail error :  network error");
                            message.what = TYPE_ERROR;
                            message.arg1 = 1;
                            message.obj = new RuntimeException("network is disconnected");
                        } else {
                            // With the network up the error is put down to the URL: requestNextUrl
                            // calls startDownload with the next unexpired URL, and returning skips
                            // both the error message and the listener removal.
                            boolean ret = requestNextUrl();
                            if (!ret) {
                                message.what = TYPE_ERROR;
                                message.arg1 = 3;
                                message.obj = realCause;
                            } else {
                                //start download
                                return;
                            }
                        }
                    } else if (cause == EndCause.FILE_BUSY) {
                        message.what = TYPE_ERROR;
                        message.arg1 = -1;
                        message.obj = realCause;
                    } else if (cause == EndCause.COMPLETED) {
                        // Returns before the shared tail because onDownloadCompleted checks the
                        // file off the main thread and then sends its own message through
                        // sendResult.
                        onDownloadCompleted(task, cause, realCause);
                        return;
                    } else if (cause == EndCause.CANCELED) {
                        message.what = TYPE_ERROR;
                        message.arg1 = 4;
                        message.obj = realCause;
                    } else {
                        message.what = TYPE_ERROR;
                        message.arg1 = 3;
                        message.obj = realCause;
                    }
                    // Listeners are detached only after a final result, so the retry paths that
                    // returned above stay subscribed.
                    handler.sendMessage(message);
                    DownloadDispatcher.getInstance().removeListener(task, downloadListener);
                    DownloadDispatcher.getInstance().removeListener(task, downloadNotification);
                }

                @Override
                public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {

                }

                @Override
                public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

                }

                @Override
                public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentOffset, @NonNull DownloadProgressInfo progressInfo) {

                }

                @Override
                public void progress(@NonNull DownloadTask task, long currentOffset, @NonNull DownloadProgressInfo progressInfo) {
                    long filelength = 0L;
                    if (task.getInfo() != null) {
                        filelength = task.getInfo().getTotalLength();
                        TapADLogger.d("APKDownload PROGRESS fileTotalLength = " + filelength + " currentOffset = " + currentOffset);
                    }
                    if (filelength == 0L) {
                        return;
                    }
                    timeoutCount.set(0);
                    // The product is computed in long before the cast, so large files do not
                    // overflow, and multiplying first keeps whole-percent precision.
                    int progress = (int) ((currentOffset * 100) / filelength);
                    Message message = handler.obtainMessage();
                    message.what = TYPE_PROGRESS;
                    message.arg1 = progress;
                    handler.sendMessage(message);
                    startTimer();
                    TapADLogger.d("APKDownload download progress " + progress + "%  task name = " + task.getFilename() + " listener = " + downloadListener.hashCode());
                }

                @Override
                public void blockEnd(@NonNull DownloadTask task, int blockIndex, BreakpointStore store, @NonNull DownloadProgressInfo progressInfo) {

                }
            };
        }
    }

    /**
     * Starts at most one Timer while running is false; it first fires after 1 s and then every
     * second. A tick stops the timer when the dispatcher no longer sees the task pending or
     * running; otherwise it counts up, and on the seventh tick with no progress in between
     * (counter 6 > 5) it cancels the task by id and stops.
     */
    private void startTimer() {
        if (!running.get()) {
            running.set(true);
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    boolean running = DownloadDispatcher.getInstance().isRunning(downloadTask, downloadListener);
                    if (!running) {
                        timer.cancel();
                        ApkDownloader.this.running.set(false);
                        timeoutCount.set(0);
                    } else if (timeoutCount.get() > 5) {
                        TapADLogger.d("APKDownload DownloadTask timeout so cancel ----");
                        DownloadContext.getInstance().getDispatcher().cancel(downloadTask.getId());
                        ApkDownloader.this.running.set(false);
                        timeoutCount.set(0);
                        timer.cancel();
                    } else {
                        timeoutCount.incrementAndGet();
                    }
                }
            };
            timer.schedule(task, 1000, 1000);
        }

    }

    /**
     * Needs startDownload to have reached startTask, which builds the task and sets its tag to the
     * APK file name.
     */
    public Object getDownloadTag() {
        return downloadTask.getTag();
    }
    /**
     * Start Download, check file exists
     */
    public void startDownload() {
        // hasValidCache runs here for its side effect: a cached APK of the same package whose MD5
        // in the file name differs from apkMd5 is deleted before the new download.
        TapADLogger.d("APKDownload handle old cache file " + hasValidCache());
        ApkUrlInfo currentUrl = getCurrentApkUrl();
        // Error 0 is reported when no unexpired URL with text is left from urlIndex on.
        if (currentUrl == null || TextUtils.isEmpty(currentUrl.url)) {
            if (apkDownloadListener != null)
                apkDownloadListener.onError(0, new RuntimeException("invalid url"));
            return;
        }
        boolean networkConnected = DeviceUtil.isNetworkConnected(appContext);
        if (!networkConnected) {
            if (apkDownloadListener != null)
                apkDownloadListener.onError(1, new RuntimeException("network error "));
            return;
        }

        // The storage check runs on an IO thread and startup continues on the main thread; error 2
        // means space is short even after cached APKs were deleted.
        checkStorage(appContext)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        if (!aBoolean) {
                            if (apkDownloadListener != null)
                                apkDownloadListener.onError(2, new RuntimeException("no sufficient storage"));
                            return;
                        }
                        // startTask returns false when an equal task is already pending or
                        // running.
                        boolean ret = startTask(currentUrl);
                        if (downloadTask != null) {
                            if (ret) {
                                // Drops listeners still attached to this task id from an earlier
                                // run before new ones are attached, so they get no events from
                                // this run.
                                DownloadDispatcher.getInstance().cancelById(downloadTask.getId());
                                if (showView) {
                                    showNotification(appContext);
                                    DownloadDispatcher.getInstance().addListener(downloadTask, downloadNotification);
                                }
                                DownloadListenerRegistry.getInstance().register(ApkDownloader.this);

                                DownloadDispatcher.getInstance().addListener(downloadTask, downloadListener);
                                DownloadDispatcher.getInstance().enqueue(downloadTask, downloadListener);
                                TapADLogger.d("APKDownload start download task id = " + downloadTask.getId());
                            } else {
                                // In mode 1 a duplicate start does nothing; otherwise this
                                // listener is attached for the matching task so this instance
                                // still gets its progress and end callbacks.
                                if (mode == 1) return;
                                DownloadDispatcher.getInstance().addListener(downloadTask, downloadListener);
                                TapADLogger.d("APKDownload same task is running just return");
                            }
                        }
                    }
                });
    }

    /**
     * showView is set directly and mode stays 0, so a duplicate start still attaches the listener.
     */
    public ApkDownloader(@NonNull Context context, @NonNull AdInfo adInfo, boolean showView) {
        this.adInfo = adInfo;
        this.showView = showView;
        this.appContext = context.getApplicationContext();
        initCacheDir(context);
        initListener();
    }

    /**
     * 检查 存储空间 是否足够，不足时 删除 缓存目录中的 apk 文件 后再检查。
     */
    private Observable<Boolean> checkStorage(Context context) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
                long[] freeSize = DeviceUtil.getStorageSizes();
                if (adInfo.appInfo.apkVerifyType == AppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
                    e.onNext(true);
                    e.onComplete();
                    return;
                }
                if (adInfo.appInfo.apkSize < 0) {
                    e.onNext(false);
                    e.onComplete();
                    return;
                }
                if (freeSize[0] >= adInfo.appInfo.apkSize) {
                    e.onNext(true);
                    e.onComplete();
                    return;
                }
                deleteAllApks(context);
                freeSize = DeviceUtil.getStorageSizes();
                boolean ret = freeSize[0] >= adInfo.appInfo.apkSize;
                e.onNext(ret);
            }
        });
    }

    /**
     * Removes every .apk in the shared cache directory, including files of other ads; the result
     * of each delete is ignored and exceptions are only logged.
     */
    private void deleteAllApks(@NonNull Context context) {
        String cache = getCacheDir(context.getApplicationContext());
        try {
            File file = new File(cache);
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        String fileName = pathname.getName();
                        return fileName.endsWith(".apk");
                    }
                });
                if (files != null) {
                    for (File apk : files) {
                        apk.delete();
                    }
                }
            }
        } catch (Exception e) {
            TapADLogger.d("ApkDownload delete file fail reason = " + e.getMessage());
        }
    }

    /**
     * Resolves the directory once into the static field: the external cache directory when there
     * is one, else the app's external files directory. If both are null the field stays empty and
     * the next call looks again.
     */
    private static String getCacheDir(Context context) {
        if (TextUtils.isEmpty(cacheDir)) {
            File externalCacheDir = context.getApplicationContext().getExternalCacheDir();
            File target;
            Context appContext = context.getApplicationContext();
            if (externalCacheDir == null) {
                target = appContext.getExternalFilesDir(null);
                if (target != null) {
                    cacheDir = target.getAbsolutePath();
                }
            } else {
                target = appContext.getExternalCacheDir();
                cacheDir = target.getAbsolutePath();
            }
        }
        return cacheDir;
    }

    /**
     * Scans from urlIndex for the first non-null entry whose expiry, in epoch seconds, is still in
     * the future, and stores its index in urlIndex; returns null when none is left. E.g. an expire
     * of 3600 becomes startTime + 3600, so that URL stays usable for an hour after this downloader
     * was built.
     */
    private ApkUrlInfo getCurrentApkUrl() {
        List<ApkUrlInfo> newestUrls = this.adInfo.appInfo.apkUrls;
        ApkUrlInfo info = null;
        if (newestUrls == null || newestUrls.isEmpty()) {
            return null;
        }
        extractUrls(newestUrls);
        for (int i = urlIndex; i < newestUrls.size(); i++) {
            if (newestUrls.get(i) == null) {
                continue;
            }
            long expire = newestUrls.get(i).expire;
            // 小于该时间戳的 expire 视为相对时长
            if (expire < 946656000L) {
                expire += startTime;
            }
            if (newestUrls.get(i) != null && expire > System.currentTimeMillis() / 1000) {
                info = newestUrls.get(i);
                urlIndex = i;
                break;
            }
        }
        return info;
    }

    private void initCacheDir(Context context) {
        getCacheDir(context);
    }

    /**
     * Steps past the current URL and calls startDownload again if an unexpired one remains. E.g.
     * with URLs [A, B] and A failing, urlIndex becomes 1 and B is tried; if B fails too, index 2
     * finds nothing and false tells the caller to report the error.
     */
    private boolean requestNextUrl() {
        boolean ret = false;
        urlIndex++;
        ApkUrlInfo info = getCurrentApkUrl();
        if (info != null && !TextUtils.isEmpty(info.url)) {
            TapADLogger.d("APKDownload start download from requestNextUrl");
            startDownload();
            ret = true;
        }
        return ret;
    }

    /**
     * Only the caller's listener is dropped; the download goes on and later messages are discarded
     * by the handler.
     */
    public void clearListener() {
        apkDownloadListener = null;

    }

    /**
     * Returns where the APK for this ad is or would be stored, using the same naming as a
     * download, without checking that the file exists.
     */
    public static File getApkFile(@NonNull Context context, @NonNull AdInfo adInfo) {
        String cacheDir = getCacheDir(context);
        String apkPath = cacheDir + File.separator + buildFileName(adInfo);
        return new File(apkPath);
    }

    private void showNotification(Context context) {
        if (downloadNotification == null) {
            downloadNotification = new DownloadNotificationManager(context, adInfo);
            downloadNotification.initNotification();
        }
    }

    /**
     * Name pattern is package_md5_appName.apk; hasValidCache depends on it, reading the MD5
     * between the underscore after the package name and the next underscore.
     */
    private static String buildFileName(@NonNull AdInfo adInfo) {
        return adInfo.appInfo.packageName + "_" + adInfo.appInfo.apkMd5 + "_" + adInfo.appInfo.appName + ".apk";
    }

    private void deleteFile(File file) {
        if (file == null) return;
        try {
            if (file.exists()) file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for a cached .apk whose name starts with the package name plus an underscore; if
     * several match, the last one listed is checked. For verified APKs the MD5 is cut from the
     * name, e.g. com.a_f00_Game.apk gives f00, and a file whose MD5 differs from apkMd5 is
     * deleted. Returns false only when that delete fails; every other path, exceptions included,
     * returns true.
     */
    private boolean hasValidCache() {
        String packageName = this.adInfo.appInfo.packageName;
        String cache = getCacheDir(appContext.getApplicationContext());
        try {
            File file = new File(cache);
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        String fileName = pathname.getName();
                        return fileName.endsWith(".apk");
                    }
                });
                if (files != null) {
                    File targetFile = null;
                    for (File apk : files) {
                        String fileName = apk.getName();
                        if (fileName.startsWith(packageName + "_")) {
                            targetFile = apk;
                        }
                    }
                    if (targetFile != null) {
                        TapADLogger.d("APKDownload find same package apk file");
                        if (adInfo.appInfo.apkVerifyType == AppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
                            TapADLogger.d("APK type is not verify, don't check the cache file of md5");
                        } else {
                            String fileName = targetFile.getName();
                            String md5 = fileName.substring(packageName.length() + 1, fileName.indexOf("_", packageName.length() + 1));
                            if (!md5.equals(adInfo.appInfo.apkMd5)) {
                                TapADLogger.d("APKDownload find same package apk file but md5 different so delete");
                                return targetFile.delete();
                            } else {
                                TapADLogger.d("APKDownload find same package apk file and md5 same");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            TapADLogger.d("APKDownload delete old cache file fail reason = " + e.getMessage());
        }
        return true;
    }

    /**
     * Sends one User-Agent header, which UserAgentUtil chooses for the given URL.
     */
    private Map<String, List<String>> buildHeaders(String url) {
        Map<String, List<String>> headerMap = new HashMap<>();
        List<String> list = new ArrayList<>();
        list.add(UserAgentUtil.getInstance().getUserAgent(url));
        headerMap.put("User-Agent", list);
        return headerMap;
    }

    /**
     * Does nothing until startDownload has created a task.
     */
    public void cancel() {
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    public void setListener(ApkDownloadListener apkDownloadListener) {
        TapADLogger.d("ApkDownload set listener");
        this.apkDownloadListener = apkDownloadListener;
    }

    /**
     * 下载进度、失败与完成的回调
     */
    public interface ApkDownloadListener {

        void onProgress(int progress);

        /**
         * errorCode: 0 no usable URL, 1 no network, 2 too little storage, 3 URLs used up after
         * failures or another end cause, 4 canceled, -1 task or file busy.
         */
        void onError(int errorCode, @Nullable Exception exception);

        void onComplete(File file);
    }

    /**
     * Checks the finished file on an IO thread, with any thrown error counting as invalid, then
     * acts on the main thread. A valid file yields TYPE_COMPLETE with its path, a broadcast to
     * ApkNotificationReceiver carrying the ad, result and path, the finished notification, and for
     * render styles 2 and 3 an UninstalledAdInfo saved to UninstalledAdStore. An invalid file is
     * deleted and the next URL tried; only when none remain is error 0 reported.
     */
    private void onDownloadCompleted(@NonNull final DownloadTask task, final @NonNull EndCause cause, final @Nullable Exception realCause) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                try {
                    e.onNext(isFileValid(task.getFile()));
                    e.onComplete();
                } catch (Throwable throwable) {
                    e.onNext(false);
                    e.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isFileOk) throws Exception {
                        Message message = handler.obtainMessage();
                        if (isFileOk) {
                            message.what = TYPE_COMPLETE;
                            message.obj = task.getFile() == null ? "" : task.getFile().getAbsolutePath();
                            Intent intent = new Intent(appContext, ApkNotificationReceiver.class);
                            intent.putExtra("ad", adInfo);
                            intent.putExtra("download_result", cause == EndCause.COMPLETED ? 1 : 0);
                            intent.putExtra("reason", cause == EndCause.COMPLETED || realCause == null ? "" : realCause.getMessage());
                            if (task.getFile() != null) {
                                intent.putExtra("filePath", task.getFile().getAbsolutePath());
                            }
                            appContext.sendBroadcast(intent);
                            if (cause == EndCause.COMPLETED && downloadNotification != null) {
                                downloadNotification.showFinishedNotification(cause, task);
                            }

                            if (adInfo.renderStyles.style == 3 || adInfo.renderStyles.style == 2) {
                                UninstalledAdInfo uninstalledAdInfo = new UninstalledAdInfo(adInfo, task.getFile() != null ? task.getFile().getAbsolutePath() : "");
                                UninstalledAdStore.save(uninstalledAdInfo);
                            }
                        } else {
                            // The bad file goes first because the retry writes to the same file
                            // name.
                            deleteFile(task.getFile());
                            boolean ret = requestNextUrl();
                            if (ret) {
                                //start download
                                return;
                            } else {
                                if (downloadNotification != null) {
                                    downloadNotification.showErrorIfFailed(true);
                                }
                                message.what = TYPE_ERROR;
                                message.arg1 = 0;
                                message.obj = new RuntimeException("no valid url");
                            }
                        }
                        // Reached only when no retry was started; sends the result and detaches
                        // both listeners.
                        sendResult(task, message);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        TapADLogger.e(throwable.toString());
                    }
                });
    }

    /**
     * Always returns true; a null message sends nothing and leaves the listeners attached.
     */
    private boolean sendResult(DownloadTask task, Message message) {
        if (message != null) {
            handler.sendMessage(message);
            DownloadDispatcher.getInstance().removeListener(task, downloadListener);
            DownloadDispatcher.getInstance().removeListener(task, downloadNotification);
        }
        return true;
    }

    /**
     * Builds a new task for the URL, named and tagged with buildFileName, and returns false only
     * if the library already holds an equal task whose status is PENDING or RUNNING. downloadTask
     * is replaced either way, so later calls use the new object.
     */
    private boolean startTask(ApkUrlInfo currentUrl) {
        boolean ret = true;
        downloadTask = new DownloadTask.Builder(currentUrl.url, cacheDir, buildFileName(adInfo))
                .setHeaderMapFields(buildHeaders(currentUrl.url))
                .setMinIntervalMillis(1000)
                .setPassIfAlreadyCompleted(true)
                .setDefaultDownloadType(currentUrl.apkDownloadType == TapAdResp.ApkDownloadType.ApkDownloadType_default)
                .build();
        downloadTask.setTag(buildFileName(adInfo));
        if (StatusUtil.isSameTaskPendingOrRunning(downloadTask)) {
            TapADLogger.d("APKDownload init download task find same task");
            DownloadTask task = DownloadContext.getInstance().getDispatcher().findSameTask(downloadTask);
            if (task != null) {
                TapADLogger.d("APKDownload same task state = " + StatusUtil.getStatus(task));
                if (StatusUtil.getStatus(task) == StatusUtil.Status.PENDING || StatusUtil.getStatus(task) == StatusUtil.Status.RUNNING) {
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * An unverified APK passes as soon as the file exists. Otherwise the length must be within 10
     * bytes of apkSize, e.g. apkSize 1000 accepts 991 to 1009, and the file's MD5 must then equal
     * apkMd5 ignoring case; an empty apkMd5 accepts any content. A negative apkSize always fails.
     */
    private boolean isFileValid(File file) {
        if (file != null && file.exists()) {
            if (adInfo.appInfo.apkVerifyType == AppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
                return true;
            }
            if (adInfo.appInfo.apkSize < 0) {
                return false;
            }
            if (Math.abs(file.length() - adInfo.appInfo.apkSize) < 10) {
                String md5 = Md5Util.getFileMd5(file);
                TapADLogger.d("APKDownload checkFileValid downloadFile md5 = " + md5 + " origin md5 = " + this.adInfo.appInfo.apkMd5);
                return TextUtils.isEmpty(this.adInfo.appInfo.apkMd5) || this.adInfo.appInfo.apkMd5.equalsIgnoreCase(md5);
            } else {
                TapADLogger.d("APKDownload checkFileValid file size not match");
                return false;
            }
        }
        TapADLogger.d("APKDownload checkFileValid file is null or not exists");
        return false;
    }

    /**
     * Process-wide wrapper over one DownloadListenerManager, so every ApkDownloader attaches,
     * detaches and enqueues through the same manager. The holder class creates the instance on the
     * first getInstance call, and JVM class initialization makes that thread-safe.
     */
    static class DownloadDispatcher {
        private final DownloadListenerManager downloader;

        private DownloadDispatcher() {
            downloader = new DownloadListenerManager();
        }

        static DownloadDispatcher getInstance() {
            return DownloadDispatcher.SingletonHolder.INSTANCE;
        }

        void cancelById(int id) {
            downloader.detachListenersById(id);
        }

        void addListener(@NonNull DownloadTask task, @NonNull BaseDownloadListener listener) {
            downloader.attachListener(task, listener);
        }

        void removeListener(@NonNull DownloadTask task, @NonNull BaseDownloadListener listener) {
            downloader.detachListener(task, listener);
        }

        void enqueue(@NonNull DownloadTask task, @NonNull BaseDownloadListener canceledListener) {
            downloader.enqueueTask(task, canceledListener);
        }

        boolean isRunning(@NonNull DownloadTask task, @NonNull BaseDownloadListener listener) {
            return downloader.isTaskPendingOrRunning(task, listener);
        }

        void resume(@NonNull DownloadTask task, @NonNull BaseDownloadListener listener) {
            downloader.resumeTask(task, listener);
        }

        private static class SingletonHolder {
            private static final DownloadDispatcher INSTANCE = new DownloadDispatcher();
        }
    }
}
