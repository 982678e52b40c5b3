/*
 * showSplash loads a splash ad, records skip and time-over callbacks, adds the splash view to the
 * activity's content and idles 50 ms so it starts. Tests check the displayed text, the reports
 * sent to the server and the refusal of an ad. They also check that video splashes survive a
 * failing source and repeated attaching, in both the portrait and landscape layouts.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapsdk.tapad.internal.InterErrCode;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SplashAdTest extends StandInTestBase {
    private final List<String> events = new ArrayList<>();
    private TapSplashAd loaded;

    private View showSplash(long spaceId) {
        // Cleared so the wait cannot pass on the splash of an earlier call in the same test.
        loaded = null;
        tapAd.loadSplashAd(new AdRequest(spaceId), new TapAdNative.SplashAdListener() {
            @Override
            public void onSplashAdLoad(TapSplashAd ad) {
                loaded = ad;
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        await(() -> loaded != null || !events.isEmpty());
        assertNotNull(events.toString(), loaded);
        loaded.setSplashInteractionListener(new TapSplashAd.AdInteractionListener() {
            @Override
            public void onAdSkip() {
                events.add("skip");
            }

            @Override
            public void onAdTimeOver() {
                events.add("time over");
            }
        });
        View view = loaded.getSplashView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return view;
    }

    @Test
    public void theSplashCountsDownToTimeOverAndAFollowUpRequestRuns() {
        View view = showSplash(4001);
        assertEquals("查看详情", ((TextView) view.findViewById(R.id.portraitSplashInteractionTextView)).getText().toString());
        awaitRequest("/monitor/view?track_id=splash-image");
        // Besides the view report, a record request goes out, and a second ad request follows the
        // first.
        awaitRequest("/record?");
        await(() -> server.requests("/ad?").size() == 2);
        // Idling 4 s lets the countdown run out, and only time over is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("[time over]", events.toString());
    }

    @Test
    public void anAdWhoseTrackIdIsNotAllowedIsRefused() {
        tapAd.loadSplashAd(new AdRequest(4002), new TapAdNative.SplashAdListener() {
            @Override
            public void onSplashAdLoad(TapSplashAd ad) {
                events.add("loaded");
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        await(() -> !events.isEmpty());
        // The load reports the no-ad error instead of delivering the ad.
        assertEquals("[error " + InterErrCode.COMMON_NO_AD_ERROR.getCode() + "]", events.toString());
    }

    @Test
    public void skipAndTapAreReported() {
        View view = showSplash(4001);
        // A tap on the interaction frame sends a click report; the skip frame then reports skip.
        view.findViewById(R.id.portraitSplashInteractionFrameLayout).performClick();
        awaitRequest("/monitor/click?track_id=splash-image");
        view.findViewById(R.id.portraitSplashSkipFrameLayout).performClick();
        assertTrue(events.toString(), events.contains("skip"));
    }

    @Test
    public void aVideoSplashOutlivesAFailedSourceAndASecondAttach() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (long spaceId : new long[]{4004, 4005}) {
            // 4004 uses the portrait splash and its video URL, 4005 the landscape one; the view
            // ids below follow the same choice.
            String url = serverUrl + (spaceId == 4004 ? "/files/video.mp4?ad=splash" : "/files/video.mp4?ad=splash-landscape");
            // Only this exact URL fails, so the splash's own video source throws IOException.
            ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse(url)), new IOException("unreachable"));
            View failed = showSplash(spaceId);
            // With its video failed, the splash must keep its cover image shown.
            assertEquals("a failed source leaves the splash to its cover", View.VISIBLE,
                    failed.findViewById(spaceId == 4004 ? R.id.portraitSplashCoverImageView : R.id.landscapeSplashCoverImageView).getVisibility());
            // Removed so the next showSplash is the only splash in content.
            content.removeView(failed);

            ShadowMediaPlayer.resetStaticState();
            // The exception is cleared, and every source now gets 15000 ms of media and no
            // preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(15000, 0));
            View view = showSplash(spaceId);
            SurfaceView surface = view.findViewById(spaceId == 4004 ? R.id.portraitSplashCoverSurfaceView : R.id.landscapeSplashSurfaceView);
            SurfaceHolder holder = surface.getHolder();
            // The device creates the surface on each attach; Robolectric does not, so that is done here.
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                content.removeView(view);
                content.addView(view);
                callback.surfaceCreated(holder);
            }
            // Removed so the next space starts with an empty content view.
            content.removeView(view);
        }
    }
}
