/*
 * Shows a landscape splash ad with a muted looping video or image, a countdown skip button, shake,
 * button, hot-zone and whole-area clicks, and an ad logo. config takes the ad and listener, sets
 * up shake detection and which interaction areas show, and for a video ad builds a MediaPlayer
 * that starts only once both preparation and surface creation have finished. Attaching shows the
 * cover image and posts a setup 200 ms later that starts the countdown presenter, reports the
 * view, loads images and wires the click listeners. That setup reads adInfo without a null check,
 * so config has to have run by the time it fires. Detaching stops presenter callbacks and releases
 * the shake controller and the player.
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
import com.tapsdk.tapad.internal.ReleaseEvent;
import com.tapsdk.tapad.internal.SplashPresenter;
import com.tapsdk.tapad.internal.animation.ShakeAngleAnimation;
import com.tapsdk.tapad.internal.animation.ShakeController;
import com.tapsdk.tapad.internal.animation.ShakeListener;
import com.tapsdk.tapad.internal.animation.ShakeView;
import com.tapsdk.tapad.internal.animation.sensor.ShakeDegreeAnimation;
import com.tapsdk.tapad.internal.animation.sensor.ShakeSpeedAnimation;
import com.tapsdk.tapad.internal.click.ClickHandler;
import com.tapsdk.tapad.internal.monitor.MonitorReporter;
import com.tapsdk.tapad.internal.ui.views.HotZoneFrameLayout;
import com.tapsdk.tapad.internal.ui.views.video.VideoSurfaceView;
import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.internal.utils.InteractionUtils;
import com.tapsdk.tapad.internal.utils.MonitorUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.List;

/**
 * Built only by the three constructors below, all of which inflate the same layout; config and
 * attachment then fill it with ad data.
 */
@Keep
// 保持类不会被混淆
public class LandscapeSplashView extends RelativeLayout {

  private FrameLayout landscapeSplashSkipFrameLayout;
  /**
   * Created in config only for a video ad; destroy sets it back to null, which the surface
   * callback checks for.
   */
  private MediaPlayer mediaPlayer;
  /**
   * Set by surfaceCreated and cleared by surfaceDestroyed; playback needs both this and
   * isPrepared, whose callbacks can fire in either order.
   */
  private boolean isSurfaceReady = false;
  /**
   * Set once the player finishes prepareAsync. onAttachedToWindow also reads it to decide whether
   * the cover image is still needed.
   */
  private boolean isPrepared = false;

  // 倒计时器
  private TextView landscapeSplashCountDownTextView;
  // 封面
  private ImageView landscapeSplashCoverImageView;
  /**
   * config makes this visible only for a video ad; the delayed setup treats GONE as "no video" and
   * loads the image material instead.
   */
  private VideoSurfaceView landscapeSplashCoverSurfaceView;
  // 文字交互
  private TextView landscapeSplashInteractionTextView;
  // 整个广告区域 外层
  private RelativeLayout landscapeSplashAdsRelativeLayout;
  // 下载按钮区域
  private FrameLayout landscapeSplashInteractionFrameLayout;

  //背景图
  private ImageView landscapeSplashBackgroundImageView;

  // 广告标识图
  private ImageView adLogoImageView;
  // 广告标识文字
  private TextView adLogoTextView;

  //点击热区
  private HotZoneFrameLayout hotZoneFrameLayout;

  // 回调
  private TapSplashAd.AdInteractionListener adInteractionListener;

  /**
   * Created in the delayed attach setup; it drives the countdown text and the time-over callback.
   */
  private SplashPresenter splashPresenter;

  private AdInfo adInfo;

  /**
   * Created in config. Both detach and tryToRemoveSelf release it, so it is released on skip,
   * time-over, presenter error and detach.
   */
  private ShakeController shakeController;

  private ViewGroup shakeViewContainer;
  private ShakeView shakeView;

  /**
   * Each constructor calls initView, so the child views are always found before config can run.
   */
  public LandscapeSplashView(Context context) {
    super(context);
    initView();
  }

  public LandscapeSplashView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public LandscapeSplashView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  /**
   * Falls back to a string resource when adInfo is null or its btnName is null or empty. For
   * example, btnName "" gives the default text, and "Play" gives "Play".
   */
  private String getBtnString(AdInfo adInfo) {
    String btnText;
    if (adInfo == null
        || adInfo.btnName == null
        || adInfo.btnName.length() == 0) {
      btnText = getResources().getString(R.string.tapad_str_goto_taptap_download);
    } else {
      btnText = adInfo.btnName;
    }
    return btnText;
  }

