/*
 * Turns a fetched AdInfo into the TapInterstitialAd the app receives. accept() records
 * LOAD_SUCCESS under the request's id, then passes the listener an object that holds the ad, the
 * request and the TapAdNativeImpl. Its show() chooses the video or the graphic path, and its bid
 * results go through notifyBidResult with the interstitial type.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.log.eventtracking.entity.AdEventNodeEnum;
import com.tapsdk.tapad.internal.tracker.event.AdEventTracker;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Map;

import io.reactivex.functions.Consumer;

/**
 * Hands a loaded interstitial to the app; showing it starts the video screen for video material,
 * else the graphic one.
 */
class InterstitialAdLoadConsumer implements Consumer<AdInfo> {
    private final TapAdNativeImpl nativeImpl;
    private final TapAdNative.InterstitialAdListener listener;
    private final AdRequest request;

    InterstitialAdLoadConsumer(TapAdNativeImpl nativeImpl, TapAdNative.InterstitialAdListener listener, AdRequest request) {
        this.nativeImpl = nativeImpl;
        this.listener = listener;
        this.request = request;
    }

    @Override
    public void accept(final AdInfo ad) {
        AdEventTracker.getInstance().track(request.requestId, AdEventNodeEnum.LOAD_SUCCESS, 0);
        listener.onInterstitialAdLoad(new TapInterstitialAd() {
            // Stays null until the app sets it; show() passes whatever is set at that moment, so
            // the listener must be set before showing.
            private InterstitialAdInteractionListener interactionListener;

            @Override
            public void setInteractionListener(InterstitialAdInteractionListener listener) {
                interactionListener = listener;
            }

            @Override
            public void show(Activity activity) {
                // All three must hold for the video path: material is present, its type is 2, and
                // there is at least one video. For example, type 2 with an empty video list falls
                // back to the graphic path.
                if (ad.materialInfo != null && ad.materialInfo.materialType == 2 && !ad.materialInfo.videoInfoList.isEmpty()) {
                    nativeImpl.launchVideoInterstitial(activity, ad, request, interactionListener);
                } else {
                    TapAdNativeImpl.showGraphicInterstitial(nativeImpl, activity, ad, request, interactionListener);
                }
            }

            @Override
            public void sendWinNotification(Map<String, Object> extra) {
                // true marks a win; sendLossNotification sends false for the same ad and type.
                TapAdNativeImpl.notifyBidResult(nativeImpl, AdType.InterstitialAd, true, ad, extra);
            }

            @Override
            public void sendLossNotification(Map<String, Object> extra) {
                TapAdNativeImpl.notifyBidResult(nativeImpl, AdType.InterstitialAd, false, ad, extra);
            }

            @Override
            public Map<String, Object> getMediaExtraInfo() {
                return ad.mediaExtraInfoMap;
            }
        });
    }
}
