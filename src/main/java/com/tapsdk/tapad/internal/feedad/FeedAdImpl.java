/*
 * Builds its view lazily through FeedAdFactory and keeps it, ties it to a FeedHolder while
 * attached, and turns taps into monitor reports plus either the floating layer or ClickHandler.
 * Each ad owns a DownloadPresenter whose progress and state go on to whatever download view is
 * set, and whose completion triggers an install request. Win and loss notices go to the
 * BidReporter tagged as NativeFeedAd.
 */
package com.tapsdk.tapad.internal.feedad;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.click.ClickHandler;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.internal.feedad.factory.FeedAdFactory;
import com.tapsdk.tapad.internal.holder.FeedHolder;
import com.tapsdk.tapad.internal.monitor.MonitorReporter;
import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.internal.utils.MonitorUtils;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * One feed ad. Its view joins the FeedHolder of the Activity it is shown in, which reports when it
 * becomes visible; a tap reports the click and runs the ad's interaction, an app ad's through the
 * floating layer, which closes when the view leaves the window.
 */
public class FeedAdImpl implements TapFeedAd, UnifyFeedAd {

    /**
     * Supplies a holder when the view is attached in an Activity other than the one of the
     * constructor's feedHolder.
     */
    public interface FeedHolderProvider {
        FeedHolder<TapFeedAd> provideHolder(Activity activity);
    }

    /**
     * onShow is called on taps when the button interaction type is 1, and onDismiss on every
     * detach of the view.
     */
    public interface FloatingListener {
        void onShow(TapFeedAd ad);

        void onDismiss(TapFeedAd ad);
    }

    public interface BidReporter {
        void report(AdType adType, boolean winResult, AdInfo ad, Map<String, Object> extraParams);
    }

    private final AdInfo adInfo;
    /**
     * Weak, so the ad does not keep the Context alive; once it is cleared, getFeedView returns
     * whatever view was already built, or null.
     */
    private final WeakReference<Context> contextRef;
    private final FeedHolder<TapFeedAd> feedHolder;
    /**
     * Shared with FeedAdFactory, which records each video view under its media container.
     */
    private final Map<ViewGroup, FeedAdVideoView> videoViews;
    private final FeedAdFactory factory;
    private final FloatingListener floatingListener;
    private final BidReporter bidReporter;
    private final FeedHolderProvider holderProvider;
    private final DownloadPresenter downloadPresenter;
    private AdInteractionListener interactionListener;
    private VideoAdListener videoAdListener;
    private View view;
    private DownloadPresenter.DownloadListener downloadViewListener;

    public FeedAdImpl(AdInfo adInfo, WeakReference<Context> contextRef, FeedHolder<TapFeedAd> feedHolder,
                      Map<ViewGroup, FeedAdVideoView> videoViews, FeedAdFactory factory, FloatingListener floatingListener,
                      BidReporter bidReporter, FeedHolderProvider holderProvider) {
        this.adInfo = adInfo;
        this.contextRef = contextRef;
        this.feedHolder = feedHolder;
        this.videoViews = videoViews;
        this.factory = factory;
        this.floatingListener = floatingListener;
        this.bidReporter = bidReporter;
        this.holderProvider = holderProvider;
        // The callbacks read downloadViewListener and downloadPresenter when they fire, after
        // construction, so a view listener set later still gets updates; updates that arrive while
        // it is null are dropped.
        downloadPresenter = new DownloadPresenter(contextRef.get(), new DownloadPresenter.DownloadListener() {
            @Override
            public void onProgressUpdate(int progress) {
                if (downloadViewListener != null) {
                    downloadViewListener.onProgressUpdate(progress);
                }
            }

            @Override
            public void onStateChanged() {
                if (downloadViewListener != null) {
                    downloadViewListener.onStateChanged();
                }
            }

            @Override
            public void onDownloadComplete() {
                // Completion sends an install request for this ad at once, whether or not a
                // download view is listening.
                downloadPresenter.dispatch(new DownloadPresenter.InstallRequest(FeedAdImpl.this.adInfo));
            }
        });
    }