  /**
   * Time-over tells the listener and then releases shaking. A presenter error only releases
   * shaking, without calling the listener.
   */
  private void initPresenter() {
    splashPresenter = new SplashPresenter(new SplashPresenter.PresenterCallback() {
      @Override
      public void onTimeOver() {
        if (null != adInteractionListener) {
          adInteractionListener.onAdTimeOver();
        }

        tryToRemoveSelf();
      }

      @Override
      public void onCountDown(long millisUntilFinished) {
        // The shown text comes from the presenter rather than from millisUntilFinished. It
        // replaces the skip label set during attach setup.
        landscapeSplashCountDownTextView.setText(splashPresenter.getCountDownText());
      }

      @Override
      public void onError(int errorCode, String msg) {

        tryToRemoveSelf();
      }
    });

    splashPresenter.start(new SplashPresenter.SplashPresenterParams(adInfo));
  }

  private void initView() {
    // With this as the root, inflate returns this view, so the later lookups on rootView and on
    // this search the same tree.
    View rootView = View.inflate(getContext(), R.layout.tapad_view_splash_landscape, this);
    // 倒计时器
    landscapeSplashCountDownTextView = rootView.findViewById(R.id.landscapeSplashCountDownTextView);
    landscapeSplashCoverImageView = rootView.findViewById(R.id.landscapeSplashCoverImageView);
    landscapeSplashCoverSurfaceView = rootView.findViewById(R.id.landscapeSplashSurfaceView);
    // 文字交互
    landscapeSplashInteractionTextView =
        rootView.findViewById(R.id.landscapeSplashInteractionTextView);
//按钮区域
    landscapeSplashInteractionFrameLayout =
        rootView.findViewById(R.id.landscapeSplashInteractionFrameLayout);
    // 跳过按钮区域 外层
    landscapeSplashSkipFrameLayout = rootView.findViewById(R.id.landscapeSplashSkipFrameLayout);
    // 广告标识文字
    adLogoTextView = rootView.findViewById(R.id.adLogoTextView);

    landscapeSplashBackgroundImageView =
        rootView.findViewById(R.id.landscapeSplashBackgroundImageView);
    // 广告标识图标
    adLogoImageView = rootView.findViewById(R.id.adLogoImageView);

    // 整个广告区域
    landscapeSplashAdsRelativeLayout = rootView.findViewById(R.id.landscapeSplashAdsRelativeLayout);

    shakeViewContainer = findViewById(R.id.shakeViewContainer);
    shakeView = findViewById(R.id.shakeImageView);
    hotZoneFrameLayout = rootView.findViewById(R.id.hotZoneFrameLayout);
  }

