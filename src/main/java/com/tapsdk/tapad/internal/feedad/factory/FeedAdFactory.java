/*
 * create does all the work on each call. The only state kept across calls is the VolumeController,
 * so every video from one factory follows the same mute flag. Taps on the button and on the root
 * reach the same listener, leaving the caller to tell them apart.
 */
package com.tapsdk.tapad.internal.feedad.factory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.internal.feedad.UnifyFeedAd;
import com.tapsdk.tapad.internal.feedad.volume.VolumeController;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Map;

/**
 * Builds a feed ad's view: icon, title, description, button, and its first image or, for video
 * material, a FeedAdVideoView. The videos share one VolumeController.
 */
public class FeedAdFactory {
    private final VolumeController volumeController = new VolumeController();
    private final Context context;

    public FeedAdFactory(Context context) {
        this.context = context;
    }

    public View create(UnifyFeedAd ad, Map<ViewGroup, FeedAdVideoView> videoViews, View.OnClickListener clickListener) {
        AdInfo adInfo = ad.getAdInfo();
        // Inflated without a parent, so the root's layout_ attributes are not applied here.
        View view = LayoutInflater.from(context).inflate(R.layout.tapad_view_feed, null);
        ((TextView) view.findViewById(R.id.feedTitleTextView)).setText(adInfo.materialInfo.title);
        ((TextView) view.findViewById(R.id.feedDescriptionTextView)).setText(adInfo.materialInfo.description);
        TextView button = view.findViewById(R.id.feedInteractionTextView);
        button.setText(adInfo.btnName);
        button.setOnClickListener(clickListener);
        view.setOnClickListener(clickListener);
        Glide.with(context).load(adInfo.appInfo.appIconImage.imageUrl).into((ImageView) view.findViewById(R.id.feedIconImageView));
        ViewGroup media = view.findViewById(R.id.feedMediaFrameLayout);
        // Video only when the material type is 2 and there is at least one video; otherwise the
        // first image, and with no images the media container stays empty.
        if (adInfo.materialInfo.materialType == 2 && !adInfo.materialInfo.videoInfoList.isEmpty()) {
            FeedAdVideoView videoView = new FeedAdVideoView(context);
            videoView.setVolumeController(volumeController);
            videoView.bindAd(ad);
            media.addView(videoView);
            // Recorded under its container in the caller's map, so the caller can find the video
            // by the ViewGroup that holds it.
            videoViews.put(media, videoView);
        } else if (!adInfo.materialInfo.imageInfoList.isEmpty()) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Fills the container and crops the image to it.
            media.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(context).load(adInfo.materialInfo.imageInfoList.get(0).imageUrl).into(image);
        }
        return view;
    }
}
