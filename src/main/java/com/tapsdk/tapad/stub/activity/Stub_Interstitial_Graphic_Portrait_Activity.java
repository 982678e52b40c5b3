/*
 * Shows an interstitial ad in portrait, either full screen or as a half-screen card, chosen by the
 * ad's display style, with an optional looping video, a call-to-action button and a bubble that
 * can trigger the button by itself. onCreate reads the ad, the request and the callback id from
 * the launch extras, builds the download presenter, inflates one of two layouts and wires their
 * views; onResume then arms shake detection and starts the video, and onPause stops both. Button,
 * hot-zone, shake, bubble-timeout and close-transfer triggers all go through handleInteraction,
 * which reports a click with an operation type and then opens, downloads or installs the
 * advertised app, or hands off to ClickHandler. updateDownloadButton redraws the button from the
 * download presenter's state, and the presenter's listener calls it on each download event. The
 * screen ends through the close or skip control, the end of the video countdown, or a finish
 * broadcast caught by the static receiver.
 */
package com.tapsdk.tapad.stub.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.config.AdConfigHolder;
import com.tapsdk.tapad.exceptions.AdException;
import com.tapsdk.tapad.internal.AdDownloadRegistry;
import com.tapsdk.tapad.internal.ApkDownloader;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.RewardPresenter;
import com.tapsdk.tapad.internal.animation.ImageSpanIcon;
import com.tapsdk.tapad.internal.animation.ShakeAngleAnimation;
import com.tapsdk.tapad.internal.animation.ShakeController;
import com.tapsdk.tapad.internal.animation.ShakeListener;
import com.tapsdk.tapad.internal.animation.sensor.ShakeDegreeAnimation;
import com.tapsdk.tapad.internal.animation.sensor.ShakeSpeedAnimation;
import com.tapsdk.tapad.internal.click.ClickHandler;
import com.tapsdk.tapad.internal.monitor.MonitorReporter;
import com.tapsdk.tapad.internal.ui.views.HotZoneFrameLayout;
import com.tapsdk.tapad.internal.ui.views.video.VideoSurfaceView;
import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.internal.utils.AppIconUtils;
import com.tapsdk.tapad.internal.utils.DimenUtils;
import com.tapsdk.tapad.internal.utils.FileSizeUtils;
import com.tapsdk.tapad.internal.utils.InteractionUtils;
import com.tapsdk.tapad.internal.utils.MonitorUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;

/**
 * All state lives in instance fields shared by lifecycle callbacks, view listeners, the countdown
 * handler and player callbacks. All of them run on the main thread: the handler is bound to the
 * looper of the thread that builds the activity, and the player is created on that same thread.
 */
public class Stub_Interstitial_Graphic_Portrait_Activity extends Activity {

    /**
     * Extra key for the parcelable AdInfo; setupCallback finishes the screen when it is missing.
     */
    private static final String KEY_DATA = "data";

    /**
     * Extra key for the AdRequest, which is only checked for presence and is not kept.
     */
    private static final String KEY_REQUEST = "request";

    /**
     * Extra key for the int id that selects the listener in AdDownloadRegistry; Integer.MIN_VALUE
     * marks it as absent.
     */
    private static final String KEY_CALLBACK_ID = "c_id";

    /**
     * Broadcast action that FinishActivityReceiver answers by finishing the screen; setupReceiver
     * registers the receiver for this action only.
     */
    private static final String ACTION_FINISH = "receiver_action_finish";

    /**
     * Static so the static receiver can reach the screen; setupCallback overwrites it on each
     * creation, so a broadcast finishes only the most recently created instance that is still in
     * memory.
     */
    private static WeakReference<Stub_Interstitial_Graphic_Portrait_Activity> activityRef;

    /**
     * 0 means muted and 1 means audible at the fixed unmute level; the volume icon toggles it, and
     * onPrepared sets it to 1.
     */
    private int volumeState = 0;
    private ImageView volumeImage;
    private TextView countDownText;
    private ImageView coverImage;
    private VideoSurfaceView videoSurface;
    private TextView skipText;
    private MediaPlayer mediaPlayer;
    private ImageView mediaPlayerImage;
    /**
     * The user's play intent, flipped by taps on the video; it starts true so that the first
     * resume after preparation starts playback.
     */
    private boolean videoPlaying = true;
    /**
     * Set only in onPrepared; resumeVideo leaves the player alone until it is true, which also
     * covers a data source that failed to load.
     */
    private boolean videoPrepared = false;
    private boolean pendingPlayFlag = false;

    /**
     * Seconds left on the video countdown in countDownText. It starts at 5 and is replaced by the
     * first video's duration in the half layout; each tick message carries the next value.
     */
    private volatile int countdownSeconds = 5;

    /**
     * Tracked by the surface callback; pauseVideo reads it to decide whether a user pause is kept.
     */
    private boolean surfaceReady = false;
    /**
     * True between onResume and onPause; a video prepared in the background waits for onResume.
     */
    private boolean inForeground = false;
    /**
     * Created only for material type 1; material type 2 drives the bubble from the video countdown
     * instead.
     */
    private CountDownTimer bubbleTimer;

    /**
     * Created lazily in setupShake on the first resume with shake enabled, then reused on later
     * resumes.
     */
    private ShakeController shakeController;

    /**
     * Used when the ad is not in speed mode; the speed and degree animations below are used as a
     * pair when it is.
     */
    private ShakeAngleAnimation angleShake;

    private ShakeSpeedAnimation speedShake;

    private ShakeDegreeAnimation degreeShake;

    /**
     * Green-tinted shake icon, used when the button shows the open-app style.
     */
    private Drawable greenIconDrawable;

    /**
     * White-tinted shake icon, used for the download, install and non-download button styles.
     */
    private Drawable whiteIconDrawable;

    /**
     * Cover of the first video, or the first image when there is no video; set in initHalfLayout
     * and read by the posted image loads.
     */
    private ImageInfo coverImageInfo;

    private LinearLayout videoContainer;

    /**
     * Assigned only in setupBubbleView; both layouts call that before the bubble's close button,
     * the timer or the countdown touch it.
     */
    private ViewGroup bubbleView;

    private RelativeLayout scoreLayout;

    private RelativeLayout halfInnerLayout;

    private TextView scoreTextView;

    /**
     * Extra tap area that fires the button interaction; in the full layout a second full-zone
     * frame shares its visibility and click.
     */
    private HotZoneFrameLayout hotZoneLayout;

    private HotZoneFrameLayout fullZoneLayout;

    private TextView bannerInteractionText;

    private ProgressBar downloadProgressBar;

    private FrameLayout downloadFrameLayout;

    private FinishActivityReceiver finishReceiver;

    /**
     * Listener looked up by callbackId; it receives the show, error and close events and is
     * dropped in onDestroy.
     */
    private AdDownloadRegistry.AdEventListener adCallback;

    private AdInfo adInfo;

    /**
     * Owns the download state and progress that handleInteraction and updateDownloadButton read;
     * onCreate creates it before any layout so that view setup can already use it.
     */
    private DownloadPresenter downloadPresenter;