  /**
   * Called from both onPrepared and surfaceCreated, and only the call that finds both flags true
   * starts the video. The video plays muted, and the cover fades over 500 ms and is then set to
   * GONE so the video shows through. After a surface is destroyed and recreated, this resumes the
   * paused player, because isPrepared stays true.
   */
  private void startPlayMedia() {
    if (isPrepared && isSurfaceReady) {
      mediaPlayer.setVolume(0, 0);
      mediaPlayer.start();
      landscapeSplashCoverImageView.animate().alpha(0f)
          .setDuration(500).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          landscapeSplashCoverImageView.setVisibility(GONE);
        }
      });
    }
  }

  /**
   * adInfo must be non-null and carry materialInfo, because both are dereferenced directly here.
   */
  public void config(final AdInfo adInfo, final TapSplashAd.AdInteractionListener listener) {
    this.adInfo = adInfo;
    this.adInteractionListener = listener;
    Activity activity = ActivityUtils.getActivity(getContext());
    // A one-element array lets the anonymous listener change the flag. The visibility choices
    // below read it only once, during config.
    final boolean[] enableShake = {InteractionUtils.isShakeEnabled(adInfo.btnInteractionInfo)};
    shakeController = ShakeController.create(activity, new ShakeListener() {
      @Override
      public void onShake(int shakeType) {
        AdInfo currentAdInfo = LandscapeSplashView.this.adInfo;
        if (currentAdInfo != null) {
          MonitorReporter.getInstance().report(
              MonitorUtils.buildMonitorUrls(currentAdInfo.clickMonitorUrls, shakeType));
          if (currentAdInfo.btnInteractionInfo != null) {
            ClickHandler.handleInteraction((Activity) getContext(), currentAdInfo.btnInteractionInfo,
                currentAdInfo.openDeeplinkMonitorUrls);
          }
        }
        if (listener != null) {
          // 摇一摇触发的时候，通知上层
          listener.onAdTimeOver();
        }
      }

      @Override
      public void onShakeStop() {
        // Clearing the flag after config has finished changes no visibility already set below.
        enableShake[0] = false;
      }
    });
    // The shake container and the button area are shown in turn: shaking on hides the button,
    // shaking off shows it. The hot zone depends only on its own check.
    shakeViewContainer.setVisibility(enableShake[0] ? VISIBLE : GONE);
    boolean enableHotZone = InteractionUtils.hasHotZone(adInfo.btnInteractionInfo);
    hotZoneFrameLayout.setVisibility(enableHotZone ? VISIBLE : GONE);
    landscapeSplashInteractionFrameLayout.setVisibility(enableShake[0] ? GONE : VISIBLE);
    if (enableShake[0]) {
      shakeView.startShake();
      shakeController.attach(shakeView);
      // Angle mode uses a single angle animation. Speed mode adds both a speed animation and a
      // degree animation, each with per-axis enable flags and thresholds.
      if (!InteractionUtils.isShakeSpeedMode(adInfo.btnInteractionInfo)) {
        ShakeAngleAnimation shakeAngleAnimation = new ShakeAngleAnimation();
        float angle = adInfo.btnInteractionInfo.extractShakeAngle();
        // A non-positive angle leaves the animation's own default angle in place.
        if (angle > 0) {
          shakeAngleAnimation.setAngle(angle);
        }
        shakeController.addAnimation(shakeAngleAnimation);
      } else {
        ShakeSpeedAnimation shakeSpeedAnimation = new ShakeSpeedAnimation();
        shakeSpeedAnimation.configure(adInfo.btnInteractionInfo.extractXShakeSpeedEnable(),
            adInfo.btnInteractionInfo.extractYShakeSpeedEnable(),
            adInfo.btnInteractionInfo.extractZShakeSpeedEnable(),
            adInfo.btnInteractionInfo.extractXShakeSpeed(),
            adInfo.btnInteractionInfo.extractYShakeSpeed(),
            adInfo.btnInteractionInfo.extractZShakeSpeed());
        ShakeDegreeAnimation shakeDegreeAnimation = new ShakeDegreeAnimation();
        shakeDegreeAnimation.configure(adInfo.btnInteractionInfo.extractXShakeDegreeEnable(),
            adInfo.btnInteractionInfo.extractYShakeDegreeEnable(),
            adInfo.btnInteractionInfo.extractZShakeDegreeEnable(),
            adInfo.btnInteractionInfo.extractXShakeDegree(),
            adInfo.btnInteractionInfo.extractYShakeDegree(),
            adInfo.btnInteractionInfo.extractZShakeDegree());
        shakeController.addAnimation(shakeSpeedAnimation);
        shakeController.addAnimation(shakeDegreeAnimation);
      }
    }
    // Only the first video entry is used. With no videos the surface keeps its layout visibility
    // and no player is created.
    List<VideoInfo> videoInfoList = adInfo.materialInfo.videoInfoList;
    if (videoInfoList != null
        && videoInfoList.size() > 0) {
      // A null first entry returns before the surface is shown and before any player exists, so
      // the image fallback in the attach setup can apply.
      if (adInfo.materialInfo.videoInfoList.get(0) == null) {
        return;
      }

      landscapeSplashCoverSurfaceView.setVisibility(VISIBLE);

      Glide.with(this)
          .load(adInfo.materialInfo.videoInfoList.get(0).coverImage.imageUrl)
          .into(landscapeSplashCoverImageView);
      VideoInfo videoInfo = adInfo.materialInfo.videoInfoList.get(0);

      mediaPlayer = new MediaPlayer();
      // If the data source fails, destroy releases the new player and the method returns before
      // any callback is registered, so the cover image stays.
      try {
        mediaPlayer.setDataSource(getContext(), Uri.parse(videoInfo.videoUrl));
      } catch (IOException e) {
        // A failed data source is logged and the player released; the cover stays.
        TapADLogger.d(e.getMessage());
        destroy();
        return;
      }
      // The display is attached only when the surface exists. Each creation also retries
      // startPlayMedia, in case preparation finished first.
      landscapeSplashCoverSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
          // A detach has released the player: there is nothing to show.
          if (mediaPlayer == null) {
            return;
          }
          isSurfaceReady = true;
          mediaPlayer.setDisplay(holder);
          startPlayMedia();
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
          // Clearing the flag stops startPlayMedia from starting playback until the next
          // surfaceCreated, and pausing keeps the position for resume.
          isSurfaceReady = false;
          if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
          }
        }
      });

      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          // Preparation may finish before or after the surface exists, and startPlayMedia handles
          // both orders.
          isPrepared = true;
          startPlayMedia();
        }
      });

      mediaPlayer.setOnVideoSizeChangedListener(
          new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
              // The parameter shadows the field, so this checks the player passed to the callback.
              // Resizing happens only when both dimensions are positive.
              if (mediaPlayer != null && mediaPlayer.getVideoWidth() > 0
                  && mediaPlayer.getVideoHeight() > 0) {
                int videoWidth = mediaPlayer.getVideoWidth();
                int videoHeight = mediaPlayer.getVideoHeight();
                // 更新surface宽高
                landscapeSplashCoverSurfaceView.adjustSize(videoWidth, videoHeight);
              }
            }
          });
      // Preparation runs asynchronously, and its completion reaches the onPrepared listener
      // registered above.
      mediaPlayer.prepareAsync();

      mediaPlayer.setLooping(true);
    }
  }

  /**
   * Stops the player only while it is playing, then releases it and nulls the field so later
   * surface callbacks do nothing. Any exception is logged rather than thrown.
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

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // 默认展示图片
    if (!isPrepared) {
      landscapeSplashCoverImageView.setVisibility(VISIBLE);
    }

    // Each attach posts this setup. It does nothing if the activity is gone or destroyed, or if
    // the view was detached during the 200 ms.
    landscapeSplashCoverImageView.postDelayed(new Runnable() {
      @Override
      public void run() {
        Activity activity = ActivityUtils.getActivity(getContext());
        if (activity == null || activity.isDestroyed()) {
          return;
        }
        if (LandscapeSplashView.this.isAttachedToWindow()) {
          // 启动
          initPresenter();

          // 发送展示监控
          MonitorReporter.getInstance().report(adInfo.viewMonitorUrls);

          // 没有视频时展示图片素材
          if (LandscapeSplashView.this.landscapeSplashCoverSurfaceView.getVisibility()
              == GONE) {
            if (adInfo.materialInfo.imageInfoList != null
                && adInfo.materialInfo.imageInfoList.size() > 0) {
              Glide.with(LandscapeSplashView.this.getContext())
                  .load(adInfo.materialInfo.imageInfoList.get(0).imageUrl)
                  .into(landscapeSplashCoverImageView);
            }
          }
          // 倒计时按钮
          landscapeSplashCountDownTextView.setText(R.string.tapad_btn_skip);
          // 倒计时部分
          landscapeSplashSkipFrameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              // When the ad is flagged for first passive transfer and close transfer is enabled,
              // the first skip tap acts as an ad click. It reports click type 10, runs the button
              // interaction and clears the flag. Example: the first tap opens the interaction, and
              // a second tap takes the normal skip path.
              if (LandscapeSplashView.this.adInfo != null
                  && LandscapeSplashView.this.adInfo.isFirstPassiveTransfer
                  && LandscapeSplashView.this.adInfo.isCloseTransferEnable) {
                LandscapeSplashView.this.adInfo.isFirstPassiveTransfer = false;
                MonitorReporter.getInstance().report(
                    MonitorUtils.buildMonitorUrls(LandscapeSplashView.this.adInfo.clickMonitorUrls, 10));
                Activity activity = ActivityUtils.getActivity(getContext());
                if (LandscapeSplashView.this.adInfo.btnInteractionInfo != null) {
                  ClickHandler.handleInteraction(activity, LandscapeSplashView.this.adInfo.btnInteractionInfo,
                      LandscapeSplashView.this.adInfo.openDeeplinkMonitorUrls);
                }
                return;
              }
              // A normal skip tells the listener, then releases shaking.
              if (null != adInteractionListener) {
                adInteractionListener.onAdSkip();
              }

              tryToRemoveSelf();
            }
          });

          //点击按钮区域
          landscapeSplashInteractionTextView.setText(
              getBtnString(LandscapeSplashView.this.adInfo)
          );
          landscapeSplashInteractionFrameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              // A button tap reports click type 0, and a hot-zone tap below reports type 1. Both
              // then run the same button interaction.
              MonitorReporter.getInstance().report(
                  MonitorUtils.buildMonitorUrls(LandscapeSplashView.this.adInfo.clickMonitorUrls, 0));

              Activity activity = ActivityUtils.getActivity(getContext());
              if (LandscapeSplashView.this.adInfo.btnInteractionInfo != null) {
                ClickHandler
                    .handleInteraction(activity, LandscapeSplashView.this.adInfo.btnInteractionInfo,
                        LandscapeSplashView.this.adInfo.openDeeplinkMonitorUrls);
              }
            }
          });

          //点击热区部分区域
          hotZoneFrameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              MonitorReporter.getInstance().report(
                  MonitorUtils.buildMonitorUrls(LandscapeSplashView.this.adInfo.clickMonitorUrls, 1));

              Activity activity = ActivityUtils.getActivity(getContext());
              if (LandscapeSplashView.this.adInfo.btnInteractionInfo != null) {
                ClickHandler.handleInteraction(activity, LandscapeSplashView.this.adInfo.btnInteractionInfo,
                    LandscapeSplashView.this.adInfo.openDeeplinkMonitorUrls);
              }
            }
          });

          //点击整个广告区域
          landscapeSplashAdsRelativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              Activity activity = ActivityUtils.getActivity(getContext());
              // A tap on the whole ad area does nothing unless viewInteractionInfo exists; then it
              // reports the click with that info and runs it.
              if (LandscapeSplashView.this.adInfo.viewInteractionInfo != null) {
                MonitorReporter.getInstance()
                    .reportClick(LandscapeSplashView.this.adInfo.clickMonitorUrls,
                        LandscapeSplashView.this.adInfo.viewInteractionInfo);
                ClickHandler
                    .handleInteraction(activity, LandscapeSplashView.this.adInfo.viewInteractionInfo,
                        LandscapeSplashView.this.adInfo.openDeeplinkMonitorUrls);
              }
            }
          });

          // 广告标识
          adLogoImageView.setVisibility(
              LandscapeSplashView.this.adInfo.logoInfo.logoStatus == 1 ? VISIBLE : GONE
          );

          // 此处文字可修改
          String logoText = getResources()
              .getString(R.string.tapad_str_ads);
          // 如果文字存在
          if (LandscapeSplashView.this.adInfo.logoInfo.logoTitle != null
              && LandscapeSplashView.this.adInfo.logoInfo.logoTitle.length() > 0) {
            // A title is used only when it has 1 to 4 characters. For example, "AD" replaces the
            // default text, while a 6-character title keeps the resource string.
            if (LandscapeSplashView.this.adInfo.logoInfo.logoTitle.length() < 5) {
              logoText = LandscapeSplashView.this.adInfo.logoInfo.logoTitle;
            }
          }

          // The logo image URL is loaded only when it is non-empty. Otherwise the image view keeps
          // whatever the layout gives it.
          if (LandscapeSplashView.this.adInfo.logoInfo.logoImage != null
              && !TextUtils.isEmpty(LandscapeSplashView.this.adInfo.logoInfo.logoImage.imageUrl)) {
            Glide.with(adLogoImageView.getContext())
                .load(LandscapeSplashView.this.adInfo.logoInfo.logoImage.imageUrl)
                .into(adLogoImageView);
          }

          adLogoTextView.setText(logoText);

          // The background image comes from the global ad config, not from this ad, and is loaded
          // only when that URL is non-empty.
          String imageUrl = AdConfigHolder.getInstance().getSplashImageUrl();

          if (imageUrl != null && imageUrl.length() > 0) {
            Glide.with(LandscapeSplashView.this.getContext())
                .load(imageUrl)
                .into(landscapeSplashBackgroundImageView);
          }
        }
      }
    }, 200);
  }

  @Override
  protected void onDetachedFromWindow() {

    TapADLogger.d("LandscapeSplashView onDetachedFromWindow");

    super.onDetachedFromWindow();
    if (splashPresenter != null) {
      // Swapping in a ReleaseEvent callback stops later countdown and time-over events from
      // reaching this view.
      splashPresenter.setPresenterCallback(new ReleaseEvent());
    }
    if (shakeController != null) {
      shakeController.release();
    }
    // Releasing the player here makes any later surfaceCreated return early because the field is
    // null.
    destroy();
  }

  /**
   * Despite its name, this only releases the shake controller. It leaves the view in place.
   */
  private void tryToRemoveSelf() {
    if (shakeController != null) {
      shakeController.release();
    }
  }
}
