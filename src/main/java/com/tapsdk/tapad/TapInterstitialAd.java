/*
 * The interstitial handle given to onInterstitialAdLoad; InterstitialAdLoadConsumer implements it,
 * and show launches either a video screen or a graphic screen for the ad.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import java.util.Map;

public interface TapInterstitialAd {

    interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdClose();

        void onAdError();
    }

    void setInteractionListener(InterstitialAdInteractionListener listener);

    void show(Activity activity);

    void sendWinNotification(Map<String, Object> extra);

    void sendLossNotification(Map<String, Object> extra);

    Map<String, Object> getMediaExtraInfo();
}
