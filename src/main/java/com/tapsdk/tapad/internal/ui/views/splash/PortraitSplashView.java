/*
 * Shows a portrait splash ad with a cover image or a muted looping video, a skip button that
 * doubles as the countdown, either an action button or a shake prompt, an optional hot zone and an
 * ad logo, and reports exposure and clicks. `config` must run before the view is attached, because
 * the work posted from `onAttachedToWindow` reads the `adInfo` it stores without a null check.
 * That posted work starts the countdown presenter, reports the exposure, loads the images and
 * wires the click listeners. Video playback begins only when both the surface is ready and the
 * player is prepared, whichever happens second. Detaching cuts the presenter off from this view,
 * releases shake sensing and frees the player.
 */
package com.tapsdk.tapad.internal.ui.views.splash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.config.AdConfigHolder;
import com.tapsdk.tapad.internal.animation.ShakeAngleAnimation;
import com.tapsdk.tapad.internal.animation.ShakeController;
import com.tapsdk.tapad.internal.animation.ShakeListener;
import com.tapsdk.tapad.internal.animation.ShakeView;
import com.tapsdk.tapad.internal.animation.sensor.ShakeDegreeAnimation;
import com.tapsdk.tapad.internal.animation.sensor.ShakeSpeedAnimation;
import com.tapsdk.tapad.internal.ReleaseEvent;
import com.tapsdk.tapad.internal.SplashPresenter;
import com.tapsdk.tapad.internal.log.eventtracking.entity.AdEventNodeEnum;
import com.tapsdk.tapad.internal.tracker.event.AdEventTracker;
import com.tapsdk.tapad.internal.click.ClickHandler;
import com.tapsdk.tapad.internal.monitor.MonitorReporter;
import com.tapsdk.tapad.internal.ui.views.HotZoneFrameLayout;
import com.tapsdk.tapad.internal.ui.views.PortraitSplashFixedAspectRatioFrameLayout;
import com.tapsdk.tapad.internal.ui.views.video.VideoSurfaceView;
import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.internal.utils.InteractionUtils;
import com.tapsdk.tapad.internal.utils.MonitorUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.List;

@Keep
public class PortraitSplashView extends RelativeLayout {

    private ImageView portraitSplashBackgroundImageView;
    private TextView portraitSplashCountDownTextView;
    private ImageView portraitSplashCoverImageView;
    private FrameLayout portraitSplashInteractionFrameLayout;
    private TextView portraitSplashInteractionTextView;
    private FrameLayout portraitSplashSkipFrameLayout;
    private ImageView adLogoImageView;
    private TextView adLogoTextView;
    private PortraitSplashFixedAspectRatioFrameLayout portraitSplashFixedAspectRatioFrameLayout;
    /**
     * Created in `config` and released both by `tryToRemoveSelf` and by `onDetachedFromWindow`.
     */
    private ShakeController shakeController;
    private ShakeView shakeView;
    private ViewGroup shakeViewContainer;
    private HotZoneFrameLayout hotZoneFrameLayout;
    /**
     * Supplied by `config` and may be null, so every call through it is guarded.
     */
    private TapSplashAd.AdInteractionListener adInteractionListener;

    /**
     * Made visible only when the ad has a video; the attach code later reads its visibility to
     * decide whether to load a still image instead.
     */
    private VideoSurfaceView portraitSplashCoverSurfaceView;
    /**
     * Null until `config` finds a video, and set back to null by `destroy`; the surface callback
     * checks for null so a released player is never touched.
     */
    private MediaPlayer mediaPlayer;
    /**
     * `isSurfaceReady` and `isPrepared` are set by separate callbacks in either order, and
     * `startPlayMedia` needs both to be true.
     */
    private boolean isSurfaceReady = false;
    private boolean isPrepared = false;
    private AdInfo adInfo;
    /**
     * Set when the surface is created, so the value logged in `startPlayMedia` is the number of
     * milliseconds the player took to start after the surface appeared.
     */
    private long startTime = 0;
    private long endTime = 0;

    /**
     * Created by the work posted on attach; on detach its callback is replaced so that later ticks
     * no longer touch this view.
     */
    SplashPresenter splashPresenter;


    /**
     * Each constructor calls `initView`, so the child views exist before `config` or attach code
     * uses them.
     */
    public PortraitSplashView(Context context) {
        super(context);
        initView();
    }

    public PortraitSplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PortraitSplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Falls back to the download label when there is no ad, no button name or an empty one; for
     * example, `btnName` "" gives the resource string.
     */
    private String getBtnString(AdInfo adInfo) {
        if (adInfo == null || adInfo.btnName == null || adInfo.btnName.length() == 0) {
            return this.getResources().getString(R.string.tapad_str_goto_taptap_download);
        }
        return adInfo.btnName;
    }

