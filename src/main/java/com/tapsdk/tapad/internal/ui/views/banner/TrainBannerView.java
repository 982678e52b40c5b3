/*
 * Banner with the train layout; bind renders it with no container and always with the close
 * button.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * Banner style 1.
 */
public class TrainBannerView extends BaseBannerView {

    public TrainBannerView(Activity activity) {
        super(activity, R.layout.tapad_banner_train);
    }

    public void bind(Activity activity, AdInfo adInfo, TapBannerAd.BannerInteractionListener listener) {
        // The caller must add the view to a parent, and attaching it triggers the show report.
        render(activity, adInfo, null, listener, true);
    }
}
