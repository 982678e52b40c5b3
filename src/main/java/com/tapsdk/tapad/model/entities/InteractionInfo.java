/*
 * Parses a tap or shake interaction from JSON. The common fields are copied in the constructor,
 * while the floating-download flag, the wait icon and description, and every shake setting are
 * read from the kept JSON only when asked for.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

/**
 * What a tap, or a shake, on the ad does. interactionType 1 downloads or opens the app; any other
 * type opens deeplinkUrl, else landingUrl.
 */
public class InteractionInfo {
    public int interactionType;
    public String landingUrl;
    public String deeplinkUrl;
    public boolean hotZone;
    public boolean videoClick;
    /** The shake settings; null when shaking is off. */
    public JSONObject shake;
    /**
     * The whole source object, kept so the extract methods can read keys the constructor does not
     * copy.
     */
    private final JSONObject o;

    public InteractionInfo(JSONObject o) {
        this.o = o;
        interactionType = o.optInt("interactionType");
        landingUrl = o.optString("landingUrl");
        deeplinkUrl = o.optString("deeplinkUrl");
        hotZone = o.optBoolean("hotZone");
        videoClick = o.optBoolean("videoClick");
        // optJSONObject leaves this null when shake is absent or is not an object.
        shake = o.optJSONObject("shake");
    }

    public boolean canStartDownloadInFloatingLayer() {
        // Floating download is off unless floatingDownload is true.
        return o.optBoolean("floatingDownload");
    }

    public String extractWaitInteractionIconUrl() {
        return o.optString("waitIconUrl");
    }

    public String extractWaitInteractionDescription() {
        return o.optString("waitDescription");
    }

    /**
     * Returns an empty object in place of a null shake, so every shake getter below falls back to
     * false or 0 instead of throwing.
     */
    private JSONObject shake() {
        return shake == null ? new JSONObject() : shake;
    }

    /**
     * Example: shake {"angle": 30} gives 30, and no shake at all gives 0.
     */
    public float extractShakeAngle() {
        return (float) shake().optDouble("angle", 0);
    }

    public boolean extractXShakeSpeedEnable() {
        return shake().optBoolean("xSpeedEnable");
    }

    public boolean extractYShakeSpeedEnable() {
        return shake().optBoolean("ySpeedEnable");
    }

    public boolean extractZShakeSpeedEnable() {
        return shake().optBoolean("zSpeedEnable");
    }

    public float extractXShakeSpeed() {
        return (float) shake().optDouble("xSpeed", 0);
    }

    public float extractYShakeSpeed() {
        return (float) shake().optDouble("ySpeed", 0);
    }

    public float extractZShakeSpeed() {
        return (float) shake().optDouble("zSpeed", 0);
    }

    public boolean extractXShakeDegreeEnable() {
        return shake().optBoolean("xDegreeEnable");
    }

    public boolean extractYShakeDegreeEnable() {
        return shake().optBoolean("yDegreeEnable");
    }

    public boolean extractZShakeDegreeEnable() {
        return shake().optBoolean("zDegreeEnable");
    }

    public float extractXShakeDegree() {
        return (float) shake().optDouble("xDegree", 0);
    }

    public float extractYShakeDegree() {
        return (float) shake().optDouble("yDegree", 0);
    }

    public float extractZShakeDegree() {
        return (float) shake().optDouble("zDegree", 0);
    }
}
