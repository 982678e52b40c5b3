/*
 * Loads banner, interstitial, reward video, splash and feed ads through RxJava chains. Each load
 * checks the config, records a request event, fetches ad data off the main thread through
 * AdRequestLoader, and hands either a wrapped ad or the error to the caller's listener on the main
 * thread. Every subscription is collected in one CompositeDisposable, which dispose() ends along
 * with the feed video players. Feed ads share one FeedHolder per Activity; its visibility callback
 * reports exposure and picks the single video that plays, and pause() silences that callback until
 * resume(). Interstitial and reward ads open stub Activities that reach their callbacks through a
 * registry id, and every bid win or loss notice goes through reportBidResult.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.config.AdConfigHolder;
import com.tapsdk.tapad.core.AdPipeline;
import com.tapsdk.tapad.core.AdRequestLoader;
import com.tapsdk.tapad.exceptions.AdErrorReporter;
import com.tapsdk.tapad.exceptions.AdException;
import com.tapsdk.tapad.internal.AdDownloadRegistry;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.internal.InterErrCode;
import com.tapsdk.tapad.internal.RewardRegistry;
import com.tapsdk.tapad.internal.config.ConfigCache;
import com.tapsdk.tapad.internal.config.RemoteConfigManager;
import com.tapsdk.tapad.internal.feed.views.FeedAdVideoView;
import com.tapsdk.tapad.internal.feedad.FeedAdImpl;
import com.tapsdk.tapad.internal.feedad.dialog.FloatingDialogFragment;
import com.tapsdk.tapad.internal.feedad.factory.FeedAdFactory;
import com.tapsdk.tapad.internal.holder.FeedHolder;
import com.tapsdk.tapad.internal.log.eventtracking.entity.AdEventNodeEnum;
import com.tapsdk.tapad.internal.monitor.MonitorReporter;
import com.tapsdk.tapad.internal.notice.url.NoticeUrlBuilder;
import com.tapsdk.tapad.internal.security.crypto.PriceEncryptor;
import com.tapsdk.tapad.internal.tracker.event.AdEventTracker;
import com.tapsdk.tapad.internal.ui.views.banner.LandscapeBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.PortraitBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.TrainBannerView;
import com.tapsdk.tapad.internal.ui.views.banner.WavesBannerView;
import com.tapsdk.tapad.internal.utils.ActivityUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdConfiguration;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.stub.activity.Stub_Interstitial_Graphic_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Interstitial_Graphic_Portrait_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Interstitial_Video_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Interstitial_Video_Portrait_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Standard_Portrait_Activity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Consumer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;

public class TapAdNativeImpl implements TapAdNative {
    private static final String TAG = "TapAdNativeImpl";

    private static final String RECEIVER_ACTION_FINISH = "receiver_action_finish";

    /**
     * Used by the interstitial and reward chains only, after the ad has been chosen. Its
     * observable decides when the cached callback or InterstitialAdLoadConsumer fires.
     */
    private final AdPipeline adPipeline = new AdPipeline();
    /**
     * Every load chain and every preloadSplash call adds its Disposable here. Once dispose() has
     * run, RxJava disposes anything added later straight away, so a load started after dispose()
     * is cancelled before it delivers.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * May be null. Each load method then reports ErrorCodeEnum.COMMON_INIT_ERROR to its listener
     * and returns before any tracking or network work.
     */
    public final TapAdConfig config;

    /**
     * One loader serves all ad types. Splash loading also uses its allowed-track-id check, request
     * recording and follow-up check.
     */
    private final AdRequestLoader adLoader;
    /**
     * Handed unchanged to every FeedAdImpl built by createFeedAd.
     */
    private final FeedAdFactory feedAdFactory;
    /**
     * Snapshot of the hidden holders from the latest visibility callback. It is replaced in full
     * on each callback.
     */
    private final Set<FeedHolder.FeedHolderItem<?>> hiddenFeedHolders = new HashSet<>();
    /**
     * Holds the visible holders from the previous visibility callback until reportExposure has
     * compared against it. Only then is it replaced, which is how exposure fires once per
     * appearance rather than on every callback.
     */
    private final Set<FeedHolder.FeedHolderItem<?>> visibleFeedHolders = new HashSet<>();
    /**
     * Scratch lists rebuilt on each visibility callback. They hold the video container views found
     * in visible holders, in sorted order, and in hidden holders.
     */
    private final List<View> visibleVideoViews = new ArrayList<>();
    private final List<View> hiddenVideoViews = new ArrayList<>();
    /**
     * Visible holders re-sorted by SortKey on each callback. The sort order decides which video
     * gets to play.
     */
    private final List<FeedHolder.FeedHolderItem<?>> sortedFeedHolders = new ArrayList<>();
    /**
     * Weak keys let a container's entry disappear once the container view is collected. The map is
     * shared with every FeedAdImpl, and pause(), releaseAllVideos() and dispose() walk it.
     */
    private final Map<ViewGroup, FeedAdVideoView> videoViewsByContainer = new WeakHashMap<>();
    /**
     * Holder for the Activity behind the constructor's context. It stays null when that context
     * leads to no Activity or when holder creation throws, and feed ads are then built with a null
     * holder.
     */
    private FeedHolder<TapFeedAd> feedHolder;

    /**
     * Set while paused; feed visibility changes are ignored meanwhile.
     */
    private volatile boolean paused = false;
    /**
     * Track ids that have already had onDistinctAdShow delivered. Entries are only ever added, so
     * each track id gets that callback at most once for the life of this object.
     */
    private Set<String> shownTrackIds = new HashSet<>();

    /**
     * Weak so this object does not keep an Activity alive. get() may return null after the
     * Activity has been collected.
     */
    WeakReference<Context> contextRef;

    private RelativeLayout rootLayout;

    private RelativeLayout secondaryLayout;

    /**
     * One FeedHolder per Activity. Weak keys drop an entry once its Activity is collected.
     */
    private WeakHashMap<Context, FeedHolder<TapFeedAd>> feedHolderCache = new WeakHashMap<>();

    /**
     * Returns the cached holder for an Activity, or creates one, registers the visibility listener
     * on it and caches it. The listener is therefore attached only once per Activity.
     */
    private FeedAdImpl.FeedHolderProvider feedHolderProvider = new FeedAdImpl.FeedHolderProvider() {
        @Override
        public FeedHolder<TapFeedAd> provideHolder(Activity context) {
            if (feedHolderCache.containsKey(context) && feedHolderCache.get(context) != null) {
                return feedHolderCache.get(context);
            }
            // The change listener below reads and writes the shared fields of this object. Every
            // holder created here reports into the same sets and lists.
            FeedHolder<TapFeedAd> holder = new FeedHolder<>(context);
            holder.setChangeListener(new FeedHolder.ChangeListener() {
                @Override
                public void onHoldersChanged(Set<FeedHolder.FeedHolderItem<?>> visible, Set<FeedHolder.FeedHolderItem<?>> hidden) {
                    // While paused, visibility changes are dropped entirely. Nothing is reported
                    // or played, and the snapshots keep their old contents.
                    if (paused) {
                        return;
                    }
                    // Must run before visibleFeedHolders is overwritten below, because
                    // reportExposure treats holders already in the old snapshot as seen.
                    if (visible != null && visible.size() > 0) {
                        reportExposure(visible);
                    }

                    // A null set is treated as empty. Both snapshots are cleared and refilled.
                    visibleFeedHolders.clear();
                    if (visible != null) {
                        visibleFeedHolders.addAll(visible);
                    }
                    hiddenFeedHolders.clear();
                    if (hidden != null) {
                        hiddenFeedHolders.addAll(hidden);
                    }

                    visibleVideoViews.clear();
                    sortedFeedHolders.clear();
                    if (visible != null) {
                        sortedFeedHolders.addAll(visible);
                        // Example: priorities 5 and 3 put the priority-5 item first. With equal
                        // priority, level 1 comes before level 2, and then position 0 before
                        // position 4.
                        Collections.sort(sortedFeedHolders, new Comparator<FeedHolder.FeedHolderItem<?>>() {
                            @Override
                            public int compare(FeedHolder.FeedHolderItem<?> o1, FeedHolder.FeedHolderItem<?> o2) {
                                FeedHolder.SortKey key1 = o1.sortKey;
                                FeedHolder.SortKey key2 = o2.sortKey;
                                // Items without a sort key are ordered before items that have one.
                                if (key1 == null) {
                                    return -1;
                                }
                                if (key2 == null) {
                                    return 1;
                                }
                                // higher priority first, then lower level, then lower position
                                if (key1.priority != key2.priority) {
                                    // Subtracting key1 from key2 gives a descending order. For
                                    // key1.priority 5 and key2.priority 3, the result is 3 - 5 =
                                    // -2, so key1 is placed first.
                                    return key2.priority - key1.priority;
                                }
                                if (key1.level != key2.level) {
                                    return key1.level - key2.level;
                                }
                                return key1.position - key2.position;
                            }
                        });

                        // Only holders whose view contains the feed video container take part in
                        // playback. The sorted order is kept in the list.
                        for (FeedHolder.FeedHolderItem<?> h : sortedFeedHolders) {
                            FeedAdVideoView videoView = h.view.findViewById(R.id.tapad_feedAdVideoContainerView);
                            if (videoView != null) {
                                visibleVideoViews.add(videoView);
                            }
                        }
                    }
                    // The first video in sorted order that is not forbidden from playing starts,
                    // and every other visible video is reset. Example: with views A (forbidden), B
                    // and C, A is reset, B plays and C is reset.
                    boolean isPlayed = false;
                    try {
                        for (int i = 0; i < visibleVideoViews.size(); i++) {
                            FeedAdVideoView videoView = (FeedAdVideoView) visibleVideoViews.get(i);
                            if (!videoView.getForbiddenPlay() && !isPlayed) {
                                videoView.play();

                                isPlayed = true;
                            } else {
                                videoView.resetPlayer();
                            }
                        }
                    } catch (Throwable ignored) {
                    }

                    // Every video that has left the visible area is reset, so it does not keep
                    // playing off screen. Errors from the players are swallowed, like above.
                    hiddenVideoViews.clear();
                    if (hidden != null) {
                        for (FeedHolder.FeedHolderItem<?> h : hidden) {
                            FeedAdVideoView videoView = h.view.findViewById(R.id.tapad_feedAdVideoContainerView);
                            if (videoView != null) {
                                hiddenVideoViews.add(videoView);
                            }
                        }
                    }
                    try {
                        for (int i = 0; i < hiddenVideoViews.size(); i++) {
                            FeedAdVideoView videoView = (FeedAdVideoView) hiddenVideoViews.get(i);
                            videoView.resetPlayer();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
            // The holder is cached only after its listener is attached, so a cache hit always
            // returns a holder that is already wired.
            feedHolderCache.put(context, holder);

            return holder;
        }
    };

    /**
     * Shows or dismisses the floating dialog for a feed ad. Only one dialog is tracked at a time,
     * through the floatingDialog field.
     */
    FeedAdImpl.FloatingListener floatingListener = new FeedAdImpl.FloatingListener() {
        @Override
        public void onShow(TapFeedAd ad) {
            // The ad must be a FeedAdImpl; any other TapFeedAd type makes this cast throw.
            FeedAdImpl feedAd = (FeedAdImpl) ad;

            if (feedAd.getContextRef().get() == null) {
                return;
            }
            Activity activity = null;

            // The Activity is taken from the ad view's context first, with the ad's stored context
            // as fallback. A view attached elsewhere therefore wins over the context the ad was
            // created with.
            if (feedAd.getView() != null) {
                activity = ActivityUtils.getActivity(feedAd.getView().getContext());
            }
            if (activity == null) {
                activity = ActivityUtils.getActivity(feedAd.getContextRef().get());
            }

            // Returns without showing anything when no usable Activity was found.
            if (ActivityUtils.isInvalidActivity(activity)) {
                return;
            }
            // A dialog that is already attached is kept, so repeated onShow calls do not stack
            // dialogs.
            if (floatingDialog != null && floatingDialog.isAdded()) {
                return;
            }

            // The dialog shares the ad's download presenter and is registered as its download view
            // listener, so download progress reaches the dialog.
            floatingDialog = FloatingDialogFragment.newInstance(feedAd.getAdInfo());
            floatingDialog.setDownloadPresenter(feedAd.getDownloadPresenter());
            feedAd.setDownloadViewListener(floatingDialog);
            // Clearing the field on dismiss lets the next onShow create a fresh dialog.
            floatingDialog.setDismissListener(new FloatingDialogFragment.DismissListener() {
                @Override
                public void onDismiss() {
                    floatingDialog = null;
                }
            });
            floatingDialog.show(activity.getFragmentManager(), "FloatingDialogFragment");

            // Starts a retry-download request as soon as the dialog appears, but only when the
            // ad's button settings allow downloads from the floating layer.
            if (feedAd.getAdInfo().btnInteractionInfo.canStartDownloadInFloatingLayer()) {
                feedAd.getDownloadPresenter().dispatch(new DownloadPresenter.RetryDownloadRequest(feedAd.getAdInfo()));
            }
        }

        @Override
        public void onDismiss(TapFeedAd ad) {
            // Only dismisses a dialog that is attached. The field itself is cleared by the dismiss
            // listener.
            if (floatingDialog != null && floatingDialog.isAdded()) {
                floatingDialog.dismiss();
            }
        }
    };

    /**
     * The single floating dialog currently tracked, or null when none is attached.
     */
    private FloatingDialogFragment floatingDialog;

    /**
     * Builds a popup from the wait bubble layout with icon, description and close button. The
     * caller is responsible for showing it.
     */
    private PopupWindow createWaitBubble(final Activity activity, final AdInfo ad) {
        View bubble = LayoutInflater.from(activity).inflate(R.layout.tapad_wait_bubble, null);

        // The wait-interaction icon is used first, with the app icon as fallback. If both are
        // empty, the image view keeps its layout default.
        String imageUrl = ad.btnInteractionInfo.extractWaitInteractionIconUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = ad.appInfo.appIconImage.imageUrl;
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(activity).load(imageUrl).into(
                    (ImageView) bubble.findViewById(R.id.icon_image));
        }

        String description = ad.btnInteractionInfo.extractWaitInteractionDescription();
        if (!TextUtils.isEmpty(description)) {
            ((TextView) bubble.findViewById(R.id.description)).setText(description);
        }

        // The final true makes the popup focusable. Touches outside can then dismiss it, and the
        // close button dismisses it too.
        final PopupWindow popupWindow = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        bubble.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        return popupWindow;
    }

    /**
     * The loader and factory get the context as given, while this object keeps only a weak
     * reference to it.
     */
    public TapAdNativeImpl(Context context, TapAdConfig config) {
        contextRef = new WeakReference<>(context);
        adLoader = new AdRequestLoader(context);
        this.config = config;
        feedAdFactory = new FeedAdFactory(context);

        // The feed holder is set up here only when the context leads to an Activity. Any failure
        // leaves feedHolder null without surfacing an error.
        Activity activity = ActivityUtils.getActivity(context);
        if (activity != null) {
            try {
                feedHolder = feedHolderProvider.provideHolder(activity);
            } catch (Exception ignored) {

            }
        }
    }


    @Override
    public void dispose() {
        // Players are released before the map is cleared. Clearing it first would lose the only
        // references used to release them.
        releaseAllVideos();
        videoViewsByContainer.clear();
        // Also clears the static ConfigCache, which is shared beyond this instance.
        ConfigCache.clear();
        // Cancels every load still running and every preloadSplash check. Later adds are disposed
        // on arrival.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void loadBannerAd(final AdRequest request, final TapAdNative.BannerAdListener listener) {
        // Without a config, the error is reported synchronously on the calling thread.
        if (this.config == null) {
            ErrorCodeEnum ece = ErrorCodeEnum.COMMON_INIT_ERROR;
            listener.onError(ece.getCode(), ece.getDesc());
            return;
        }

        // Records the request before loading. Success is tracked later under the same requestId.
        AdEventTracker.getInstance().track(contextRef.get(), request.requestId, config.mMediaId, request.spaceId, AdType.Banner.name());

        // The fetch runs on the io scheduler. The ad wrapper is delivered on the main thread, and
        // any error goes to AdErrorReporter.
        Disposable disposable = adLoader
                .fetchAds(request, this.config)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<List<AdInfo>, ObservableSource<? extends AdInfo>>() {
                    @Override
                    public ObservableSource<? extends AdInfo> apply(List<AdInfo> ads) throws Exception {
                        // An empty list becomes an AdException with COMMON_NO_AD_ERROR, which ends
                        // in the error consumer below.
                        if (ads.size() <= 0) {
                            throw new AdException(InterErrCode.COMMON_NO_AD_ERROR.getCode(), InterErrCode.COMMON_NO_AD_ERROR.getDesc(), request.spaceId, request.requestId);
                        } else {
                            // Only the first ad is used, and the rest of the list is dropped.
                            AdInfo ad = ads.get(0);
                            ad.mediaId = config.mMediaId;
                            return Observable.just(ad);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<AdInfo>() {
                    @Override
                    public void accept(final AdInfo ad) throws Exception {
                        // LOAD_SUCCESS is tracked before the listener runs, so it is recorded even
                        // if the listener throws.
                        AdEventTracker.getInstance().track(request.requestId, AdEventNodeEnum.LOAD_SUCCESS, 0);
                        listener.onBannerAdLoad(new TapBannerAd() {
                            // Every view built by getBannerView, including null results, so
                            // dispose() can detach all of them.
                            List<View> bannerViews = new ArrayList<>();
                            @Override
                            public View getBannerView() {
                                // A new view is built on every call, and only when the stored
                                // context leads to an Activity; otherwise null is recorded and
                                // returned.
                                // Style 1 and style 2 select their own views; for other styles,
                                // renderStyles.orientation equal to 1 selects landscape and anything else
                                // portrait.
                                View bannerView = null;
                                Activity activity = ActivityUtils.getActivity(contextRef.get());
                                if (activity != null) {
                                    int bannerStyle = ad.getBannerStyle();
                                    if (bannerStyle == 1) {
                                        TrainBannerView bannerStyleView = new TrainBannerView(activity);
                                        bannerView = bannerStyleView;
                                        bannerStyleView.bind(activity, ad, interactionListener);
                                    } else if (bannerStyle == 2) {
                                        WavesBannerView bannerStyleView = new WavesBannerView(activity);
                                        bannerView = bannerStyleView;
                                        bannerStyleView.bind(activity, ad, interactionListener);
                                    } else if (ad.renderStyles.orientation == 1) {
                                        LandscapeBannerView bannerStyleView = new LandscapeBannerView(activity);
                                        bannerView = bannerStyleView;
                                        bannerStyleView.render(activity, ad,
                                                null, interactionListener, true);
                                    } else {
                                        PortraitBannerView bannerStyleView = new PortraitBannerView(activity, ad);
                                        bannerView = bannerStyleView;
                                        bannerStyleView.render(activity, ad,
                                                null, interactionListener, true);
                                    }
                                }
                                bannerViews.add(bannerView);
                                return bannerView;
                            }

                            // Read when a view is built. A listener set after getBannerView or
                            // show() does not reach views that already exist.
                            private BannerInteractionListener interactionListener;

                            @Override
                            public void setBannerInteractionListener(BannerInteractionListener interactionListener) {
                                this.interactionListener = interactionListener;
                            }

                            @Override
                            public void sendLossNotification(Map<String, Object> extra) {
                                // Loss and win notices for the banner go through reportBidResult
                                // with this ad, so the ad's win notice URL is the base.
                                reportBidResult(AdType.Banner, false, ad, extra);
                            }

                            @Override
                            public void sendWinNotification(Map<String, Object> extra) {
                                reportBidResult(AdType.Banner, true, ad, extra);
                            }

                            @Override
                            public void dispose() {
                                // Only detaches views from their parents. The list is not cleared,
                                // and the ad data stays referenced.
                                for (View view : bannerViews) {
                                    if (view != null && view.getParent() != null) {
                                        ((ViewGroup) view.getParent()).removeView(view);
                                    }
                                }
                            }

                            @Override
                            public Map<String, Object> getMediaExtraInfo() {
                                return ad.mediaExtraInfoMap;
                            }

                            @Override
                            public void show(Activity activity, int gravity, int offset) {
                                // Gravity 0 pins the banner to the top, with offset as top margin;
                                // any other value pins it to the bottom. Example: show(a, 1, 50)
                                // gives Gravity.BOTTOM with a 50 px bottom margin.
                                FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                int dir;
                                if (gravity == 0) {
                                    fl.setMargins(0, offset, 0, 0);
                                    dir = Gravity.TOP;
                                } else {
                                    fl.setMargins(0, 0, 0, offset);
                                    dir = Gravity.BOTTOM;
                                }
                                fl.gravity = dir;
                                // The view is built from the stored context's Activity, while it
                                // is attached to the content frame of the Activity passed in.
                                View bannerView = getBannerView();
                                // No view is built when the stored context leads to no Activity.
                                if (bannerView != null) {
                                    ((FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content)).addView(bannerView, fl);
                                }
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Covers both the no-ad AdException and loader failures. Nothing reaches
                        // onBannerAdLoad in that case.
                        AdErrorReporter.report(throwable, listener, config.mMediaId, request.spaceId, AdType.Banner);
                    }
                });
        disposables.add(disposable);
    }

    @Override
    public void loadInterstitialAd(final AdRequest request, final TapAdNative.InterstitialAdListener listener) {
        if (this.config == null) {
            ErrorCodeEnum ece = ErrorCodeEnum.COMMON_INIT_ERROR;
            listener.onError(ece.getCode(), ece.getDesc());
            return;
        }

        AdEventTracker.getInstance().track(contextRef.get(), request.requestId, config.mMediaId, request.spaceId, AdType.InterstitialAd.name());

        // Steps in order: pick the first unexpired ad on io, preload its first image through Glide
        // on the main thread, run adPipeline on io, then hand the result to
        // InterstitialAdLoadConsumer on the main thread.
        Disposable disposable = adLoader
                .fetchAds(request, this.config)
                .flatMap(new Function<List<AdInfo>, ObservableSource<? extends AdInfo>>() {
                    @Override
                    public ObservableSource<? extends AdInfo> apply(List<AdInfo> ads) throws Exception {
                        if (ads.size() <= 0) {
                            throw new AdException(InterErrCode.COMMON_NO_AD_ERROR.getCode(), InterErrCode.COMMON_NO_AD_ERROR.getDesc(), request.spaceId, request.requestId);
                        } else {
                            AdInfo ad = ads.get(0);
                            // An ad whose video URL has expired is rejected with COMMON_INIT_ERROR
                            // rather than a no-ad code.
                            if (!isNotExpired(ad)) {
                                throw new AdException(InterErrCode.COMMON_INIT_ERROR.getCode(), InterErrCode.COMMON_INIT_ERROR.getDesc(), request.spaceId, request.requestId);
                            }
                            ad.mediaId = config.mMediaId;
                            return Observable.just(ad);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<AdInfo, ObservableSource<? extends AdInfo>>() {
                    @Override
                    public ObservableSource<? extends AdInfo> apply(AdInfo ad) throws Exception {
                        // Preloads at the size the ad declares, so showing it later can use
                        // Glide's cache. Ads without images skip this step.
                        if (ad.materialInfo.imageInfoList.size() > 0) {
                            ImageInfo imageInfo = ad.materialInfo.imageInfoList.get(0);
                            // Glide finds the Activity behind the stored context itself.
                            Glide.with(contextRef.get())
                                    .load(imageInfo.imageUrl)
                                    .preload(imageInfo.width, imageInfo.height);
                        }
                        return Observable.just(ad);
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new Function<AdInfo, ObservableSource<AdInfo>>() {
                    @Override
                    public ObservableSource<AdInfo> apply(AdInfo ad) throws Exception {
                        // The chain waits here until the pipeline's observable emits. An error
                        // from it goes to the error consumer below.
                        return adPipeline.process(ad);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new InterstitialAdLoadConsumer(this, listener, request), new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AdErrorReporter.report(throwable, listener, config.mMediaId, request.spaceId, AdType.InterstitialAd);
                    }
                });

        disposables.add(disposable);
    }

    /**
     * Portrait is chosen unless renderStyles.orientation is 1.
     */
    final void launchVideoInterstitial(
            final Activity activity,
            final AdInfo ad,
            final AdRequest request,
            final TapInterstitialAd.InterstitialAdInteractionListener listener) {

        // The portrait stub opens unless renderStyles.orientation is 1, the same test isLandscape
        // makes.
        Intent intent = new Intent(activity, ad.renderStyles.orientation != 1 ?
                Stub_Interstitial_Video_Portrait_Activity.class : Stub_Interstitial_Video_Landscape_Activity.class);
        // The stub Activity reaches this callback through AdDownloadRegistry. It tracks EXPOSED on
        // show and forwards show, error and close to the caller's listener when one is set.
        AdDownloadRegistry.AdEventListener callback = new AdDownloadRegistry.AdEventListener() {
            @Override
            public void onAdShow() {
                AdEventTracker.getInstance().track(request.requestId, AdEventNodeEnum.EXPOSED, 0);
                if (listener != null) {
                    listener.onAdShow();
                }
            }

            @Override
            public void onError(Throwable t) {
                if (listener != null) {
                    listener.onAdError();
                }
            }

            @Override
            public void onAdClose() {
                if (listener != null) {
                    listener.onAdClose();
                }
            }
        };


        Bundle bundle = new Bundle();
        // The registry key is the callback's hashCode, also sent as c_id. Integer.MIN_VALUE is
        // never registered, since the reward ads use it to mean that no id exists.
        if (callback.hashCode() != Integer.MIN_VALUE) {
            int index = callback.hashCode();
            AdDownloadRegistry.putListener(index, callback);
            TapADLogger.d("input callbackId:" + index);
            bundle.putInt("c_id", index);
        }

        // The stub Activity receives the ad, the request, the ad type name and, when registered,
        // the callback id, all in one Bundle.
        bundle.putParcelable("data", ad);
        bundle.putParcelable("request", request);
        bundle.putString("adType", AdType.InterstitialAd.name());

        intent.putExtras(bundle);

        // Called on the given Activity, so the stub opens in that Activity's task.
        activity.startActivity(intent);
    }

    private void launchGraphicInterstitial(
            final Activity activity,
            final AdInfo ad,
            final AdRequest request,
            final TapInterstitialAd.InterstitialAdInteractionListener listener) {
        // Same launch scheme as the video variant, but orientation is picked through isLandscape
        // and a graphic stub Activity opens.
        Intent intent = new Intent(activity, !isLandscape(ad) ?
                Stub_Interstitial_Graphic_Portrait_Activity.class : Stub_Interstitial_Graphic_Landscape_Activity.class);
        AdDownloadRegistry.AdEventListener callback = new AdDownloadRegistry.AdEventListener() {
            @Override
            public void onAdShow() {
                AdEventTracker.getInstance().track(request.requestId, AdEventNodeEnum.EXPOSED, 0);
                if (listener != null) {
                    listener.onAdShow();
                }
            }

            @Override
            public void onError(Throwable t) {

                // Unlike the video variant, an error is also reported through AdErrorReporter with
                // COMMON_INTERSTITIAL_ERROR and the throwable's message, and only when a listener
                // is set.
                if (listener != null) {
                    AdErrorReporter.report(new AdException(ErrorCodeEnum.COMMON_INTERSTITIAL_ERROR.getCode(), t.getMessage(), request.spaceId, request.requestId), null, config.mMediaId, request.spaceId, AdType.InterstitialAd);
                    listener.onAdError();
                }
            }

            @Override
            public void onAdClose() {
                if (listener != null) {
                    listener.onAdClose();
                }
            }
        };


        Bundle bundle = new Bundle();
        // Registered the same way as for video interstitials. The c_id in the bundle is how the
        // stub finds this callback.
        if (callback.hashCode() != Integer.MIN_VALUE) {
            int index = callback.hashCode();
            AdDownloadRegistry.putListener(index, callback);
            TapADLogger.d("input callbackId:" + index);
            bundle.putInt("c_id", index);
        }

        bundle.putParcelable("data", ad);
        bundle.putParcelable("request", request);
        bundle.putString("adType", AdType.InterstitialAd.name());

        intent.putExtras(bundle);


        activity.startActivity(intent);
    }

    /**
     * renderStyles.orientation equal to 1 is treated as landscape here and everywhere else in this class.
     */
    final boolean isLandscape(AdInfo ad) {
        // Any other value, including 0, counts as portrait.
        return ad.renderStyles.orientation == 1;
    }

    @Override
    public void loadRewardVideoAd(
            final AdRequest request
            , final TapAdNative.RewardVideoAdListener listener
    ) {
        if (this.config == null) {
            ErrorCodeEnum ece = ErrorCodeEnum.COMMON_INIT_ERROR;
            listener.onError(ece.getCode(), ece.getDesc());
            return;
        }

        AdEventTracker.getInstance().track(contextRef.get(), request.requestId, config.mMediaId, request.spaceId, AdType.RewardedAd.name());

        // Two phases: onRewardVideoAdLoad fires as soon as an unexpired ad is picked, and
        // onRewardVideoCached fires after adPipeline finishes. Each phase hands out its own
        // TapRewardVideoAd with its own listener field.
        Disposable disposable =
                adLoader.fetchAds(request, this.config)
                        .flatMap(new Function<List<AdInfo>, ObservableSource<? extends AdInfo>>() {
                            @Override
                            public ObservableSource<? extends AdInfo> apply(List<AdInfo> ads) throws Exception {
                                if (ads.size() <= 0) {
                                    throw new AdException(InterErrCode.COMMON_NO_AD_ERROR.getCode(), InterErrCode.COMMON_NO_AD_ERROR.getDesc(), request.spaceId, request.requestId);
                                } else {
                                    AdInfo ad = ads.get(0);
                                    // An expired video URL fails the load with COMMON_INIT_ERROR
                                    // before any listener callback.
                                    if (!isNotExpired(ad)) {
                                        throw new AdException(InterErrCode.COMMON_INIT_ERROR.getCode(), InterErrCode.COMMON_INIT_ERROR.getDesc(), request.spaceId, request.requestId);
                                    }
                                    ad.mediaId = config.mMediaId;
                                    return Observable.just(ad);
                                }
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMap(new Function<AdInfo, ObservableSource<? extends AdInfo>>() {
                            @Override
                            public ObservableSource<? extends AdInfo> apply(final AdInfo ad) throws Exception {
                                // With a null listener, nothing is delivered in this phase, but
                                // the pipeline below still runs.
                                if (listener != null) {
                                    AdEventTracker.getInstance().track(request.requestId, AdEventNodeEnum.LOAD_SUCCESS, 0);
                                    listener.onRewardVideoAdLoad(new TapRewardVideoAd() {
                                        private RewardAdInteractionListener rewardListener;
                                        // Integer.MIN_VALUE means no callback is registered.
                                        // dispose() then has nothing to remove from
                                        // RewardRegistry.
                                        private int callbackId = Integer.MIN_VALUE;

                                        @Override
                                        public void setRewardAdInteractionListener(RewardAdInteractionListener interactionListener) {
                                            this.rewardListener = interactionListener;
                                        }

                                        // Each call opens the standard stub Activity, portrait
                                        // unless orientation is 1, and registers a new callback
                                        // under its hashCode. callbackId keeps only the latest id.
                                        @Override
                                        public void showRewardVideoAd(Activity context) {
                                            Intent intent = new Intent(context, ad.renderStyles.orientation != 1 ?
                                                    Stub_Standard_Portrait_Activity.class : Stub_Standard_Landscape_Activity.class);
                                            // Every reward event is forwarded to whatever listener
                                            // is set when the event arrives, so the listener may
                                            // be set or replaced after showing. EXPOSED is tracked
                                            // on show even without a listener.
                                            RewardRegistry.RewardAdListener callback = new RewardRegistry.RewardAdListener() {
                                                @Override
                                                public void onAdShow() {
                                                    AdEventTracker.getInstance().track(request.requestId, AdEventNodeEnum.EXPOSED, 0);
                                                    if (rewardListener != null) {
                                                        rewardListener.onAdShow();
                                                    }
                                                }

                                                @Override
                                                public void onVideoError() {
                                                    if (rewardListener != null) {
                                                        rewardListener.onVideoError();
                                                    }
                                                }

                                                @Override
                                                public void onVideoComplete() {
                                                    if (rewardListener != null) {
                                                        rewardListener.onVideoComplete();
                                                    }
                                                }

                                                @Override
                                                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
                                                    if (rewardListener != null) {
                                                        rewardListener.onRewardVerify(rewardVerify, rewardAmount, rewardName, code, msg);
                                                    }
                                                }

                                                @Override
                                                public void onAdClose() {
                                                    if (rewardListener != null) {
                                                        rewardListener.onAdClose();
                                                    }
                                                }

                                                @Override
                                                public void onAdClick() {
                                                    if (rewardListener != null) {
                                                        rewardListener.onAdClick();
                                                    }
                                                }

                                                @Override
                                                public void onSkippedVideo() {
                                                    if (rewardListener != null) {
                                                        rewardListener.onSkippedVideo();
                                                    }
                                                }
                                            };

                                            Bundle bundle = new Bundle();
                                            // The same id goes into RewardRegistry and into the
                                            // Bundle, so the stub Activity can find this callback.
                                            if (callback.hashCode() != Integer.MIN_VALUE) {
                                                callbackId = callback.hashCode();
                                                RewardRegistry.register(callbackId, callback);
                                                TapADLogger.d("input callbackId:" + callbackId);
                                                bundle.putInt("c_id", callbackId);
                                            }

                                            bundle.putParcelable("data", ad);
                                            bundle.putParcelable("request", request);

                                            intent.putExtras(bundle);

                                            context.startActivity(intent);
                                        }

                                        @Override
                                        public void sendLossNotification(Map<String, Object> extra) {
                                            reportBidResult(AdType.RewardedAd, false, ad, extra);
                                        }

                                        @Override
                                        public void sendWinNotification(Map<String, Object> extra) {
                                            reportBidResult(AdType.RewardedAd, true, ad, extra);
                                        }

                                        @Override
                                        public void dispose() {
                                            // Clearing the listener first stops forwarding, even
                                            // for a callback the registry still holds.
                                            rewardListener = null;
                                            if (callbackId != Integer.MIN_VALUE) {
                                                RewardRegistry.remove(callbackId);
                                            }
                                        }

                                        @Override
                                        public Map<String, Object> getMediaExtraInfo() {
                                            return ad.mediaExtraInfoMap;
                                        }
                                    });
                                }
                                return Observable.just(ad);
                            }
                        })
                        .observeOn(Schedulers.io())
                        .flatMap(new Function<AdInfo, ObservableSource<AdInfo>>() {
                            @Override
                            public ObservableSource<AdInfo> apply(AdInfo ad) throws Exception {
                                // Sets mediaId again before the pipeline. The value is the same
                                // one set in the first flatMap.
                                ad.mediaId = config.mMediaId;
                                return adPipeline.process(ad);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<AdInfo>() {
                            @Override
                            public void accept(final AdInfo ad) throws Exception {
                                if (listener != null) {
                                    // Same wrapper as in the load phase, built on the ad the
                                    // pipeline emitted. Wrappers from the two phases do not share
                                    // listeners or callback ids.
                                    listener.onRewardVideoCached(new TapRewardVideoAd() {
                                        private RewardAdInteractionListener rewardListener;
                                        private int callbackId = Integer.MIN_VALUE;

                                        @Override
                                        public void setRewardAdInteractionListener(RewardAdInteractionListener interactionListener) {
                                            this.rewardListener = interactionListener;
                                        }

                                        @Override
                                        public void showRewardVideoAd(Activity context) {
                                            Intent intent = new Intent(context, ad.renderStyles.orientation != 1 ?
                                                    Stub_Standard_Portrait_Activity.class : Stub_Standard_Landscape_Activity.class);
                                            RewardRegistry.RewardAdListener callback = new RewardRegistry.RewardAdListener() {
                                                @Override
                                                public void onAdShow() {
                                                    AdEventTracker.getInstance().track(request.requestId, AdEventNodeEnum.EXPOSED, 0);
                                                    if (rewardListener != null) {
                                                        rewardListener.onAdShow();
                                                    }
                                                }

                                                @Override
                                                public void onVideoError() {
                                                    if (rewardListener != null) {
                                                        rewardListener.onVideoError();
                                                    }
                                                }

                                                @Override
                                                public void onVideoComplete() {
                                                    if (rewardListener != null) {
                                                        rewardListener.onVideoComplete();
                                                    }
                                                }

                                                @Override
                                                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
                                                    if (rewardListener != null) {
                                                        rewardListener.onRewardVerify(rewardVerify, rewardAmount, rewardName, code, msg);
                                                    }
                                                }

                                                @Override
                                                public void onAdClose() {
                                                    if (rewardListener != null) {
                                                        rewardListener.onAdClose();
                                                    }
                                                }

                                                @Override
                                                public void onAdClick() {
                                                    if (rewardListener != null) {
                                                        rewardListener.onAdClick();
                                                    }
                                                }

                                                @Override
                                                public void onSkippedVideo() {
                                                    if (rewardListener != null) {
                                                        rewardListener.onSkippedVideo();
                                                    }
                                                }
                                            };

                                            Bundle bundle = new Bundle();
                                            if (callback.hashCode() != Integer.MIN_VALUE) {
                                                callbackId = callback.hashCode();
                                                RewardRegistry.register(callbackId, callback);
                                                TapADLogger.d("input callbackId:" + callbackId);
                                                bundle.putInt("c_id", callbackId);
                                            }

                                            bundle.putParcelable("data", ad);
                                            bundle.putParcelable("request", request);

                                            intent.putExtras(bundle);

                                            context.startActivity(intent);
                                        }

                                        @Override
                                        public void sendLossNotification(Map<String, Object> extra) {
                                            reportBidResult(AdType.RewardedAd, false, ad, extra);
                                        }

                                        @Override
                                        public void sendWinNotification(Map<String, Object> extra) {
                                            reportBidResult(AdType.RewardedAd, true, ad, extra);
                                        }

                                        @Override
                                        public void dispose() {
                                            rewardListener = null;
                                            if (callbackId != Integer.MIN_VALUE) {
                                                RewardRegistry.remove(callbackId);
                                            }
                                        }

                                        @Override
                                        public Map<String, Object> getMediaExtraInfo() {
                                            return ad.mediaExtraInfoMap;
                                        }
                                    });
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                AdErrorReporter.report(throwable, listener, config.mMediaId, request.spaceId, AdType.RewardedAd);
                            }
                        });
        disposables.add(disposable);
    }

    @Override
    public void loadSplashAd(final AdRequest request, final TapAdNative.SplashAdListener listener) {
        if (this.config == null) {
            ErrorCodeEnum ece = ErrorCodeEnum.COMMON_INIT_ERROR;
            listener.onError(ece.getCode(), ece.getDesc());
            return;
        }
        // -1 marks no usable remote value. It always fails isValidTimeout, which forces the
        // fallbacks below.
        long splashTimeOut = -1;
        try {
            // The remote value is read as whole seconds and converted to milliseconds. Example: 3
            // gives 3000 ms, which is valid, while the default 0 gives 0, which is not.
            int timeout = RemoteConfigManager.getInstance().getValue(
                    "splash_timeout_millisecond",
                    Integer.class, 0);
            splashTimeOut = timeout * 1000;
        } catch (Throwable ignored) {
        }
        // Second choice is the holder's splash timeout, used only when the remote value was
        // missing, threw or fell outside 1000 to 5000 ms.
        if (!isValidTimeout(splashTimeOut)) {
            splashTimeOut = AdConfigHolder.getInstance().getSplashTimeout();
        }

        // Last resort, 3000 ms, applies when both sources are outside the accepted range.
        if (!isValidTimeout(splashTimeOut)) {
            splashTimeOut = 3000;
        }

        AdEventTracker.getInstance().track(contextRef.get(), request.requestId, config.mMediaId, request.spaceId, AdType.SplashAd.name());

        // Fetch and filtering run on a new thread and must emit within splashTimeOut ms, or the
        // timeout error reaches the error consumer. The image preload and SplashAdLoadConsumer run
        // on the main thread.
        Disposable disposable =
                adLoader.fetchAdsByType(request, this.config, AdType.SplashAd)
                        .flatMap(new Function<List<AdInfo>, ObservableSource<? extends AdInfo>>() {
                            @Override
                            public ObservableSource<? extends AdInfo> apply(List<AdInfo> ads) throws Exception {
                                List<AdInfo> allowedAds = new ArrayList<>();
                                // 目前开屏的限制是：只适配有图片的广告
                                Set<String> allowedTrackIds = new HashSet<>(adLoader.getAllowedTrackIds(request, config, AdType.SplashAd));
                                // An ad is kept only if it has image material and its trackId is
                                // in the loader's allowed set for this request. Example: three ads
                                // of which one lacks images and one has a disallowed id leave one
                                // candidate.
                                for (AdInfo ad : ads) {
                                    if (hasImageMaterial(ad) && allowedTrackIds.contains(ad.trackId)) {
                                        allowedAds.add(ad);
                                    }
                                }
                                if (allowedAds.size() <= 0) {
                                    // Unlike the other ad types, the no-ad error here carries an
                                    // empty request id.
                                    throw new AdException(InterErrCode.COMMON_NO_AD_ERROR.getCode(), InterErrCode.COMMON_NO_AD_ERROR.getDesc(), request.spaceId, "");
                                } else {
                                    // The first qualifying ad wins. Its trackId is recorded with
                                    // the loader before the ad moves downstream.
                                    AdInfo ad = allowedAds.get(0);
                                    ad.mediaId = config.mMediaId;
                                    adLoader.recordRequest(ad.trackId, request, config, AdType.SplashAd);
                                    return Observable.just(ad);
                                }
                            }
                        }).timeout(splashTimeOut, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMap(new Function<AdInfo, ObservableSource<? extends AdInfo>>() {
                            @Override
                            public ObservableSource<? extends AdInfo> apply(final AdInfo info) throws Exception {
                                // The Activity behind the context given to the constructor.
                                Activity activity = ActivityUtils.getActivity(contextRef.get());
                                // Preloads without a target size through the application context,
                                // so the load does not depend on the Activity's lifecycle.
                                if (activity != null
                                        && info != null
                                        && info.materialInfo != null
                                        && info.materialInfo.imageInfoList.size() > 0) {
                                    // 预加载图片
                                    Glide.with(activity.getApplicationContext()).load(
                                            info.materialInfo.imageInfoList.get(0).imageUrl).preload();
                                }
                                return Observable.just(info);
                            }
                        })
                        .subscribe(new SplashAdLoadConsumer(this, request, listener),
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // After reporting the error, a follow-up splash check
                                        // starts anyway.
                                        AdErrorReporter.report(throwable, listener, config.mMediaId, request.spaceId, AdType.SplashAd);
                                        preloadSplash(request);
                                    }
                                },
                                new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        // Runs once the stream completes without error. An
                                        // Observable ends in either error or completion, so each
                                        // load starts exactly one follow-up check.
                                        preloadSplash(request);
                                    }
                                });
        disposables.add(disposable);
    }

    @Override
    public int canSwitchPassiveConnection() {
        // Read from remote config each call. It falls back to 0 when the key is absent.
        return RemoteConfigManager.getInstance().getValue("tapfeedad_passive_native_support_switch", Integer.class, 0);
    }

    @Override
    public void loadFeedAd(AdRequest request, int canSwitchPassiveConnection, FeedAdListener listener) {
        loadFeedAd(request, listener);
    }

    @Override
    public void loadFeedAd(final AdRequest request, final TapAdNative.FeedAdListener listener) {
        if (this.config == null) {
            ErrorCodeEnum ece = ErrorCodeEnum.COMMON_INIT_ERROR;
            listener.onError(ece.getCode(), ece.getDesc());
            return;
        }

        AdEventTracker.getInstance().track(contextRef.get(), request.requestId, config.mMediaId, request.spaceId, AdType.NativeFeedAd.name());

        Disposable disposable =
                adLoader.fetchAds(request, this.config)
                        .flatMap(new Function<List<AdInfo>, ObservableSource<List<TapFeedAd>>>() {
                            @Override
                            public ObservableSource<List<TapFeedAd>> apply(List<AdInfo> ads) throws Exception {
                                // Builds every ad in the list, not just the first. An empty result
                                // is delivered as a successful load with an empty list.
                                return Observable.just(buildFeedAds(ads, config.mMediaId));
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<List<TapFeedAd>>() {
                            @Override
                            public void accept(List<TapFeedAd> feedAds) throws Exception {
                                // Feed loads record LOAD_SUCCESS even when the list is empty.
                                AdEventTracker.getInstance().track(request.requestId, AdEventNodeEnum.LOAD_SUCCESS, 0);
                                listener.onFeedAdLoad(feedAds);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                AdErrorReporter.report(throwable, listener, config.mMediaId, request.spaceId, AdType.NativeFeedAd);
                            }
                        });
        disposables.add(disposable);
    }

    private List<TapFeedAd> buildFeedAds(List<AdInfo> ads, Long mediaId) {
        // mediaId is set on every ad, including ones later dropped for lacking material.
        List<TapFeedAd> feedAds = new ArrayList<>();
        for (int i = 0; i < ads.size(); i++) {
            AdInfo ad = ads.get(i);
            ad.mediaId = mediaId;
            TapFeedAd feedAd = createFeedAd(ad);
            // Ads without material are dropped. Example: three ads where one has null materialInfo
            // give a list of two.
            if (feedAd != null) {
                feedAds.add(feedAd);
            }
        }
        return feedAds;
    }

    private TapFeedAd createFeedAd(AdInfo adInfo) {
        // Returns null instead of throwing, so buildFeedAds can skip the ad.
        if (!hasMaterial(adInfo)) {
            return null;
        }
        // Every feed ad shares this object's holder, video map, factory and floating listener. Its
        // bid notices come back into reportBidResult, and it can get holders for other Activities
        // through feedHolderProvider.
        return new FeedAdImpl(adInfo, contextRef, feedHolder,
                videoViewsByContainer, feedAdFactory, floatingListener, new FeedAdImpl.BidReporter() {
            @Override
            public void report(AdType adType, boolean winResult, AdInfo ad, Map<String, Object> extraParams) {
                reportBidResult(adType, winResult, ad, extraParams);
            }
        }, feedHolderProvider);
    }

    private boolean hasMaterial(AdInfo ad) {
        return ad.materialInfo != null;
    }

    private boolean hasImageMaterial(AdInfo ad) {
        // An empty image list fails the check, just like missing material.
        return ad.materialInfo != null && ad.materialInfo.imageInfoList.size() != 0;
    }

    private boolean isNotExpired(AdInfo ad) {
        // Ads without material pass. Only video material is ever checked for expiry.
        if (ad == null || ad.materialInfo == null) {
            return true;
        }

        // material type 2 is video; its url may expire
        if (ad.materialInfo.materialType == 2
                && ad.materialInfo.videoInfoList.size() > 0) {
            // urlExpires is compared in epoch seconds, and -1 means the URL never expires.
            // Example: urlExpires 1000 with the current time at 999.8 s rounds down to 999 and
            // passes.
            long expires = ad.materialInfo.videoInfoList.get(0).urlExpires;
            return expires == -1 || expires >= System.currentTimeMillis() / 1000L;
        }
        return true;
    }

    private boolean isAdAllowed(AdInfo adInfo) {
        return true;
    }

    /**
     * Both bounds are inclusive: 1000 and 5000 pass, 999 and 5001 fail. loadSplashAd uses the
     * check to pick between its three timeout sources.
     */
    private boolean isValidTimeout(long timeoutMillis) {
        // 1s-5s
        return timeoutMillis >= 1000 && timeoutMillis <= 5000;
    }

    /**
     * Runs the follow-up splash request in the background; its results are ignored.
     */
    private void preloadSplash(final AdRequest request) {
        // Started after every splash load attempt. It is added to disposables, so dispose()
        // cancels it too.
        Disposable disposable = adLoader.checkSplash(request, config, AdType.SplashAd)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
        disposables.add(disposable);
    }

    /**
     * Feed Ad视见出现
     */
    private void reportExposure(Set<FeedHolder.FeedHolderItem<?>> visibleHolders) {
        // trackId stays empty until the first newly visible ad. Only that ad has EXPOSED tracked
        // in this call.
        String trackId = "";
        for (FeedHolder.FeedHolderItem h : visibleHolders) {
            // Skips holders already in the previous visible snapshot, so only holders that have
            // just become visible are reported. This relies on the listener calling before it
            // replaces visibleFeedHolders.
            if (!visibleHolders.contains(h) || visibleFeedHolders.contains(h)) {
                continue;
            }
            if (h == null) {
                continue;
            }
            // Holders must carry FeedAdImpl ads. A cast failure here escapes, because it is
            // outside the try.
            FeedAdImpl feedAd = (FeedAdImpl) h.ad;
            if (feedAd == null) {
                continue;
            }
            try {
                if (TextUtils.isEmpty(trackId)) {
                    trackId = feedAd.getAdInfo().trackId;
                    AdEventTracker.getInstance().track(trackId, AdEventNodeEnum.EXPOSED, 0);
                }
                // View monitor URLs are reported for every newly visible ad, not only the first.
                MonitorReporter.getInstance().report(feedAd.getAdInfo().viewMonitorUrls);

                TapFeedAd.AdInteractionListener listener = feedAd.getInteractionListener();
                if (listener != null) {
                    AdInfo ad = feedAd.getAdInfo();
                    // onDistinctAdShow fires only for a non-empty trackId seen for the first time
                    // by this object. onAdShow below fires on every fresh appearance.
                    if (ad != null
                            && ad.trackId != null
                            && ad.trackId.length() > 0
                            && !shownTrackIds.contains(ad.trackId)) {
                        shownTrackIds.add(ad.trackId);
                        listener.onDistinctAdShow(feedAd);
                    }
                    listener.onAdShow(feedAd);
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Builds and reports a bid notice URL. With a null ad, only a loss notice is built, from the
     * lose template; otherwise the ad's first win notice URL is the base for both win and loss.
     */
    private void reportBidResult(AdType adType, boolean winResult, AdInfo ad, Map<String, Object> extraParams) {
        String message;
        // The configuration supplies the lose notice template for both loss paths.
        AdConfiguration configuration = AdConfigHolder.getInstance().getConfiguration();
        // With a null ad, a win report does nothing. A loss adds media_id straight into the
        // caller's map, and that map fills the template.
        if (ad == null) {
            if (!winResult) {
                extraParams.put("media_id", config.mMediaId);
                String loseUrl = NoticeUrlBuilder.fillTemplate(configuration.loseNoticeTemplate, extraParams);
                System.out.println(loseUrl);
                MonitorReporter.getInstance().report(loseUrl);
            }
            return;
        }

        // Null adType or extras, or a missing or invalid first win URL, only log an error, and no
        // notice is reported.
        if (adType != null
                && extraParams != null) {
            if (ad.winNoticeUrls != null
                    && ad.winNoticeUrls.size() != 0
                    && NoticeUrlBuilder.isValidUrl(ad.winNoticeUrls.get(0))) {
                String channel = adType.name();
                String winUrl = ad.winNoticeUrls.get(0);
                TapADLogger.d(String.format("reportBiddingResult " +
                                "(adType:%s,win:%s, spaceId:%s,extras:%s)",
                        channel, winResult ? "win" : "loss", ad.spaceId, extraParams));
                try {
                    // merged is a copy, so the media_id, space_id and track entries added to it do
                    // not reach the caller's map.
                    Map<String, Object> merged = new HashMap<>(extraParams);
                    merged.put("media_id", config.mMediaId);
                    merged.put("space_id", ad.spaceId);

                    String url;
                    if (winResult) {
                        // For a win, the raw value under expect_cost_price is replaced in
                        // extraParams by its encrypted form under price. merged was copied earlier
                        // and still holds the original entry.
                        if (extraParams.containsKey("expect_cost_price")) {
                            Object expectCostPrice = extraParams.get("expect_cost_price");
                            extraParams.remove("expect_cost_price");
                            extraParams.put("price", PriceEncryptor.encrypt(String.valueOf(expectCostPrice), "REPLACE_WITH_KEY"));
                        }
                        merged.put("dsp_track_id", ad.trackId);
                        // The win URL first gets extraParams appended as parameters, and its
                        // template placeholders are then filled from merged.
                        String urlWithParams = NoticeUrlBuilder.appendParams(winUrl, extraParams);
                        url = NoticeUrlBuilder.fillTemplate(urlWithParams, merged);
                    } else {
                        merged.putAll(extraParams);
                        // Loss notices carry the request UUID and request id from the ad's
                        // track-back data, then go through buildLossUrl with the win URL and the
                        // lose template.
                        merged.put("req_uuid", ad.trackBackData.requestUUID);

                        merged.put("request_id", ad.trackBackData.requestId);
                        url = NoticeUrlBuilder.buildLossUrl(winUrl, configuration.loseNoticeTemplate, merged);
                    }
                    // Any failure while building or reporting is swallowed, and the method returns
                    // without logging.
                    MonitorReporter.getInstance().report(url);
                } catch (Throwable e) {
                }
                return;
            }
            message = "reportBiddingResult illegal url";
        } else {
            message = "reportBiddingResult illegal params";
        }
        TapADLogger.e(message);
    }

    // Static entry points for classes outside this one that need its private members.
    static void showGraphicInterstitial(TapAdNativeImpl nativeImpl, Activity activity, AdInfo ad, AdRequest request,
            TapInterstitialAd.InterstitialAdInteractionListener listener) {
        // Lets InterstitialAdLoadConsumer and similar classes start the private graphic launch on
        // a given instance.
        nativeImpl.launchGraphicInterstitial(activity, ad, request, listener);
    }

    static void notifyBidResult(TapAdNativeImpl nativeImpl, AdType adType, boolean winResult, AdInfo ad,
            Map<String, Object> extraParams) {
        // Gives outside classes the same bid reporting that the ads of this class use.
        nativeImpl.reportBidResult(adType, winResult, ad, extraParams);
    }

    @Override
    public void pause() {
        // Set before playback stops, so visibility callbacks arriving meanwhile are already
        // ignored.
        paused = true;
        for (Map.Entry<ViewGroup, FeedAdVideoView> entry :
                videoViewsByContainer.entrySet()) {
            FeedAdVideoView view = entry.getValue();
            if (view != null) {
                // Stops every tracked feed video. Entries whose view was collected are skipped.
                view.stopPlayback();
            }
        }
    }

    @Override
    public void resume() {
        // Only re-enables visibility handling. Nothing restarts here; playback resumes on the next
        // visibility callback.
        paused = false;
    }

    /**
     * Releases players but leaves the map entries. dispose() clears the map afterwards.
     */
    private void releaseAllVideos() {
        for (Map.Entry<ViewGroup, FeedAdVideoView> entry :
                videoViewsByContainer.entrySet()) {
            FeedAdVideoView view = entry.getValue();
            if (view != null) {
                view.releasePlayer();
            }
        }
    }

    @Override
    public void sendLossNotification(String trackBackData, Map<String, Object> extra) {
        try {
            // A null parse result sends nothing, and any exception is swallowed.
            TrackBackData data = AdErrorReporter.parseTrackBackData(trackBackData);
            if (data != null) {
                if (data.requestId != null && data.requestId.length() > 0) {
                    extra.put("request_id", data.requestId);
                }
                if (data.requestUUID != null && data.requestUUID.length() > 0) {
                    extra.put("req_uuid", data.requestUUID);
                }
                // Negative space ids are left out of the notice.
                if (data.spaceId >= 0) {
                    extra.put("space_id", data.spaceId);
                }
                // With a null ad, reportBidResult takes its loss-template path, so the Banner type
                // has no effect on the URL.
                reportBidResult(AdType.Banner, false, null, extra);
            }
        } catch (Throwable ignored) {

        }
    }
}
