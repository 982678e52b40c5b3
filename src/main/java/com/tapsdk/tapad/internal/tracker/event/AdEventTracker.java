/*
 * Reports SDK events to the configured server. The track overload that takes a Context records the
 * media, space and ad type for a request id. The overload that takes a node later builds a GET of
 * {server}/event whose query merges those recorded values with id, node and value. The first call
 * must come before the second for an event to carry its request's details. Requests live in a
 * concurrent map shared across threads, and nothing in this class removes them.
 */
package com.tapsdk.tapad.internal.tracker.event;

import android.content.Context;

import com.tapsdk.tapad.config.AdConfigHolder;
import com.tapsdk.tapad.internal.log.eventtracking.entity.AdEventNodeEnum;
import com.tapsdk.tapad.internal.monitor.MonitorReporter;
import com.tapsdk.tapad.internal.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends the SDK's events (GET {server}/event) with what is known of the request they belong to.
 */
public class AdEventTracker {
    private static final AdEventTracker INSTANCE = new AdEventTracker();
    private final Map<String, Map<String, Object>> requests = new ConcurrentHashMap<>();

    public static AdEventTracker getInstance() {
        return INSTANCE;
    }

    /** Remembers a request, so that its later events carry its media, space and ad type. */
    public void track(Context context, String requestId, Long mediaId, long spaceId, String adType) {
        Map<String, Object> params = new HashMap<>();
        params.put("media_id", mediaId);
        params.put("space_id", spaceId);
        params.put("ad_type", adType);
        // A second call with the same request id replaces the earlier values.
        requests.put(requestId, params);
    }

    public void track(String id, AdEventNodeEnum node, int value) {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> request = requests.get(id);
        // An unknown id still reports, just without media_id, space_id and ad_type.
        if (request != null) {
            params.putAll(request);
        }
        params.put("id", id);
        params.put("node", node.name());
        params.put("value", value);
        // The request goes through MonitorReporter, so it runs on the io scheduler and a failure
        // is only logged.
        MonitorReporter.getInstance().report(HttpUtils.withParams(AdConfigHolder.getInstance().getServerUrl() + "/event", params));
    }
}
