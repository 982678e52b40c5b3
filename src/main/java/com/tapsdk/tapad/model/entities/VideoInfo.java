/*
 * Reads a video's URL, duration, cover image and URL expiry from JSON; a missing urlExpires
 * becomes -1, the value the field's note reads as never expiring.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

public class VideoInfo {
    public String videoUrl;
    /** Seconds. */
    public int duration;
    public ImageInfo coverImage;
    /** Epoch seconds; -1 never expires. */
    public long urlExpires;

    public VideoInfo(JSONObject o) {
        videoUrl = o.optString("videoUrl");
        duration = o.optInt("duration");
        coverImage = new ImageInfo(AdInfo.object(o, "coverImage"));
        urlExpires = o.optLong("urlExpires", -1);
    }
}
