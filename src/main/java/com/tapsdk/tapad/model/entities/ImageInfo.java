/*
 * Reads an image's URL, width and height from JSON; absent fields become an empty string or 0.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

public class ImageInfo {
    public String imageUrl;
    public int width;
    public int height;

    public ImageInfo(JSONObject o) {
        imageUrl = o.optString("imageUrl");
        width = o.optInt("width");
        height = o.optInt("height");
    }
}
