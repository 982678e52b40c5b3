/*
 * Loads a reward video with a reward name and amount, waits for the cached callback and records
 * every interaction callback into events. It then shows the ad from the cached instance and builds
 * the portrait screen from the Intent that show starts. pass advances the main looper one second
 * at a time so countdowns, the reward request and the close button appear when due. screen keeps
 * the controller so a test can apply a configuration change.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class RewardVideoAdTest extends StandInTestBase {
    private final List<String> events = new ArrayList<>();
    private TapRewardVideoAd loaded;
    /**
     * show waits on this, not on loaded, because the ad is shown from the cached instance; loaded
     * need only be set by then.
     */
    private TapRewardVideoAd cached;
    private ActivityController<Stub_Standard_Portrait_Activity> screen;

    private Activity show(long spaceId) {
        AdRequest request = new AdRequest(spaceId);
        request.rewardName = "金币";
        // The reward callback is expected to report these values: "reward 10金币" below.
        request.rewardAmount = 10;
        tapAd.loadRewardVideoAd(request, new TapAdNative.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(TapRewardVideoAd ad) {
                loaded = ad;
            }

            @Override
            public void onRewardVideoCached(TapRewardVideoAd ad) {
                cached = ad;
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        await(() -> cached != null || !events.isEmpty());
        assertNotNull(loaded);
        assertNotNull(events.toString(), cached);
        cached.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                events.add("show");
            }

            @Override
            public void onAdClose() {
                events.add("close");
            }

            @Override
            public void onVideoComplete() {
                events.add("complete");
            }

            @Override
            public void onVideoError() {
                events.add("video error");
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
                // Amount and name are joined without a space, giving "reward 10金币".
                events.add("reward " + rewardAmount + rewardName);
            }

            @Override
            public void onSkippedVideo() {
                events.add("skipped");
            }

            @Override
            public void onAdClick() {
                events.add("click");
            }
        });
        cached.showRewardVideoAd(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Every space used here must open the standard portrait screen.
        assertEquals(Stub_Standard_Portrait_Activity.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(Stub_Standard_Portrait_Activity.class, started).setup();
        return screen.get();
    }

    /**
     * One-second steps, so a task posted by one tick runs in a later step instead of being skipped
     * by one long idle.
     */
    private void pass(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void watchedToTheEndTheRewardIsAskedOnceAndGranted() {
        Activity screen = show(3001);
        assertEquals("[show]", events.toString());
        // An early skip click adds nothing to events.
        screen.findViewById(R.id.skipTextView).performClick();
        assertEquals("not skippable before 30 s", "[show]", events.toString());
        // The reward request goes out within 14 s. Three more seconds bring the reward and
        // complete callbacks, and four more make the close button usable: 21 s in all.
        pass(14);
        awaitRequest("/reward?");
        pass(3);
        assertTrue(events.toString(), events.contains("reward 10金币"));
        assertTrue(events.contains("complete"));
        pass(4);
        findByText(screen.getWindow().getDecorView(), screen.getString(R.string.tapad_btn_close)).performClick();
        assertTrue(events.contains("close"));
        // Exactly one reward request for the whole viewing.
        assertEquals(1, server.requests("/reward?").size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSkippableAdSkippedBeforeTheEndReportsTheSkip() {
        Activity screen = show(3002);
        // The interaction view's click is recorded as click.
        screen.findViewById(R.id.rewardInteractionTextView).performClick();
        pass(5);
        // For this space a skip after 5 s reports skipped and close at once and finishes the
        // screen.
        screen.findViewById(R.id.skipTextView).performClick();
        assertEquals("[show, click, skipped, close]", events.toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRotationShowsTheAdOnceAndBackLeavesTheScreenOpen() {
        Activity shown = show(3001);
        Configuration turned = new Configuration(shown.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change goes through the controller; events must still hold a single
        // show afterwards.
        screen.configurationChange(turned);
        // Back neither closes the ad nor finishes the screen.
        shown.onBackPressed();
        assertEquals("[show]", events.toString());
        assertFalse(shown.isFinishing());
    }

    @Test
    public void aVideoThatCannotPlayIsReportedAndTheScreenCloses() {
        // A provider returning null leaves every source without media info, so the video cannot
        // play; its error is recorded before show.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        Activity shown = show(3001);
        findByText(shown.getWindow().getDecorView(), shown.getString(R.string.tapad_btn_close)).performClick();
        assertEquals("[video error, show, close]", events.toString());
        assertTrue(shown.isFinishing());
    }
}
