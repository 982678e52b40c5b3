/*
 * The banner handle given to onBannerAdLoad. The app sets an interaction listener, either shows
 * the banner in an Activity at a gravity and offset or takes its view directly, reports bid
 * results, and disposes it when done.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;

import java.util.Map;

public interface TapBannerAd {

    interface BannerInteractionListener {
        void onAdShow();

        void onAdClose();

        void onAdClick();

        void onDownloadClick();
    }

    View getBannerView();

    void setBannerInteractionListener(BannerInteractionListener listener);

    /** Gravity 0 puts the banner at the top of the content, anything else at the bottom. */
    void show(Activity activity, int gravity, int offset);

    void sendWinNotification(Map<String, Object> extra);

    void sendLossNotification(Map<String, Object> extra);

    Map<String, Object> getMediaExtraInfo();

    void dispose();
}
