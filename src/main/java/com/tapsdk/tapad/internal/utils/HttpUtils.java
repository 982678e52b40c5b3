/*
 * Minimal HTTP helpers built on HttpURLConnection. get does a blocking GET and returns the body as
 * UTF-8 text, so Android forbids calling it on the main thread; MonitorReporter calls it from the
 * io scheduler. withParams appends query parameters to a URL.
 */
package com.tapsdk.tapad.internal.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {

    /** GETs url and returns the body; a status of 400 or more is an IOException. */
    public static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds for connecting and ten for each read, so a stalled server ends in an
        // exception rather than a hang.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // getResponseCode sends the request; an error status is thrown before any body is
            // read.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, and the loop also stops at 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // The connection is disconnected on every path, whether the call succeeds or fails.
            connection.disconnect();
        }
    }

    /** url with each entry added as an encoded query parameter. */
    public static String withParams(String url, Map<String, ?> params) {
        StringBuilder sb = new StringBuilder(url);
        // The first parameter uses ? unless the URL already has a query. For example, "a?x=1" with
        // {y: 2} gives "a?x=1&y=2".
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, ?> e : params.entrySet()) {
            try {
                sb.append(separator).append(e.getKey()).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            } catch (IOException ignored) {
            }
            separator = '&';
        }
        return sb.toString();
    }
}
