/*
 * Base class of the banner views. A subclass passes its layout id, and render fills the shared ids
 * from an AdInfo, sets the click, button and close listeners, and creates a DownloadPresenter
 * whose callbacks keep the button text and progress bar in step. render must run before the view
 * is attached: onAttachedToWindow reports the view monitor URLs and onAdShow only once an ad is
 * set, and onDetachedFromWindow releases the presenter. A click on the whole view runs the view
 * interaction. The button either runs its own interaction or, for type 1, starts, resumes or
 * installs the app download.
 */
package com.tapsdk.tapad.internal.ui.views.banner;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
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
import com.tapsdk.tapad.internal.utils.MonitorUtils;
import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * A banner of the ad's icon, title, description, logo, close button and interaction button, in the
 * layout of its subclass. It reports its view monitor URLs and onAdShow when attached, clicks as
 * WavesBannerView does, and removes itself on close.
 */
public abstract class BaseBannerView extends RelativeLayout {
    /**
     * Set by render and null until then, which onAttachedToWindow checks for.
     */
    private AdInfo adInfo;
    private TapBannerAd.BannerInteractionListener interactionListener;
    /**
     * Created by each render. updateDownloadButton reads it, so it must exist before that method
     * runs.
     */
    private DownloadPresenter downloadPresenter;
    private final Button interactionButton;
    private final ProgressBar downloadProgressBar;

    /**
     * The layout must contain interaction_button, download_progressbar and every id that render
     * looks up; render fails on any that are missing.
     */
    BaseBannerView(Context context, int layoutId) {
        super(context);
        inflate(context, layoutId, this);
        interactionButton = findViewById(R.id.interaction_button);
        downloadProgressBar = findViewById(R.id.download_progressbar);
    }

