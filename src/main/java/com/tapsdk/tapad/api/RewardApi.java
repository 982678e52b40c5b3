/*
 * Builds a lazy Observable that, once subscribed, sends the reward claim for one shown ad and
 * parses the JSON answer into a RewardResult.
 */
package com.tapsdk.tapad.api;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.utils.HttpUtils;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.RewardResult;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * Asks the ad server (GET {server}/reward) to grant the reward of a watched ad.
 */
public class RewardApi {

    public Observable<RewardResult> requestReward(final AdRequest request, final AdInfo ad, final TapAdConfig config) {
        // fromCallable does nothing until subscription and sends a new GET on each one; any
        // exception, such as a body that is not a JSON object, reaches the subscriber as an error.
        return Observable.fromCallable(new Callable<RewardResult>() {
            @Override
            public RewardResult call() throws Exception {
                Map<String, Object> params = new HashMap<>();
                params.put("media_id", config.mMediaId);
                params.put("space_id", request.spaceId);
                params.put("request_id", request.requestId);
                // track_id names the shown ad; the first three parameters match those sent to /ad.
                params.put("track_id", ad.trackId);
                return new RewardResult(new JSONObject(HttpUtils.get(HttpUtils.withParams(config.mServerUrl + "/reward", params))));
            }
        });
    }
}
