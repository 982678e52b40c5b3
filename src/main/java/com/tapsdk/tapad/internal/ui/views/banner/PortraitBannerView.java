/*
 * Portrait banner. The constructor inflates the portrait layout and loads the first material image
 * into banner_image_view, and render in BaseBannerView fills in the rest.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * The banner of a portrait ad: its first image above the icon, texts and button.
 */
public class PortraitBannerView extends BaseBannerView {

    public PortraitBannerView(Activity activity, AdInfo adInfo) {
        super(activity, R.layout.tapad_banner_portrait);
        // Without material or images, the image view keeps its layout default. imageInfoList
        // itself is never null, because AdInfo always builds it as a list.
        if (adInfo.materialInfo != null && !adInfo.materialInfo.imageInfoList.isEmpty()) {
            Glide.with(activity.getApplicationContext())
                    .load(adInfo.materialInfo.imageInfoList.get(0).imageUrl)
                    .into((ImageView) findViewById(R.id.banner_image_view));
        }
    }
}
