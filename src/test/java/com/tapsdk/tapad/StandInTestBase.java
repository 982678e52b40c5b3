package com.tapsdk.tapad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServerStandIn;

/**
 * Starts the ad server stand-in with example/ads.json and an app Activity with a TapAdNativeImpl
 * pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
    /**
     * Created fresh for each test in startStandIn and stopped in stopStandIn; awaitRequest polls
     * its request log.
     */
    protected AdServerStandIn server;
    /**
     * The address returned by start, on a port picked anew each run, so tests build monitor and
     * request URLs from it rather than from a fixed port.
     */
    protected String serverUrl;
    protected Activity activity;
    protected TapAdNativeImpl tapAd;

    @Before
    public void startStandIn() throws Exception {
        // Frames come only as the looper's clock passes, so the wave banner's endless animation
        // does not spin.
        ShadowChoreographer.setPaused(true);
        // With frames 16 ms apart on the looper clock, each 10 ms turn of await yields at most one
        // frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Every video plays 15 s.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        // The paths are relative to the working directory, so tests must run where example/
        // exists; if the file is missing, setup throws before the test body runs.
        server = new AdServerStandIn(new String(Files.readAllBytes(new File("example/ads.json").toPath()), StandardCharsets.UTF_8),
                new File("example/files"));
        // Must come before TapAdNativeImpl is built, because the config takes the address this
        // returns.
        serverUrl = server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tapAd = new TapAdNativeImpl(activity, new TapAdConfig(7, serverUrl));
    }

    @After
    public void stopStandIn() {
        // Runs after every test, failed or not, so no server or port outlives its test.
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 s. Each turn lets 10 ms of
     * the looper's clock pass, as the wave banner's animation never ends.
     */
    protected void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time: with 20 ms of sleep per turn there are
        // at most about 500 turns, so the looper clock moves at most about 5 s before the test
        // fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs every task and frame due within the next 10 ms of looper time, then checks the
            // condition against the result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    /** The view under root that shows text, or null. */
    protected static View findByText(View root, String text) {
        // Matching uses exact equality of the text's string form, so case or whitespace
        // differences do not match. A match at root is returned before any child is searched.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // The instanceof check sits in the loop condition, so a root that is not a ViewGroup skips
        // the loop and yields null. Otherwise the first match in child order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findByText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for a request to the stand-in that starts with prefix. */
    protected List<String> awaitRequest(String prefix) {
        // Fails through await after 10 s of wall time. The list comes from a second call, so it
        // may hold more requests than the ones that first met the condition.
        await(() -> !server.requests(prefix).isEmpty());
        return server.requests(prefix);
    }
}
