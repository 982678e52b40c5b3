/*
 * Turns a fetched AdInfo into the TapSplashAd the app receives, after recording LOAD_SUCCESS for
 * the request's id. Its getSplashView builds a landscape or portrait view, chosen by
 * TapAdNativeImpl.isLandscape for the ad, and configures it with the ad and the current
 * interaction listener. Bid results go through notifyBidResult with the splash type.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.log.eventtracking.entity.AdEventNodeEnum;
import com.tapsdk.tapad.internal.tracker.event.AdEventTracker;
import com.tapsdk.tapad.internal.ui.views.splash.LandscapeSplashView;
import com.tapsdk.tapad.internal.ui.views.splash.PortraitSplashView;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Map;

import io.reactivex.functions.Consumer;

/**
 * Hands a loaded splash ad to the app, as a view in the ad's orientation.
 */
class SplashAdLoadConsumer implements Consumer<AdInfo> {
    private final TapAdNativeImpl nativeImpl;
    private final AdRequest request;
    private final TapAdNative.SplashAdListener listener;

    SplashAdLoadConsumer(TapAdNativeImpl nativeImpl, AdRequest request, TapAdNative.SplashAdListener listener) {
        this.nativeImpl = nativeImpl;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void accept(final AdInfo ad) {
        AdEventTracker.getInstance().track(request.requestId, AdEventNodeEnum.LOAD_SUCCESS, 0);
        listener.onSplashAdLoad(new TapSplashAd() {
            // Null until set, and read only when a view is built.
            private AdInteractionListener interactionListener;

            @Override
            public void setSplashInteractionListener(AdInteractionListener listener) {
                interactionListener = listener;
            }

            @Override
            public View getSplashView(Activity activity) {
                // Each call builds a new view. config receives the listener value current at build
                // time, so a listener set afterwards does not reach views already built.
                if (nativeImpl.isLandscape(ad)) {
                    LandscapeSplashView view = new LandscapeSplashView(activity);
                    view.config(ad, interactionListener);
                    return view;
                }
                PortraitSplashView view = new PortraitSplashView(activity);
                view.config(ad, interactionListener);
                return view;
            }

            @Override
            public void sendWinNotification(Map<String, Object> extra) {
                TapAdNativeImpl.notifyBidResult(nativeImpl, AdType.SplashAd, true, ad, extra);
            }

            @Override
            public void sendLossNotification(Map<String, Object> extra) {
                TapAdNativeImpl.notifyBidResult(nativeImpl, AdType.SplashAd, false, ad, extra);
            }
        });
    }
}
