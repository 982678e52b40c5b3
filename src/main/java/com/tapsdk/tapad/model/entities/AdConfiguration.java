/*
 * Server configuration read from JSON. A missing loseNoticeTemplate leaves the field empty, so
 * buildLossUrl falls back to the win URL.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

public class AdConfiguration {
    public String loseNoticeTemplate;

    public AdConfiguration(JSONObject o) {
        loseNoticeTemplate = o.optString("loseNoticeTemplate");
    }
}