    /**
     * The callbacks only touch this view: a tick shows the presenter's own countdown text, and the
     * end of the timer notifies the listener and then stops shake sensing. It is started with
     * `adInfo`, so it can only run after `config`.
     */
    private void initPresenter() {
        splashPresenter = new SplashPresenter(new SplashPresenter.PresenterCallback() {
            @Override
            public void onCountDown(long millisUntilFinished) {
                // The text comes from `getCountDownText`, not from `millisUntilFinished`, so the
                // presenter alone controls the formatting.
                portraitSplashCountDownTextView.setText(splashPresenter.getCountDownText());
            }

            @Override
            public void onTimeOver() {
                if (adInteractionListener != null) {
                    adInteractionListener.onAdTimeOver();
                }
                tryToRemoveSelf();
            }

            // An error only stops shake sensing; the listener is not told.
            @Override
            public void onError(int code, String message) {
                tryToRemoveSelf();
            }
        });
        SplashPresenter.SplashPresenterParams params =
                new SplashPresenter.SplashPresenterParams(adInfo);
        splashPresenter.start(params);
    }

    /**
     * Inflating with this view as the parent adds the layout as its child. The shake view is
     * looked up by the id `shakeImageView`.
     */
    private void initView() {
        View view = inflate(getContext(), R.layout.tapad_view_splash_portrait, this);
        portraitSplashCountDownTextView = view.findViewById(R.id.portraitSplashCountDownTextView);
        portraitSplashCoverImageView = view.findViewById(R.id.portraitSplashCoverImageView);
        portraitSplashInteractionFrameLayout = view.findViewById(R.id.portraitSplashInteractionFrameLayout);
        portraitSplashInteractionTextView = view.findViewById(R.id.portraitSplashInteractionTextView);
        portraitSplashSkipFrameLayout = view.findViewById(R.id.portraitSplashSkipFrameLayout);
        adLogoTextView = view.findViewById(R.id.adLogoTextView);
        portraitSplashBackgroundImageView = view.findViewById(R.id.portraitSplashBackgroundImageView);
        adLogoImageView = view.findViewById(R.id.adLogoImageView);
        portraitSplashFixedAspectRatioFrameLayout = view.findViewById(R.id.portraitSplashFixedAspectRatioFrameLayout);
        shakeViewContainer = view.findViewById(R.id.shakeViewContainer);
        shakeView = view.findViewById(R.id.shakeImageView);
        hotZoneFrameLayout = view.findViewById(R.id.hotZoneFrameLayout);

        portraitSplashCoverSurfaceView = view.findViewById(R.id.portraitSplashCoverSurfaceView);
    }

