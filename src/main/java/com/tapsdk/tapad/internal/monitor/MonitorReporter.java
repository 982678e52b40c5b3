/*
 * Sends GET requests to tracking URLs without waiting for the answer. Each non-empty URL becomes
 * one task on the RxJava io scheduler, which calls HttpUtils.get and throws the body away. The
 * list forms only loop into the single-URL form, after adding query parameters or filling the
 * click placeholder. Everything goes through one shared instance that holds no state, so calls can
 * come from any thread in any order.
 */
package com.tapsdk.tapad.internal.monitor;

import com.tapsdk.tapad.internal.utils.HttpUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.schedulers.Schedulers;

/**
 * Requests monitor and notice URLs in the background; a failed request is only logged.
 */
public class MonitorReporter {
    private static final MonitorReporter INSTANCE = new MonitorReporter();

    public static MonitorReporter getInstance() {
        return INSTANCE;
    }

    public void report(final String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        // Runs off the caller's thread, so a caller on the UI thread, such as a click handler,
        // never waits on the network.
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtils.get(url);
                } catch (Exception e) {
                    TapADLogger.e("monitor " + url + ": " + e);
                }
            }
        });
    }

    public void report(List<String> urls) {
        // A null list sends nothing, and a null or empty entry stops at the check in
        // report(String).
        for (int i = 0; urls != null && i < urls.size(); i++) {
            report(urls.get(i));
        }
    }

    /** Each URL with the parameters added to its query. */
    public void report(List<String> urls, Map<String, String> params) {
        for (int i = 0; urls != null && i < urls.size(); i++) {
            report(HttpUtils.withParams(urls.get(i), params));
        }
    }

    /** A click: __INTERACTION_TYPE__ in each URL becomes the clicked interaction's type. */
    public void reportClick(List<String> urls, InteractionInfo info) {
        List<String> filled = new ArrayList<>();
        for (int i = 0; urls != null && i < urls.size(); i++) {
            // A null info fills in 0. For example, a view click with no view interaction sends
            // "...type=0".
            filled.add(urls.get(i).replace("__INTERACTION_TYPE__", String.valueOf(info == null ? 0 : info.interactionType)));
        }
        report(filled);
    }
}
