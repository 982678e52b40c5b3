/*
 * Tells why a task ended; taskEnd receives it together with the exception.
 */
package com.tapsdk.tapad.internal.download.core.cause;

public enum EndCause {
    COMPLETED,
    ERROR,
    CANCELED,
    /** The same task is already pending or running. */
    SAME_TASK_BUSY,
    /** Another task writes the same file. */
    FILE_BUSY
}
