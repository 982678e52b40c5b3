/*
 * Landscape banner that only supplies its layout to BaseBannerView; render must still be called to
 * fill it.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;

import com.tapsdk.tapad.R;

/**
 * The banner of a landscape ad: icon, texts and button in one row.
 */
public class LandscapeBannerView extends BaseBannerView {

    public LandscapeBannerView(Activity activity) {
        super(activity, R.layout.tapad_banner_landscape);
    }
}
