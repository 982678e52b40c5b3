/*
 * Shows one ad's app download as a system notification by listening to the download's callbacks.
 * The notification uses either a custom RemoteViews layout or the builder's own progress and text
 * fields, and the constructor picks one from device checks. initNotification must run before any
 * callback, because it creates the NotificationManager, builder and layout that the callbacks use.
 * onTaskStart takes a fresh id from a static counter and records it in a static map keyed by
 * package name, cancelling any earlier notification for that package; every later post happens
 * only while that id is still in the map. onProgress and onTaskEnd run the start setup first if it
 * was missed, and the final result is posted after a one-second timer.
 */
package com.tapsdk.tapad.internal.ui.views;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.ApkNotificationReceiver;
import com.tapsdk.tapad.internal.config.RemoteConfigManager;
import com.tapsdk.tapad.internal.download.DownloadProgressInfo;
import com.tapsdk.tapad.internal.download.DownloadTask;
import com.tapsdk.tapad.internal.download.callback.listener.DownloadListener;
import com.tapsdk.tapad.internal.download.callback.listener.assist.ListenerAssist;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointStore;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;
import com.tapsdk.tapad.internal.utils.AppIconUtils;
import com.tapsdk.tapad.internal.utils.DeviceUtil;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadNotificationManager extends DownloadListener {

    /**
     * Shared by all instances; when a package starts downloading again its entry is replaced, and
     * each post checks that its own id is still a value here, so an older instance stops updating.
     */
    private final static ConcurrentHashMap<String, Integer> pendingNotifyIds = new ConcurrentHashMap<>();
    private final Context appContext;
    private final AdInfo adInfo;
    /**
     * Lets the progress and end callbacks run the start setup when onTaskStart was never
     * delivered; volatile so a write from one callback thread is seen by the others.
     */
    private volatile boolean started = false;
    /**
     * Fixed in the constructor; every callback branches on it to choose between the RemoteViews
     * layout and the builder's standard fields.
     */
    private final boolean useCustomView;
    /**
     * This field, builder and remoteViews stay null until initNotification runs; remoteViews is
     * created only for the custom layout.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private RemoteViews remoteViews;
    public static final String CHANNEL_ID = "TapAdNotificationChannelID";
    /**
     * Scales byte counts so they fit the int progress bar; stays 1 unless onInfoReady sees a total
     * length above Integer.MAX_VALUE.
     */
    private int progressDivisor = 1;
    /**
     * Zero until onTaskStart runs; the counter never hands out 0, so showErrorIfFailed and the map
     * checks treat 0 as no notification yet.
     */
    private int notifyId = 0;
    /**
     * Ids start at 1 and only grow while the process lives, so each download gets a distinct id.
     */
    private static final AtomicInteger notifyIdCounter = new AtomicInteger(0);


    /**
     * Builds the first notification, starting as an indeterminate bar on the standard layout,
     * wires the pause and delete actions, posts it, then starts loading the app icon.
     */
    @Override
    public void onTaskStart(@NonNull DownloadTask task) {
        started = true;
        // A result of zero or below means no usable app icon, so the bundled drawable is used
        // instead.
        int smallIcon = AppIconUtils.getIconResId(appContext);
        if (smallIcon <= 0) {
            smallIcon = R.drawable.tapad_temp_icon;
        }
        int flags;
        // FLAG_IMMUTABLE exists only from API 23; FLAG_UPDATE_CURRENT replaces the extras of a
        // matching pending intent that has the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        if (!useCustomView) {
            builder.setOngoing(true);
            builder.setProgress(0, 0, true);    // indeterminate
        }
        builder.setSmallIcon(smallIcon)
                .setAutoCancel(false)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis());


        // Example: if an earlier download of this package holds id 3, that notification is
        // cancelled and the entry removed before id 4 is taken, and that instance's later posts
        // find 3 missing.
        Integer oldNotifyId = pendingNotifyIds.get(adInfo.appInfo.packageName);
        if (oldNotifyId != null) {
            TapADLogger.d("NotificationActivity find ad oldTaskId = " + oldNotifyId);
            notificationManager.cancel(oldNotifyId);
            pendingNotifyIds.remove(adInfo.appInfo.packageName);
        }

        // The id is also the request code of every PendingIntent this instance creates.
        notifyId = notifyIdCounter.addAndGet(1);

        pendingNotifyIds.put(adInfo.appInfo.packageName, notifyId);

        // 任务可取消才设置对应的跳转动作
        if (RemoteConfigManager.getInstance().getValue("download_cancelable_switch", Integer.class, -1) != 1) {
            //删除通知
            Intent deleteIntent = new Intent(appContext, ApkNotificationReceiver.class);
            deleteIntent.setAction("notificaton_delete");
            deleteIntent.putExtra("download_task_tag", (String) task.getTag());
            deleteIntent.putExtra("download_task_id", task.getId());
            // The task tag and id travel with the broadcast, so the receiver can tell which
            // download was dismissed.
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(appContext, notifyId, deleteIntent, flags);
            builder.setDeleteIntent(deletePendingIntent);
            if (useCustomView) {
                //暂停下载
                Intent intent = new Intent(appContext, ApkNotificationReceiver.class);
                intent.setAction("notificaton_pause");
                intent.putExtra("download_task_tag", (String) task.getTag());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, notifyId, intent, flags);
                remoteViews.setViewVisibility(R.id.interactionResumeButton, View.GONE);
                remoteViews.setViewVisibility(R.id.interactionPauseButton, View.VISIBLE);
                remoteViews.setOnClickPendingIntent(R.id.interactionPauseButton, pendingIntent);
            } else {
                //暂停下载
                Intent intent = new Intent(appContext, ApkNotificationReceiver.class);
                intent.setAction("notificaton_pause");
                intent.putExtra("download_task_tag", (String) task.getTag());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, notifyId, intent, flags);
                // The standard layout has no button, so tapping the notification body sends the
                // pause broadcast.
                builder.setContentIntent(pendingIntent);
            }
        } else {
            // With cancelling switched off, the custom layout shows neither the pause nor the
            // resume button.
            if (useCustomView) {
                remoteViews.setViewVisibility(R.id.interactionPauseButton, View.GONE);
                remoteViews.setViewVisibility(R.id.interactionResumeButton, View.GONE);
            }
        }

        TapADLogger.d("NotificationActivity taskStart id = " + notifyId + " apk = " + adInfo.appInfo.packageName);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR is added to the flags the built notification carries.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Skips the post if a newer download of the same package has already taken over the entry.
        if (pendingNotifyIds.containsValue(notifyId)) {
            notificationManager.notify(notifyId, notification);
        }

        // Load the app icon in the background and show it in the notification
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
                    @Override
                    public void subscribe(ObservableEmitter<Bitmap> emitter) {
                        try (InputStream in = new URL(adInfo.appInfo.appIconImage.imageUrl).openStream()) {
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            // Data that is no image decodes to null, which is no value to emit.
                            if (bitmap != null) {
                                emitter.onNext(bitmap);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            TapADLogger.d("load notification game icon fail " + e.getMessage());
                        }
                        emitter.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) {
                        if (bitmap != null) {
                            // On the custom layout the bitmap goes into its icon view only from
                            // API 24; otherwise it becomes the large icon.
                            if (useCustomView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                remoteViews.setImageViewBitmap(R.id.tv_icon, bitmap);
                            } else {
                                builder.setLargeIcon(bitmap);
                            }

                            if (pendingNotifyIds.containsValue(notifyId)) {
                                notificationManager.notify(notifyId, builder.build());
                            }
                        }
                    }
                });
    }

    /**
     * Called once from the constructor; returns false on restricted devices at API 27 and when
     * DeviceUtil.isSmartIdReportVendor is true.
     */
    private boolean supportsCustomView() {
        if (DeviceUtil.isRestrictedDevice() && Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            return false;
        }
        if (DeviceUtil.isSmartIdReportVendor()) {
            return false;
        }
        return true;
    }

    /**
     * The connection, breakpoint and per-block fetch callbacks are ignored; the notification
     * follows only info, progress, start and end.
     */
    @Override
    public void onConnectTrialStart(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
    }

    @Override
    public void onConnectTrialEnd(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
    }

    @Override
    public void onDownloadFromBreakpoint(@NonNull DownloadTask task, int blockIndex, BreakpointStore store, @NonNull DownloadProgressInfo progressInfo) {
    }

    @Override
    public void onFetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes, @NonNull DownloadProgressInfo progressInfo) {
    }

    @Override
    public void onInfoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull ListenerAssist.Listener model) {
        TapADLogger.d("NotificationActivity infoReady " + info + " id = " + notifyId);
        // Example: a length of 4,294,967,294 bytes gives divisor 3, so the bar max is
        // 1,431,655,764.
        if (info.getTotalLength() > Integer.MAX_VALUE) {
            progressDivisor = (int) (info.getTotalLength() / Integer.MAX_VALUE) + 1;
        }
        // The bar keeps its indeterminate flag here, with the saved offset as its value;
        // onProgress later switches it to determinate.
        if (!useCustomView) {
            builder.setProgress((int) (info.getTotalLength() / progressDivisor), (int) (info.getTotalOffset() / progressDivisor), true);
        } else {
            remoteViews.setProgressBar(R.id.pb_progress, (int) (info.getTotalLength() / progressDivisor), (int) (info.getTotalOffset() / progressDivisor), true);
        }
        if (pendingNotifyIds.containsValue(notifyId)) {
            notificationManager.notify(notifyId, builder.build());
        }
    }

    /**
     * Refreshes the title, percentage, bar, speed and remaining seconds on each progress tick,
     * then posts again.
     */
    @Override
    public void onProgress(@NonNull DownloadTask task, long currentOffset, @NonNull DownloadProgressInfo progressInfo) {
        TapADLogger.d("NotificationActivity  progress " + currentOffset + " id = " + notifyId);
        if (!started) {
            onTaskStart(task);
        }
        // When no breakpoint info exists, 1 is used as the total so the percentage division never
        // divides by zero.
        final long totalLength = task.getInfo() == null ? 1 : task.getInfo().getTotalLength();
        if (useCustomView) {
            // The speed is floored at 1 to avoid dividing by zero; for example, 50,000,000 bytes
            // left at speed 5,000,000 shows 10.
            int remainingTime = (int) ((totalLength - currentOffset) / Math.max(progressInfo.getSpeed(), 1));
            remoteViews.setTextViewText(R.id.tv_title, adInfo.materialInfo.title);
            // Multiplies before dividing in long arithmetic; for example, 30,000,000 of
            // 120,000,000 gives 25.
            remoteViews.setTextViewText(R.id.tv_sub_title, (currentOffset * 100 / totalLength) + "%");
            remoteViews.setProgressBar(R.id.pb_progress, (int) (totalLength / progressDivisor), (int) (currentOffset / progressDivisor), false);
            remoteViews.setTextViewText(R.id.tv_content, progressInfo.getSpeedText());
            remoteViews.setTextViewText(R.id.tv_sub_content, appContext.getString(R.string.tapad_download_last_duration) + " " + remainingTime + appContext.getString(R.string.tapad_str_seconds));
        } else {
            // 更新进度条
            builder.setContentTitle(adInfo.materialInfo.title);
            builder.setProgress((int) (totalLength / progressDivisor), (int) (currentOffset / progressDivisor), false);
            builder.setContentInfo((currentOffset * 100 / totalLength) + "%");
            int remainingTime = (int) ((totalLength - currentOffset) / Math.max(progressInfo.getSpeed(), 1));
            builder.setContentText(appContext.getString(R.string.tapad_download_last_duration) + " " + remainingTime + appContext.getString(R.string.tapad_str_seconds));
        }
        Notification notification = builder.build();
        // While the download runs, FLAG_NO_CLEAR keeps the notification from being removed by the
        // shade's clear-all.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        if (pendingNotifyIds.containsValue(notifyId)) {
            notificationManager.notify(notifyId, notification);
        }
    }

    /**
     * If start was missed, it runs first, so notifyId and the map entry exist before the result is
     * shown.
     */
    @Override
    public void onTaskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull DownloadProgressInfo progressInfo) {
        if (!started) {
            onTaskStart(task);
        }
        TapADLogger.d("NotificationActivity taskEnd " + cause + " id = " + notifyId);
        showFinishedNotification(cause, task);
    }

    /**
     * Switches the notification to its result state: complete or error text, no progress bar, and
     * auto cancel. If onTaskStart never ran, notifyId is 0, which the map never holds, so nothing
     * is posted.
     */
    public void showFinishedNotification(EndCause cause, DownloadTask task) {
        // 下载完成后，设置通知显示最终下载结果
        builder.setOngoing(false);
        builder.setAutoCancel(true);  //可取消

        int forceSwitch = RemoteConfigManager.getInstance().getValue("download_cancelable_switch", Integer.class, -1);

        if (useCustomView) {
            remoteViews.setTextViewText(R.id.tv_title, adInfo.materialInfo.title);
            remoteViews.setTextViewText(R.id.tv_sub_title, "");
            remoteViews.setTextViewText(R.id.tv_content, cause == EndCause.COMPLETED ? appContext.getString(R.string.tapad_download_complete) : appContext.getString(R.string.tapad_download_error));
            remoteViews.setTextViewText(R.id.tv_sub_content, "");
            remoteViews.setViewVisibility(R.id.pb_progress, View.GONE);
            // The button broadcast carries the ad, the id, the file path when one exists, and
            // success 0 for completed or -1 otherwise, so the receiver can tell the two cases
            // apart.
            if (forceSwitch != 1) {
                //重新下载
                Intent intent = new Intent(appContext, ApkNotificationReceiver.class);
                intent.setAction("notificaton_resume");
                intent.putExtra("download_task_tag", (String) task.getTag());
                int flags;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                } else {
                    flags = PendingIntent.FLAG_UPDATE_CURRENT;
                }

                intent.putExtra("ad", adInfo);
                intent.putExtra("notifyId", notifyId);
                if (task.getFile() != null) {
                    intent.putExtra("filePath", task.getFile().getAbsolutePath());
                }
                intent.putExtra("success", cause == EndCause.COMPLETED ? 0 : -1);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, notifyId, intent, flags);
                remoteViews.setViewVisibility(R.id.interactionPauseButton, View.GONE);
                remoteViews.setViewVisibility(R.id.interactionResumeButton, View.VISIBLE);
                // Only a completed download relabels the resume button; a failed one keeps the
                // layout's own label.
                if (cause == EndCause.COMPLETED) {
                    remoteViews.setTextViewText(R.id.interactionResumeButton, "安装");
                }
                remoteViews.setOnClickPendingIntent(R.id.interactionResumeButton, pendingIntent);
            }
        } else {
            builder.setContentTitle(adInfo.materialInfo.title);
            builder.setProgress(0, 0, false);   //取消进度条
            builder.setContentText(cause == EndCause.COMPLETED ? appContext.getString(R.string.tapad_download_complete) : appContext.getString(R.string.tapad_download_error));
        }
        //通知跳转
        Intent intent = new Intent(appContext, ApkNotificationReceiver.class);
        intent.putExtra("ad", adInfo);
        intent.putExtra("notifyId", notifyId);
        if (task.getFile() != null) {
            intent.putExtra("filePath", task.getFile().getAbsolutePath());
        }
        intent.putExtra("success", cause == EndCause.COMPLETED ? 0 : -1);
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, notifyId, intent, flags);
        builder.setContentIntent(pendingIntent);
        // The final notification keeps the builder's auto-cancel and can be cleared.
        Notification notification = builder.build();
        // Post the final notification after a one second delay
        if (pendingNotifyIds.containsValue(notifyId)) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (pendingNotifyIds.containsValue(notifyId)) {
                        notificationManager.notify(notifyId, notification);
                    }
                    // Cancelling after the single run ends the timer's background thread.
                    timer.cancel();
                }
            }, 1000);
        }
    }

    /**
     * Must run before any listener callback, since they all use the manager, builder and layout
     * set here.
     */
    public synchronized void initNotification() {
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // 下载通知渠道初始化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationSupport.prepareChannels();
            final NotificationChannel channel = NotificationChannelFactory.createChannel(CHANNEL_ID, "TapAdNotification", NotificationManager.IMPORTANCE_DEFAULT);
            // The channel has no sound, and setOnlyAlertOnce below limits alerts to the first
            // post, so the frequent progress posts stay quiet.
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        // 通知样式设置
        builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // The standard layout is ongoing from the start; the custom layout is set inside the
        // decorated style so the system draws the header around it.
        if (!useCustomView) {
            builder.setOngoing(true);
        } else {
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.tapad_notification_content);
            builder.setCustomContentView(remoteViews);
        }
    }


    /**
     * Keeps only the application context, not the context passed in, and settles the layout choice
     * once for the listener's lifetime.
     */
    public DownloadNotificationManager(Context context, @NonNull AdInfo adInfo) {
        this.appContext = context.getApplicationContext();
        this.adInfo = adInfo;
        useCustomView = supportsCustomView();
    }


    /**
     * Acts only when failed is true and an id was assigned. It shows the error text, hides the bar
     * and posts after one second if the id is still mapped. The ongoing and auto-cancel settings
     * are left as they are.
     */
    public void showErrorIfFailed(boolean failed) {
        if (failed && notifyId > 0) {
            if (useCustomView) {
                remoteViews.setViewVisibility(R.id.pb_progress, View.GONE);
                remoteViews.setTextViewText(R.id.tv_content, appContext.getString(R.string.tapad_download_error));

            } else {
                builder.setContentText(appContext.getString(R.string.tapad_download_error));
                builder.setProgress(0, 0, false);   //取消进度条
            }

            if (pendingNotifyIds.containsValue(notifyId)) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (pendingNotifyIds.containsValue(notifyId)) {
                            notificationManager.notify(notifyId, builder.build());
                        }
                        timer.cancel();
                    }
                }, 1000);
            }
        }
    }
}
