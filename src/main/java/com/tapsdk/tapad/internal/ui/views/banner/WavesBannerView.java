/*
 * Shows a banner ad with an animated wave background, app icon, title, description and one action
 * button that can swap places with a download progress bar. bind stores the AdInfo and listener,
 * creates the DownloadPresenter once, fills text and images and wires every click.
 * onAttachedToWindow then sizes the layout for the ad's style, reports the impression and starts
 * the icon bob. After that, each DownloadPresenter callback and each button press goes through
 * updateDownloadButton to redraw the button. Detaching releases the presenter and cancels the
 * animation, which stops its restart loop.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.internal.ApkDownloader;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.ReleaseEvent;
import com.tapsdk.tapad.internal.click.ClickHandler;
import com.tapsdk.tapad.internal.monitor.MonitorReporter;
import com.tapsdk.tapad.internal.utils.AppIconUtils;
import com.tapsdk.tapad.internal.utils.FileSizeUtils;
import com.tapsdk.tapad.internal.utils.InteractionUtils;
import com.tapsdk.tapad.internal.utils.MonitorUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

public class WavesBannerView extends RelativeLayout {

    /**
     * Holds the value returned by inflate. Since this view is passed as the parent, that value is
     * this view itself, so the click listener set on it in bind covers the whole banner.
     */
    private View rootView;
    /**
     * Together with the CycleInterpolator(1) set below, each 3000 ms run swings once out and back
     * around the icon's starting offset. The animator restarts itself from onAnimationEnd, so it
     * loops until a cancel stops it.
     */
    private ValueAnimator waveAnimator = ValueAnimator.ofFloat(-1, 1);
    /**
     * Set only by onAnimationCancel and cleared by onAnimationStart. onAnimationEnd reads it to
     * choose between restarting the wave and letting it stop.
     */
    private boolean waveCancelled = false;

    /**
     * Stays null until bind gets a non-null ad. Every path that reads it either checks for null
     * first or can only run after bind.
     */
    private AdInfo adInfo;
    /**
     * May be null. Each callback on it is null-checked before use.
     */
    private TapBannerAd.BannerInteractionListener interactionListener;
    /**
     * Created once, on the first bind, and kept for later binds. Its DownloadState drives both
     * updateDownloadButton and handleButtonClick.
     */
    DownloadPresenter downloadPresenter;

    /**
     * 下载 按钮
     */
    private Button interactionButton;
    /**
     * 应用标题
     */
    private TextView titleView;
    /**
     * 应用描述
     */
    private TextView descriptionView;
    /**
     * 下载 进度条
     */
    private ProgressBar downloadProgressBar;

    /**
     * 应用图标
     */
    private ImageView appIconView;

    /**
     * 广告关闭按钮
     */
    private ImageView closeImageView;

    /**
     * Shown only when InteractionUtils reports a hot zone for the button interaction. A click on
     * it takes the button path, with click type 1.
     */
    private View adHotView;

    /**
     * 广告LOGO icon
     */
    private ImageView adLogoIcon;

    /**
     * 广告LOGO 文案
     */
    private TextView adLogoText;

    /**
     * Filled with the developer name, and only when that name is non-empty.
     */
    private TextView appSupplierText;

    /**
     * Hidden when the ad has no description URL. A click opens that URL.
     */
    private TextView appDescribeText;

    /**
     * Hidden when the ad has no privacy-policy link. A click opens that link.
     */
    private TextView appPrivacyText;

    /**
     * Hidden when the ad has no permissions link. A click opens that link.
     */
    private TextView appPermissionText;

    /**
     * Set to the formatted version string, and only when a version is present.
     */
    private TextView appPrivacyVersionText;

    /**
     * Visible only in style 1, the landscape layout. The vertical layout sets it to GONE.
     */
    private View adComponentInfo;

    /**
     * Its height is set by applyStyleLayout: 68 dp in the vertical layout and 81 dp in landscape.
     */
    private View bannerWaveBody;

    /**
     * Its height is set by applyStyleLayout: 100 dp in the vertical layout and 113 dp in
     * landscape.
     */
    private View bannerWaveContent;

    /**
     * 内容容器
     */
    private View adContentView;

    /**
     * Lowest value the progress bar shows while a download runs. A download at 3% still shows a
     * bar at 10, so the bar is never drawn empty.
     */
    private final int progressThreshold = 10;

    public WavesBannerView(Context context) {
        super(context);
        initView();
    }

    public WavesBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WavesBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public WavesBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Runs from every constructor. It builds the view tree, caches the child views and starts the
     * icon animation before any ad is bound.
     */
    private void initView() {
        rootView = inflate(getContext(), R.layout.tapad_banner_waves, this);
        // 设置动图
        Glide.with(getContext()).asGif().load(R.drawable.tapad_banner_waves_gif).centerCrop().into((ImageView) rootView.findViewById(R.id.wave_gif));

        // Each lookup here must succeed in the inflated layout, because later code calls methods
        // on these fields without null checks.
        appIconView = rootView.findViewById(R.id.app_icon_view);
        interactionButton = rootView.findViewById(R.id.interaction_button);
        titleView = rootView.findViewById(R.id.title_text_view);
        descriptionView = rootView.findViewById(R.id.description_text_View);
        downloadProgressBar = rootView.findViewById(R.id.download_progressbar);
        closeImageView = rootView.findViewById(R.id.close_image_view);

        // 广告LOGO
        adLogoIcon = rootView.findViewById(R.id.ad_log_icon);
        adLogoText = rootView.findViewById(R.id.ad_log_text);
        adHotView = rootView.findViewById(R.id.ad_hot_view);

        adComponentInfo = rootView.findViewById(R.id.ad_component_info);
        appPrivacyVersionText = rootView.findViewById(R.id.app_privacy_version_text);
        appSupplierText = rootView.findViewById(R.id.app_supplier_text);
        appDescribeText = rootView.findViewById(R.id.app_describe_text);
        appPrivacyText = rootView.findViewById(R.id.app_privacy_text);
        appPermissionText = rootView.findViewById(R.id.app_permission_text);

        bannerWaveBody = rootView.findViewById(R.id.banner_wave_body);
        bannerWaveContent =  rootView.findViewById(R.id.banner_wave_content);
        adContentView = rootView.findViewById(R.id.ad_content_view);

        // Captured once, before the animator first moves the icon. Each frame is measured from
        // this resting offset rather than from the previous frame's offset.
        final float startY = appIconView.getTranslationY();

        waveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator is already running before the view is attached, so frames that
                // arrive while the view is detached are skipped.
                if (!isAttachedToWindow()) {
                    return;
                }
                // getAnimatedFraction returns the fraction after the CycleInterpolator, which runs
                // from -1 to 1. At a quarter of the 3000 ms cycle it is 1, putting the icon at
                // startY+15. At three quarters it is -1, putting the icon at startY-15. The 15 is
                // in raw pixels and is not converted from dp.
                appIconView.setTranslationY(startY + animation.getAnimatedFraction()
                        * 15);
            }
        });
        waveAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // A new start clears any earlier cancel, so the loop resumes when the view is
                // attached again.
                waveCancelled = false;
            }

            // When the animator is cancelled, onAnimationCancel runs before onAnimationEnd. That
            // order means the flag is already set when this check runs.
            @Override
            public void onAnimationEnd(Animator animator) {
                // Starting again on every end but a cancel's is what makes the wave loop. Duration
                // and interpolator are kept across restarts.
                if (!waveCancelled) {
                    waveAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // This flag stops the self-restart in onAnimationEnd. Without it, cancelling from
                // onDetachedFromWindow would only end the current cycle, and the wave would keep
                // running.
                waveCancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        waveAnimator.setInterpolator(new CycleInterpolator(1));
        waveAnimator.setDuration(3000);
        // This first start happens before attachment, so frames are skipped until then.
        // onAttachedToWindow calls start again once an ad is bound.
        waveAnimator.start();
    }

    /**
     * Needs a bound adInfo, and onAttachedToWindow calls it only after that null check. It edits
     * the existing layout-params objects in place and does not call requestLayout. Running it
     * during attachment lets the edits take effect on the next layout pass.
     */
    private void applyStyleLayout() {
        // renderStyles.style 1 selects the landscape layout. Any other value, including 0, selects
        // the vertical layout.
        boolean isVerticalScreen = adInfo.renderStyles.style != 1;
        // The component-info block appears only in the landscape layout.
        adComponentInfo.setVisibility(isVerticalScreen ? View.GONE : View.VISIBLE);
        // 设置动图
        Glide.with(getContext()).asGif()
                .load(isVerticalScreen ? R.drawable.tapad_banner_waves_gif : R.drawable.tapad_banner_waves_landscape_gif)
                .centerCrop().into((ImageView) rootView.findViewById(R.id.wave_gif));

        // Every dp value below is converted to pixels with these metrics and then truncated by the
        // int cast. At a density of 3.0, for example, 68 dp becomes 204 px.
        DisplayMetrics metric = getResources().getDisplayMetrics();

        if (isVerticalScreen) {
            // The vertical layout uses a 68 dp wave body, a 100 dp content area and a 48 dp icon.
            bannerWaveBody.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, metric);

            bannerWaveContent.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metric);

            // app icon 尺寸
            final ViewGroup.LayoutParams appIconLayoutParams = appIconView.getLayoutParams();
            appIconLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metric);
            appIconLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metric);

            // ad_content_view
            MarginLayoutParams adContentViewParams = (MarginLayoutParams) adContentView.getLayoutParams();
            // Side margins of 88 dp and 110 dp set the horizontal space left for the title and
            // description.
            final int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, metric);
            final int rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, metric);
            final int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metric);
            adContentViewParams.leftMargin = leftMargin;
            adContentViewParams.rightMargin = rightMargin;
            adContentViewParams.bottomMargin = bottomMargin;

            // 交互按钮
            final ViewGroup.LayoutParams buttonLayoutParams = interactionButton.getLayoutParams();
            // The button and the progress bar get the same 80x32 dp size and the same 24/16 dp
            // margins. updateDownloadButton swaps one for the other, so the two must sit in the
            // same spot.
            buttonLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, metric);
            buttonLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, metric);
            MarginLayoutParams buttonParams = (MarginLayoutParams) interactionButton.getLayoutParams();
            final int buttonRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metric);
            final int buttonBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metric);
            buttonParams.rightMargin = buttonRightMargin;
            buttonParams.bottomMargin = buttonBottomMargin;
            interactionButton.setBackgroundResource(R.drawable.tapad_banner_btn_background);

            // 进度条
            final ViewGroup.LayoutParams progressLayoutParams = downloadProgressBar.getLayoutParams();
            progressLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, metric);
            progressLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, metric);
            MarginLayoutParams progressParams = (MarginLayoutParams) downloadProgressBar.getLayoutParams();
            final int progressRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metric);
            final int progressBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metric);
            progressParams.rightMargin = progressRightMargin;
            progressParams.bottomMargin = progressBottomMargin;
            // This padding insets the bar's drawing inside the shared button-shaped background, by
            // 9 dp on each side and 11 dp at top and bottom.
            final int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, metric);
            final int paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, metric);
            final int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, metric);
            final int paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, metric);
            downloadProgressBar.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            downloadProgressBar.setBackgroundResource(R.drawable.tapad_banner_btn_background);
        } else {
            // The landscape layout makes everything larger: an 81 dp wave body, a 113 dp content
            // area and a 56 dp icon.
            bannerWaveBody.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,81, getResources().getDisplayMetrics());
            bannerWaveContent.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 113, metric);

            // app icon 尺寸
            final ViewGroup.LayoutParams appIconLayoutParams = appIconView.getLayoutParams();
            appIconLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
            appIconLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());

            // ad_content_view
            MarginLayoutParams adContentViewParams = (MarginLayoutParams) adContentView.getLayoutParams();
            // Side margins of 92 dp and 150 dp leave room for the wider 114 dp button on the
            // right.
            final int leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, metric);
            final int rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, metric);
            final int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, metric);
            adContentViewParams.leftMargin = leftMargin;
            adContentViewParams.rightMargin = rightMargin;
            adContentViewParams.bottomMargin = bottomMargin;

            // 交互按钮
            final ViewGroup.LayoutParams buttonLayoutParams = interactionButton.getLayoutParams();
            // As in the vertical branch, the button and the progress bar share one size (114x36
            // dp) and the same margins (24/18 dp), so they can swap in place.
            buttonLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 114, metric);
            buttonLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, metric);
            MarginLayoutParams buttonParams = (MarginLayoutParams) interactionButton.getLayoutParams();
            final int buttonRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metric);
            final int buttonBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, metric);
            buttonParams.rightMargin = buttonRightMargin;
            buttonParams.bottomMargin = buttonBottomMargin;
            interactionButton.setBackgroundResource(R.drawable.tapad_banner_btn_background_landscape);

            // 进度条
            final ViewGroup.LayoutParams progressLayoutParams = downloadProgressBar.getLayoutParams();
            progressLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 114, metric);
            progressLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, metric);
            MarginLayoutParams progressParams = (MarginLayoutParams) downloadProgressBar.getLayoutParams();
            final int progressRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metric);
            final int progressBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, metric);
            progressParams.rightMargin = progressRightMargin;
            progressParams.bottomMargin = progressBottomMargin;
            // The progress bar is inset by 16 dp on each side and 13 dp at top and bottom inside
            // the landscape background.
            final int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metric);
            final int paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metric);
            final int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, metric);
            final int paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, metric);
            downloadProgressBar.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            downloadProgressBar.setBackgroundResource(R.drawable.tapad_banner_btn_background_landscape);
        }
    }

    /**
     * 设置广告内容
     */
    public void bind(final Activity activity,
                     final AdInfo adInfo,
                     final TapBannerAd.BannerInteractionListener listener) {
        // A null ad is ignored, so anything bound earlier stays in place and keeps its listeners.
        if (adInfo == null) {
            return;
        }
        this.adInfo = adInfo;
        this.interactionListener = listener;

        // The presenter must exist before updateDownloadButton runs, because that method returns
        // early without it. Later binds reuse the same presenter.
        if (downloadPresenter == null) {
            initDownloadPresenter();
        }
        //设置APP图标
        Glide.with(activity.getApplicationContext())
                .load(adInfo.appInfo.appIconImage.imageUrl).into(appIconView);

        // The title and description are set as given, including null.
        titleView.setText(adInfo.materialInfo.title);
        descriptionView.setText(adInfo.materialInfo.description);

        // This draws the button's first state, based on install status and the presenter's current
        // download state.
        updateDownloadButton();

        // A tap anywhere on the banner outside the child views that have their own listeners lands
        // here. It reports and handles the view interaction, not the button interaction.
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MonitorReporter.getInstance().reportClick(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo);
                ClickHandler.handleInteraction(activity, adInfo.viewInteractionInfo,
                        adInfo.openDeeplinkMonitorUrls);
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        });

        // Tapping the bar during a download asks the presenter to cancel. The presenter's
        // callbacks then bring the button back.
        downloadProgressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadPresenter != null) {
                    downloadPresenter.dispatch(new DownloadPresenter.CancelRequest());
                }
            }
        });

        interactionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last argument is the click type passed to MonitorUtils.buildMonitorUrls: 0 for
                // this button and 1 for the hot view.
                handleButtonClick(activity, 0);
            }
        });

        // Removing the view from its parent detaches it, which runs onDetachedFromWindow
        // (presenter release and animation cancel) before onAdClose fires.
        closeImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSelf();
                if (listener != null) {
                    listener.onAdClose();
                }
            }
        });

        //广告LOGO
        adLogoIcon.setVisibility(adInfo.logoInfo.logoStatus == 1 ? View.VISIBLE : View.GONE);

        // A custom logo title is used only when it is 1 to 4 characters long. "AD" is used as
        // given, while a 5-character title or an empty one falls back to the string resource.
        String logoTitle = getResources().getString(R.string.tapad_str_ads);
        if (adInfo.logoInfo.logoTitle != null && adInfo.logoInfo.logoTitle.length() > 0 && adInfo.logoInfo.logoTitle.length() < 5) {
            logoTitle = adInfo.logoInfo.logoTitle;
        }
        adLogoText.setText(logoTitle);
        // The hot view reuses the button path with click type 1, so it behaves like a second
        // download/open button.
        adHotView.setVisibility(InteractionUtils.hasHotZone(adInfo.btnInteractionInfo) ? View.VISIBLE : View.GONE);
        adHotView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(activity, 1);
            }
        });

        // When no version is present, the text view keeps whatever the layout gave it.
        if (adInfo.appInfo.appVersion != null && adInfo.appInfo.appVersion.length() > 0) {
            String versionInfo = String.format(getResources().getString(R.string.tapad_ad_version_title), adInfo.appInfo.appVersion);
            appPrivacyVersionText.setText(versionInfo);
        }

        // The developer text changes only when a name is supplied.
        if (adInfo.appInfo.appDeveloper != null && adInfo.appInfo.appDeveloper.length() > 0) {
            appSupplierText.setText(adInfo.appInfo.appDeveloper);
        }

        // The flag is true when the description URL is empty, and in that case the text is hidden.
        // The click listener is attached either way, but a GONE view receives no taps.
        final boolean appDescribeShow = TextUtils.isEmpty(adInfo.appInfo.appDescUrl);
        appDescribeText.setVisibility(appDescribeShow ? View.GONE : View.VISIBLE);
        appDescribeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickHandler.openUrl(activity, adInfo.appInfo.appDescUrl);
            }
        });

        boolean appPrivacyShow = TextUtils.isEmpty(adInfo.appInfo.appPrivacyPolicy);
        appPrivacyText.setVisibility(appPrivacyShow ? View.GONE : View.VISIBLE);
        appPrivacyText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickHandler.openUrl(activity, adInfo.appInfo.appPrivacyPolicy);
            }
        });

        // The permissions link follows the same rule: an empty link hides the text.
        boolean appPermissionShow = TextUtils.isEmpty(adInfo.appInfo.appPermissionsLink);
        appPermissionText.setVisibility(appPermissionShow ? View.GONE : View.VISIBLE);
        appPermissionText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClickHandler.openUrl(activity, adInfo.appInfo.appPermissionsLink);
            }
        });
    }

    /**
     * Shared by the action button (type 0) and the hot view (type 1). It reports the click and
     * then either runs the generic interaction or steps the download flow. It reads
     * downloadPresenter without a null check, because it is only reachable from listeners that
     * bind sets up after creating the presenter.
     */
    private void handleButtonClick(Activity activity, int type) {
        if (adInfo == null) {
            return;
        }
        // The click is reported before the interaction is handled, so a failed open or download is
        // still counted.
        MonitorReporter.getInstance().report(MonitorUtils.buildMonitorUrls(adInfo.clickMonitorUrls, type));

        // Only interactionType 1 uses the download flow. Every other type runs the generic
        // interaction and returns without calling onDownloadClick.
        if (adInfo.btnInteractionInfo.interactionType != 1) {
            ClickHandler.handleInteraction(activity, adInfo.btnInteractionInfo,
                    adInfo.openDeeplinkMonitorUrls);
            return;
        }
        // The install check comes before the state checks. For example, a state of ERROR with the
        // package already installed opens the app and does not retry. While a download is STARTED,
        // the install check is skipped, and the STARTED branch returns.
        DownloadPresenter.DownloadState downloadState = downloadPresenter.getDownloadState();
        if (downloadState != DownloadPresenter.DownloadState.STARTED
                && AppIconUtils.isAppInstalled(activity, adInfo.appInfo.packageName)) {
            // app has been installed
            if (!AppIconUtils.openApp(activity, adInfo.appInfo.packageName)) {
                TapADLogger.d("WavesBannerView 打开异常");
            }
        } else if (downloadState == DownloadPresenter.DownloadState.DEFAULT || downloadState == DownloadPresenter.DownloadState.ERROR) {
            // The button is redrawn before the retry request, so it shows the current state before
            // the presenter reports any change.
            updateDownloadButton();
            // let `Retry` to start download
            downloadPresenter.dispatch(new DownloadPresenter.RetryDownloadRequest(adInfo));
        } else if (downloadState == DownloadPresenter.DownloadState.STARTED) {
            // A tap during a running download does nothing here and returns without calling
            // onDownloadClick. Cancelling happens through the progress bar's own listener.
            return;
        } else {
            // 安装或打开
            File apkFile = ApkDownloader.getApkFile(getContext(), adInfo);
            // Any other state installs the APK if the file is already on disk and downloads it
            // again if not.
            if (apkFile.exists()) {
                downloadPresenter.dispatch(new DownloadPresenter.InstallRequest(adInfo));
            } else {
                downloadPresenter.dispatch(new DownloadPresenter.DownloadRequest(adInfo));
            }
        }

        // Reached only on the download path and never from the STARTED branch.
        if (interactionListener != null) {
            interactionListener.onDownloadClick();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // With no ad bound, attachment skips the layout, the impression report and the animation
        // restart.
        if (adInfo == null) {
            return;
        }

        // 调整广告图片与控件位置
        applyStyleLayout();

        // The impression is reported, and onAdShow fired, on every attachment, so re-adding the
        // same view reports it again.
        super.onAttachedToWindow();
        // report impression
        MonitorReporter.getInstance().report(adInfo.viewMonitorUrls);
        if (interactionListener != null) {
            interactionListener.onAdShow();
        }
        // Starting here calls onAnimationStart, which clears waveCancelled. That resumes the loop
        // after an earlier detach.
        waveAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        TapADLogger.d("banner onDetachedFromWindow");
        super.onDetachedFromWindow();
        // The presenter is released whenever the view is detached, including through the close
        // button. It is not set to null, so a later click dispatches to the same presenter.
        if (downloadPresenter != null) {
            downloadPresenter.dispatch(new ReleaseEvent());
        }

        // The cancel sets waveCancelled, which stops the loop that onAnimationEnd would otherwise
        // restart.
        waveAnimator.cancel();
    }

    private void removeSelf() {
        // Does nothing when the view has no parent. Otherwise it assumes the parent is a
        // ViewGroup.
        if (getParent() != null) {
            ViewGroup parent = (ViewGroup) getParent();
            parent.removeView(WavesBannerView.this);
        }
    }

    /**
     * 下载按钮与进度条
     */
    private void updateDownloadButton() {
        // Both adInfo and the presenter are needed. Before bind, either can be null, and the
        // method then leaves the button as it is.
        if (adInfo == null) {
            return;
        }
        if (downloadPresenter == null) {
            return;
        }
        // Type 1 is the download-app flow, in which the button and the progress bar are shown one
        // at a time.
        if (adInfo.btnInteractionInfo.interactionType == 1) {
            // An installed package always shows "open", whatever the download state is.
            if (AppIconUtils.isAppInstalled(getContext(), adInfo.appInfo.packageName)) {
                interactionButton.setText(R.string.tapad_banner_open);
                downloadProgressBar.setVisibility(GONE);
                interactionButton.setVisibility(VISIBLE);
            } else {
                DownloadPresenter.DownloadState state = downloadPresenter.getDownloadState();
                int progress = downloadPresenter.getProgress();

                // Idle and failed downloads show the download text. The size is included only when
                // apkSize is positive and appSize passes FileSizeUtils.isValidSize.
                if (state == DownloadPresenter.DownloadState.DEFAULT || state == DownloadPresenter.DownloadState.ERROR) {
                    if (adInfo.appInfo.apkSize > 0 && FileSizeUtils.isValidSize(adInfo.appInfo.appSize)) {
                        interactionButton.setText(String.format(getContext().getString(R.string.tapad_banner_download_with_size), adInfo.appInfo.appSize));
                    } else {
                        interactionButton.setText(R.string.tapad_banner_download);
                    }
                    interactionButton.setVisibility(VISIBLE);
                    downloadProgressBar.setVisibility(GONE);
                } else if (state == DownloadPresenter.DownloadState.STARTED) {
                    // The stored progress is clamped up to the threshold. A progress of 42 shows
                    // 42, while a progress of 3 shows 10.
                    downloadProgressBar.setProgress(Math.max(progress, progressThreshold));
                    downloadProgressBar.setVisibility(VISIBLE);
                    interactionButton.setVisibility(GONE);
                } else {
                    // Every remaining state is treated as "ready to install" and shows the install
                    // text.
                    interactionButton.setText(R.string.tapad_banner_install);
                    interactionButton.setVisibility(VISIBLE);
                    downloadProgressBar.setVisibility(GONE);
                }
            }
        } else {
            // For other interaction types only the text changes: btnName if it is non-empty,
            // otherwise "open". Visibility is left as the layout or an earlier call set it.
            String text = adInfo.btnName;
            if (text != null && text.length() > 0) {
                interactionButton.setText(adInfo.btnName);
            } else {
                interactionButton.setText(R.string.tapad_banner_open);
            }
        }
    }


    private void initDownloadPresenter() {
        // Every callback except the progress one redraws the button with updateDownloadButton, so
        // the button always follows the presenter's latest state.
        downloadPresenter = new DownloadPresenter(getContext(), new DownloadPresenter.DownloadListener() {
            @Override
            public void onInstallSuccess() {
                TapADLogger.d("install success");
                updateDownloadButton();
            }

            @Override
            public void onProgressUpdate(int progress) {
                TapADLogger.d("updateDownloadProgress:" + progress);
                // Only values above the threshold are applied. A progress of 10 or lower leaves
                // the bar at the floor that updateDownloadButton set, and 11 is the first value
                // that moves it.
                if (progress > progressThreshold) {
                    downloadProgressBar.setProgress(progress);
                }
            }

            @Override
            public void onInstallFail() {
                TapADLogger.d("install fail");
                updateDownloadButton();
            }

            @Override
            public void onStateChanged() {
                updateDownloadButton();
            }

            @Override
            public void onDownloadComplete() {
                updateDownloadButton();
                // A finished download goes straight to an install request, without waiting for
                // another tap.
                downloadPresenter.dispatch(new DownloadPresenter.InstallRequest(
                        adInfo));
            }

            @Override
            public void onDownloadError() {
                TapADLogger.d("downloadError");
                updateDownloadButton();
            }
        });
    }
}
