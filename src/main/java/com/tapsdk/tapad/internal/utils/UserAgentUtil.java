/*
 * Supplies the User-Agent string for downloads from one shared instance.
 */
package com.tapsdk.tapad.internal.utils;

import android.os.Build;

public class UserAgentUtil {
    private static final UserAgentUtil INSTANCE = new UserAgentUtil();

    public static UserAgentUtil getInstance() {
        return INSTANCE;
    }

    /** The agent sent with a download of url. */
    public String getUserAgent(String url) {
        // Prefers the VM's http.agent property. When that is absent, an agent is built from the
        // Android release and the device model.
        String agent = System.getProperty("http.agent");
        return agent != null ? agent : "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