    @Override
    public View getFeedView() {
        // Built only once; later calls return the cached view even if the context has since been
        // cleared.
        if (view == null && contextRef.get() != null) {
            view = factory.create(this, videoViews, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick(v);
                }
            });
            FeedAdVideoView videoView = view.findViewById(R.id.tapad_feedAdVideoContainerView);
            // The layout may lack a video container, as for image material. A listener set before
            // this point is applied here and one set afterwards by setVideoAdListener, so either
            // order works.
            if (videoView != null) {
                videoView.setVideoAdListener(videoAdListener);
            }
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                // Fresh on each attach; detach removes the item from the matching attach.
                private FeedHolder.FeedHolderItem<TapFeedAd> item;
                private FeedHolder<TapFeedAd> holder;

                @Override
                public void onViewAttachedToWindow(View v) {
                    // Uses the parent's Context when the parent is a View, so the Activity is
                    // found even when the view's own Context is a different one.
                    Activity activity = ActivityUtils.getActivity(v.getParent() instanceof View ? ((View) v.getParent()).getContext() : v.getContext());
                    // The constructor's holder is reused only for its own Activity; any other
                    // Activity gets its holder from the provider.
                    holder = feedHolder != null && feedHolder.getActivity() == activity ? feedHolder : holderProvider.provideHolder(activity);
                    item = new FeedHolder.FeedHolderItem<TapFeedAd>(v, FeedAdImpl.this);
                    holder.register(item);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // update follows because unregister does not run one, and the detached item
                    // appears in neither reported set; the floating layer is then closed.
                    holder.unregister(item);
                    holder.update();
                    floatingListener.onDismiss(FeedAdImpl.this);
                }
            });
        }
        return view;
    }

    private void handleClick(View clicked) {
        // Passes 1 for a tap on the root view and 0 for a tap on any other view, such as the
        // button, since the factory wires both to this handler.
        MonitorReporter.getInstance().report(MonitorUtils.buildMonitorUrls(adInfo.clickMonitorUrls, clicked == view ? 1 : 0));
        if (adInfo.btnInteractionInfo.interactionType == 1) {
            floatingListener.onShow(this);
        } else {
            // The Activity comes from the tapped view's Context.
            ClickHandler.handleInteraction(ActivityUtils.getActivity(clicked.getContext()), adInfo.btnInteractionInfo, adInfo.openDeeplinkMonitorUrls);
        }
    }

    @Override
    public void setInteractionListener(AdInteractionListener listener) {
        interactionListener = listener;
    }

    @Override
    public void setVideoAdListener(VideoAdListener listener) {
        videoAdListener = listener;
        // Before getFeedView the listener is only stored, and getFeedView applies it later.
        FeedAdVideoView videoView = view == null ? null : (FeedAdVideoView) view.findViewById(R.id.tapad_feedAdVideoContainerView);
        if (videoView != null) {
            videoView.setVideoAdListener(listener);
        }
    }

    @Override
    public void sendWinNotification(Map<String, Object> extra) {
        bidReporter.report(AdType.NativeFeedAd, true, adInfo, extra);
    }

    @Override
    public void sendLossNotification(Map<String, Object> extra) {
        bidReporter.report(AdType.NativeFeedAd, false, adInfo, extra);
    }

    @Override
    public AdInfo getAdInfo() {
        return adInfo;
    }

    @Override
    public List<ImageInfo> getImageInfoList() {
        return adInfo.materialInfo.imageInfoList;
    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public View getView() {
        return view;
    }

    public DownloadPresenter getDownloadPresenter() {
        return downloadPresenter;
    }

    /** The view that shows the download, such as the floating layer, hears its progress and state. */
    public void setDownloadViewListener(DownloadPresenter.DownloadListener downloadViewListener) {
        this.downloadViewListener = downloadViewListener;
    }

    public AdInteractionListener getInteractionListener() {
        return interactionListener;
    }
}
