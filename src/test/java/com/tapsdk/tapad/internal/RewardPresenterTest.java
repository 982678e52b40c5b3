package com.tapsdk.tapad.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.StandInTestBase;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class RewardPresenterTest extends StandInTestBase {
    /**
     * Listener calls in the order they came; the countdown callbacks are not recorded.
     */
    private final List<String> events = new ArrayList<>();

    /** A 40 s video whose reward comes at 35 s. */
    private RewardPresenter start(int skipStyle) throws Exception {
        // incentiveTime 35 and duration 40 agree with the 40000 ms handed to the constructor
        // below. skipStyle is placed into the JSON as a bare number.
        AdInfo ad = new AdInfo(new JSONObject("{\"incentiveTime\":35,\"renderStyles\":{\"skipStyle\":" + skipStyle
                + "},\"materialInfo\":{\"videoInfoList\":[{\"duration\":40}]}}"));
        RewardPresenter presenter = new RewardPresenter(activity, new RewardPresenter.RewardListener() {
            @Override
            public void onCountdown(long time) {
            }

            @Override
            public void onRewardReady() {
                events.add("reward");
            }

            @Override
            public void onSkipCountdown(long time) {
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onError(int errCode, String errMsg) {
            }

            @Override
            public void onVideoFinished() {
                events.add("video finished");
            }
        }, 40000, new AdRequest(1), ad, new TapAdConfig(7, serverUrl));
        // Every test's timing counts from this event.
        presenter.handleEvent(new RewardPresenter.StartRewardEvent());
        return presenter;
    }

    /**
     * Each step moves the looper clock by one second and runs the tasks due in it, so pass(28)
     * puts the clock 28 s later.
     */
    private void pass(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void skippableAfterThirtySecondsRewardedOnceThenCompleteAndEnd() throws Exception {
        RewardPresenter presenter = start(0);
        // DEFAULT after 28 s and SKIPPABLE after 31 s show the switch lands between those times,
        // at 30 s.
        pass(28);
        assertEquals(RewardPresenter.RewardState.DEFAULT, presenter.getState());
        pass(3);
        assertEquals(RewardPresenter.RewardState.SKIPPABLE, presenter.getState());
        pass(2);
        // At about 33 s; await also moves the looper clock in 10 ms steps, so later times here are
        // approximate.
        awaitRequest("/reward?");
        pass(8);
        // By about 41 s, past the 40 s video, the reward has fired at 35 s, followed by the
        // video's end and completion, in that order.
        assertEquals(RewardPresenter.RewardState.COMPLETE, presenter.getState());
        assertEquals("[reward, video finished, complete]", events.toString());
        pass(3);
        assertEquals(RewardPresenter.RewardState.END, presenter.getState());
        // Exactly one reward request is made over the whole run, even after END.
        assertEquals(1, server.requests("/reward?").size());
    }

    @Test
    public void anotherSkipStyleIsSkippableAtOnceAndRewardedSkippableAfterThirtySeconds() throws Exception {
        RewardPresenter presenter = start(1);
        // With skipStyle 1, the ad is skippable as soon as it starts.
        assertEquals(RewardPresenter.RewardState.SKIPPABLE, presenter.getState());
        pass(31);
        // After 31 s the state shows a reward even though no reward event has been recorded yet,
        // as the check below confirms.
        assertEquals(RewardPresenter.RewardState.SKIPPABLE_REWARDED, presenter.getState());
        // Paused at about 31 s; the next 20 s would pass both the 35 s reward and the 40 s end,
        // yet no event arrives.
        presenter.handleEvent(new RewardPresenter.PauseEvent());
        pass(20);
        assertEquals("a paused countdown gives no reward", "[]", events.toString());
    }
}
