/*
 * Tests the APK download path end to end against a local HTTP server: the feed ad's floating
 * layer, ApkDownloader's URL fallback, the notification pause broadcast, and
 * DownloadListenerManager's handling of a duplicate task and of a cancel during a stalled
 * transfer. appAd builds an app ad whose APK links point at chosen server files, presenter records
 * DownloadPresenter callbacks in order, and the stalled cases use a ServerSocket that reads a
 * request and never replies, so a download stays in progress while the test acts on it.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapsdk.tapad.internal.ApkDownloader;
import com.tapsdk.tapad.internal.ApkNotificationReceiver;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.download.DownloadListenerManager;
import com.tapsdk.tapad.internal.download.DownloadTask;
import com.tapsdk.tapad.internal.download.support.listener.DownloadListener;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadTest extends StandInTestBase {
    private final List<String> events = new ArrayList<>();

    @Before
    public void freeStorage() {
        // The APK folder is kept for the process; each test has its own app folders.
        ReflectionHelpers.setStaticField(ApkDownloader.class, "cacheDir", null);
        // Reports the data directory with 100000 blocks, all free and available, so any free-space
        // reading sees room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    }

    /** The app ad of example/ads.json, its APK URLs replaced by the given files of the stand-in. */
    private AdInfo appAd(String... files) throws Exception {
        // The example file is read as UTF-8 and its last entry taken.
        JSONArray ads = new JSONObject(new String(Files.readAllBytes(new File("example/ads.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("ads");
        JSONObject ad = ads.getJSONObject(ads.length() - 1);
        JSONArray urls = new JSONArray();
        for (String file : files) {
            // Each link expires 86400 seconds out and keeps the order given, which the fallback
            // test relies on.
            urls.put(new JSONObject().put("url", serverUrl + "/files/" + file).put("expire", 86400));
        }
        ad.getJSONObject("appInfo").put("apkUrls", urls);
        // The {server} placeholders are replaced with this run's server URL before parsing.
        return new AdInfo(new JSONObject(ad.toString().replace("{server}", serverUrl)));
    }

    private DownloadPresenter presenter() {
        // Callbacks are appended in arrival order so tests can compare the whole sequence.
        return new DownloadPresenter(activity, new DownloadPresenter.DownloadListener() {
            @Override
            public void onDownloadStart() {
                events.add("start");
            }

            @Override
            public void onDownloadComplete() {
                events.add("complete");
            }

            @Override
            public void onDownloadError() {
                events.add("error");
            }

            @Override
            public void onDownloadPause() {
                events.add("pause");
            }
        });
    }

    @Test
    public void theFloatingLayerDownloadsWithANotificationAndInstallsOnce() throws Exception {
        List<TapFeedAd> feed = new ArrayList<>();
        tapAd.loadFeedAd(new AdRequest(5002), new TapAdNative.FeedAdListener() {
            @Override
            public void onFeedAdLoad(List<TapFeedAd> ads) {
                feed.addAll(ads);
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        // Ends on a loaded feed or a load error.
        await(() -> !feed.isEmpty() || !events.isEmpty());
        View view = feed.get(0).getFeedView();
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        view.findViewById(R.id.feedInteractionTextView).performClick();
        // Idling the main looper lets the click open the floating dialog fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        DialogFragment layer = (DialogFragment) activity.getFragmentManager().findFragmentByTag("FloatingDialogFragment");
        TextView button = layer.getDialog().findViewById(R.id.floatingDownloadTextView);
        // The label must start as the first expected text; the wait below holds until it turns
        // into the second as the download ends.
        assertEquals("下载", button.getText().toString());
        button.performClick();
        await(() -> button.getText().toString().equals("安装"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A download notification exists once the download has finished.
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
        // The final notification is posted a second after the end.
        Thread.sleep(1500);
        // Masking with both flags and expecting only AUTO_CANCEL proves the notification
        // auto-cancels and is not NO_CLEAR.
        assertEquals("the finished notification can be cleared", Notification.FLAG_AUTO_CANCEL,
                shadowOf(notifications).getAllNotifications().get(0).flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR));

        // Finishing starts exactly one install activity, with the APK MIME type and a content URI;
        // a second lookup must find nothing.
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertNull("the finished broadcast installs nothing more", shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aBadFileTriesTheNextUrlAndFailsWhenNoneIsLeft() throws Exception {
        AdInfo ad = appAd("cover.png", "missing.apk");
        // Deleting any APK left by an earlier run forces a real download.
        ApkDownloader.getApkFile(activity, ad).delete();
        presenter().dispatch(new DownloadPresenter.RetryDownloadRequest(ad));
        await(() -> events.contains("complete") || events.contains("error"));
        // cover.png is fetched but not accepted as the APK, missing.apk fails, and with no URL
        // left a single error follows the start.
        assertEquals("[start, error]", events.toString());
        // Each URL is tried exactly once and no file is left behind.
        assertEquals(1, server.requests("/files/cover.png").size());
        assertEquals(1, server.requests("/files/missing.apk").size());
        assertTrue(!ApkDownloader.getApkFile(activity, ad).exists());
    }

    @Test
    public void theNotificationsPauseReachesTheReceiverAndStopsTheDownload() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            AdInfo ad = appAd("app.apk");
            // Pointing the link at the silent socket keeps the download waiting without progress.
            ad.appInfo.apkUrls.get(0).url = "http://127.0.0.1:" + silent.getLocalPort() + "/app.apk";
            presenter().dispatch(new DownloadPresenter.RetryDownloadRequest(ad));
            NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
            // Consuming the request proves the download is connected before it is paused.
            awaitRequestOf(silent);
            // The pause broadcast targets the receiver by class and names the task by the APK file
            // name.
            activity.sendBroadcast(new Intent("notificaton_pause").setClass(activity, ApkNotificationReceiver.class)
                    .putExtra("download_task_tag", ApkDownloader.getApkFile(activity, ad).getName()));
            await(() -> events.contains("pause"));
            // The pause ends the download with a pause callback and no error.
            assertEquals("[start, pause]", events.toString());
        }
    }

    @Test
    public void aBusyTaskRefusesItsTwinAndACancelEndsAStalledDownloadAtOnce() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/app.apk";
            String dir = activity.getCacheDir().getPath();
            // A thread-safe list, since taskEnd can arrive from download threads.
            List<Object> ends = new CopyOnWriteArrayList<>();
            DownloadListenerManager manager = new DownloadListenerManager();
            DownloadTask task = new DownloadTask.Builder(url, dir, "stalled.apk").build();
            manager.enqueueTask(task, recorder("first", ends));
            // The twin has the same URL, folder and file name as the first task.
            manager.enqueueTask(new DownloadTask.Builder(url, dir, "stalled.apk").build(), recorder("twin", ends));
            // The twin is refused at once, before any network request: its taskEnd arrives
            // synchronously with SAME_TASK_BUSY.
            assertEquals("[twin SAME_TASK_BUSY]", ends.toString());
            try (Socket stalled = awaitRequestOf(silent)) {
                // The headers promise 100000 bytes but only four follow, so the download reads
                // some bytes and then stalls.
                stalled.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\npart".getBytes(StandardCharsets.US_ASCII));
                // Waits until the task has recorded received bytes, so the cancel hits a transfer
                // in progress.
                await(() -> task.getInfo() != null && task.getInfo().getTotalOffset() > 0);
                // Should the cancel wait on the stalled connection, the socket closes in 3 s.
                new Timer(true).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            stalled.close();
                        } catch (Exception ignored) {
                        }
                    }
                }, 3000);
                long start = System.currentTimeMillis();
                task.cancel();
                // Two limits: cancel must return within 1 s, and the CANCELED end must arrive
                // within 2 s, before the 3 s socket close could end the read.
                assertTrue("the cancel returns at once", System.currentTimeMillis() - start < 1000);
                await(() -> ends.size() == 2);
                // Index 0 holds the twin's entry, so the first task's end is at index 1.
                assertEquals("first CANCELED", ends.get(1));
                assertTrue("ended before the socket closed", System.currentTimeMillis() - start < 2000);
            }
        }
    }

    /** Reads a request that the silent server does not answer; the download then waits. */
    private static Socket awaitRequestOf(ServerSocket silent) throws Exception {
        Socket connection = silent.accept();
        BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        // Reads up to the blank line after the headers and keeps the connection open without
        // answering.
        while (!request.readLine().isEmpty()) {
            // the headers
        }
        return connection;
    }

    private static DownloadListener recorder(String name, List<Object> ends) {
        // A dynamic proxy implements DownloadListener, records only taskEnd as the name plus its
        // second argument, and returns null from every call.
        return (DownloadListener) Proxy.newProxyInstance(DownloadListener.class.getClassLoader(), new Class<?>[]{DownloadListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("taskEnd")) {
                        ends.add(name + " " + args[1]);
                    }
                    return null;
                });
    }
}
