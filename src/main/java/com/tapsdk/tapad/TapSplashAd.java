/*
 * The splash handle given to onSplashAdLoad; SplashAdLoadConsumer implements it. Set the listener
 * before getSplashView, because each view is configured with the listener current when it is
 * built.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;

import java.util.Map;

public interface TapSplashAd {

    interface AdInteractionListener {
        void onAdSkip();

        void onAdTimeOver();
    }

    void setSplashInteractionListener(AdInteractionListener listener);

    /** Builds the splash view; it counts down once it is attached. */
    View getSplashView(Activity activity);

    void sendWinNotification(Map<String, Object> extra);

    void sendLossNotification(Map<String, Object> extra);
}
