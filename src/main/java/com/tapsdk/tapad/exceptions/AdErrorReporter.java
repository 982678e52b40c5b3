/*
 * Maps a load failure to an error code and message, logs them with the media, space and ad type,
 * and delivers them to the format's listener. It also parses trackBackData text into a
 * TrackBackData.
 */
package com.tapsdk.tapad.exceptions;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.TrackBackData;

import org.json.JSONObject;

import java.util.concurrent.TimeoutException;

public class AdErrorReporter {

    /**
     * Hands any load error to the listener: an AdException with its own code, a timeout with the
     * timeout code, anything else with the unknown code and the error's message.
     */
    public static void report(Throwable t, TapAdNative.AdListener listener, Long mediaId, long spaceId, AdType adType) {
        int code;
        String message;
        if (t instanceof AdException) {
            code = ((AdException) t).code;
            message = t.getMessage();
        } else if (t instanceof TimeoutException) {
            code = ErrorCodeEnum.COMMON_TIMEOUT_ERROR.getCode();
            message = ErrorCodeEnum.COMMON_TIMEOUT_ERROR.getDesc();
        } else {
            code = ErrorCodeEnum.COMMON_UNKNOWN_ERROR.getCode();
            // String.valueOf turns a null message into the text "null"; for example, a
            // NullPointerException without a message reports "null".
            message = String.valueOf(t.getMessage());
        }
        // Logged even when there is no listener; a null mediaId prints as "null".
        TapADLogger.e(adType + " error, media " + mediaId + ", space " + spaceId + ": " + code + " " + message);
        if (listener != null) {
            listener.onError(code, message);
        }
    }

    /**
     * Reads trackBackData as the server sends it, a JSON object; null when it is not one.
     */
    public static TrackBackData parseTrackBackData(String trackBackData) {
        // Catching Exception also turns failures inside the TrackBackData constructor into a null
        // result.
        try {
            return new TrackBackData(new JSONObject(trackBackData));
        } catch (Exception e) {
            return null;
        }
    }
}
