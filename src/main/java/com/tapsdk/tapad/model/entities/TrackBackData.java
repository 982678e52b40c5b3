/*
 * Reads a request's UUID, id and space id from JSON; a missing spaceId becomes -1 instead of 0.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

public class TrackBackData {
    public String requestUUID;
    public String requestId;
    public long spaceId;

    public TrackBackData(JSONObject o) {
        requestUUID = o.optString("requestUUID");
        requestId = o.optString("requestId");
        spaceId = o.optLong("spaceId", -1);
    }
}
