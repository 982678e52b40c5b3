/*
 * The feed ad handle, delivered in a list by onFeedAdLoad. The app sets listeners, builds each
 * ad's view with getFeedView, and reports bid results.
 */
package com.tapsdk.tapad;

import android.view.View;

import com.tapsdk.tapad.internal.feedad.UnifyFeedAd;

import java.util.Map;

public interface TapFeedAd {

    interface AdInteractionListener {
        void onAdShow(TapFeedAd ad);

        /** Once per trackId. */
        void onDistinctAdShow(TapFeedAd ad);
    }

    interface VideoAdListener {
        /**
         * Video events carry the UnifyFeedAd rather than this TapFeedAd.
         */
        void onVideoPrepared(UnifyFeedAd ad);

        void onVideoStart(UnifyFeedAd ad);

        void onVideoPause(UnifyFeedAd ad);

        void onVideoVolumeOpen(UnifyFeedAd ad);

        void onVideoVolumeClose(UnifyFeedAd ad);
    }

    /** Builds the ad's view; put it into a container of the Activity that loaded the ad. */
    View getFeedView();

    void setInteractionListener(AdInteractionListener listener);

    void setVideoAdListener(VideoAdListener listener);

    void sendWinNotification(Map<String, Object> extra);

    void sendLossNotification(Map<String, Object> extra);
}
