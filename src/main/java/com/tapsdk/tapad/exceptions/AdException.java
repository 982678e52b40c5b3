/*
 * An unchecked failure carrying the code AdErrorReporter passes to onError, plus the space and
 * request it belongs to.
 */
package com.tapsdk.tapad.exceptions;

public class AdException extends RuntimeException {
    public final int code;
    public final long spaceId;
    public final String requestId;

    public AdException(int code, String message, long spaceId, String requestId) {
        super(message);
        this.code = code;
        this.spaceId = spaceId;
        this.requestId = requestId;
    }
}
