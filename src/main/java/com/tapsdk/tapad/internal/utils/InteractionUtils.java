/*
 * Reads interaction switches from an InteractionInfo, treating a null info as every switch off.
 */
package com.tapsdk.tapad.internal.utils;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

public class InteractionUtils {

    public static boolean isShakeEnabled(InteractionInfo info) {
        return info != null && info.shake != null;
    }

    /** Speed mode shakes by speed and degree; otherwise by angle. */
    public static boolean isShakeSpeedMode(InteractionInfo info) {
        // Needs a shake config; without one, this is false.
        return isShakeEnabled(info) && info.shake.optBoolean("speedMode");
    }

    public static boolean hasHotZone(InteractionInfo info) {
        return info != null && info.hotZone;
    }

    /** A tap on the video runs the interaction rather than pausing it. */
    public static boolean isVideoClickInteraction(AdInfo ad, InteractionInfo info) {
        // Only the info's videoClick flag decides the result; the ad is only checked for null.
        return ad != null && info != null && info.videoClick;
    }
}
