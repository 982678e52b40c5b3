/*
 * The ad formats the SDK tells apart, one constant per format.
 */
package com.tapsdk.tapad.internal;

public enum AdType {
    Banner,
    InterstitialAd,
    RewardedAd,
    SplashAd,
    NativeFeedAd
}
