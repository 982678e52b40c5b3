/*
 * Keeps reward listeners in one process-wide map, so an integer id is all that has to travel to
 * the reward Activity.
 */
package com.tapsdk.tapad.internal;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The reward listeners of shown reward ads, by the callback id the reward Activity receives.
 */
public class RewardRegistry {
    /**
     * Entries stay until remove; registering an id again replaces its listener, and a null id or
     * listener makes ConcurrentHashMap throw NullPointerException.
     */
    private static final ConcurrentHashMap<Integer, RewardAdListener> listeners = new ConcurrentHashMap<>();

    public static RewardAdListener getListener(Integer id) {
        return listeners.get(id);
    }

    public static void register(Integer id, RewardAdListener listener) {
        listeners.put(id, listener);
    }

    public static void remove(Integer id) {
        listeners.remove(id);
    }

    public interface RewardAdListener {
        void onAdShow();

        void onVideoError();

        void onVideoComplete();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);

        void onAdClose();

        void onAdClick();

        void onSkippedVideo();
    }
}
