/*
 * Fetches ads over HTTP as lazy Observables and keeps two kinds of state: the config from every
 * /ad reply, handed to ConfigCache, and a per-space list of splash ads. fetchAdsByType serves a
 * splash request from that list when one is kept. checkSplash is the call that fills or replaces
 * the list, and recordRequest reports which kept ad was used. All requests share one parameter set
 * built by params().
 */
package com.tapsdk.tapad.core;

import android.content.Context;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.config.AdConfigHolder;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.config.ConfigCache;
import com.tapsdk.tapad.internal.log.eventtracking.entity.AdEventNodeEnum;
import com.tapsdk.tapad.internal.tracker.event.AdEventTracker;
import com.tapsdk.tapad.internal.utils.HttpUtils;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;

/**
 * Asks the ad server (GET {server}/ad) for the ads of a space. Its answer is
 * {"config": {...}, "ads": [...]}; the config is kept for the SDK's settings. Splash answers are
 * also kept per space, for the next splash request.
 */
public class AdRequestLoader {
    private final Context context;
    /**
     * Keyed by spaceId and filled only by checkSplash; nothing here empties it, so once a space
     * has an entry, every later splash fetch for that space is served from it.
     */
    private final Map<Long, List<AdInfo>> splashCache = new ConcurrentHashMap<>();

    public AdRequestLoader(Context context) {
        this.context = context;
    }

    public Observable<List<AdInfo>> fetchAds(final AdRequest request, final TapAdConfig config) {
        // A null type means no ad_type parameter and no splash lookup.
        return fetchAdsByType(request, config, null);
    }

    /** Splash ads come from the kept answer when one exists, else from the server. */
    public Observable<List<AdInfo>> fetchAdsByType(final AdRequest request, final TapAdConfig config, final AdType adType) {
        // These two run at call time, before a subscription and even without one; the request
        // itself waits for subscription.
        AdConfigHolder.getInstance().setServerUrl(config.mServerUrl);
        AdEventTracker.getInstance().track(request.requestId, AdEventNodeEnum.LOAD, 0);
        return Observable.fromCallable(new Callable<List<AdInfo>>() {
            @Override
            public List<AdInfo> call() throws Exception {
                // An empty kept list still counts as kept, for example after checkSplash got no
                // ads, and it is returned without contacting the server.
                List<AdInfo> cached = adType == AdType.SplashAd ? splashCache.get(request.spaceId) : null;
                return cached != null ? cached : request(request, config, adType);
            }
        });
    }

    /** The trackIds the server's config allows for splash ads. */
    public Collection<String> getAllowedTrackIds(AdRequest request, TapAdConfig config, AdType adType) {
        // Reads only the last config answer; the arguments do not affect the result, and a missing
        // array gives an empty list.
        JSONArray ids = ConfigCache.get().optJSONArray("allowedTrackIds");
        List<String> list = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            list.add(ids.optString(i));
        }
        return list;
    }

    /** Tells the server which kept ad the request used. */
    public void recordRequest(String trackId, AdRequest request, TapAdConfig config, AdType adType) {
        Map<String, Object> params = params(request, config, adType);
        params.put("track_id", trackId);
        try {
            // Runs on the caller's thread; the reply is discarded and any failure is swallowed, so
            // the caller never learns whether the report reached the server.
            HttpUtils.get(HttpUtils.withParams(config.mServerUrl + "/record", params));
        } catch (Exception ignored) {
        }
    }

    /** The follow-up request that refreshes the kept splash ads; true when ads came back. */
    public Observable<Boolean> checkSplash(final AdRequest request, final TapAdConfig config, final AdType adType) {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<AdInfo> ads = request(request, config, adType);
                // The reply replaces the space's entry even when it is empty, and true is returned
                // only when it holds ads.
                splashCache.put(request.spaceId, ads);
                return !ads.isEmpty();
            }
        });
    }

    private List<AdInfo> request(AdRequest request, TapAdConfig config, AdType adType) throws Exception {
        // HttpUtils.withParams puts the params on the URL of a GET; a reply that is not a JSON
        // object throws here and fails the Observable.
        JSONObject answer = new JSONObject(HttpUtils.get(HttpUtils.withParams(config.mServerUrl + "/ad", params(request, config, adType))));
        // Every /ad reply, splash or not, hands its config object to ConfigCache, which
        // AdConfigHolder and getAllowedTrackIds read.
        ConfigCache.put(answer.optJSONObject("config"));
        List<AdInfo> ads = new ArrayList<>();
        JSONArray array = answer.optJSONArray("ads");
        // A missing ads array yields an empty list; an entry that is not an object makes
        // getJSONObject throw.
        for (int i = 0; array != null && i < array.length(); i++) {
            ads.add(new AdInfo(array.getJSONObject(i)));
        }
        return ads;
    }

    private Map<String, Object> params(AdRequest request, TapAdConfig config, AdType adType) {
        // A new map per call, so recordRequest can add track_id without touching the parameters of
        // any other request.
        Map<String, Object> params = new HashMap<>();
        params.put("media_id", config.mMediaId);
        params.put("space_id", request.spaceId);
        params.put("request_id", request.requestId);
        params.put("package", context.getPackageName());
        if (adType != null) {
            // The enum constant's name, for example SplashAd, is the value the server receives.
            params.put("ad_type", adType.name());
        }
        return params;
    }
}
