/*
 * Fills the operation type into click monitor URLs, either by replacing a placeholder or by adding
 * a query parameter.
 */
package com.tapsdk.tapad.internal.utils;

import java.util.ArrayList;
import java.util.List;

public class MonitorUtils {

    /**
     * The click URLs with the operation type filled in: 0 button, 1 hot zone or video, 10 close
     * transfer, 11 bubble timeout, else the shake source. __OP_TYPE__ in a URL takes the type;
     * a URL without it gets op_type as a parameter.
     */
    public static List<String> buildMonitorUrls(List<String> urls, int type) {
        List<String> result = new ArrayList<>();
        for (int i = 0; urls != null && i < urls.size(); i++) {
            String url = urls.get(i);
            // Every occurrence of the placeholder is replaced, and in that case no op_type
            // parameter is added.
            if (url.contains("__OP_TYPE__")) {
                result.add(url.replace("__OP_TYPE__", String.valueOf(type)));
            } else {
                result.add(url + (url.contains("?") ? "&" : "?") + "op_type=" + type);
            }
        }
        return result;
    }
}