    /** Shows the ad; a container, when given, receives the banner. */
    public void render(final Activity activity, final AdInfo adInfo, ViewGroup container,
                       final TapBannerAd.BannerInteractionListener listener, boolean closeable) {
        this.adInfo = adInfo;
        this.interactionListener = listener;
        downloadPresenter = new DownloadPresenter(activity, new DownloadPresenter.DownloadListener() {
            @Override
            public void onProgressUpdate(int progress) {
                // The bar never shows below 10, so a progress of 0 or 3 still draws as 10.
                downloadProgressBar.setProgress(Math.max(progress, 10));
            }

            @Override
            public void onStateChanged() {
                updateDownloadButton();
            }

            @Override
            public void onDownloadComplete() {
                // A finished download goes straight to install, with no second tap.
                downloadPresenter.dispatch(new DownloadPresenter.InstallRequest(adInfo));
            }
        });
        // Loads with the application context, so the image request is not tied to the Activity's
        // lifecycle.
        Glide.with(activity.getApplicationContext()).load(adInfo.appInfo.appIconImage.imageUrl).into((ImageView) findViewById(R.id.app_icon_view));
        ((TextView) findViewById(R.id.title_text_view)).setText(adInfo.materialInfo.title);
        ((TextView) findViewById(R.id.description_text_View)).setText(adInfo.materialInfo.description);
        // The ad mark shows only when logoStatus is 1.
        findViewById(R.id.ad_log_icon).setVisibility(adInfo.logoInfo.logoStatus == 1 ? VISIBLE : GONE);
        // The server's logo title is used only when it has 1 to 4 characters. An empty title or,
        // for example, a 6-character one falls back to the tapad_str_ads string.
        String logoTitle = adInfo.logoInfo.logoTitle;
        ((TextView) findViewById(R.id.ad_log_text)).setText(logoTitle != null && logoTitle.length() > 0 && logoTitle.length() < 5
                ? logoTitle : getResources().getString(R.string.tapad_str_ads));
        // Sets the button text and visibility before the presenter sends its first state callback.
        updateDownloadButton();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the click URLs with __INTERACTION_TYPE__ filled from the view interaction,
                // then runs that interaction; onAdClick comes last.
                MonitorReporter.getInstance().reportClick(adInfo.clickMonitorUrls, adInfo.viewInteractionInfo);
                ClickHandler.handleInteraction(activity, adInfo.viewInteractionInfo, adInfo.openDeeplinkMonitorUrls);
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        });
        interactionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(activity);
            }
        });
        View close = findViewById(R.id.close_image_view);
        close.setVisibility(closeable ? VISIBLE : GONE);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner removes itself from whatever parent holds it and then reports
                // onAdClose. With no parent, only the callback runs.
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(BaseBannerView.this);
                }
                if (listener != null) {
                    listener.onAdClose();
                }
            }
        });
        // Without a container, as in TrainBannerView.bind, the caller must add the view itself,
        // and the show report waits until it is attached.
        if (container != null) {
            container.addView(this);
        }
    }

    private void handleButtonClick(Activity activity) {
        // Every button tap first reports the click URLs with operation type 0 in the __OP_TYPE__
        // or op_type form, whatever the interaction.
        MonitorReporter.getInstance().report(MonitorUtils.buildMonitorUrls(adInfo.clickMonitorUrls, 0));
        // Interaction types other than 1 go to ClickHandler and skip both the download path and
        // onDownloadClick.
        if (adInfo.btnInteractionInfo.interactionType != 1) {
            ClickHandler.handleInteraction(activity, adInfo.btnInteractionInfo, adInfo.openDeeplinkMonitorUrls);
            return;
        }
        DownloadPresenter.DownloadState state = downloadPresenter.getDownloadState();
        // A tap while a download is running does nothing more; the click URLs have already been
        // sent.
        if (state == DownloadPresenter.DownloadState.STARTED) {
            return;
        }
        // Installs only when the presenter reports COMPLETE and the APK file is still on disk. A
        // deleted file, or any other state, dispatches RetryDownloadRequest instead.
        if (state == DownloadPresenter.DownloadState.COMPLETE && ApkDownloader.getApkFile(activity, adInfo).exists()) {
            downloadPresenter.dispatch(new DownloadPresenter.InstallRequest(adInfo));
        } else {
            downloadPresenter.dispatch(new DownloadPresenter.RetryDownloadRequest(adInfo));
        }
        // Reported after the dispatch, for an install as well as a download.
        if (interactionListener != null) {
            interactionListener.onDownloadClick();
        }
    }

    private void updateDownloadButton() {
        DownloadPresenter.DownloadState state = downloadPresenter.getDownloadState();
        // The progress bar replaces the button only while a type 1 download is in the STARTED
        // state.
        boolean downloading = adInfo.btnInteractionInfo.interactionType == 1 && state == DownloadPresenter.DownloadState.STARTED;
        downloadProgressBar.setVisibility(downloading ? VISIBLE : GONE);
        interactionButton.setVisibility(downloading ? GONE : VISIBLE);
        // Text is chosen in this order. A non-download interaction shows btnName, or the open
        // string when btnName is empty. For a download: an installed package shows open, a
        // finished download shows install, a valid size shows the download text with appSize, and
        // anything else shows plain download.
        if (adInfo.btnInteractionInfo.interactionType != 1) {
            interactionButton.setText(adInfo.btnName != null && adInfo.btnName.length() > 0 ? adInfo.btnName : getResources().getString(R.string.tapad_banner_open));
        } else if (AppIconUtils.isAppInstalled(getContext(), adInfo.appInfo.packageName)) {
            interactionButton.setText(R.string.tapad_banner_open);
        } else if (state == DownloadPresenter.DownloadState.COMPLETE) {
            interactionButton.setText(R.string.tapad_banner_install);
        } else if (adInfo.appInfo.apkSize > 0 && FileSizeUtils.isValidSize(adInfo.appInfo.appSize)) {
            interactionButton.setText(String.format(getResources().getString(R.string.tapad_banner_download_with_size), adInfo.appInfo.appSize));
        } else {
            interactionButton.setText(R.string.tapad_banner_download);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reports every time the view is attached to a window, so removing and re-adding the
        // banner reports again.
        if (adInfo != null) {
            MonitorReporter.getInstance().report(adInfo.viewMonitorUrls);
            if (interactionListener != null) {
                interactionListener.onAdShow();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Null when render never ran.
        if (downloadPresenter != null) {
            downloadPresenter.dispatch(new ReleaseEvent());
        }
    }
}
