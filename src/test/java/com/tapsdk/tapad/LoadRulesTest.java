/*
 * Checks which loads succeed and which error code each failure reports. The listeners put 0 into
 * errors on a successful load and the code otherwise, so one list holds every outcome in arrival
 * order. Some tests use the shared tapAd. Others dispose it or build their own TapAdNativeImpl
 * with a TapAdConfig that points at a chosen server.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.view.ViewGroup;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.InterErrCode;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class LoadRulesTest extends StandInTestBase {
    /**
     * 0 marks a success, so a list of zeros means every load worked.
     */
    private final List<Integer> errors = new ArrayList<>();

    private TapAdNative.InterstitialAdListener listener() {
        return new TapAdNative.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoad(TapInterstitialAd ad) {
                errors.add(0);
            }

            @Override
            public void onError(int code, String message) {
                errors.add(code);
            }
        };
    }

    private TapAdNative.SplashAdListener splashListener() {
        return new TapAdNative.SplashAdListener() {
            @Override
            public void onSplashAdLoad(TapSplashAd ad) {
                errors.add(0);
            }

            @Override
            public void onError(int code, String message) {
                errors.add(code);
            }
        };
    }

    @Test
    public void withoutConfigTheInitErrorComesAtOnce() {
        // The error is asserted with no await, so a null config reports it synchronously inside
        // loadInterstitialAd.
        new TapAdNativeImpl(activity, null).loadInterstitialAd(new AdRequest(2001), listener());
        assertEquals(List.of(ErrorCodeEnum.COMMON_INIT_ERROR.getCode()), errors);
    }

    @Test
    public void anEmptyAnswerGivesTheNoAdError() {
        tapAd.loadInterstitialAd(new AdRequest(9999), listener());
        await(() -> !errors.isEmpty());
        // The code comes from InterErrCode, unlike the config error, which comes from
        // ErrorCodeEnum.
        assertEquals(List.of(InterErrCode.COMMON_NO_AD_ERROR.getCode()), errors);
    }

    @Test
    public void anExpiredVideoIsRefused() {
        tapAd.loadInterstitialAd(new AdRequest(2003), listener());
        await(() -> !errors.isEmpty());
        // The refusal uses InterErrCode's init error, not a no-ad error.
        assertEquals(List.of(InterErrCode.COMMON_INIT_ERROR.getCode()), errors);
    }

    @Test
    public void withoutConfigTheSplashGivesUpAfterThreeSeconds() throws Exception {
        tapAd.dispose();
        // Port 0 takes a free local port. The socket never accepts or answers, so connections wait
        // in its backlog and the request hangs until the splash load's own timeout.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            TapAdNativeImpl slow = new TapAdNativeImpl(activity, new TapAdConfig(7, "http://127.0.0.1:" + silent.getLocalPort()));
            long start = System.currentTimeMillis();
            slow.loadSplashAd(new AdRequest(4001), splashListener());
            await(() -> !errors.isEmpty());
            long took = System.currentTimeMillis() - start;
            assertEquals(List.of(ErrorCodeEnum.COMMON_TIMEOUT_ERROR.getCode()), errors);
            // The timeout must not fire before 3000 ms and must arrive by 4500 ms.
            assertTrue(took + " ms", took >= 3000 && took < 4500);
        }
    }

    @Test
    public void theRemoteSwitchIsTheServersValueAndZeroWhenUnset() {
        tapAd.dispose();
        // A disposed instance that has loaded nothing reads 0.
        assertEquals(0, tapAd.canSwitchPassiveConnection());
        // tapAd is replaced, and only after a load has completed does the switch read 1, so the
        // value comes from the server's answer.
        tapAd = new TapAdNativeImpl(activity, new TapAdConfig(7, serverUrl));
        tapAd.loadInterstitialAd(new AdRequest(2001), listener());
        await(() -> !errors.isEmpty());
        assertEquals(1, tapAd.canSwitchPassiveConnection());
    }

    @Test
    public void aContextWrappingTheActivityLoadsAndShowsEachFormat() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<Object> loaded = new ArrayList<>();
        // Two contexts: a ContextWrapper around the activity and the application context.
        for (TapAdNativeImpl wrapped : new TapAdNativeImpl[]{new TapAdNativeImpl(new ContextWrapper(activity), new TapAdConfig(7, serverUrl)),
                new TapAdNativeImpl(activity.getApplicationContext(), new TapAdConfig(7, serverUrl))}) {
            errors.clear();
            wrapped.loadInterstitialAd(new AdRequest(2001), listener());
            wrapped.loadSplashAd(new AdRequest(4001), splashListener());
            wrapped.loadBannerAd(new AdRequest(1001), new TapAdNative.BannerAdListener() {
                @Override
                public void onBannerAdLoad(TapBannerAd ad) {
                    // The banner is shown into the activity inside the load callback, before the
                    // success is counted.
                    ad.show(activity, 0, 0);
                    errors.add(0);
                }

                @Override
                public void onError(int code, String message) {
                    errors.add(code);
                }
            });
            // The three loads may finish in any order, so only the count is awaited; all three
            // must be successes.
            await(() -> errors.size() == 3);
            assertEquals(List.of(0, 0, 0), errors);
            // The content's child count is taken after each pass, so [1, 1] means content holds
            // one child after both passes.
            loaded.add(content.getChildCount());
        }
        assertEquals("the banner shows where the context leads to the Activity", List.of(1, 1), loaded);
    }
}