    /**
     * Drives the video countdown: each MSG_COUNTDOWN_TICK carries the new value and queues the
     * next one a second later. Starting from 5, the ticks show 4, 3, 2, 1 and 0, and the tick
     * carrying -1 finishes the screen, about six seconds after resumeVideo queued the first tick.
     */
    private final Handler countdownHandler = new Handler(Looper.myLooper()) {
        @SuppressLint({"SetTextI18n", "DefaultLocale"})
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_COUNTDOWN_TICK) {
                countdownSeconds = (int) msg.obj;
                if (countdownSeconds >= 0) {
                    countDownText.setText(countdownSeconds + "秒");
                    scheduleCountdownTick();

                    // Material type 2 shows the bubble when the countdown equals bubbleWaitTime,
                    // but only while the first passive transfer is unused and auto wait transfer
                    // is on. The bubble then shows the remaining seconds through "%d s%s", so 3
                    // becomes "3 s" followed by bubbleContent.
                    if (adInfo.materialInfo.materialType == 2) {
                        if (bubbleView.getVisibility() == View.GONE && countdownSeconds == adInfo.bubbleWaitTime && adInfo.isFirstPassiveTransfer && adInfo.isAutoWaitTransferEnable) {
                            bubbleView.setVisibility(View.VISIBLE);
                            bubbleView.setAnimation(AnimationUtils.loadAnimation(Stub_Interstitial_Graphic_Portrait_Activity.this, R.anim.tapad_dync_in_from_right));
                        }
                        if (bubbleView.getVisibility() == View.VISIBLE) {
                            String text = String.format("%d s%s", countdownSeconds, adInfo.bubbleContent);
                            ((TextView) bubbleView.findViewById(R.id.content)).setText(text);
                        }
                    }
                } else {
                    // If the countdown runs out while the bubble is still open, the auto transfer
                    // fires once as operation type 11, and the first-passive flag is cleared
                    // before the screen finishes.
                    if (bubbleView.getVisibility() == View.VISIBLE && adInfo.materialInfo.materialType == 2) {
                        bubbleView.setVisibility(View.GONE);
                        adInfo.isFirstPassiveTransfer = false;
                        handleInteraction(Stub_Interstitial_Graphic_Portrait_Activity.this, 11);
                    }
                    finish();
                }

            }
        }
    };

    /**
     * Set from the interaction info during layout and cleared by the shake listener's onShakeStop;
     * updateDownloadButton adds the shake icon and animations only while it is true.
     */
    private boolean shakeEnabled = false;

    /**
     * Read from the interaction info at the end of onCreate, before the first onResume calls
     * setupShake; it chooses between the angle animation and the speed-plus-degree pair.
     */
    private boolean useSpeedShake = false;

    public static final int MSG_COUNTDOWN_TICK = 1;

    /**
     * Operation type reported when the close or skip control triggers a transfer instead of
     * closing.
     */
    public static final int CLOSE_TRANSFER_TYPE = 10;

    /**
     * Key into AdDownloadRegistry for this screen's listener; it stays Integer.MIN_VALUE-checked
     * in setupCallback.
     */
    int callbackId = 0;


    /**
     * Left empty so the back key does nothing; the screen ends only through the close or skip
     * control, the countdown or the finish broadcast.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Both layouts share these view ids. Each info link is shown only when its URL is non-empty,
     * and tapping it opens that URL; the version and developer texts fall back to empty strings
     * when the values are missing.
     */
    private void initInfoViews() {
        TextView describeTextView = findViewById(R.id.describeTextView);
        TextView privacyTextView = findViewById(R.id.privacyTextView);
        TextView permissionTextView = findViewById(R.id.permissionTextView);
        TextView versionTextView = findViewById(R.id.privacyVersionTextView);
        TextView providerTextView = findViewById(R.id.supplierTextView);


        describeTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appDescUrl) ? View.GONE : View.VISIBLE);
        describeTextView.setOnClickListener(v -> ClickHandler.openUrl(Stub_Interstitial_Graphic_Portrait_Activity.this, adInfo.appInfo.appDescUrl));
        privacyTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appPrivacyPolicy) ? View.GONE : View.VISIBLE);
        privacyTextView.setOnClickListener(v -> ClickHandler.openUrl(Stub_Interstitial_Graphic_Portrait_Activity.this, adInfo.appInfo.appPrivacyPolicy));
        permissionTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appPermissionsLink) ? View.GONE : View.VISIBLE);
        permissionTextView.setOnClickListener(v -> ClickHandler.openUrl(Stub_Interstitial_Graphic_Portrait_Activity.this, adInfo.appInfo.appPermissionsLink));

        String versionText = adInfo.appInfo.appVersion;
        if (versionText != null && versionText.length() > 0) {
            // The version string is passed through the title resource as a format argument.
            versionTextView.setText(String.format(getResources().getString(R.string.tapad_ad_version_title), adInfo.appInfo.appVersion));
        } else {
            versionTextView.setText("");
        }

        String providerText = adInfo.appInfo.appDeveloper;
        if (providerText != null && providerText.length() > 0) {
            providerTextView.setText(adInfo.appInfo.appDeveloper);
        } else {
            providerTextView.setText("");
        }
    }

    private CountDownTimer createCountDownTimer() {
        // Runs (bubbleWaitTime + 1) s with 1 s ticks. For example, bubbleWaitTime 3 gives 4000 ms.
        // millisUntilFinished / 1000 truncates, so 2999 ms reads as 2.
        return new CountDownTimer((adInfo.bubbleWaitTime + 1) * 1000, 1000) {
            // Runs once at the end of the timer; if the bubble is still visible, the auto transfer
            // fires as operation type 11, and clearing isFirstPassiveTransfer keeps the close
            // control and the countdown from transferring again.
            @Override
            public void onFinish() {
                if (bubbleView.getVisibility() == View.VISIBLE) {
                    bubbleView.setVisibility(View.GONE);
                    adInfo.isFirstPassiveTransfer = false;
                    handleInteraction(Stub_Interstitial_Graphic_Portrait_Activity.this, 11);
                }
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onTick(long millisUntilFinished) {
                // The bubble appears on the first tick whose truncated second count equals
                // bubbleWaitTime, and only while the first passive transfer is unused and auto
                // wait transfer is enabled.
                if (bubbleView.getVisibility() == View.GONE && millisUntilFinished / 1000 == adInfo.bubbleWaitTime && adInfo.isFirstPassiveTransfer && adInfo.isAutoWaitTransferEnable) {
                    bubbleView.setVisibility(View.VISIBLE);
                    bubbleView.setAnimation(AnimationUtils.loadAnimation(Stub_Interstitial_Graphic_Portrait_Activity.this, R.anim.tapad_dync_in_from_right));
                }

                // Once visible, the bubble text is refreshed on each tick with the truncated
                // seconds left.
                if (bubbleView.getVisibility() == View.VISIBLE) {
                    String text = String.format("%d s%s", millisUntilFinished / 1000, adInfo.bubbleContent);
                    ((TextView) bubbleView.findViewById(R.id.content)).setText(text);
                }

            }
        };
    }

    /**
     * Fills the bubble's icon and description from the button interaction info; when no wait icon
     * URL is given, the app icon is used instead. For material type 1 it also starts the bubble
     * timer.
     */
    private void setupBubbleView() {
        TextView contentText;
        bubbleView = findViewById(R.id.bubbleView);

        InteractionInfo interactionInfo = adInfo.btnInteractionInfo;
        if (interactionInfo != null) {
            String waitTransferIconUrl = interactionInfo.extractWaitInteractionIconUrl();
            if (TextUtils.isEmpty(waitTransferIconUrl)) {
                waitTransferIconUrl = adInfo.appInfo.appIconImage.imageUrl;
            }
            if (!TextUtils.isEmpty(waitTransferIconUrl)) {
                ImageView imageView = bubbleView.findViewById(R.id.icon_image);
                Glide.with(this).load(waitTransferIconUrl).into(imageView);
            }

            String waitTransferContextStr = adInfo.btnInteractionInfo.extractWaitInteractionDescription();
            if (!TextUtils.isEmpty(waitTransferContextStr)) {
                contentText = bubbleView.findViewById(R.id.description);
                contentText.setText(waitTransferContextStr);
            }
        }

        // Material type 1 gets its own timer here, while type 2 relies on the video countdown
        // handler, so only one of the two drives the bubble.
        if (adInfo.materialInfo.materialType == 1) {
            bubbleTimer = createCountDownTimer();
            bubbleTimer.start();
        }
    }

    /**
     * Requires halfInnerLayout to be looked up first, since the close button and the logo header
     * are added to it. Wires the bottom banner, the video views, the bubble and the shake icons,
     * loads the cover, starts the first video and sets the click handlers. A tap on the card uses
     * the view interaction info, while the button and the hot zone go through handleInteraction.
     */
    private void initHalfLayout() {
        addCloseButton(halfInnerLayout, false);

        initInfoViews();

        addLogoHeader(halfInnerLayout);

        bannerInteractionText = findViewById(R.id.bottomSquareBannerInteractionTextView);
        downloadProgressBar = findViewById(R.id.bottomSquareBannerDownloadProgressBar);
        scoreLayout = findViewById(R.id.bottomSquareBannerScoreRelativeLayout);
        scoreTextView = findViewById(R.id.bottomSquareBannerRealScoreTextView);
        downloadFrameLayout = findViewById(R.id.bottomSquareBannerDownloadFrameLayout);
        coverImage = findViewById(R.id.adCoverImage);

        videoContainer = findViewById(R.id.video_surface);
        videoSurface = videoContainer.findViewById(R.id.adsSurfaceView);
        volumeImage = videoContainer.findViewById(R.id.volumeImageView);
        countDownText = videoContainer.findViewById(R.id.countDownTextView);
        skipText = videoContainer.findViewById(R.id.skipTextView);
        // Stays hidden until onPrepared shows it and hides the cover image, so a video that never
        // prepares leaves the cover on screen.
        videoContainer.setVisibility(View.GONE);

        hotZoneLayout = findViewById(R.id.hotZoneFrameLayout);
        mediaPlayerImage = findViewById(R.id.mediaPlayerImageView);

        setupBubbleView();
        bubbleView.findViewById(R.id.close_btn).setOnClickListener(v -> bubbleView.setVisibility(View.GONE));

        // The tinted icons must exist before updateDownloadButton runs below, because it picks one
        // of them for the shake span.
        shakeEnabled = InteractionUtils.isShakeEnabled(adInfo.btnInteractionInfo);
        if (shakeEnabled) {
            greenIconDrawable = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            greenIconDrawable.setBounds(0, 0, DimenUtils.dpToPx(getApplicationContext(), 20), DimenUtils.dpToPx(getApplicationContext(), 20));
            greenIconDrawable.setTint(getResources().getColor(R.color.tapad_color_green));

            whiteIconDrawable = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            whiteIconDrawable.setBounds(0, 0, DimenUtils.dpToPx(getApplicationContext(), 20), DimenUtils.dpToPx(getApplicationContext(), 20));
            whiteIconDrawable.setTint(getResources().getColor(android.R.color.white));
        }

        String titleText = adInfo.materialInfo.title;
        ((TextView) findViewById(R.id.bottomSquareBannerTitleTextView)).setText(titleText);
        String desc = adInfo.materialInfo.description;
        ((TextView) findViewById(R.id.bottomSquareBannerDescriptionTextView)).setText(desc);
        ImageView iconView = findViewById(R.id.bottomSquareBannerIconImageView);
        Glide.with(this).load(adInfo.appInfo.appIconImage.imageUrl).centerCrop().into(iconView);

        List<VideoInfo> videoInfoList = adInfo.materialInfo.videoInfoList;
        List<ImageInfo> imageInfoList = adInfo.materialInfo.imageInfoList;

        // The cover comes from the first video's cover image, with the first image as the
        // fallback.
        if (!videoInfoList.isEmpty()) {
            this.coverImageInfo = videoInfoList.get(0).coverImage;
        } else if (!imageInfoList.isEmpty()) {
            this.coverImageInfo = imageInfoList.get(0);
        }

        // mediaPlayer is still null here, because playFirstVideo runs later, so a video ad seeds
        // the countdown with its duration: a duration of 15 shows 15 with the seconds suffix, and
        // the first tick shows 14.
        if (mediaPlayer == null && !videoInfoList.isEmpty()) {
            countdownSeconds = videoInfoList.get(0).duration;
            countDownText.setText(String.format("%s秒", countdownSeconds));
        }

        // Portrait covers are loaded at a fixed width of 300dp, keeping their aspect ratio
        if (coverImageInfo.height > coverImageInfo.width && coverImageInfo.height > 0 && mediaPlayer == null) {
            // Posting defers the load until after layout, and the alive check skips it if the
            // screen was destroyed first. ratio is width over height and sets the requested height
            // from the 300dp width.
            coverImage.post(new Runnable() {
                @Override
                public void run() {
                    final float ratio = coverImageInfo.width * 1.0f / coverImageInfo.height * 1.0f;
                    if (ActivityUtils.isActivityAlive(Stub_Interstitial_Graphic_Portrait_Activity.this)) {
                        Glide.with(Stub_Interstitial_Graphic_Portrait_Activity.this).load(coverImageInfo.imageUrl)
                                .override(DimenUtils.dpToPx(Stub_Interstitial_Graphic_Portrait_Activity.this, 300), DimenUtils.dpToPx(Stub_Interstitial_Graphic_Portrait_Activity.this, 300 * ratio))
                                .centerCrop().into(coverImage);
                    }
                }
            });
        } else {
            // Uses the measured size of the cover view, which is known only after layout, hence
            // the post.
            coverImage.post(new Runnable() {
                @Override
                public void run() {
                    if (ActivityUtils.isActivityAlive(Stub_Interstitial_Graphic_Portrait_Activity.this)) {
                        Glide.with(Stub_Interstitial_Graphic_Portrait_Activity.this).load(coverImageInfo.imageUrl)
                                .override(coverImage.getWidth(), coverImage.getHeight())
                                .into(coverImage);
                    }

                }
            });
        }

        // Only the half layout plays video; the full layout shows a still cover.
        playFirstVideo(videoInfoList, this);

        // Draws the initial button state; no shake animation is added yet, because the controller
        // is created later in onResume.
        updateDownloadButton(true);

        // Tapping the progress frame during a download asks the presenter to cancel; its
        // onDownloadCancel then restores the button.
        downloadFrameLayout.setOnClickListener(v -> {
            if (downloadPresenter != null) {
                downloadPresenter.dispatch(new DownloadPresenter.CancelRequest());
            }
        });

        bannerInteractionText.setOnClickListener(v -> {
            handleInteraction(this, 0);
        });

        // A tap anywhere else on the card reports a click and runs the view interaction, if the ad
        // has one.
        halfInnerLayout.setOnClickListener(v -> {
            if (adInfo.viewInteractionInfo != null) {
                MonitorReporter.getInstance().reportClick(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo);
                ClickHandler.handleInteraction(Stub_Interstitial_Graphic_Portrait_Activity.this, adInfo.viewInteractionInfo, adInfo.openDeeplinkMonitorUrls);
            }

        });

        // With close transfer enabled, the first press triggers a transfer as CLOSE_TRANSFER_TYPE
        // and clears the first-passive flag, so only a second press reports the close and
        // finishes.
        skipText.setOnClickListener(v -> {
            if (adInfo.isFirstPassiveTransfer && adInfo.isCloseTransferEnable) {
                adInfo.isFirstPassiveTransfer = false;
                bubbleView.setVisibility(View.GONE);
                handleInteraction(Stub_Interstitial_Graphic_Portrait_Activity.this, CLOSE_TRANSFER_TYPE);
            } else {
                adCallback.onAdClose();
                finish();
            }

        });

        // The score row shows only for a positive score, formatted with one decimal: 8 becomes 8.0
        // and 7.86 becomes 7.9.
        scoreLayout.setVisibility(adInfo.appInfo.tapScore > 0 ? View.VISIBLE : View.GONE);
        if (adInfo.appInfo.tapScore > 0) {
            try {
                DecimalFormat df = new DecimalFormat("#.0");
                String score = df.format(adInfo.appInfo.tapScore);
                scoreTextView.setText(score);
            } catch (Exception e) {

            }
        }

        // The hot zone is shown and clickable only when the interaction info defines one; a tap
        // counts as operation type 1.
        boolean isHasHotZone = InteractionUtils.hasHotZone(adInfo.btnInteractionInfo);
        hotZoneLayout.setVisibility(isHasHotZone ? View.VISIBLE : View.GONE);
        if (isHasHotZone) {
            hotZoneLayout.setOnClickListener(v -> {
                handleInteraction(this, 1);
            });
        }

    }

    /**
     * Each tap flips volumeState between 0 and 1, applies the matching volume and then redraws the
     * icon.
     */
    private void bindVolumeToggle() {
        volumeImage.setOnClickListener(v -> {
            if (volumeState == 0) {
                volumeState = 1;
                unmuteVideo();
            } else {
                volumeState = 0;
                muteVideo();
            }
            updateVolumeIcon();
        });
    }

    /**
     * Queues the next tick one second out, carrying one less than the current count. pauseVideo
     * removes pending ticks and resumeVideo calls this again, so the countdown runs only while the
     * video plays.
     */
    private void scheduleCountdownTick() {
        Message message = Message.obtain();
        message.what = MSG_COUNTDOWN_TICK;
        message.obj = countdownSeconds - 1;
        countdownHandler.sendMessageDelayed(message, 1000);
    }

    /**
     * Called from onPause and from video taps. It pauses the player, stops the countdown and
     * notifies the presenter. It returns early for an ad without video, and also in the full
     * layout, where mediaPlayerImage is never looked up.
     */
    public void pauseVideo() {
        if (adInfo.materialInfo.videoInfoList.isEmpty()) {
            return;
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // A lifecycle pause arrives with videoPlaying true, which stays true, so the next resume
        // restarts playback. A user tap sets it to false first; it stays false if the surface
        // exists, so the play icon shows and the video stays paused across a later resume. Without
        // a surface it turns back to true.
        videoPlaying = surfaceReady && !videoPlaying ? false : true;

        if (mediaPlayerImage == null) {
            return;
        }
        mediaPlayerImage.setVisibility(videoPlaying ? View.GONE : View.VISIBLE);
        if (countdownHandler != null) {
            countdownHandler.removeMessages(MSG_COUNTDOWN_TICK);
        }

        // Tells the presenter that playback paused; resumeVideo sends the matching start event.
        downloadPresenter.dispatch(new RewardPresenter.PauseEvent());
    }

    /**
     * Called from onResume, from onPrepared when in the foreground, and from video taps. It
     * refreshes the play icon, then starts the player and the countdown only once the video is
     * prepared and the user has not paused it. Whichever of onResume and onPrepared comes last
     * actually starts playback.
     */
    public void resumeVideo() {
        if (adInfo.materialInfo.videoInfoList.isEmpty()) {
            return;
        }
        if (mediaPlayerImage == null) {
            return;
        }
        mediaPlayerImage.setVisibility(videoPlaying ? View.GONE : View.VISIBLE);

        if (!videoPrepared) {
            return;
        }
        if (!videoPlaying) {
            return;
        }
        // The isPlaying check keeps a second countdown chain from being queued while the player is
        // already running.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            scheduleCountdownTick();
            if (videoPlaying) {
                downloadPresenter.dispatch(new RewardPresenter.StartRewardEvent());
            }
        }
    }

    private void muteVideo() {
        if (mediaPlayer != null) {
            // Zero on both channels silences the video without pausing it.
            mediaPlayer.setVolume(0f, 0f);
        }
    }

    private void unmuteVideo() {
        if (mediaPlayer != null) {
            // The audible level is fixed at 0.09 of full volume on both channels.
            mediaPlayer.setVolume(0.09f, 0.09f);
        }
    }

    /**
     * The icon follows volumeState: 1 shows the open-audio image and anything else the muted one.
     */
    private void updateVolumeIcon() {
        volumeImage.setImageResource(volumeState == 1
                ? R.drawable.tapad_ic_audio_open
                : R.drawable.tapad_ic_audio_mute);
    }

    /**
     * Ad label for the full layout. The logo image shows only for logo status 1, and the ad's
     * title replaces the default label only when it has one to four characters; a five-character
     * title falls back to the default string.
     */
    private void setupAdLogo() {
        TextView adLogoText = findViewById(R.id.bottomSquareBannerAdLogoTextView);
        ImageView adLogoImage = findViewById(R.id.bottomSquareBannerAdLogoImageView);

        if (adInfo.logoInfo.logoStatus == 1) {
            adLogoImage.setVisibility(View.VISIBLE);
        } else {
            adLogoImage.setVisibility(View.GONE);
        }

        String adLogoTextStr = getResources().getString(R.string.tapad_str_ads);
        String adLogoContent = adInfo.logoInfo.logoTitle;
        if (adLogoContent != null && adLogoContent.length() > 0 && adInfo.logoInfo.logoTitle.length() < 5) {
            adLogoTextStr = adInfo.logoInfo.logoTitle;
        }
        adLogoText.setText(adLogoTextStr);
    }

    /**
     * Builds the full-screen variant: a skip control added over the content, the info links, the
     * ad label, the bubble, a background image from the ad config, the vertical cover, banner
     * texts and icon, shake icons, the score and the click handlers. It starts no video, so the
     * countdown and volume views play no part here.
     */
    private void initFullLayout() throws AdException {
        addCloseButton(null, true);

        initInfoViews();

        setupAdLogo();

        View bottomBannerView = findViewById(R.id.bottomBannerView);
        bannerInteractionText = findViewById(R.id.bottomSquareBannerInteractionTextView);
        downloadProgressBar = findViewById(R.id.bottomSquareBannerDownloadProgressBar);
        scoreLayout = findViewById(R.id.bottomSquareBannerScoreRelativeLayout);
        scoreTextView = findViewById(R.id.bottomSquareBannerRealScoreTextView);
        downloadFrameLayout = findViewById(R.id.bottomSquareBannerDownloadFrameLayout);
        hotZoneLayout = findViewById(R.id.interstitialViewHotZoneFrameLayout);
        fullZoneLayout = findViewById(R.id.interstitialFullZoneFrameLayout);

        setupBubbleView();
        bubbleView.findViewById(R.id.close_btn).setOnClickListener(v -> bubbleView.setVisibility(View.GONE));

        final ImageView backgroundImageView = findViewById(R.id.backgroundImageView);
        // The background image is loaded only when the ad config supplies a non-empty URL;
        // otherwise the view keeps whatever its layout provides.
        String bottomImageUrl = AdConfigHolder.getInstance().getBackgroundImageUrl();
        if (bottomImageUrl != null && bottomImageUrl.length() > 0) {
            Glide.with(this).load(bottomImageUrl).into(backgroundImageView);
        }

        final ImageView verticalCoverImageView = findViewById(R.id.verticalCoverImageView);

        // The first image comes first, with the first video's cover as the fallback, which is the
        // reverse of the half layout's order.
        if (!adInfo.materialInfo.imageInfoList.isEmpty()) {
            Glide.with(this)
                    .load(adInfo.materialInfo.imageInfoList.get(0).imageUrl)
                    .into(verticalCoverImageView);
        } else {
            Glide.with(this)
                    .load(adInfo.materialInfo.videoInfoList.get(0).coverImage.imageUrl)
                    .into(verticalCoverImageView);
        }

        String titleText = adInfo.materialInfo.title;
        String desc = adInfo.materialInfo.description;
        ((TextView) findViewById(R.id.bottomSquareBannerTitleTextView)).setText(titleText);
        ((TextView) findViewById(R.id.bottomSquareBannerDescriptionTextView)).setText(desc);

        ImageView iconView = findViewById(R.id.bottomSquareBannerIconImageView);
        Glide.with(this).load(adInfo.appInfo.appIconImage.imageUrl).into(iconView);

        shakeEnabled = InteractionUtils.isShakeEnabled(adInfo.btnInteractionInfo);
        if (shakeEnabled) {
            greenIconDrawable = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            greenIconDrawable.setBounds(0, 0, DimenUtils.dpToPx(getApplicationContext(), 20), DimenUtils.dpToPx(getApplicationContext(), 20));
            greenIconDrawable.setTint(getResources().getColor(R.color.tapad_color_green));

            whiteIconDrawable = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            whiteIconDrawable.setBounds(0, 0, DimenUtils.dpToPx(getApplicationContext(), 20), DimenUtils.dpToPx(getApplicationContext(), 20));
            whiteIconDrawable.setTint(getResources().getColor(android.R.color.white));
        }

        updateDownloadButton(true);

        scoreLayout.setVisibility(adInfo.appInfo.tapScore > 0 ? View.VISIBLE : View.GONE);
        if (adInfo.appInfo.tapScore > 0) {
            try {
                DecimalFormat df = new DecimalFormat("#.0");
                String score = df.format(adInfo.appInfo.tapScore);
                scoreTextView.setText(score);
            } catch (Exception e) {

            }
        }

        // A tap on the bottom banner reports a click and runs the view interaction directly,
        // bypassing handleInteraction and its download logic.
        bottomBannerView.setOnClickListener(v -> {
            MonitorReporter.getInstance().reportClick(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo);
            ClickHandler.handleInteraction(Stub_Interstitial_Graphic_Portrait_Activity.this, adInfo.viewInteractionInfo, adInfo.openDeeplinkMonitorUrls);
        });

        bannerInteractionText.setOnClickListener(v -> {
            handleInteraction(this, 0);
        });

        // Same cancel path as in the half layout, with a log line before the cancel request.
        downloadFrameLayout.setOnClickListener(v -> {
            if (downloadPresenter != null) {
                TapADLogger.e("downloadPresenter.cancel");
                downloadPresenter.dispatch(new DownloadPresenter.CancelRequest());
            }
        });

        boolean isHasHotZone = InteractionUtils.hasHotZone(adInfo.btnInteractionInfo);
        hotZoneLayout.setVisibility(isHasHotZone ? View.VISIBLE : View.GONE);
        if (isHasHotZone) {
            hotZoneLayout.setOnClickListener(v -> {
                handleInteraction(this, 1);
            });
        }


        // The full-zone frame mirrors the hot zone: both are shown, and both fire operation type
        // 1, only when the interaction info defines a hot zone.
        fullZoneLayout.setVisibility(isHasHotZone ? View.VISIBLE : View.GONE);
        if (isHasHotZone) {
            fullZoneLayout.setOnClickListener(v -> {
                handleInteraction(this, 1);
            });
        }
    }

    private void setupFullScreen() {
        initFullLayout();
    }

    private void setupHalfScreen() {
        initHalfLayout();
    }

    /**
     * Common path for every interactive trigger. opType tells the monitor which one fired: 0 for
     * the button, 1 for hot zones and video taps, 10 for the close transfer, 11 for the bubble
     * timeout, and the shake type for shakes. For interaction type 1, an installed app is opened
     * and otherwise the download state decides the action; other types go to ClickHandler.
     */
    private void handleInteraction(Activity activity, int opType) {
        // Report the click along with its operation type
        MonitorReporter.getInstance().report(MonitorUtils.buildMonitorUrls(adInfo.clickMonitorUrls, opType));

        if (adInfo.btnInteractionInfo.interactionType == 1) {
            boolean isAppInstalled = AppIconUtils.isAppInstalled(activity, adInfo.appInfo.packageName);
            if (isAppInstalled) {
                boolean isOpenSuccess = AppIconUtils.openApp(activity, adInfo.appInfo.packageName);
                if (!isOpenSuccess) {
                    // A failed launch is only logged; nothing falls back to a download.
                    TapADLogger.d("BottomBannerView 打开异常");
                }
            } else {

                DownloadPresenter.DownloadState downloadState = downloadPresenter.getDownloadState();

                // A fresh or failed download is retried, and a running one is left alone. Any
                // other state installs the APK if its file is already on disk and starts a new
                // download if it is not.
                if (downloadState == DownloadPresenter.DownloadState.DEFAULT || downloadState == DownloadPresenter.DownloadState.ERROR) {
                    updateDownloadButton(true);
                    downloadPresenter.dispatch(new DownloadPresenter.RetryDownloadRequest(adInfo));
                } else if (downloadState == DownloadPresenter.DownloadState.STARTED) {
                    return;
                } else {
                    File tempFile = ApkDownloader.getApkFile(getApplicationContext(), adInfo);
                    if (tempFile.exists()) {
                        updateDownloadButton(false);
                        downloadPresenter.dispatch(new DownloadPresenter.InstallRequest(adInfo));
                    } else {
                        downloadPresenter.dispatch(new DownloadPresenter.DownloadRequest(adInfo));
                    }
                }
            }
        } else {
            ClickHandler.handleInteraction(
                    activity,
                    adInfo.btnInteractionInfo,
                    adInfo.openDeeplinkMonitorUrls
            );
        }
    }

    /**
     * Runs on each onResume. It creates the shake controller and the animations for the current
     * mode once, then calls updateDownloadButton, which hands the animations to the controller;
     * during layout the controller did not exist yet, so the button was drawn without them.
     */
    public void setupShake(InteractionInfo clickActionInfo) {
        if (InteractionUtils.isShakeEnabled(clickActionInfo)) {
            if (shakeController == null) {
                // A shake takes the same path as a button press, with the shake type as the
                // operation type; onShakeStop clears shakeEnabled, so later redraws drop the icon
                // and stop the controller.
                shakeController = ShakeController.create(this, new ShakeListener() {
                    @Override
                    public void onShakeStop() {
                        shakeEnabled = false;
                    }

                    @Override
                    public void onShake(int type) {
                        handleInteraction(Stub_Interstitial_Graphic_Portrait_Activity.this, type);
                    }
                });
            }

            if (angleShake == null && !useSpeedShake) {
                angleShake = new ShakeAngleAnimation();
                float angle = adInfo.btnInteractionInfo.extractShakeAngle();
                // A non-positive angle leaves the animation at its own default.
                if (angle > 0) {
                    angleShake.setAngle(angle);
                }
            }
            // Speed mode configures per-axis enable flags and thresholds for both speed and degree
            // from the interaction info.
            if (speedShake == null && useSpeedShake) {
                speedShake = new ShakeSpeedAnimation();
                speedShake.configure(adInfo.btnInteractionInfo.extractXShakeSpeedEnable(),
                        adInfo.btnInteractionInfo.extractYShakeSpeedEnable(),
                        adInfo.btnInteractionInfo.extractZShakeSpeedEnable(),
                        adInfo.btnInteractionInfo.extractXShakeSpeed(),
                        adInfo.btnInteractionInfo.extractYShakeSpeed(),
                        adInfo.btnInteractionInfo.extractZShakeSpeed()
                );
            }

            if (degreeShake == null && useSpeedShake) {
                degreeShake = new ShakeDegreeAnimation();
                degreeShake.configure(adInfo.btnInteractionInfo.extractXShakeDegreeEnable(),
                        adInfo.btnInteractionInfo.extractYShakeDegreeEnable(),
                        adInfo.btnInteractionInfo.extractZShakeDegreeEnable(),
                        adInfo.btnInteractionInfo.extractXShakeDegree(),
                        adInfo.btnInteractionInfo.extractYShakeDegree(),
                        adInfo.btnInteractionInfo.extractZShakeDegree()
                );

            }

            updateDownloadButton(true);
        }
    }

    /**
     * Each listener callback redraws the button from the presenter's state; a finished download
     * immediately asks the presenter to install it.
     */
    private void initDownloadPresenter(Activity activity, AdInfo adInfo) {
        downloadPresenter = new DownloadPresenter(activity, new DownloadPresenter.DownloadListener() {
            @Override
            public void onDownloadCancel() {
                updateDownloadButton(true);
            }

            @Override
            public void onProgressUpdate(int progress) {
                TapADLogger.d("updateDownloadProgress:" + progress);
                updateDownloadButton(false);
            }

            @Override
            public void onDownloadPause() {
                updateDownloadButton(true);
            }

            @Override
            public void onDownloadStart() {
                TapADLogger.d("downloadStart---");
                updateDownloadButton(false);
            }

            @Override
            public void onDownloadComplete() {
                updateDownloadButton(false);
                downloadPresenter.dispatch(new DownloadPresenter.InstallRequest(adInfo));
            }

            @Override
            public void onDownloadError() {
                TapADLogger.d("downloadError");
                updateDownloadButton(true);
            }
        });
    }

    /**
     * Redraws the call-to-action from current state, and may also start or stop the shake
     * animations. For interaction type 1 it picks the open, download, progress or install look
     * from the install check and the presenter's state; other types show the ad's button name or
     * the default open label.
     */
    public void updateDownloadButton(boolean stop) {
        boolean showing = true;
        Drawable iconDrawable = whiteIconDrawable;
        int interactionType = adInfo.btnInteractionInfo.interactionType;
        if (interactionType == 1) {
            DownloadPresenter.DownloadState downloadState = downloadPresenter.getDownloadState();

            // The open style applies when the app is installed and no download is running; an
            // installed app with a running download still shows its progress.
            if (downloadState != DownloadPresenter.DownloadState.STARTED
                    && AppIconUtils.isAppInstalled(getApplicationContext(), adInfo.appInfo.packageName)) {
                bannerInteractionText.setText(R.string.tapad_banner_open);
                downloadFrameLayout.setVisibility(View.GONE);

                bannerInteractionText.setBackgroundResource(R.drawable.tapad_bg_reward_button_light_green_corner24dp);
                bannerInteractionText.setTextColor(getResources().getColor(R.color.tapad_color_green));

                iconDrawable = greenIconDrawable;
                showing = true;
            } else {
                bannerInteractionText.setBackgroundResource(R.drawable.tapad_bg_reward_button_green_corner24dp);
                bannerInteractionText.setTextColor(getResources().getColor(android.R.color.white));
                iconDrawable = whiteIconDrawable;

                int downloadProgress = downloadPresenter.getProgress();
                if (downloadState == DownloadPresenter.DownloadState.DEFAULT || downloadState == DownloadPresenter.DownloadState.ERROR) {
                    // The size variant needs both a positive apkSize and an appSize that
                    // FileSizeUtils accepts; otherwise the plain download label is used.
                    if (adInfo.appInfo.apkSize > 0 && FileSizeUtils.isValidSize(adInfo.appInfo.appSize)) {
                        bannerInteractionText.setText(String.format(getApplicationContext().getString(R.string.tapad_banner_download_with_size), adInfo.appInfo.appSize));
                    } else {
                        bannerInteractionText.setText(R.string.tapad_banner_download);
                    }

                    downloadFrameLayout.setVisibility(View.GONE);
                    bannerInteractionText.setVisibility(View.VISIBLE);
                    showing = true;
                } else if (downloadState == DownloadPresenter.DownloadState.STARTED) {
                    downloadFrameLayout.setVisibility(View.VISIBLE);
                    // Progress is floored at 10, so a reported 3 draws as 10 and the bar is
                    // visibly filled from the start.
                    downloadProgressBar.setProgress(Math.max(downloadProgress, 10));
                    bannerInteractionText.setVisibility(View.GONE);
                    showing = false;
                } else {
                    // Any other download state shows the install label.
                    downloadFrameLayout.setVisibility(View.GONE);
                    bannerInteractionText.setVisibility(View.VISIBLE);
                    bannerInteractionText.setText(R.string.tapad_banner_install);
                    showing = true;
                }
            }
        } else {
            if (adInfo.btnName != null && adInfo.btnName.length() > 0) {
                bannerInteractionText.setText(adInfo.btnName);
            } else {
                bannerInteractionText.setText(R.string.tapad_banner_open);
            }

            showing = true;
        }

        // The shake icon and animations appear only while the button text is visible and shake is
        // still enabled; during a running download, showing is false.
        boolean needShakeAnimation = showing && shakeEnabled;
        if (needShakeAnimation
                && adInfo != null && iconDrawable != null
                && InteractionUtils.isShakeEnabled(adInfo.btnInteractionInfo)) {

            // The leading "$" is replaced by the shake icon span
            ImageSpanIcon imageSpan = new ImageSpanIcon(iconDrawable, 0, DimenUtils.dpToPx(getApplicationContext(), 4));
            // The text is read back after the branches above set it, so the icon comes before
            // whichever label they chose.
            SpannableString spannableString = new SpannableString("$" + bannerInteractionText.getText().toString());
            spannableString.setSpan(imageSpan, 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            bannerInteractionText.setText(spannableString);

            // Animations are added only once setupShake has created the controller; when the
            // button is hidden or shake is off, the controller is stopped instead.
            if (shakeController != null) {
                if (!useSpeedShake) {
                    shakeController.addAnimation(angleShake);
                } else {
                    shakeController.addAnimation(speedShake);
                    shakeController.addAnimation(degreeShake);
                }
            }

        } else {
            if (shakeController != null) {
                shakeController.stop();
            }
        }
    }

    /**
     * Inflates the logo header into the half-layout card at its top start, 12dp tall. It uses the
     * same label rules as setupAdLogo: the image shows only for status 1, and a title replaces the
     * default only with one to four characters.
     */
    private void addLogoHeader(ViewGroup banner) {
        View logoView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tapad_logo_header, null);
        TextView adLogoText = logoView.findViewById(R.id.bottomSquareBannerAdLogoTextView);
        ImageView adLogoImage = logoView.findViewById(R.id.bottomSquareBannerAdLogoImageView);

        if (adInfo.logoInfo.logoStatus == 1) {
            adLogoImage.setVisibility(View.VISIBLE);
        } else {
            adLogoImage.setVisibility(View.GONE);
        }

        String adLogoTextStr = getApplicationContext().getResources().getString(R.string.tapad_str_ads);
        String adLogoContent = adInfo.logoInfo.logoTitle;
        if (adLogoContent != null && adLogoContent.length() > 0 && adInfo.logoInfo.logoTitle.length() < 5) {
            adLogoTextStr = adInfo.logoInfo.logoTitle;
        }
        adLogoText.setText(adLogoTextStr);

        // The view is added first and sized afterwards; setLayoutParams at the end applies the
        // alignment rules and height.
        banner.addView(logoView);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(0, 0, 0, 0);
        params.height = DimenUtils.dpToPx(getApplicationContext(), 12);
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        logoView.setLayoutParams(params);

    }

    /**
     * semi true builds the full-screen skip control, added to the activity content when banner is
     * null. semi false builds the half-layout close button inside the card and needs a non-null
     * banner.
     */
    private void addCloseButton(ViewGroup banner, boolean semi) {
        View closeView = LayoutInflater.from(getApplicationContext()).inflate(semi ? R.layout.tapad_skip : R.layout.tapad_close_button, null);
        closeView.setOnClickListener(v -> {
            // With close transfer enabled, the first press triggers a transfer and clears the
            // first-passive flag; only a later press reports the close and finishes.
            if (adInfo.isFirstPassiveTransfer && adInfo.isCloseTransferEnable) {
                adInfo.isFirstPassiveTransfer = false;
                bubbleView.setVisibility(View.GONE);
                handleInteraction(Stub_Interstitial_Graphic_Portrait_Activity.this, CLOSE_TRANSFER_TYPE);
            } else {
                adCallback.onAdClose();
                finish();
            }
        });

        if (semi) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.END | Gravity.TOP;
            if (banner != null) {
                banner.addView(closeView, params);
            } else {
                addContentView(closeView, params);
            }
            // Margins and size are set on the same params after the view was added, and
            // setLayoutParams applies them: 18dp from top and end, 70 by 28 dp.
            params.setMargins(0, DimenUtils.dpToPx(getApplicationContext(), 18), DimenUtils.dpToPx(getApplicationContext(), 18), 0);
            params.height = DimenUtils.dpToPx(getApplicationContext(), 28);
            params.width = DimenUtils.dpToPx(getApplicationContext(), 70);
            closeView.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            banner.addView(closeView, params);
            // The half-layout button is a 28dp square, 10dp from the card's top and right edges.
            params.setMargins(0, DimenUtils.dpToPx(getApplicationContext(), 10), DimenUtils.dpToPx(getApplicationContext(), 10), 0);
            params.height = DimenUtils.dpToPx(getApplicationContext(), 28);
            params.width = DimenUtils.dpToPx(getApplicationContext(), 28);
            closeView.setLayoutParams(params);
        }
    }

    /**
     * Starts only the first video, and only when no player exists yet, so a repeated call builds
     * no second player.
     */
    public void playFirstVideo(List<VideoInfo> videoInfoList, Activity activity) {
        if (videoInfoList != null && !videoInfoList.isEmpty() && mediaPlayer == null) {
            playVideo(adInfo, videoInfoList.get(0).videoUrl, activity);
        }
    }

    /**
     * An exception from stopping the controller is swallowed so onPause and onDestroy carry on.
     */
    public void stopShake() {
        if (shakeController != null) {
            try {
                shakeController.stop();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Creates the player, attaches it to the surface once the surface exists, and prepares it
     * asynchronously; onPrepared then reveals the video and starts it if the screen is in the
     * foreground. Taps on the surface either fire the button interaction or toggle play and pause.
     */
    private void playVideo(AdInfo ad, String videoUrl, Activity activity) {
        bindVolumeToggle();

        try {
            mediaPlayer = new MediaPlayer();
            TapADLogger.d("ad video url:" + videoUrl);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(activity, Uri.parse(videoUrl));

            videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(@NonNull SurfaceHolder holder) {
                    if (mediaPlayer != null) {
                        mediaPlayer.setDisplay(holder);
                        if (!mediaPlayer.isPlaying()) {
                            TapADLogger.d("surfaceCreated inner");
                        }
                        surfaceReady = true;
                    }
                }

                @Override
                public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                    surfaceReady = false;
                }
            });

            // Preparation runs in the background; onPrepared starts playback only while in the
            // foreground, and otherwise the next onResume does it.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    videoPrepared = true;
                    if (inForeground) {
                        resumeVideo();
                    }
                    // The video always starts audible, whatever volumeState was before, and the
                    // icon is brought in line.
                    unmuteVideo();
                    volumeState = 1;
                    updateVolumeIcon();

                    // The video view is reported each time the player finishes preparing, which is
                    // once per player here.
                    MonitorReporter.getInstance().report(ad.videoViewMonitorUrls);

                    videoContainer.setVisibility(View.VISIBLE);
                    coverImage.setVisibility(View.GONE);

                    // Looping means playback never ends by itself; the countdown handler is what
                    // closes the screen.
                    Stub_Interstitial_Graphic_Portrait_Activity.this.mediaPlayer.setLooping(true);
                }
            });

            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // The surface is resized only when the player reports positive dimensions.
                    if (mp != null) {
                        if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                            int videoWidth = mp.getVideoWidth();
                            int videoHeight = mp.getVideoHeight();
                            videoSurface.adjustSize(videoWidth, videoHeight);
                        }
                    }
                }
            });

            videoSurface.setOnClickListener(v -> {
                // If the ad treats video taps as clicks, the tap counts as operation type 1;
                // otherwise it flips videoPlaying and pauses or resumes.
                if (InteractionUtils.isVideoClickInteraction(ad, ad.btnInteractionInfo)) {
                    handleInteraction(activity, 1);
                } else {
                    videoPlaying = !videoPlaying;
                    if (!videoPlaying) {
                        pauseVideo();
                    } else {
                        resumeVideo();
                    }
                }
            });
        } catch (IOException ie) {
            // If the data source cannot be set, the player object stays but is never prepared, so
            // resumeVideo never starts it and the cover stays visible.
            ie.printStackTrace();
        }
    }

    /**
     * Must run before setContentView, because requestWindowFeature is only accepted before content
     * is added; onCreate calls it first.
     */
    private void setupEnvironment() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Force portrait, except on API 26
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            // Portrait is requested only when the current configuration is landscape.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Registered before the extras are checked, so onDestroy can unregister it even when onCreate
     * finishes early.
     */
    private void setupReceiver() {
        finishReceiver = new FinishActivityReceiver();
        registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH));
    }

    // Returns false when the launch extras are incomplete
    private boolean setupCallback() {
        // The weak reference is stored before any check, so a finish broadcast can reach this
        // screen even while it is about to finish for missing extras.
        activityRef = new WeakReference<>(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            TapADLogger.d("Stub_Standard_Portrait_Activity 未传入额外信息");
            return false;
        }

        adInfo = bundle.getParcelable(KEY_DATA);
        if (adInfo == null) {
            TapADLogger.d("Stub_Standard_Portrait_Activity 未传入广告信息");
            return false;
        }

        AdRequest adRequest = bundle.getParcelable(KEY_REQUEST);
        if (adRequest == null) {
            TapADLogger.d("Stub_Standard_Portrait_Activity 未传入广告信息");
            return false;
        }

        // The default of Integer.MIN_VALUE marks a missing id, since any real id is accepted as it
        // is.
        callbackId = bundle.getInt(KEY_CALLBACK_ID, Integer.MIN_VALUE);
        if (callbackId == Integer.MIN_VALUE) {
            TapADLogger.d("Stub_Standard_Portrait_Activity 未传入callbackId");
            return false;
        }

        // A missing listener also ends setup, because the show, error and close events would have
        // nowhere to go.
        adCallback = AdDownloadRegistry.getListener(callbackId);
        if (adCallback == null) {
            TapADLogger.d("Stub_Standard_Portrait_Activity 获取rewardBridge异常");
            return false;
        }
        return true;
    }

    /**
     * Order matters: window setup before content, the receiver before the extras check, the
     * download presenter before layout because updateDownloadButton reads it, and halfInnerLayout
     * before setupHalfScreen. An exception while building the layout is reported through onError
     * and ends the screen.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupEnvironment();
        setupReceiver();
        // On false the screen finishes and nothing below runs, so no layout or listener is set up.
        if (!setupCallback()) {
            finish();
            return;
        }

        try {
            initDownloadPresenter(this, adInfo);
            // Display style 0 selects the full-screen layout; any other value selects the
            // half-screen card.
            if (adInfo.renderStyles.displayStyle == 0) {
                setContentView(R.layout.tapad_activity_interstital_graphic_portrait_full);
                setupFullScreen();
            } else {
                setContentView(R.layout.tapad_activity_interstital_graphic_portrait_half);
                halfInnerLayout = findViewById(R.id.interstitial_half_portait_inner);
                setupHalfScreen();
            }
            adCallback.onAdShow();
        } catch (Exception e) {
            adCallback.onError(e);
            finish();
            e.printStackTrace();
            return;
        }

        // Set after layout but before the first onResume, which is the first place setupShake
        // reads it.
        useSpeedShake = InteractionUtils.isShakeSpeedMode(adInfo.btnInteractionInfo);

        // The view monitor is reported only after the layout was built and onAdShow was sent.
        MonitorReporter.getInstance().report(adInfo.viewMonitorUrls);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shake is armed before playback resumes; setupShake also redraws the button with its
        // animations.
        setupShake(adInfo.btnInteractionInfo);

        // Set before resumeVideo so that a preparation that completes from now on starts playback
        // directly.
        inForeground = true;
        resumeVideo();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first so that a preparation completing while in the background does not start
        // playback.
        inForeground = false;
        stopShake();
        pauseVideo();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the listener keeps no reference to it after the screen is gone.
        if (adCallback != null) {
            adCallback = null;
        }

        // Teardown unregisters the receiver, stops shake, releases the player and cancels the
        // bubble timer, if one was created.
        unregisterReceiver(finishReceiver);
        stopShake();
        releasePlayer();
        if (bubbleTimer != null) {
            bubbleTimer.cancel();
        }
    }

    /**
     * Stops and releases the player and clears the field, so a second call does nothing.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Static, so it holds no implicit reference to an activity; it finishes whichever instance
     * activityRef still points to, and does nothing once that instance has been collected.
     */
    public static class FinishActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_FINISH.equals(intent.getAction())) {
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().finish();
                }
            }
        }
    }
}
