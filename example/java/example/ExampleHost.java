/*
 * Runs the SDK end to end inside a Robolectric JVM test. run() starts AdServerStandIn over the ads
 * file and example/files, binds one TapAdNativeImpl to a single host Activity, and walks the
 * formats in a fixed order: banner, interstitial, reward, splash, feed. Each load goes out with a
 * printing proxy from listener(), and await() drives the main looper until that proxy has stored
 * the ad in the shared loaded field. save() draws what is shown to a PNG, and ads that open their
 * own screen are rebuilt by started() from the Intent the host launched.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdNativeImpl;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.TapSplashAd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import adserver.AdServerStandIn;

/**
 * The example app: one host Activity loads every format for the space ids of an ads file
 * (-Dads=..., example/ads.json by default) from the ad server stand-in, shows what it gets, prints
 * each listener callback and saves a PNG of each screen under target/example/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
    /**
     * The one Activity every ad is loaded against and shown in; banner, splash and feed views are
     * drawn from its window.
     */
    private Activity host;
    /**
     * Single slot written by the proxy when an on...Load callback fires and emptied by await(), so
     * each await sees only the ad of the load just requested.
     */
    private Object loaded;
    /**
     * Written by onRewardVideoCached; unlike loaded it is never reset, so it keeps the last reward
     * ad reported as cached.
     */
    private Object cached;

    /**
     * Each space of a format is loaded, shown and saved before the next one is requested, because
     * the loaded slot holds only one ad at a time.
     */
    @Test
    public void run() throws Exception {
        File adsFile = new File(System.getProperty("ads", "example/ads.json"));
        String ads = new String(Files.readAllBytes(adsFile.toPath()), StandardCharsets.UTF_8);
        AdServerStandIn server = new AdServerStandIn(ads, new File("example/files"));
        String url = server.start();
        System.out.println("ad server stand-in at " + url + " with " + adsFile);
        // With the choreographer paused, frames run only when pass() advances the looper clock,
        // one frame per 16 ms of that clock, so layout and animation follow the test's time rather
        // than wall time.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Every media source reports a 15000 ms duration and no preparation delay, so video
        // players prepare without real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        // setup() takes the Activity through create, start and resume, so it has a window and a
        // content frame before ads are attached.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Media id 1 and the AdServerStandIn URL form the config that the SDK's requests are built
        // from.
        TapAdNative tapAd = new TapAdNativeImpl(host, new TapAdConfig(1, url));
        // The ads file must have a spaces object; ids() then reads one array of space ids per
        // format name, and a format that is absent is skipped.
        JSONObject spaces = new JSONObject(ads).getJSONObject("spaces");
        for (long space : ids(spaces, "banner")) {
            tapAd.loadBannerAd(new AdRequest(space), listener(TapAdNative.BannerAdListener.class, "banner " + space));
            // await() returns null if no load callback arrived within its 500 rounds.
            TapBannerAd banner = (TapBannerAd) await();
            banner.setBannerInteractionListener(listener(TapBannerAd.BannerInteractionListener.class, "banner " + space));
            banner.show(host, 0, 0);
            save(host, "banner-" + space);
            banner.dispose();
        }
        for (long space : ids(spaces, "interstitial")) {
            tapAd.loadInterstitialAd(new AdRequest(space), listener(TapAdNative.InterstitialAdListener.class, "interstitial " + space));
            TapInterstitialAd interstitial = (TapInterstitialAd) await();
            interstitial.setInteractionListener(listener(TapInterstitialAd.InterstitialAdInteractionListener.class, "interstitial " + space));
            // show() starts a new Activity instead of drawing into host, so the screenshot is
            // taken of the Activity rebuilt from that Intent.
            interstitial.show(host);
            save(started(), "interstitial-" + space);
        }
        for (long space : ids(spaces, "reward")) {
            tapAd.loadRewardVideoAd(new AdRequest(space), listener(TapAdNative.RewardVideoAdListener.class, "reward " + space));
            // The ad from the load callback is dropped; the ad shown is the one later passed to
            // onRewardVideoCached.
            await();
            // Up to 500 rounds of 10 ms looper time plus 20 ms real sleep wait for the cached
            // callback, the same budget as await().
            for (int i = 0; i < 500 && cached == null; i++) {
                pass(Duration.ofMillis(10));
                Thread.sleep(20);
            }
            TapRewardVideoAd reward = (TapRewardVideoAd) cached;
            reward.setRewardAdInteractionListener(listener(TapRewardVideoAd.RewardAdInteractionListener.class, "reward " + space));
            reward.showRewardVideoAd(host);
            Activity screen = started();
            // Five seconds of looper time let playback run before the player screen is drawn.
            pass(Duration.ofSeconds(5));
            save(screen, "reward-" + space);
        }
        for (long space : ids(spaces, "splash")) {
            tapAd.loadSplashAd(new AdRequest(space), listener(TapAdNative.SplashAdListener.class, "splash " + space));
            TapSplashAd splash = (TapSplashAd) await();
            splash.setSplashInteractionListener(listener(TapSplashAd.AdInteractionListener.class, "splash " + space));
            // android.R.id.content is the Activity's content frame, the parent the splash view is
            // attached to.
            ViewGroup content = host.findViewById(android.R.id.content);
            content.addView(splash.getSplashView(host));
            save(host, "splash-" + space);
            // Clearing the content frame keeps each splash screenshot to a single splash view.
            content.removeAllViews();
        }
        for (long space : ids(spaces, "feed")) {
            tapAd.loadFeedAd(new AdRequest(space), listener(TapAdNative.FeedAdListener.class, "feed " + space));
            // Feed loads report a List of ads, so here the shared slot holds a list.
            @SuppressWarnings("unchecked") List<TapFeedAd> feedAds = (List<TapFeedAd>) await();
            // All feed views of one space go into one vertical column added to the content frame,
            // stacked in load order.
            LinearLayout list = new LinearLayout(host);
            list.setOrientation(LinearLayout.VERTICAL);
            ((ViewGroup) host.findViewById(android.R.id.content)).addView(list);
            for (TapFeedAd feedAd : feedAds) {
                feedAd.setInteractionListener(listener(TapFeedAd.AdInteractionListener.class, "feed " + space));
                list.addView(feedAd.getFeedView());
            }
            save(host, "feed-" + space);
        }
        tapAd.dispose();
        server.stop();
    }

    /** A listener that prints each callback; a loaded ad is kept for await. */
    private <T> T listener(Class<T> type, String name) {
        // A JDK dynamic proxy that implements only type; every interface call lands in the handler
        // below, and type.cast only checks the result.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // equals, hashCode and toString are answered by the ExampleHost instance, so the proxy
            // can be logged or stored without going through the printing code.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            // args is null for callbacks that take no arguments, such as onAdShow, hence the empty
            // suffix.
            System.out.println(name + ": " + method.getName() + (args == null ? "" : " " + java.util.Arrays.toString(args)));
            // onRewardVideoCached is tested first because it does not end in Load; every other
            // on...Load name, such as onBannerAdLoad or onFeedAdLoad, fills loaded with its first
            // argument.
            if (method.getName().equals("onRewardVideoCached")) {
                cached = args[0];
            } else if (method.getName().startsWith("on") && method.getName().endsWith("Load")) {
                loaded = args[0];
            } else if (method.getName().equals("onError")) {
                // AssertionError is unchecked, so the proxy throws it unchanged to whatever code
                // invoked the listener.
                throw new AssertionError(name + " failed: " + java.util.Arrays.toString(args));
            }
            // Every listener method returns void, so null is the only value needed.
            return null;
        }));
    }

    /**
     * Polls up to 500 times. Each round idles 10 ms of main-looper time and sleeps 20 ms of real
     * time so that other threads can post their results, for at most 5 s of looper time and about
     * 10 s of wall time. The slot is cleared before returning, and null comes back when nothing
     * arrived.
     */
    private Object await() throws InterruptedException {
        for (int i = 0; i < 500 && loaded == null; i++) {
            pass(Duration.ofMillis(10));
            Thread.sleep(20);
        }
        Object ad = loaded;
        loaded = null;
        return ad;
    }

    private static void pass(Duration duration) {
        // idleFor advances the main looper's clock by duration and runs every task and frame that
        // falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Precondition: the host has just started an Activity. getNextStartedActivity pops that
     * Intent, and the class named in its component is built with the same Intent and taken through
     * setup().
     */
    private Activity started() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets images load, then draws the Activity's window into target/example/NAME.png. */
    private static void save(Activity activity, String name) throws Exception {
        // 50 rounds of 20 ms looper time plus a 20 ms sleep give about one second on both clocks
        // before the window is drawn.
        for (int i = 0; i < 50; i++) {
            pass(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so the PNG holds the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/example/" + name + ".png");
        // Creates target/example on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 does not change the pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    /**
     * A missing format key gives an empty array, and optLong yields 0 for an entry that is not a
     * number; for example, ["x", 7] gives {0, 7}.
     */
    private static long[] ids(JSONObject spaces, String format) {
        JSONArray array = spaces.optJSONArray(format);
        long[] ids = new long[array == null ? 0 : array.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = array.optLong(i);
        }
        return ids;
    }
}
