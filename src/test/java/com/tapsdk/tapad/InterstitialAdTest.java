/*
 * Tests interstitial ads. start loads a space's ad, records show, close and error callbacks into
 * events and calls show on the base activity. It then turns the Intent that show fires into an
 * ActivityController for the ad screen. show runs that screen through setup. Tests then click
 * inside the screen, idle the main looper to run countdowns and timers, and check the recorded
 * events, server requests and the next started Activity.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tapsdk.tapad.stub.activity.Stub_Interstitial_Graphic_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Interstitial_Graphic_Portrait_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Interstitial_Video_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Interstitial_Video_Portrait_Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class InterstitialAdTest extends StandInTestBase {
    private final List<String> events = new ArrayList<>();
    private TapInterstitialAd loaded;

    /**
     * Overwritten by every start call, so after a second show it refers only to the newest screen.
     */
    private ActivityController<? extends Activity> screenController;

    /**
     * setup takes the screen through create, start and resume. Tests that need a screen only
     * created call start directly.
     */
    private Activity show(long spaceId) {
        return start(spaceId).setup().get();
    }

    /** Loads the ad of a space, shows it and builds the screen it starts. */
    private ActivityController<? extends Activity> start(long spaceId) {
        // Cleared so the wait below cannot end on an ad from an earlier call in the same test.
        loaded = null;
        tapAd.loadInterstitialAd(new AdRequest(spaceId), new TapAdNative.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoad(TapInterstitialAd ad) {
                loaded = ad;
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        await(() -> loaded != null || !events.isEmpty());
        assertNotNull(events.toString(), loaded);
        loaded.setInteractionListener(new TapInterstitialAd.InterstitialAdInteractionListener() {
            @Override
            public void onAdShow() {
                events.add("show");
            }

            @Override
            public void onAdClose() {
                events.add("close");
            }

            @Override
            public void onAdError() {
                events.add("error");
            }
        });
        // show only starts another Activity. getNextStartedActivity takes that Intent, which must
        // exist or getComponent throws.
        loaded.show(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        try {
            // The screen class comes from the Intent's component, so whichever portrait or
            // landscape, image or video screen the ad chose is built, with the same Intent and its
            // extras.
            screenController = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
            return screenController;
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an assertion, not as a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void imageInterstitialShowsTheAdReportsTheClickAndCloses() {
        Activity screen = show(2001);
        assertEquals(Stub_Interstitial_Graphic_Portrait_Activity.class, screen.getClass());
        assertEquals("图片插屏", ((TextView) screen.findViewById(R.id.bottomSquareBannerTitleTextView)).getText().toString());
        // The show report is already there once setup returns.
        assertEquals("[show]", events.toString());
        awaitRequest("/monitor/view?track_id=interstitial-image");

        screen.findViewById(R.id.bottomSquareBannerInteractionTextView).performClick();
        awaitRequest("/monitor/click?track_id=interstitial-image");
        // The click starts an Activity whose data is the landing page under serverUrl.
        assertEquals(serverUrl + "/landing/interstitial-image", shadowOf(screen).getNextStartedActivity().getDataString());

        // The skip control is found by its label text.
        findByText(screen.getWindow().getDecorView(), screen.getString(R.string.tapad_btn_skip)).performClick();
        assertTrue(events.contains("close"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theFirstCloseBecomesAPassiveTransferAndTheSecondCloses() {
        Activity screen = show(2004);
        View skip = findByText(screen.getWindow().getDecorView(), screen.getString(R.string.tapad_btn_skip));
        // On this space the first skip does not close. It sends a click with op_type=10 and leaves
        // events at [show].
        skip.performClick();
        awaitRequest("/monitor/click?track_id=interstitial-transfer&op_type=10");
        assertEquals("[show]", events.toString());
        skip.performClick();
        assertEquals("[show, close]", events.toString());
    }

    @Test
    public void theWaitBubbleShowsAndItsTimeoutTransfers() {
        Activity screen = show(2004);
        View bubble = screen.findViewById(R.id.bubbleView);
        // Polls in 100 ms steps, at most 20 of them (2 s), stopping as soon as the bubble is
        // visible.
        for (int i = 0; i < 20 && bubble.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("3 s后自动前往", ((TextView) bubble.findViewById(R.id.content)).getText().toString());
        // A 4 s idle outlasts the 3 s shown in the bubble. The bubble then hides, a click with
        // op_type=11 goes out and the landing page opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, bubble.getVisibility());
        awaitRequest("/monitor/click?track_id=interstitial-transfer&op_type=11");
        assertNotNull("the transfer opens the landing page", shadowOf(screen).getNextStartedActivity());

        events.clear();
        screen = show(2004);
        View secondBubble = screen.findViewById(R.id.bubbleView);
        for (int i = 0; i < 20 && secondBubble.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The screen is destroyed while its bubble shows. The next 4 s must start nothing.
        screenController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull("a screen left while the bubble shows transfers no more", shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aScreenWithoutItsAdFinishes() {
        // An Intent with no extras gives the screen no ad, and create alone makes it finish.
        assertTrue(Robolectric.buildActivity(Stub_Interstitial_Graphic_Portrait_Activity.class, new Intent()).create().get().isFinishing());
    }

    @Test
    public void videoInterstitialStartsTheVideoScreenInTheHalfLayout() {
        // The screen is only created, never started or resumed. The same 17 s that end the shown
        // ad below must not finish it.
        ActivityController<? extends Activity> hidden = start(2002).create();
        // One-second steps rather than one long idle, so each tick's newly posted timer also runs.
        for (int i = 0; i < 17; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertFalse("a video prepared before the screen shows waits for it", hidden.get().isFinishing());
        hidden.destroy();
        events.clear();
        Activity screen = show(2002);
        assertEquals(Stub_Interstitial_Video_Portrait_Activity.class, screen.getClass());
        assertNotNull(screen.findViewById(R.id.interstitial_half_portait_inner));
        assertEquals("视频插屏", ((TextView) screen.findViewById(R.id.bottomSquareBannerTitleTextView)).getText().toString());
        assertEquals("[show]", events.toString());
        for (int i = 0; i < 17; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue("the countdown ends the ad", screen.isFinishing());
    }

    @Test
    public void landscapeAdsUseTheLandscapeScreens() {
        Activity image = show(2005);
        assertEquals(Stub_Interstitial_Graphic_Landscape_Activity.class, image.getClass());
        assertEquals("图片插屏", ((TextView) image.findViewById(R.id.rightSquareBannerTitleTextView)).getText().toString());
        loaded = null;
        // Cleared so [show] below refers only to the video screen.
        events.clear();
        Activity video = show(2006);
        assertEquals(Stub_Interstitial_Video_Landscape_Activity.class, video.getClass());
        assertEquals("视频插屏的介绍", ((TextView) video.findViewById(R.id.bottomSquareBannerDescriptionTextView)).getText().toString());
        assertEquals("[show]", events.toString());
    }
}