    /**
     * Both `surfaceCreated` and `onPrepared` call this method, and only the later of the two
     * passes the guard. It can run again: after a surface is destroyed (which pauses playback) and
     * then recreated, `isPrepared` is still true, so `start` resumes the video.
     */
    private void startPlayMedia() {
        if (isPrepared && isSurfaceReady) {
            // The video always plays with zero volume on both channels.
            mediaPlayer.setVolume(0f, 0f);
            mediaPlayer.start();
            long delta = System.currentTimeMillis() - startTime;
            Log.i("LandscapeSplashView", delta + ":::");
            // The cover fades to transparent over 500 ms and is then set to GONE, so it no longer
            // takes up layout space over the video surface.
            portraitSplashCoverImageView.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            portraitSplashCoverImageView.setVisibility(GONE);
                        }
                    });
        }
    }

    /**
     * Only releases the shake controller, and does nothing when `config` has not created one.
     */
    private void tryToRemoveSelf() {
        if (shakeController != null) {
            shakeController.release();
        }
    }

    /**
     * Must be called once before attach. It stores the ad and the listener, chooses between the
     * shake prompt and the action button, sets the hot zone visibility and, for video ads, starts
     * preparing the player.
     */
    public void config(AdInfo adInfo, TapSplashAd.AdInteractionListener adInteractionListener) {
        this.adInfo = adInfo;
        this.adInteractionListener = adInteractionListener;
        Activity activity = ActivityUtils.getActivity(getContext());
        // Held in an array so the shake listener can switch it off
        final boolean[] isShakeEnable = {InteractionUtils.isShakeEnabled(adInfo.btnInteractionInfo)};
        // A shake reports the click monitor URLs tagged with the shake source, runs the button
        // interaction when there is one, and then reports the ad as timed over through the
        // listener.
        shakeController = ShakeController.create(activity, new ShakeListener() {
            @Override
            public void onShake(int shakeSource) {
                // Reads the field when the shake happens rather than when `config` ran, so it sees
                // the ad that is current at that moment.
                AdInfo currentAdInfo = PortraitSplashView.this.adInfo;
                if (currentAdInfo != null) {
                    MonitorReporter.getInstance().report(MonitorUtils.buildMonitorUrls(currentAdInfo.clickMonitorUrls, shakeSource));

                    if (currentAdInfo.btnInteractionInfo != null) {
                        ClickHandler.handleInteraction((Activity) getContext(),
                                currentAdInfo.btnInteractionInfo,
                                adInfo.openDeeplinkMonitorUrls);
                    }
                }

                if (adInteractionListener != null) {
                    adInteractionListener.onAdTimeOver();
                }
            }

            @Override
            public void onShakeStop() {
                isShakeEnable[0] = false;
            }
        });

        // The shake prompt and the action button are mutually exclusive: exactly one of the two is
        // visible.
        shakeViewContainer.setVisibility(isShakeEnable[0] ? VISIBLE : GONE);
        portraitSplashInteractionFrameLayout.setVisibility(isShakeEnable[0] ? GONE : VISIBLE);
        if (isShakeEnable[0]) {
            shakeView.startShake();
            shakeController.attach(shakeView);

            // Angle mode adds a single angle animation. Speed mode adds a speed animation and a
            // degree animation, each configured per axis from the interaction info.
            if (!InteractionUtils.isShakeSpeedMode(adInfo.btnInteractionInfo)) {
                ShakeAngleAnimation angleAnimation = new ShakeAngleAnimation();
                float shakeAngle = adInfo.btnInteractionInfo.extractShakeAngle();

                // An angle that is not positive, such as 0, leaves the animation's default angle
                // in place.
                if (shakeAngle > 0.0f) {
                    angleAnimation.setAngle(shakeAngle);
                }
                shakeController.addAnimation(angleAnimation);
            } else {
                ShakeSpeedAnimation shakeSpeedAnimation = new ShakeSpeedAnimation();
                shakeSpeedAnimation.configure(
                        adInfo.btnInteractionInfo.extractXShakeSpeedEnable(),
                        adInfo.btnInteractionInfo.extractYShakeSpeedEnable(),
                        adInfo.btnInteractionInfo.extractZShakeSpeedEnable(),
                        adInfo.btnInteractionInfo.extractXShakeSpeed(),
                        adInfo.btnInteractionInfo.extractYShakeSpeed(),
                        adInfo.btnInteractionInfo.extractZShakeSpeed()
                );

                ShakeDegreeAnimation degreeAnimation = new ShakeDegreeAnimation();
                degreeAnimation.configure(
                        adInfo.btnInteractionInfo.extractXShakeDegreeEnable(),
                        adInfo.btnInteractionInfo.extractYShakeDegreeEnable(),
                        adInfo.btnInteractionInfo.extractZShakeDegreeEnable(),
                        adInfo.btnInteractionInfo.extractXShakeDegree(),
                        adInfo.btnInteractionInfo.extractYShakeDegree(),
                        adInfo.btnInteractionInfo.extractZShakeDegree()
                );

                shakeController.addAnimation(shakeSpeedAnimation);
                shakeController.addAnimation(degreeAnimation);
            }
        }

        // The hot zone is shown only when the button interaction info declares one; its click
        // listener is attached later, on attach.
        boolean isHotZoneEnable = InteractionUtils.hasHotZone(adInfo.btnInteractionInfo);
        hotZoneFrameLayout.setVisibility(isHotZoneEnable ? VISIBLE : GONE);

        List<VideoInfo> videoInfoList = adInfo.materialInfo.videoInfoList;
        // Only the first video entry is used, and only when it is non-null.
        if (videoInfoList != null && videoInfoList.size() > 0 && adInfo.materialInfo.videoInfoList.get(0) != null) {
            portraitSplashCoverSurfaceView.setVisibility(VISIBLE);

            // The video's cover image fills the image view while the player prepares;
            // `startPlayMedia` fades it out later.
            Glide.with(this)
                    .load(adInfo.materialInfo.videoInfoList.get(0).coverImage.imageUrl)
                    .into(portraitSplashCoverImageView);

            VideoInfo videoInfo = adInfo.materialInfo.videoInfoList.get(0);
            mediaPlayer = new MediaPlayer();
            // A failed data source is logged and the player released; the cover stays.
            try {
                mediaPlayer.setDataSource(getContext(), Uri.parse(videoInfo.videoUrl));
            } catch (IOException e) {
                TapADLogger.d(e.getMessage());
                // The return also skips registering the surface and player callbacks, so
                // `isPrepared` never becomes true.
                destroy();
                return;
            }

            portraitSplashCoverSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(@NonNull SurfaceHolder holder) {
                    // A detach has released the player: there is nothing to show.
                    if (mediaPlayer == null) {
                        return;
                    }
                    // Both the timestamp and the ready flag are set before `startPlayMedia` runs,
                    // which lets it see the surface as ready.
                    startTime = System.currentTimeMillis();
                    isSurfaceReady = true;
                    mediaPlayer.setDisplay(holder);
                    startPlayMedia();
                }

                @Override
                public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                    // Clearing the flag stops `onPrepared` from starting playback with no surface.
                    // Playback is paused rather than stopped, so a new surface can resume it.
                    isSurfaceReady = false;
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    isPrepared = true;
                    startPlayMedia();
                }
            });

            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) {
                    // The `mediaPlayer` here is the callback's parameter, which hides the field.
                    // Sizes of 0x0, reported before the real size is known, are ignored; for
                    // example, 1080x1920 resizes the surface to that ratio.
                    if (mediaPlayer != null && mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0) {
                        int width = mediaPlayer.getVideoWidth();
                        int height = mediaPlayer.getVideoHeight();

                        portraitSplashCoverSurfaceView.adjustSize(width, height);
                    }
                }
            });

            // `prepareAsync` returns at once, and `onPrepared` fires later on the player's
            // callback thread.
            mediaPlayer.prepareAsync();
            mediaPlayer.setLooping(true);
        }
    }

    /**
     * Stops the player only if it is playing, then releases it and clears the field, so a second
     * call finds null and does nothing. Any exception thrown by the player is logged and not
     * rethrown.
     */
    public void destroy() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        } catch (Exception e) {
            TapADLogger.d(e.getMessage());
        }
    }

    /**
     * The cover is shown again unless the player has already reported that it is prepared.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isPrepared) {
            portraitSplashCoverImageView.setVisibility(VISIBLE);
        }

        // Posting defers the setup to a later pass of the UI thread's message queue, so the
        // activity may be gone or the view detached by the time it runs; the check below covers
        // both cases. Each attach posts this work again, so every run that passes the check
        // creates a new presenter and reports another exposure.
        portraitSplashCoverImageView.post(new Runnable() {
            @Override
            public void run() {


                Activity activity = ActivityUtils.getActivity(getContext());
                if (activity == null || activity.isDestroyed() || !isAttachedToWindow()) {
                    return;
                }

                initPresenter();

                // The exposure goes both to the ad's view monitor URLs and to the event tracker as
                // an EXPOSED node.
                MonitorReporter.getInstance().report(adInfo.viewMonitorUrls);
                AdEventTracker.getInstance().track(adInfo.trackId,
                        AdEventNodeEnum.EXPOSED,
                        0);

                // A still image is loaded only when the surface is GONE, meaning no video was set
                // up. A portrait image such as 1080x1920 is center-cropped; a landscape image, or
                // one without a known size, keeps the layout's scale type.
                if (portraitSplashCoverSurfaceView.getVisibility() == GONE
                        && adInfo.materialInfo.imageInfoList != null
                        && adInfo.materialInfo.imageInfoList.size() > 0) {
                    ImageInfo imageInfo = adInfo.materialInfo.imageInfoList.get(0);
                    if (imageInfo != null) {
                        if (imageInfo.width > 0 && imageInfo.height > 0) {
                            if (imageInfo.height > imageInfo.width) {
                                portraitSplashCoverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }
                        Glide.with(getContext())
                                .load(imageInfo.imageUrl)
                                .into(portraitSplashCoverImageView);
                    }
                }

                // The skip label shows until a countdown tick from the presenter replaces it.
                portraitSplashCountDownTextView.setText(R.string.tapad_btn_skip);
                portraitSplashSkipFrameLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the first passive transfer and close transfer are both enabled, the
                        // first skip also counts as a click with tag 10. Clearing the flag makes
                        // later skips plain skips. In every case, shake sensing is then released
                        // and the listener is told about the skip.
                        if (adInfo != null
                                && adInfo.isFirstPassiveTransfer
                                && adInfo.isCloseTransferEnable) {
                            adInfo.isFirstPassiveTransfer = false;
                            MonitorReporter.getInstance().report(MonitorUtils.buildMonitorUrls(adInfo.clickMonitorUrls, 10));

                            Activity activity = ActivityUtils.getActivity(getContext());
                            if (adInfo.btnInteractionInfo != null) {
                                ClickHandler.handleInteraction(activity,
                                        adInfo.btnInteractionInfo, adInfo.openDeeplinkMonitorUrls);
                            }
                        }

                        tryToRemoveSelf();
                        if (adInteractionListener != null) {
                            adInteractionListener.onAdSkip();
                        }
                    }
                });

                portraitSplashInteractionTextView.setText(getBtnString(adInfo));
                portraitSplashInteractionFrameLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks on the action button are tagged 0 and clicks on the hot zone are
                        // tagged 1, so the two sources stay distinct in the monitor URLs.
                        MonitorReporter.getInstance().report(MonitorUtils.buildMonitorUrls(adInfo.clickMonitorUrls, 0));
                        Activity activity = ActivityUtils.getActivity(getContext());
                        if (adInfo.btnInteractionInfo != null) {
                            ClickHandler.handleInteraction(activity,
                                    adInfo.btnInteractionInfo, adInfo.openDeeplinkMonitorUrls);
                        }
                    }
                });
                hotZoneFrameLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        MonitorReporter.getInstance().report(MonitorUtils.buildMonitorUrls(adInfo.clickMonitorUrls, 1));
                        Activity activity = ActivityUtils.getActivity(getContext());
                        if (adInfo.btnInteractionInfo != null) {
                            ClickHandler.handleInteraction(activity,
                                    adInfo.btnInteractionInfo, adInfo.openDeeplinkMonitorUrls);
                        }
                    }
                });
                // A click on the ad area uses `viewInteractionInfo`, not the button's info, and
                // does nothing when that info is null.
                portraitSplashFixedAspectRatioFrameLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity activity = ActivityUtils.getActivity(getContext());
                        if (adInfo.viewInteractionInfo != null) {
                            MonitorReporter.getInstance().reportClick(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo);
                            ClickHandler.handleInteraction(activity,
                                    adInfo.viewInteractionInfo, adInfo.openDeeplinkMonitorUrls);
                        }
                    }
                });

                // The logo image is shown only when `logoStatus` is 1. A custom title is used only
                // when it is 1 to 4 characters long; a 6-character title falls back to the
                // resource string.
                adLogoImageView.setVisibility(adInfo.logoInfo.logoStatus == 1 ? VISIBLE : GONE);
                String logoTitle = PortraitSplashView.this.getResources().getString(R.string.tapad_str_ads);
                if (adInfo.logoInfo.logoTitle != null && adInfo.logoInfo.logoTitle.length() > 0 && adInfo.logoInfo.logoTitle.length() < 5) {
                    logoTitle = adInfo.logoInfo.logoTitle;
                }

                if (adInfo.logoInfo.logoImage != null && !TextUtils.isEmpty(adInfo.logoInfo.logoImage.imageUrl)) {
                    Glide.with(adLogoImageView.getContext())
                            .load(adInfo.logoInfo.logoImage.imageUrl)
                            .into(adLogoImageView);
                }
                adLogoTextView.setText(logoTitle);

                // The background comes from the global ad config rather than from this ad, and is
                // skipped when it is null or empty.
                String backgroundUrl = AdConfigHolder.getInstance().getSplashImageUrl();

                if (backgroundUrl != null && backgroundUrl.length() > 0) {
                    Glide.with(getContext())
                            .load(backgroundUrl)
                            .into(portraitSplashBackgroundImageView);
                }
            }
        });
    }

    /**
     * The order matters: the presenter callback is swapped first so late ticks cannot reach this
     * view, then shake sensing is released, and the player is freed last.
     */
    @Override
    protected void onDetachedFromWindow() {
        TapADLogger.d("PortraitSplashView onDetachedFromWindow");
        super.onDetachedFromWindow();
        // Swap out the presenter callback so it no longer reaches this view
        if (splashPresenter != null) {
            splashPresenter.setPresenterCallback(new ReleaseEvent());
        }
        if (shakeController != null) {
            shakeController.release();
        }
        destroy();
    }

    /**
     * A value of -1 in either dimension means the size is unknown, and the call is ignored;
     * otherwise, for example, 1080 and 1920 become the expected size of the fixed-ratio layout.
     */
    public void resetExpectedAspectRatio(int videoWidth, int videoHeight) {
        if (videoWidth == -1 || videoHeight == -1) {
            return;
        }
        portraitSplashFixedAspectRatioFrameLayout.resetExpectedSize(videoWidth, videoHeight);
    }
}
