/*
 * Holds a download's length, fixed at creation, and its offset, which moves as bytes are written.
 */
package com.tapsdk.tapad.internal.download.core.breakpoint;

/**
 * The length of a download (0 while unknown) and how much of it is in the file.
 */
public class BreakpointInfo {
    private final long totalLength;
    /**
     * Volatile so a reader on another thread sees the latest setTotalOffset.
     */
    private volatile long totalOffset;

    public BreakpointInfo(long totalLength, long totalOffset) {
        this.totalLength = totalLength;
        this.totalOffset = totalOffset;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public long getTotalOffset() {
        return totalOffset;
    }

    public void setTotalOffset(long totalOffset) {
        this.totalOffset = totalOffset;
    }

    @Override
    public String toString() {
        // Prints offset before length, e.g. BreakpointInfo{512/1024}.
        return "BreakpointInfo{" + totalOffset + "/" + totalLength + "}";
    }
}
