/*
 * The reward video handle given to the reward listener. showRewardVideoAd opens the player on an
 * Activity, and the interaction listener reports playback, skips, clicks and the reward verdict.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import java.util.Map;

public interface TapRewardVideoAd {

    interface RewardAdInteractionListener {
        void onAdShow();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);

        void onSkippedVideo();

        void onAdClick();
    }

    void setRewardAdInteractionListener(RewardAdInteractionListener listener);

    void showRewardVideoAd(Activity activity);

    void sendWinNotification(Map<String, Object> extra);

    void sendLossNotification(Map<String, Object> extra);

    Map<String, Object> getMediaExtraInfo();

    void dispose();
}
