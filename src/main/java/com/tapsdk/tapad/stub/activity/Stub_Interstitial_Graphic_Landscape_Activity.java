/*
 * Shows a landscape interstitial ad, built from an AdInfo that arrives in the intent extras along
 * with an AdRequest and a callback id. The callback id resolves to a listener in
 * AdDownloadRegistry. onCreate checks each extra, creates a DownloadPresenter whose callbacks
 * redraw the action button, then builds either a full-screen layout (displayStyle 0) or a half
 * layout, and reports show and view events. Button taps, hot zones, video taps, shakes, close/skip
 * and bubble timeouts all end in handleAction. handleAction reports click monitors tagged with an
 * action type, then opens the app, advances the download/install flow, or passes the interaction
 * to ClickHandler. In the half layout the first video loops on a SurfaceView while a Handler
 * counts seconds down and finishes the activity once the count drops below zero. A static weak
 * reference lets a broadcast finish the current instance, and back presses are ignored.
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
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.tapsdk.tapad.internal.AdDownloadRegistry;
import com.tapsdk.tapad.internal.ApkDownloader;
import com.tapsdk.tapad.internal.DownloadEvent;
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

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.List;

// 横版图片插屏
public class Stub_Interstitial_Graphic_Landscape_Activity extends Activity {
    // 广告信息
    private static final String EXTRA_DATA = "data";
    /**
     * Extra key for the AdRequest parcelable; onCreate finishes at once when it is absent, though
     * the value is otherwise only checked for null.
     */
    private static final String EXTRA_REQUEST = "request";
    /**
     * Extra key for the int that selects the AdEventListener in AdDownloadRegistry; reading it
     * with Integer.MIN_VALUE as default lets onCreate tell "absent" from a real id.
     */
    private static final String EXTRA_CALLBACK_ID = "c_id";

    /**
     * Action matched by FinishActivityReceiver; any broadcast carrying it finishes the instance
     * held in sActivity.
     */
    private static final String ACTION_FINISH_RECEIVER = "receiver_action_finish";

    /**
     * what code for the countdown messages; msg.obj carries the seconds value to display next, as
     * a boxed int.
     */
    public final static int MSG_COUNTDOWN = 0x01;
    /**
     * Action type sent to handleAction when close/skip is pressed while the first passive transfer
     * is still pending and close transfer is enabled; the press then transfers instead of closing.
     */
    public static final int CLOSE_TRANSFER_TYPE = 10;

    /**
     * Set in onCreate to the newest instance. The weak reference keeps this static field from
     * holding a finished activity. The finish receiver and the delayed Glide load in the half
     * layout read it.
     */
    private static WeakReference<Stub_Interstitial_Graphic_Landscape_Activity> sActivity;

    /**
     * Unparceled from EXTRA_DATA in onCreate and read by most methods without a null check, so
     * they are meant to run only after onCreate stored a non-null value.
     */
    private AdInfo adInfo;

    /**
     * Bound only by initBottomViews, that is in the half layout; the surface callbacks set in
     * playVideo hand its holder to the player.
     */
    private VideoSurfaceView videoSurface;

    /**
     * Created by playVideo and set back to null by releasePlayer. While null, no video has
     * started, and playFirstVideo relies on that to avoid creating a second player.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Created in onCreate before any layout code runs. updateActionButton and handleAction read
     * its DownloadState and progress, and its listener calls back into updateActionButton.
     */
    private DownloadPresenter downloadPresenter;

    /**
     * Inner container of the half layout or root of the full layout. A tap on it reports
     * clickMonitorUrls and runs viewInteractionInfo, which is separate from the button's
     * btnInteractionInfo.
     */
    private RelativeLayout rootLayout;
    /**
     * Full layout only; once laid out, its height decides whether the score row still fits above
     * the bottom of interactionFrame.
     */
    private LinearLayout masterHotLayout;

    /**
     * Hot zone over the ad (half or full layout). It is visible and clickable only when
     * InteractionUtils.hasHotZone allows it, and sends action type 1.
     */
    private HotZoneFrameLayout hotZoneView;
    /**
     * Second hot zone, over the right banner of the full layout; it follows the same visibility
     * rule and action type as hotZoneView.
     */
    private HotZoneFrameLayout rightSquareBannerHotZoneFrameLayout;

    /**
     * Action button text. updateActionButton rewrites it on every state change and may prefix a
     * shake icon span.
     */
    private TextView interactionTextView;
    /**
     * Shown in place of the button text while the download is STARTED; its value is floored at 10.
     */
    private ProgressBar downloadProgressBar;
    /**
     * Full layout only: visible when tapScore is positive, and hidden again when it does not fit.
     */
    private RelativeLayout scoreView;
    /**
     * Holds tapScore formatted to one decimal place.
     */
    private TextView scoreTextView;
    /**
     * Wraps the progress bar; a tap on it sends a CancelRequest to the presenter.
     */
    private FrameLayout downloadFrameLayout;

    /**
     * Cover image of the half layout; onPrepared hides it once the video is ready and shows the
     * video container instead.
     */
    private ImageView bottomSquareBannerImageView;

    /**
     * Full layout only; its top plus height is measured against masterHotLayout to decide whether
     * the score row fits.
     */
    private FrameLayout interactionFrame;

    // 底部banner的大视频区域 开始
    private LinearLayout videoContainer;
    /**
     * Shows the remaining seconds, e.g. "15秒"; countdownHandler rewrites it on each tick.
     */
    private TextView countDownTextView;
    /**
     * Skip control of the half layout; same close-or-transfer rule as the close button.
     */
    private TextView skipTextView;
    /**
     * Toggles volumeState between muted and low volume; its listener is bound in playVideo.
     */
    private ImageView volumeImageView;
    /**
     * Play indicator: visible while isPaused is false, that is while the user has paused the video
     * by tapping it.
     */
    private ImageView mediaPlayerImageView;
    /**
     * Chosen in initHalfLayout: the first video's cover when there is a video, otherwise the first
     * image.
     */
    private ImageInfo coverImageInfo;
    // 底部banner的大视频区域 结束

    private FinishActivityReceiver finishReceiver;

    /**
     * Prompt bubble shown before an automatic transfer. It is looked up by initBubbleView in both
     * layouts, and its own close button only hides it, which cancels the pending automatic
     * transfer.
     */
    private ViewGroup bubbleView;

    /**
     * Listener looked up by callback id; it receives onAdShow, onError and onAdClose, and
     * onDestroy sets it back to null.
     */
    private AdDownloadRegistry.AdEventListener adCallback;

    /**
     * Set during layout setup when shake is enabled for the button, and cleared when the shake
     * controller reports onShakeStop. updateActionButton adds the shake icon and animations only
     * while it is true.
     */
    private boolean shakeEnabled = false;
    /**
     * Set at the end of onCreate, before the first onResume builds the animations. False selects
     * the angle animation; true selects the speed and degree sensor animations.
     */
    private boolean useSpeedShake = false;

    /**
     * Shake icon tinted green and sized 20dp; loaded only when shake is enabled and used while the
     * app is already installed.
     */
    private Drawable greenShakeDrawable;

    /**
     * White-tinted twin of the green icon, used on the green download/install button background.
     */
    private Drawable whiteShakeDrawable;

    /**
     * 0 means muted (volume 0), 1 means low volume (0.09). onPrepared sets it to 1, so videos
     * start at low volume.
     */
    private int volumeState = 0; // 0静音 1非静音

    /**
     * Degree-sensor animation; created only once and only in speed-shake mode.
     */
    private ShakeDegreeAnimation shakeDegreeAnimation;
    /**
     * Speed-sensor animation; created only once and only in speed-shake mode.
     */
    private ShakeSpeedAnimation shakeSpeedAnimation;
    /**
     * Angle animation; created only once and only when speed-shake mode is off.
     */
    private ShakeAngleAnimation shakeAngleAnimation;

    /**
     * Created once by setupShakeAnimations. updateActionButton feeds it animations; onPause,
     * onDestroy and updateActionButton stop it.
     */
    private ShakeController shakeHelper;

    /**
     * As used here, true means playback may run and false means the user paused it by tapping the
     * surface. Trace: playing with true, a tap sets false and pauseVideo pauses; another tap sets
     * true and resumeVideo starts again. It starts true, so the first resume after prepare plays.
     */
    private boolean isPaused = true;
    /**
     * Set in onPrepared; until then resumeVideo does not start the player.
     */
    private boolean isVideoPrepared = false;
    /**
     * resumeVideo returns early while this is true.
     */
    private boolean isVideoFinished = false;
    /**
     * Volatile; starts at 5 and is replaced by the first video's duration in the half layout. Each
     * countdown message carries this value minus one.
     */
    private volatile int countdownSeconds = 5;

    /**
     * True from surfaceCreated (when a player exists) until surfaceDestroyed; pauseVideo reads it
     * when recomputing isPaused.
     */
    private boolean isSurfaceReady = false;
    /**
     * True between onResume and onPause; a video prepared in the background waits for onResume.
     */
    private boolean inForeground = false;
    /**
     * Runs only for image material (materialType 1). Video material drives the bubble from
     * countdownHandler instead. onDestroy cancels it.
     */
    private CountDownTimer bubbleTimer;

    /**
     * Static, so the receiver holds no reference to an activity; it reaches the live instance
     * through sActivity and does nothing once that has been collected.
     */
    public static class FinishActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_FINISH_RECEIVER.equals(intent.getAction())) {
                if (sActivity != null && sActivity.get() != null) {
                    sActivity.get().finish();
                }
            }
        }
    }

    /**
     * Bound to the looper of the creating thread (the main thread for an activity). Each message
     * shows the seconds, queues the next one and, for video material (type 2), drives the bubble.
     * Trace for duration 15: resumeVideo queues 14, ticks show 14 down to 0, the 0 tick queues -1,
     * and -1 finishes. pauseVideo removes pending messages, so the count freezes while paused.
     */
    private final Handler countdownHandler = new Handler(Looper.myLooper()) {
        @SuppressLint({"SetTextI18n", "DefaultLocale"})
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_COUNTDOWN) {
                // Stored before scheduleCountdown runs, because scheduleCountdown reads this field
                // to compute the next value.
                countdownSeconds = (int) msg.obj;
                if (countdownSeconds >= 0) {
                    countDownTextView.setText(countdownSeconds + "秒");
                    scheduleCountdown();
                    if (adInfo.materialInfo.materialType == 2) {
                        // The bubble appears once, on the tick whose seconds equal bubbleWaitTime,
                        // and only while the first passive transfer is pending and auto transfer
                        // is enabled; e.g. bubbleWaitTime 3 shows it at "3秒".
                        if (bubbleView.getVisibility() == View.GONE && countdownSeconds == adInfo.bubbleWaitTime && adInfo.isFirstPassiveTransfer && adInfo.isAutoWaitTransferEnable) {
                            bubbleView.setVisibility(View.VISIBLE);
                            bubbleView.setAnimation(AnimationUtils.loadAnimation(Stub_Interstitial_Graphic_Landscape_Activity.this, R.anim.tapad_dync_in_from_right));
                        }
                        if (bubbleView.getVisibility() == View.VISIBLE) {
                            TextView contentTextView = bubbleView.findViewById(R.id.content);
                            // Content is the seconds plus " s" plus bubbleContent, e.g. 3 becomes
                            // "3 s" followed by the content.
                            contentTextView.setText(String.format("%d s%s", countdownSeconds, adInfo.bubbleContent));
                        }
                    }
                } else {
                    // When the count ends with the bubble still showing (not dismissed by its
                    // close button), the transfer is marked used and action type 11 fires before
                    // the activity finishes.
                    if (bubbleView.getVisibility() == View.VISIBLE && adInfo.materialInfo.materialType == 2) {
                        bubbleView.setVisibility(View.GONE);
                        adInfo.isFirstPassiveTransfer = false;

                        handleAction(Stub_Interstitial_Graphic_Landscape_Activity.this, 11);
                    }
                    // Reached on every countdown end, whether or not the transfer ran.
                    finish();
                }
            }
        }
    };

    /**
     * Catches and prints any exception so that onPause and onDestroy go on to pause or release the
     * video afterwards.
     */
    public void stopShake() {
        try {
            if (shakeHelper != null) {
                shakeHelper.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases the player, then sets the field to null so repeat calls and later null
     * checks skip the player.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * No-op for material without videos. After pausing it recomputes isPaused, updates the play
     * indicator, removes pending countdown messages so the count holds, and dispatches PauseEvent.
     * It stops early in the full layout, where mediaPlayerImageView is never bound.
     */
    public void pauseVideo() {
        if (adInfo.materialInfo.videoInfoList.isEmpty()) return;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // Result is false only when the surface is ready and the flag was false. Trace: a
        // user-paused video stays paused across onPause, while a playing one (true) stays true so
        // onResume restarts it; with no surface the flag becomes true.
        isPaused = !(isSurfaceReady && !isPaused);
        if (mediaPlayerImageView == null) return;

        mediaPlayerImageView.setVisibility(isPaused ? View.GONE : View.VISIBLE);
        countdownHandler.removeMessages(MSG_COUNTDOWN);
        downloadPresenter.dispatch(new RewardPresenter.PauseEvent());
    }

    /**
     * Starts playback only once the video is prepared, while isPaused is true and the player is
     * idle. It is called from onResume and from onPrepared in the foreground, so whichever of the
     * two comes last starts playback.
     */
    public void resumeVideo() {
        if (adInfo.materialInfo.videoInfoList.isEmpty()) return;
        if (isVideoFinished) return;
        if (mediaPlayerImageView == null) return;

        mediaPlayerImageView.setVisibility(isPaused ? View.GONE : View.VISIBLE);
        if (isVideoPrepared && isPaused) {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                // Restarts the countdown from the current seconds; the isPlaying guard above keeps
                // a repeated call from queueing a second countdown chain.
                scheduleCountdown();
                if (isPaused) {
                    downloadPresenter.dispatch(new RewardPresenter.StartRewardEvent());
                }
            }
        }
    }


    /**
     * Creates the player for one URL, attaches the surface through a callback, and prepares
     * asynchronously. The listeners then start playback, set the volume, resize the surface and
     * handle taps. An IOException from setDataSource is printed, and the steps after it are
     * skipped.
     */
    private void playVideo(AdInfo adInfo, String videoUrl) {
        // Bound here, with the player, so the volume icon only acts once a video exists.
        bindVolumeListener();
        try {
            mediaPlayer = new MediaPlayer();
            TapADLogger.d("ad video url:" + videoUrl);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, Uri.parse(videoUrl));
            // The display can only be set once the surface exists, so it is attached in
            // surfaceCreated rather than right away.
            videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceCreated(@NonNull SurfaceHolder holder) {
                    // 将视频与SurfaceHolder关联，否则可能看不到画面
                    if (mediaPlayer != null) {
                        mediaPlayer.setDisplay(holder);
                        if (!mediaPlayer.isPlaying()) {
                            TapADLogger.d("surfaceCreated inner");
                        }
                        isSurfaceReady = true;
                    }
                }

                @Override
                public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                    isSurfaceReady = false;
                }
            });
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts here only in the foreground; a video prepared in the
                    // background waits for onResume to call resumeVideo.
                    isVideoPrepared = true;
                    if (inForeground) {
                        resumeVideo();
                    }
                    // Starts at low volume and marks volumeState 1 so the icon shows audio on.
                    setLowVolume();
                    volumeState = 1;
                    updateVolumeIcon();

                    // 播放成功
                    MonitorReporter.getInstance().report(adInfo.videoViewMonitorUrls);
                    videoContainer.setVisibility(View.VISIBLE);
                    bottomSquareBannerImageView.setVisibility(View.GONE);
                    // Looping means playback never ends on its own; the countdown alone ends the
                    // ad.
                    mediaPlayer.setLooping(true);
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // Sizes are checked because the player can report a width or height of 0 when
                    // the size is not yet known.
                    if (mp != null && mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                        int videoWidth = mp.getVideoWidth();
                        int videoHeight = mp.getVideoHeight();
                        videoSurface.adjustSize(videoWidth, videoHeight);
                    }
                }
            });

            // 点击事件
            videoSurface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 如果广告不可点击,则暂停播放,反之跳转落地页
                    if (InteractionUtils.isVideoClickInteraction(adInfo, adInfo.btnInteractionInfo)) {
                        handleAction(Stub_Interstitial_Graphic_Landscape_Activity.this, 1);
                    } else {
                        // 切换播放逻辑
                        isPaused = !isPaused;
                        if (!isPaused) {
                            pauseVideo();
                        } else {
                            resumeVideo();
                        }
                    }
                }
            });
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called on every onResume. The null checks keep the controller and each animation to a single
     * instance. useSpeedShake false uses only the angle animation, and true uses the speed and
     * degree sensor animations.
     */
    public void setupShakeAnimations(InteractionInfo btnInteractionInfo) {
        // Does nothing at all when shake is disabled for the button.
        if (InteractionUtils.isShakeEnabled(btnInteractionInfo)) {
            if (shakeHelper == null) {
                // The listener clears shakeEnabled on stop, so the next updateActionButton drops
                // the icon and stops the controller; each shake forwards its own action type to
                // handleAction.
                shakeHelper = ShakeController.create(this, new ShakeListener() {

                    @Override
                    public void onShakeStop() {
                        shakeEnabled = false;
                    }

                    @Override
                    public void onShake(int actionType) {
                        handleAction(Stub_Interstitial_Graphic_Landscape_Activity.this, actionType);
                    }
                });
            }
            if (shakeAngleAnimation == null && !useSpeedShake) {
                // 原始样式
                shakeAngleAnimation = new ShakeAngleAnimation();
                // The configured angle is applied only when positive; otherwise the animation
                // keeps its own default.
                float angle = adInfo.btnInteractionInfo.extractShakeAngle();
                if (angle > 0) {
                    shakeAngleAnimation.setAngle(angle);
                }
            }
            if (shakeSpeedAnimation == null && useSpeedShake) {
                // 速度感应
                shakeSpeedAnimation = new ShakeSpeedAnimation();
                // Per-axis enable flags followed by per-axis speed thresholds, all read from the
                // button interaction info.
                shakeSpeedAnimation.configure(
                        adInfo.btnInteractionInfo.extractXShakeSpeedEnable(),
                        adInfo.btnInteractionInfo.extractYShakeSpeedEnable(),
                        adInfo.btnInteractionInfo.extractZShakeSpeedEnable(),
                        adInfo.btnInteractionInfo.extractXShakeSpeed(),
                        adInfo.btnInteractionInfo.extractYShakeSpeed(),
                        adInfo.btnInteractionInfo.extractZShakeSpeed()
                );
            }
            if (shakeDegreeAnimation == null && useSpeedShake) {
                // 角度感应
                shakeDegreeAnimation = new ShakeDegreeAnimation();

                // Same per-axis layout as the speed animation, with degree thresholds.
                shakeDegreeAnimation.configure(
                        adInfo.btnInteractionInfo.extractXShakeDegreeEnable(),
                        adInfo.btnInteractionInfo.extractYShakeDegreeEnable(),
                        adInfo.btnInteractionInfo.extractZShakeDegreeEnable(),
                        adInfo.btnInteractionInfo.extractXShakeDegree(),
                        adInfo.btnInteractionInfo.extractYShakeDegree(),
                        adInfo.btnInteractionInfo.extractZShakeDegree()
                );
            }
            // Redraws the button so the shake icon appears and the new animations are added to the
            // controller.
            updateActionButton(true);
        }
    }

    /**
     * Plays only the first entry; the null player check keeps a second call from creating another
     * player.
     */
    public void playFirstVideo(List<VideoInfo> videoInfoList) {
        if (videoInfoList != null && !videoInfoList.isEmpty()) {
            if (mediaPlayer == null) {
                playVideo(adInfo, videoInfoList.get(0).videoUrl);
            }
        }
    }

    /**
     * For app interactions (interactionType 1), picks text, colors and progress from install state
     * and DownloadState; otherwise shows btnName or the default open text. It then prefixes a
     * shake icon and adds animations when allowed, or stops shaking. Layout setup, shake setup,
     * handleAction and every download callback call it.
     */
    public void updateActionButton(boolean definite) {
        Drawable shakeDrawable = whiteShakeDrawable;
        boolean runApp = adInfo.btnInteractionInfo.interactionType == 1;
        boolean forceShow = true;
        TextView btnTextView = interactionTextView;
        ProgressBar btnProgressBar = downloadProgressBar;

        if (runApp) {
            DownloadPresenter.DownloadState currentDownloadState = downloadPresenter.getDownloadState();
            // 优先显示已安装
            if (currentDownloadState != DownloadPresenter.DownloadState.STARTED && AppIconUtils.isAppInstalled(getApplicationContext(), adInfo.appInfo.packageName)) {
                btnTextView.setText(R.string.tapad_banner_open);
                downloadFrameLayout.setVisibility(View.GONE);
                btnTextView.setBackgroundResource(R.drawable.tapad_bg_reward_button_light_green_corner24dp);
                btnTextView.setTextColor(getResources().getColor(R.color.tapad_color_green));
                // An installed app gets the light green background with green text, so the icon
                // tint switches to green to match.
                shakeDrawable = greenShakeDrawable;
            } else {
                btnTextView.setBackgroundResource(R.drawable.tapad_bg_reward_button_green_corner24dp);
                btnTextView.setTextColor(getResources().getColor(android.R.color.white));
                shakeDrawable = whiteShakeDrawable;
                int currentProgress = downloadPresenter.getProgress();
                if (currentDownloadState == DownloadPresenter.DownloadState.DEFAULT || currentDownloadState == DownloadPresenter.DownloadState.ERROR) {
                    // The size text needs both a positive apkSize and an appSize that
                    // FileSizeUtils accepts; otherwise the plain download text is shown.
                    if (adInfo.appInfo.apkSize > 0) {
                        if (FileSizeUtils.isValidSize(adInfo.appInfo.appSize)) {
                            btnTextView.setText(String.format(getApplicationContext().getString(R.string.tapad_banner_download_with_size), adInfo.appInfo.appSize));
                        } else {
                            btnTextView.setText(R.string.tapad_banner_download);
                        }
                    } else {
                        btnTextView.setText(R.string.tapad_banner_download);
                    }
                    downloadFrameLayout.setVisibility(View.GONE);
                    btnTextView.setVisibility(View.VISIBLE);
                } else if (currentDownloadState == DownloadPresenter.DownloadState.STARTED) {
                    downloadFrameLayout.setVisibility(View.VISIBLE);
                    // Progress is shown at no less than 10, e.g. 3 shows as 10 and 45 as 45.
                    btnProgressBar.setProgress(Math.max(currentProgress, 10));
                    btnTextView.setVisibility(View.GONE);
                    // While progress is showing, no shake icon is added and the controller is
                    // stopped below.
                    forceShow = false;
                } else {
                    downloadFrameLayout.setVisibility(View.GONE);
                    btnTextView.setVisibility(View.VISIBLE);
                    btnTextView.setText(R.string.tapad_banner_install);
                }
            }
        } else if (adInfo.btnName != null && adInfo.btnName.length() > 0) {
            btnTextView.setText(adInfo.btnName);
        } else {
            btnTextView.setText(R.string.tapad_banner_open);
        }
        if (forceShow && shakeEnabled && adInfo != null && shakeDrawable != null
                && InteractionUtils.isShakeEnabled(adInfo.btnInteractionInfo)) {
            ImageSpanIcon imageSpan = new ImageSpanIcon(shakeDrawable, 0, DimenUtils.dpToPx(getApplicationContext(), 4));
            // The "$" is a placeholder character; the span over index 0 to 1 draws the icon in its
            // place, e.g. "下载" becomes the icon followed by "下载".
            SpannableString textToSpan = new SpannableString("$" + btnTextView.getText().toString());
            textToSpan.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            btnTextView.setText(textToSpan);
            if (shakeHelper != null) {
                // Adds the animations that match the mode chosen in setupShakeAnimations, which
                // created only those.
                if (!useSpeedShake) {
                    shakeHelper.addAnimation(shakeAngleAnimation);
                } else {
                    shakeHelper.addAnimation(shakeSpeedAnimation);
                    shakeHelper.addAnimation(shakeDegreeAnimation);
                }
            }
        } else {
            // In every other case (no icon wanted, shake off, or progress showing) shaking is
            // stopped.
            if (shakeHelper != null) {
                shakeHelper.stop();
            }
        }
    }

    // 不可返回
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Forces landscape when the device is in portrait, except on API 26, where the request is
        // skipped.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Set before any early finish so the finish broadcast can reach this instance.
        sActivity = new WeakReference<>(this);

        finishReceiver = new FinishActivityReceiver();
        // Registered before the checks below because onDestroy unregisters it on every path,
        // including early finishes.
        registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH_RECEIVER));

        Bundle bundle = getIntent().getExtras();
        // 未传入广告额外信息
        if (bundle == null) {
            TapADLogger.d("Stub_Standard_Portrait_Activity 未传入额外信息");
            finish();
            return;
        }
        adInfo = bundle.getParcelable(EXTRA_DATA);
        // 未传入广告信息
        if (adInfo == null) {
            TapADLogger.d("Stub_Standard_Portrait_Activity 未传入广告信息");
            finish();
            return;
        }
        AdRequest adRequest = bundle.getParcelable(EXTRA_REQUEST);
        // 未传入广告信息
        if (adRequest == null) {
            TapADLogger.d("Stub_Standard_Portrait_Activity 未传入广告信息");
            finish();
            return;
        }

        // The MIN_VALUE default marks a missing id; any other int is looked up.
        callbackId = bundle.getInt(EXTRA_CALLBACK_ID, Integer.MIN_VALUE);
        if (callbackId == Integer.MIN_VALUE) {
            TapADLogger.d("Stub_Standard_Portrait_Activity 未传入callbackId");
            finish();
            return;
        }
        adCallback = AdDownloadRegistry.getListener(callbackId);
        if (adCallback == null) {
            TapADLogger.d("Stub_Standard_Portrait_Activity 获取rewardBridge异常");
            finish();
            return;
        }
        try {
            // Must come before the layout, whose setup calls updateActionButton and reads the
            // presenter's state.
            createDownloadPresenter(this, adInfo);

            // displayStyle 0 selects the full-screen layout; any other value selects the half
            // layout.
            if (adInfo.renderStyles.displayStyle == 0) {
                setContentView(R.layout.tapad_activity_interstitial_graphic_landscape_full);
                rootLayout = findViewById(R.id.interstitial_full_landscape);
                initFullLayout();
            } else {
                setContentView(R.layout.tapad_activity_interstitial_graphic_landscape_half);
                rootLayout = findViewById(R.id.interstitial_half_landscape_inner);
                initHalfLayout();
            }

            // onAdShow fires only after the layout has been built; any exception during setup
            // reports onError and finishes instead.
            adCallback.onAdShow();
        } catch (Exception e) {
            adCallback.onError(e);
            finish();
            e.printStackTrace();
            return;
        }
        // Read after the layout is built but before onResume, which is the first caller of
        // setupShakeAnimations.
        useSpeedShake = InteractionUtils.isShakeSpeedMode(adInfo.btnInteractionInfo);
        MonitorReporter.getInstance().report(adInfo.viewMonitorUrls);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adCallback != null) {
            adCallback = null;
        }
        unregisterReceiver(finishReceiver);

        stopShake();
        releasePlayer();
        if (bubbleTimer != null) {
            bubbleTimer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        inForeground = false;
        stopShake();
        pauseVideo();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        setupShakeAnimations(adInfo.btnInteractionInfo);
        inForeground = true;
        resumeVideo();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Half layout only: binds the button, cover and video views. The video container stays hidden
     * until onPrepared. When shake is enabled it loads the two tinted icons.
     */
    private void initBottomViews() {
        // 下载
        interactionTextView = findViewById(R.id.bottomSquareBannerInteractionTextView);
        downloadProgressBar = findViewById(R.id.bottomSquareBannerDownloadProgressBar);
        downloadFrameLayout = findViewById(R.id.bottomSquareBannerDownloadFrameLayout);
        bottomSquareBannerImageView = findViewById(R.id.adCoverImage);

        // 底部视频区域
        hotZoneView = findViewById(R.id.hotZoneFrameLayout);
        videoContainer = findViewById(R.id.video_surface);
        videoSurface = videoContainer.findViewById(R.id.adsSurfaceView);
        volumeImageView = videoContainer.findViewById(R.id.volumeImageView);
        countDownTextView = videoContainer.findViewById(R.id.countDownTextView);
        skipTextView = videoContainer.findViewById(R.id.skipTextView);

        videoContainer.setVisibility(View.GONE);
        mediaPlayerImageView = findViewById(R.id.mediaPlayerImageView);

        // 摇一摇
        shakeEnabled = InteractionUtils.isShakeEnabled(adInfo.btnInteractionInfo);
        if (shakeEnabled) {
            greenShakeDrawable = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            // Explicit bounds are needed because the span draws the drawable at its bounds; here
            // the icon is 20dp square.
            greenShakeDrawable.setBounds(0, 0, DimenUtils.dpToPx(getApplicationContext(), 20), DimenUtils.dpToPx(getApplicationContext(), 20));
            greenShakeDrawable.setTint(getResources().getColor(R.color.tapad_color_green));
            whiteShakeDrawable = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            whiteShakeDrawable.setBounds(0, 0, DimenUtils.dpToPx(getApplicationContext(), 20), DimenUtils.dpToPx(getApplicationContext(), 20));
            whiteShakeDrawable.setTint(getResources().getColor(android.R.color.white));
        }
    }

    /**
     * Builds the half layout in order: bottom views, close button, links, logo, bubble,
     * description, cover, video, button and listeners. With neither a video nor an image it
     * returns after the description, before any of the later steps.
     */
    private void initHalfLayout() {
        initBottomViews();
        // A non-absolute close button placed in the RelativeLayout root, 28dp square.
        addCloseButton(rootLayout, false);
        bindAppInfoLinks();

        addAdLogo(rootLayout);

        initBubbleView();
        bubbleView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bubbleView.setVisibility(View.GONE);
            }
        });

        TextView rightSquareBannerDescriptionTextView = findViewById(R.id.bottomSquareBannerDescriptionTextView);
        rightSquareBannerDescriptionTextView.setText(adInfo.materialInfo.description);

        List<ImageInfo> imageInfoList = adInfo.materialInfo.imageInfoList;
        List<VideoInfo> videoInfoList = adInfo.materialInfo.videoInfoList;

        if (!videoInfoList.isEmpty()) {
            coverImageInfo = videoInfoList.get(0).coverImage;
        } else if (!imageInfoList.isEmpty()) {
            coverImageInfo = imageInfoList.get(0);
        } else {
            return;
        }
        // Seeds the countdown from the first video's duration, e.g. 15 shows "15秒" before playback
        // starts.
        if (mediaPlayer == null && !videoInfoList.isEmpty()) {
            countdownSeconds = videoInfoList.get(0).duration;
            countDownTextView.setText(String.format("%s秒", countdownSeconds));
        }
        // A portrait cover (taller than wide) is loaded after layout via post, at 425dp by 425
        // times width/height dp and center-cropped; e.g. 600x1000 gives ratio 0.6, so 425dp by
        // 255dp. Other covers load at their own pixel size.
        if (coverImageInfo.height > coverImageInfo.width && coverImageInfo.height > 0) {
            // 竖版
            bottomSquareBannerImageView.post(new Runnable() {
                @Override
                public void run() {
                    float ratio = coverImageInfo.width * 1.0f / (coverImageInfo.height * 1.0f);
                    // The runnable runs later, so it checks that the activity is still alive
                    // before loading.
                    if (!ActivityUtils.isActivityAlive(sActivity.get())) {
                        return;
                    }
                    Glide.with(sActivity.get())
                            .load(coverImageInfo.imageUrl)
                            .override(DimenUtils.dpToPx(sActivity.get(), 425.0f), DimenUtils.dpToPx(sActivity.get(), ratio * 425.0f))
                            .centerCrop()
                            .into(bottomSquareBannerImageView);
                }
            });
        } else {
            Glide.with(this).load(coverImageInfo.imageUrl)
                    .override(coverImageInfo.width, coverImageInfo.height)
                    .into(bottomSquareBannerImageView);
        }
        playFirstVideo(videoInfoList);

        updateActionButton(true);

        downloadFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (downloadPresenter != null) {
                    downloadPresenter.dispatch(new DownloadPresenter.CancelRequest());
                }
            }
        });

        interactionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAction(Stub_Interstitial_Graphic_Landscape_Activity.this, 0);
            }
        });
        // A tap on the background reports clickMonitorUrls with the view interaction and runs that
        // interaction, separate from the button's handleAction path.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MonitorReporter.getInstance().reportClick(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo);
                ClickHandler.handleInteraction(Stub_Interstitial_Graphic_Landscape_Activity.this, adInfo.viewInteractionInfo, adInfo.openDeeplinkMonitorUrls);
            }
        });
        // Same rule as the close button: the first press may transfer (type 10) instead of
        // closing, and a later press closes.
        skipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adInfo.isFirstPassiveTransfer && adInfo.isCloseTransferEnable) {
                    adInfo.isFirstPassiveTransfer = false;
                    bubbleView.setVisibility(View.GONE);
                    handleAction(Stub_Interstitial_Graphic_Landscape_Activity.this, CLOSE_TRANSFER_TYPE);
                    return;
                }
                adCallback.onAdClose();
                finish();
            }
        });

        // The hot zone is shown and clickable only when the button interaction defines one.
        boolean hotZoneEnabled = InteractionUtils.hasHotZone(adInfo.btnInteractionInfo);

        hotZoneView.setVisibility(hotZoneEnabled ? View.VISIBLE : View.GONE);
        if (hotZoneEnabled) {
            hotZoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleAction(Stub_Interstitial_Graphic_Landscape_Activity.this, 1);
                }
            });
        }
    }

    /**
     * 初始化全屏样式
     */
    private void initFullLayout() {
        // Builds the full-screen layout: a skip-style close button over the content, links, logo,
        // bubble, shake icons, images, texts, button, listeners and the score row.
        addCloseButton(null, true);
        bindAppInfoLinks();
        bindRightAdLogo();

        // Unlike the half layout, shake icons are loaded here because initBottomViews does not run
        // for this layout.
        hotZoneView = findViewById(R.id.interstitialFullZoneFrameLayout);
        rightSquareBannerHotZoneFrameLayout = findViewById(R.id.rightSquareBannerHotZoneFrameLayout);

        // 下载
        interactionTextView = findViewById(R.id.rightSquareBannerInteractionTextView);
        downloadProgressBar = findViewById(R.id.rightSquareBannerDownloadProgressBar);
        scoreView = findViewById(R.id.rightSquareBannerScoreRelativeLayout);
        scoreTextView = findViewById(R.id.rightSquareBannerRealScoreTextView);

        downloadFrameLayout = findViewById(R.id.rightSquareBannerDownloadFrameLayout);
        masterHotLayout = findViewById(R.id.rightBannerMasterLinearLayout);

        interactionFrame = findViewById(R.id.rightSquareBannerInteractionFrameLayout);

        initBubbleView();
        bubbleView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bubbleView.setVisibility(View.GONE);
            }
        });
        // 摇一摇
        shakeEnabled = InteractionUtils.isShakeEnabled(adInfo.btnInteractionInfo);
        if (shakeEnabled) {
            greenShakeDrawable = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            greenShakeDrawable.setBounds(0, 0, DimenUtils.dpToPx(getApplicationContext(), 20), DimenUtils.dpToPx(getApplicationContext(), 20));
            greenShakeDrawable.setTint(getResources().getColor(R.color.tapad_color_green));
            whiteShakeDrawable = getResources().getDrawable(R.drawable.tapad_anim_shake_01);
            whiteShakeDrawable.setBounds(0, 0, DimenUtils.dpToPx(getApplicationContext(), 20), DimenUtils.dpToPx(getApplicationContext(), 20));
            whiteShakeDrawable.setTint(getResources().getColor(android.R.color.white));
        }

        // 加载背景
        ImageView backgroundImageView = findViewById(R.id.backgroundImageView);
        // The background comes from the global ad config and is loaded only when non-empty.
        String background = AdConfigHolder.getInstance().getBackgroundImageUrl();
        if (background != null && background.length() > 0) {
            Glide.with(this).load(background).into(backgroundImageView);
        }
        ImageView horizontalCoverImageView = findViewById(R.id.horizontalCoverImageView);
        List<ImageInfo> imageInfoList = adInfo.materialInfo.imageInfoList;
        // Uses the first image when there is one, otherwise the first video's cover.
        if (!imageInfoList.isEmpty()) {
            Glide.with(this).load(imageInfoList.get(0).imageUrl).into(horizontalCoverImageView);
        } else {
            Glide.with(this).load(adInfo.materialInfo.videoInfoList.get(0).coverImage.imageUrl).into(horizontalCoverImageView);
        }

        TextView rightSquareBannerTitleTextView = findViewById(R.id.rightSquareBannerTitleTextView);
        rightSquareBannerTitleTextView.setText(adInfo.materialInfo.title);
        TextView rightSquareBannerDescriptionTextView = findViewById(R.id.rightSquareBannerDescriptionTextView);
        rightSquareBannerDescriptionTextView.setText(adInfo.materialInfo.description);
        ImageView rightSquareBannerIconImageView = findViewById(R.id.rightSquareBannerIconImageView);
        Glide.with(this).load(adInfo.appInfo.appIconImage.imageUrl).into(rightSquareBannerIconImageView);
        updateActionButton(true);
        downloadFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (downloadPresenter != null) {
                    downloadPresenter.dispatch(new DownloadPresenter.CancelRequest());
                }
            }
        });
        interactionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAction(Stub_Interstitial_Graphic_Landscape_Activity.this, 0);
            }
        });
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MonitorReporter.getInstance().reportClick(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo);
                ClickHandler.handleInteraction(Stub_Interstitial_Graphic_Landscape_Activity.this, adInfo.viewInteractionInfo, adInfo.openDeeplinkMonitorUrls);
            }
        });

        // Waits until the layout has a non-zero height, removes itself so it runs once, then hides
        // the score when the bottom of interactionFrame passes the layout's height; e.g. height
        // 300 with frame top 220 and height 100 gives 320, so the score is hidden.
        masterHotLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 当布局完全加载并绘制后才会执行此代码
                int measuredHeight = masterHotLayout.getHeight();
                if (measuredHeight > 0) {
                    // 确保只调用一次
                    masterHotLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (masterHotLayout.getHeight() < interactionFrame.getTop() + interactionFrame.getHeight()) {
                        scoreView.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Initial visibility from tapScore; the layout listener above can still hide it
        // afterwards.
        if (adInfo.appInfo.tapScore > 0) {
            scoreView.setVisibility(View.VISIBLE);
        } else {
            scoreView.setVisibility(View.GONE);
        }
        if (adInfo.appInfo.tapScore > 0) {
            try {
                // 保留小数点后1位
                DecimalFormat df = new DecimalFormat("#.0");
                String formattedScore = df.format(adInfo.appInfo.tapScore);
                scoreTextView.setText(formattedScore);
            } catch (Exception ignored) {
            }
        }

        // Both hot zones follow the same rule and both send action type 1.
        boolean hotZoneEnabled = InteractionUtils.hasHotZone(adInfo.btnInteractionInfo);
        hotZoneView.setVisibility(hotZoneEnabled ? View.VISIBLE : View.GONE);
        rightSquareBannerHotZoneFrameLayout.setVisibility(hotZoneEnabled ? View.VISIBLE : View.GONE);
        if (hotZoneEnabled) {
            hotZoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleAction(Stub_Interstitial_Graphic_Landscape_Activity.this, 1);
                }
            });
            rightSquareBannerHotZoneFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleAction(Stub_Interstitial_Graphic_Landscape_Activity.this, 1);
                }
            });
        }
    }

    /**
     * Each app info link is hidden when its URL is empty, and opens that URL through ClickHandler
     * when tapped. Version and developer fall back to blank text when empty.
     */
    private void bindAppInfoLinks() {
        TextView describeTextView = findViewById(R.id.describeTextView);
        TextView privacyTextView = findViewById(R.id.privacyTextView);
        TextView permissionTextView = findViewById(R.id.permissionTextView);
        TextView versionCodeTextView = findViewById(R.id.privacyVersionTextView);
        TextView supplierTextView = findViewById(R.id.supplierTextView);

        describeTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appDescUrl) ? View.GONE : View.VISIBLE);
        describeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClickHandler.openUrl(Stub_Interstitial_Graphic_Landscape_Activity.this, adInfo.appInfo.appDescUrl);
            }
        });
        privacyTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appPrivacyPolicy) ? View.GONE : View.VISIBLE);
        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClickHandler.openUrl(Stub_Interstitial_Graphic_Landscape_Activity.this, adInfo.appInfo.appPrivacyPolicy);
            }
        });
        permissionTextView.setVisibility(TextUtils.isEmpty(adInfo.appInfo.appPermissionsLink) ? View.GONE : View.VISIBLE);
        permissionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClickHandler.openUrl(Stub_Interstitial_Graphic_Landscape_Activity.this, adInfo.appInfo.appPermissionsLink);
            }
        });

        if (adInfo.appInfo.appVersion != null && adInfo.appInfo.appVersion.length() > 0) {
            // The version is inserted into the version title string resource.
            versionCodeTextView.setText(String.format(getResources().getString(R.string.tapad_ad_version_title), adInfo.appInfo.appVersion));
        } else {
            versionCodeTextView.setText("");
        }
        if (adInfo.appInfo.appDeveloper != null && adInfo.appInfo.appDeveloper.length() > 0) {
            supplierTextView.setText(adInfo.appInfo.appDeveloper);
        } else {
            supplierTextView.setText("");
        }
    }

    /**
     * Full layout logo: the image shows only when logoStatus is 1. The title replaces the default
     * text only when it is 1 to 4 characters long, e.g. a 9-character title falls back.
     */
    private void bindRightAdLogo() {
        // 左下角logo
        TextView rightSquareAdLogoTextView = findViewById(R.id.rightSquareAdLogoTextView);
        ImageView rightSquareAdLogoImageView = findViewById(R.id.rightSquareAdLogoImageView);
        rightSquareAdLogoImageView.setVisibility(adInfo.logoInfo.logoStatus == 1 ? View.VISIBLE : View.GONE);
        String adLogoText = getResources().getString(R.string.tapad_str_ads);
        if (adInfo.logoInfo.logoTitle != null && adInfo.logoInfo.logoTitle.length() > 0 && adInfo.logoInfo.logoTitle.length() < 5) {
            adLogoText = adInfo.logoInfo.logoTitle;
        }
        rightSquareAdLogoTextView.setText(adLogoText);
    }

    /**
     * Icon comes from the wait-interaction icon URL, falling back to the app icon; the description
     * is set only when present. For image material it also starts the bubble timer.
     */
    private void initBubbleView() {
        bubbleView = findViewById(R.id.bubbleView);
        if (adInfo.btnInteractionInfo != null) {
            String icon = adInfo.btnInteractionInfo.extractWaitInteractionIconUrl();
            if (TextUtils.isEmpty(icon)) {
                icon = adInfo.appInfo.appIconImage.imageUrl;
            }
            if (!TextUtils.isEmpty(icon)) {
                ImageView imageView = bubbleView.findViewById(R.id.icon_image);
                Glide.with(this).load(icon).into(imageView);
            }
            String description = adInfo.btnInteractionInfo.extractWaitInteractionDescription();
            if (!TextUtils.isEmpty(description)) {
                TextView textView = bubbleView.findViewById(R.id.description);
                textView.setText(description);
            }
        }
        if (adInfo.materialInfo.materialType == 1) {
            bubbleTimer = createBubbleTimer();
            bubbleTimer.start();
        }
    }

    /**
     * Runs for (bubbleWaitTime + 1) seconds with 1-second ticks, e.g. bubbleWaitTime 3 gives 4000
     * ms. The remaining time is floored to whole seconds, so 2500 ms reads as 2.
     */
    private CountDownTimer createBubbleTimer() {
        return new CountDownTimer(1000L * (adInfo.bubbleWaitTime + 1), 1000L) {
            @SuppressLint("DefaultLocale")
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows the bubble once, on the tick whose whole seconds equal bubbleWaitTime, and
                // only while the first passive transfer is pending and auto transfer is enabled.
                if (bubbleView.getVisibility() == View.GONE && millisUntilFinished / 1000L == adInfo.bubbleWaitTime && adInfo.isFirstPassiveTransfer && adInfo.isAutoWaitTransferEnable) {
                    bubbleView.setVisibility(View.VISIBLE);
                    bubbleView.setAnimation(AnimationUtils.loadAnimation(Stub_Interstitial_Graphic_Landscape_Activity.this, R.anim.tapad_dync_in_from_right));
                }
                if (bubbleView.getVisibility() == View.VISIBLE) {
                    TextView contentTextView = bubbleView.findViewById(R.id.content);
                    contentTextView.setText(String.format("%d s%s", millisUntilFinished / 1000L, adInfo.bubbleContent));
                }
            }

            @Override
            public void onFinish() {
                // If the bubble is still visible at the end, the transfer is marked used and
                // action type 11 runs; the activity stays open.
                if (bubbleView.getVisibility() == View.VISIBLE) {
                    bubbleView.setVisibility(View.GONE);
                    adInfo.isFirstPassiveTransfer = false;
                    handleAction(Stub_Interstitial_Graphic_Landscape_Activity.this, 11);
                }
            }
        };
    }

    /**
     * Inflates the logo header without a parent, adds it to the RelativeLayout, then applies
     * top-start params 12dp tall. The logo image and title follow the same rules as
     * bindRightAdLogo.
     */
    private void addAdLogo(ViewGroup parent) {
        View logoView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tapad_logo_header, null);

        TextView adLogoTextView = logoView.findViewById(R.id.bottomSquareBannerAdLogoTextView);

        ImageView adLogoImageView = logoView.findViewById(R.id.bottomSquareBannerAdLogoImageView);
        adLogoImageView.setVisibility(adInfo.logoInfo.logoStatus == 1 ? View.VISIBLE : View.GONE);

        String adLogoText = getApplicationContext().getResources().getString(R.string.tapad_str_ads);
        if (adInfo.logoInfo.logoTitle != null && adInfo.logoInfo.logoTitle.length() > 0 && adInfo.logoInfo.logoTitle.length() < 5) {
            adLogoText = adInfo.logoInfo.logoTitle;
        }
        adLogoTextView.setText(adLogoText);

        parent.addView(logoView);
        RelativeLayout.LayoutParams adLogoParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adLogoParam.addRule(RelativeLayout.ALIGN_PARENT_START);
        adLogoParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adLogoParam.setMargins(0, 0, 0, 0);
        adLogoParam.height = DimenUtils.dpToPx(getApplicationContext(), 12);
        adLogoParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        logoView.setLayoutParams(adLogoParam);
    }

    /**
     * isAbsolute true inflates the skip layout with FrameLayout params at top-end, 70x28dp with
     * 18dp margins, and adds it over the content when container is null. false inflates a
     * 28dp-square close button at the top right of a RelativeLayout container with 10dp margins;
     * that branch needs a non-null container.
     */
    private void addCloseButton(ViewGroup container, boolean isAbsolute) {
        View closeView = LayoutInflater.from(getApplicationContext()).inflate(isAbsolute ? R.layout.tapad_skip : R.layout.tapad_close_button, null);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first press with close transfer enabled only hides the bubble and sends
                // action type 10; later presses report onAdClose and finish.
                if (adInfo.isFirstPassiveTransfer && adInfo.isCloseTransferEnable) {
                    adInfo.isFirstPassiveTransfer = false;
                    bubbleView.setVisibility(View.GONE);
                    handleAction(Stub_Interstitial_Graphic_Landscape_Activity.this, CLOSE_TRANSFER_TYPE);
                    return;
                }
                adCallback.onAdClose();
                finish();
            }
        });
        ViewGroup.MarginLayoutParams closeParams = null;
        if (isAbsolute) {
            closeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ((FrameLayout.LayoutParams) closeParams).gravity = Gravity.END | Gravity.TOP;
            if (container != null) {
                container.addView(closeView, closeParams);
            } else {
                addContentView(closeView, closeParams);
            }
            // The params are changed after addView; the setLayoutParams call at the end applies
            // them again so the margins and size take effect.
            closeParams.setMargins(0, DimenUtils.dpToPx(getApplicationContext(), 18), DimenUtils.dpToPx(getApplicationContext(), 18), 0);
            closeParams.height = DimenUtils.dpToPx(getApplicationContext(), 28);
            closeParams.width = DimenUtils.dpToPx(getApplicationContext(), 70);

        } else {
            closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ((RelativeLayout.LayoutParams) closeParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout.LayoutParams) closeParams).addRule(RelativeLayout.ALIGN_PARENT_TOP);
            container.addView(closeView, closeParams);
            closeParams.setMargins(0, DimenUtils.dpToPx(getApplicationContext(), 10), DimenUtils.dpToPx(getApplicationContext(), 10), 0);
            closeParams.height = DimenUtils.dpToPx(getApplicationContext(), 28);
            closeParams.width = DimenUtils.dpToPx(getApplicationContext(), 28);
        }
        closeView.setLayoutParams(closeParams);
    }

    /**
     * Reports the click monitors tagged with actionType for every call. Seen here: 0 button, 1 hot
     * zone or video, 10 close transfer, 11 bubble timeout, plus the shake-supplied types. App
     * interactions open the app or advance the download/install flow; everything else goes to
     * ClickHandler.
     */
    private void handleAction(Activity context, int actionType) {
        MonitorReporter.getInstance().report(MonitorUtils.buildMonitorUrls(adInfo.clickMonitorUrls, actionType));

        InteractionInfo interactionInfo = adInfo.btnInteractionInfo;
        if (interactionInfo.interactionType == 1) {
            // 直接打开
            if (AppIconUtils.isAppInstalled(context, adInfo.appInfo.packageName)) {
                // A failed open is only logged; nothing falls back to downloading.
                if (!AppIconUtils.openApp(context, adInfo.appInfo.packageName)) {
                    TapADLogger.d("RightBannerView 打开异常");
                }
            } else {
                // 未安装需要点击
                DownloadEvent downloadEvent = null;
                DownloadPresenter.DownloadState state = downloadPresenter.getDownloadState();
                // DEFAULT or ERROR starts a retry download. STARTED returns without dispatching,
                // though the click was already reported.
                if (state == DownloadPresenter.DownloadState.DEFAULT || state == DownloadPresenter.DownloadState.ERROR) {
                    // 重试点击已注册下载事件
                    updateActionButton(true);
                    downloadEvent = new DownloadPresenter.RetryDownloadRequest(adInfo);
                } else if (state == DownloadPresenter.DownloadState.STARTED) {
                    // 正在下载中
                    return;
                } else {
                    // 安装
                    if (ApkDownloader.getApkFile(getApplicationContext(), adInfo).exists()) {
                        updateActionButton(false);
                        downloadEvent = new DownloadPresenter.InstallRequest(adInfo);
                    } else {
                        downloadEvent = new DownloadPresenter.DownloadRequest(adInfo);
                    }
                }
                downloadPresenter.dispatch(downloadEvent);
            }
        } else {
            ClickHandler.handleInteraction(context, interactionInfo, adInfo.openDeeplinkMonitorUrls);
        }
    }

    /**
     * Every presenter callback refreshes the button. A completed download immediately dispatches
     * an install request.
     */
    private void createDownloadPresenter(Activity activity, AdInfo adInfo) {
        downloadPresenter = new DownloadPresenter(activity, new DownloadPresenter.DownloadListener() {
            @Override
            public void onReset() {
                updateActionButton(true);
            }

            @Override
            public void onProgressUpdate(int progress) {
                TapADLogger.d("updateDownloadProgress:" + progress);
                updateActionButton(false);
            }

            @Override
            public void onDownloadCancel() {
                updateActionButton(true);
            }

            @Override
            public void onDownloadStart() {
                TapADLogger.d("downloadStart---");
                updateActionButton(false);
            }

            @Override
            public void onDownloadComplete() {
                updateActionButton(false);
                downloadPresenter.dispatch(new DownloadPresenter.InstallRequest(adInfo));
            }

            @Override
            public void onDownloadError() {
                TapADLogger.d("downloadError");
                updateActionButton(true);
            }
        });
    }

    /**
     * Queues one message one second later carrying countdownSeconds - 1, e.g. at 5 it posts 4; the
     * handler then queues the next, forming a chain.
     */
    private void scheduleCountdown() {
        Message msg = Message.obtain();
        msg.what = MSG_COUNTDOWN;
        msg.obj = countdownSeconds - 1;
        countdownHandler.sendMessageDelayed(msg, 1000);
    }

    private void setLowVolume() {
        if (mediaPlayer != null) {
            // Low volume: 0.09 on both channels.
            mediaPlayer.setVolume(0.09f, 0.09f);
        }
    }

    private void muteVideo() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0.0f, 0.0f);
        }
    }

    /**
     * Each tap flips volumeState between 0 (mute) and 1 (low volume), applies it, then updates the
     * icon.
     */
    private void bindVolumeListener() {
        volumeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (volumeState == 0) {
                    volumeState = 1;
                    setLowVolume();
                } else {
                    volumeState = 0;
                    muteVideo();
                }
                updateVolumeIcon();
            }
        });
    }

    private void updateVolumeIcon() {
        volumeImageView.setImageResource(volumeState == 1 ? R.drawable.tapad_ic_audio_open : R.drawable.tapad_ic_audio_mute);
    }

    /**
     * Set from EXTRA_CALLBACK_ID in onCreate; it selects the listener in AdDownloadRegistry.
     */
    int callbackId = 0;
}
