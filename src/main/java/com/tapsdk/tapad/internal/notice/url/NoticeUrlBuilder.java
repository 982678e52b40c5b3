/*
 * Turns bid notice templates into request URLs. fillTemplate replaces each {key} with the
 * URL-encoded value and then removes any placeholder still left. buildLossUrl chooses between the
 * server's lose template and the win URL, and appendParams only hands off to HttpUtils.withParams.
 */
package com.tapsdk.tapad.internal.notice.url;

import com.tapsdk.tapad.internal.utils.HttpUtils;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds the win and loss notice URLs of a bid. A template names a value as {key}; a key without
 * a value is left empty.
 */
public class NoticeUrlBuilder {

    public static String fillTemplate(String template, Map<String, Object> values) {
        String url = template == null ? "" : template;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            try {
                // Values are encoded as UTF-8 form parameters, so "1 2" becomes "1+2". If encoding
                // fails, that placeholder is left for the removal step below.
                url = url.replace("{" + e.getKey() + "}", URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        // Only placeholders made of letters and underscores are removed, so {price} goes but
        // {bid2} stays.
        return url.replaceAll("\\{[A-Za-z_]+\\}", "");
    }

    public static boolean isValidUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static String appendParams(String url, Map<String, Object> params) {
        return HttpUtils.withParams(url, params);
    }

    /** The lose template when the server gave one, else the win URL with the values appended. */
    public static String buildLossUrl(String winUrl, String loseTemplate, Map<String, Object> values) {
        if (loseTemplate != null && !loseTemplate.isEmpty()) {
            return fillTemplate(loseTemplate, values);
        }
        return fillTemplate(appendParams(winUrl, values), values);
    }
}
