/*
 * Defines the app-facing loading contract: one load method per format, each taking an AdRequest
 * and a format-specific listener. Every listener extends AdListener, so all formats share the same
 * onError(code, message) path.
 */
package com.tapsdk.tapad;

import java.util.List;
import java.util.Map;

/**
 * What an app calls to load ads. Each listener gets the loaded ad, or onError with a code and a
 * message.
 */
public interface TapAdNative {

    interface AdListener {
        /**
         * AdErrorReporter fills code either from ErrorCodeEnum or from an AdException's own code.
         */
        void onError(int code, String message);
    }

    interface BannerAdListener extends AdListener {
        void onBannerAdLoad(TapBannerAd bannerAd);
    }

    interface InterstitialAdListener extends AdListener {
        void onInterstitialAdLoad(TapInterstitialAd interstitialAd);
    }

    interface RewardVideoAdListener extends AdListener {
        void onRewardVideoAdLoad(TapRewardVideoAd rewardVideoAd);

        /**
         * A second callback besides the load one; the example app shows only the ad it receives
         * here.
         */
        void onRewardVideoCached(TapRewardVideoAd rewardVideoAd);
    }

    interface SplashAdListener extends AdListener {
        void onSplashAdLoad(TapSplashAd splashAd);
    }

    interface FeedAdListener extends AdListener {
        void onFeedAdLoad(List<TapFeedAd> feedAds);
    }

    void loadBannerAd(AdRequest request, BannerAdListener listener);

    void loadInterstitialAd(AdRequest request, InterstitialAdListener listener);

    void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener);

    void loadSplashAd(AdRequest request, SplashAdListener listener);

    void loadFeedAd(AdRequest request, FeedAdListener listener);

    void loadFeedAd(AdRequest request, int canSwitchPassiveConnection, FeedAdListener listener);

    int canSwitchPassiveConnection();

    void sendLossNotification(String trackBackData, Map<String, Object> extra);

    void pause();

    void resume();

    void dispose();
}
