/*
 * Exercises feed ads under Robolectric. Each test loads the ads of a space through tapAd and waits
 * for either the load callback or an error. It then attaches the ad views to an Activity and idles
 * the main looper so the views' posted visibility checks run. Listener callbacks land in the
 * shared events list as short strings, so a test can assert the exact reports and their count.
 * Visibility changes are simulated by toggling a view between GONE and VISIBLE with an idle after
 * each step; this is what drives show reports, video playback and resets in the ad views.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.view.TextureView;
import android.widget.TextView;

import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.internal.feedad.UnifyFeedAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class FeedAdTest extends StandInTestBase {
    /**
     * Shared by load's error path, record's show callbacks and the video listener. An error string
     * added here also ends load's wait, which then fails on the null result.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Stays null until onFeedAdLoad fires; load's wait polls it.
     */
    private List<TapFeedAd> loaded;

    /** Loads the feed ads of a space, through the overload with the passive switch when one is given. */
    private void load(long spaceId, int... canSwitchPassiveConnection) {
        TapAdNative.FeedAdListener listener = new TapAdNative.FeedAdListener() {
            @Override
            public void onFeedAdLoad(List<TapFeedAd> feedAds) {
                loaded = feedAds;
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        };
        // Only the first vararg is used. An empty array picks the two-argument overload, so
        // load(5002, 1) passes 1 as the switch and load(5001) passes none.
        if (canSwitchPassiveConnection.length > 0) {
            tapAd.loadFeedAd(new AdRequest(spaceId), canSwitchPassiveConnection[0], listener);
        } else {
            tapAd.loadFeedAd(new AdRequest(spaceId), listener);
        }
        // The wait ends on either callback. The assertion then uses events as its message, so a
        // failed load shows the error code instead of a bare null.
        await(() -> loaded != null || !events.isEmpty());
        assertNotNull(events.toString(), loaded);
    }

    /**
     * Tags each report with the title shown in the ad's own view, so the two ads of one space can
     * be told apart in events whatever order they report in.
     */
    private void record(TapFeedAd ad) {
        ad.setInteractionListener(new TapFeedAd.AdInteractionListener() {
            @Override
            public void onAdShow(TapFeedAd shown) {
                events.add("show " + title(shown));
            }

            @Override
            public void onDistinctAdShow(TapFeedAd shown) {
                events.add("distinct " + title(shown));
            }
        });
    }

    @Test
    public void feedAdsShowTheirTextsAndReportEachNewAppearance() {
        load(5001);
        // The titles asserted below show that this space yields one image ad and one video ad, in
        // that order of children.
        assertEquals(2, loaded.size());
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(list);
        for (final TapFeedAd ad : loaded) {
            record(ad);
            list.addView(ad.getFeedView());
        }
        // Without this idle no show is reported, since the views report from work posted to the
        // main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Compared as sets because the test does not fix the order of reports across the two ads.
        // The size check on the next line catches duplicates that a set would hide.
        assertEquals(new HashSet<>(Arrays.asList("distinct 图片信息流", "show 图片信息流", "distinct 视频信息流", "show 视频信息流")), new HashSet<>(events));
        assertEquals(4, events.size());
        awaitRequest("/monitor/view?track_id=feed-video");

        // Child 1 is the video ad, because children were added in the order of loaded.
        View videoAd = list.getChildAt(1);
        FeedAdVideoView video = videoAd.findViewById(R.id.tapad_feedAdVideoContainerView);
        assertNotNull(video);
        // Hiding, idling, then showing the video ad again simulates it scrolling away and back.
        videoAd.setVisibility(View.GONE);
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        videoAd.setVisibility(View.VISIBLE);
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The count goes from 4 to 5, so this appearance added exactly one event: the show, with
        // no second distinct report.
        assertEquals("a new appearance is reported again, but not as distinct", "show 视频信息流", events.get(events.size() - 1));
        assertEquals(5, events.size());
    }

    @Test
    public void aViewShownInAnotherActivityIsReportedThere() {
        load(5001);
        // A separate Activity that owns the view. The report must come from whatever window holds
        // the view, not from the base activity.
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        record(loaded.get(0));
        ((ViewGroup) second.findViewById(android.R.id.content)).addView(loaded.get(0).getFeedView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(events.toString(), events.contains("show 图片信息流"));
    }

    @Test
    public void anAppAdOpensTheFloatingLayerWhichClosesWithItsView() {
        load(5002, 1);
        View view = loaded.get(0).getFeedView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(view);
        // The click opens a fragment tagged FloatingDialogFragment in the hosting Activity's
        // fragment manager; the idle lets it commit.
        view.findViewById(R.id.feedInteractionTextView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("FloatingDialogFragment"));
        // Only the ad view is removed; the dialog itself is never touched. The idle lets the
        // detach handling dismiss it.
        content.removeView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertNull(activity.getFragmentManager().findFragmentByTag("FloatingDialogFragment"));
    }

    /**
     * Reads the title the ad bound into its feed view, calling getFeedView again for it.
     */
    private static String title(TapFeedAd ad) {
        return ((TextView) ad.getFeedView().findViewById(R.id.feedTitleTextView)).getText().toString();
    }

    @Test
    public void onlyTheTopVisibleVideoPlaysAndAHiddenOneIsReset() {
        load(5003);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(list);
        // Both video ads of the space go into one vertical list, so child 0 lies above child 1.
        list.addView(loaded.get(0).getFeedView());
        list.addView(loaded.get(1).getFeedView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The volume icon's visibility serves as the sign of which video is playing.
        View top = list.getChildAt(0).findViewById(R.id.feedVolumeImageView);
        View below = list.getChildAt(1).findViewById(R.id.feedVolumeImageView);
        assertEquals(View.VISIBLE, top.getVisibility());
        // Within a ViewGroup a higher child index draws later, on top. Comparing indices therefore
        // checks that the video view covers the cover image and the black frame.
        ViewGroup layers = (ViewGroup) top.getParent();
        int video = layers.indexOfChild(layers.findViewById(R.id.feedAdVideoView));
        assertTrue("the playing video lies above its cover and black frame", video > layers.indexOfChild(layers.findViewById(R.id.coverImageView))
                && video > layers.indexOfChild(layers.findViewById(R.id.videoBlackFrameLayout)));
        assertEquals(View.GONE, below.getVisibility());

        // Hiding the top ad must hand playback to the one below and hide the top one's volume
        // icon.
        list.getChildAt(0).setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.VISIBLE, below.getVisibility());
        tapAd.pause();
        // No idle comes between pause and this check, so the pause must take effect synchronously.
        assertEquals("pause stops the playing video", View.GONE, below.getVisibility());
    }

    @Test
    public void aVideoPreparesAgainAfterAFailedSourceAndForANewlyBoundAd() {
        load(5003);
        for (TapFeedAd ad : loaded) {
            // Records only prepared and start, each with the ad's track id. Both ads share one
            // listener shape, so the id tells which ad fired.
            ad.setVideoAdListener(new TapFeedAd.VideoAdListener() {
                public void onVideoPrepared(UnifyFeedAd prepared) {
                    events.add("prepared " + prepared.getAdInfo().trackId);
                }

                public void onVideoStart(UnifyFeedAd started) {
                    events.add("start " + started.getAdInfo().trackId);
                }

                public void onVideoPause(UnifyFeedAd paused) {
                }

                public void onVideoVolumeOpen(UnifyFeedAd ad) {
                }

                public void onVideoVolumeClose(UnifyFeedAd ad) {
                }
            });
        }
        String firstUrl = ((UnifyFeedAd) loaded.get(0)).getAdInfo().materialInfo.videoInfoList.get(0).videoUrl;
        // Setting this exact data source in a MediaPlayer now throws IOException, so the first
        // ad's video fails to load.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse(firstUrl)), new IOException("unreachable"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        View view = loaded.get(0).getFeedView();
        content.addView(view);
        // The device hands the video its surface; Robolectric does not draw, so that is done here.
        TextureView texture = view.findViewById(R.id.feedAdVideoView);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        // Toggling visibility with idles makes the view try to play.
        view.setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        view.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The failed source produced neither prepared nor start.
        assertEquals("the source failed", "[]", events.toString());

        // resetStaticState drops the registered exception. The provider then gives every source
        // 15000 ms of media and no preparation delay, so preparing succeeds.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        // The same view, toggled again, must retry after the earlier failure.
        view.setVisibility(View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        view.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // start is recorded before prepared in this sequence.
        assertEquals("[start feed-video-a, prepared feed-video-a]", events.toString());

        FeedAdVideoView video = view.findViewById(R.id.tapad_feedAdVideoContainerView);
        // Rebinding the same video view to the second ad must prepare and start its video without
        // any visibility change.
        video.bindAd((UnifyFeedAd) loaded.get(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("[start feed-video-a, prepared feed-video-a, start feed-video-b, prepared feed-video-b]", events.toString());
    }
}
