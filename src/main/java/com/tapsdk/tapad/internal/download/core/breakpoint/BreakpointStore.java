package com.tapsdk.tapad.internal.download.core.breakpoint;

/**
 * Where breakpoints are kept; a download resumes from the bytes already in its file.
 */
public interface BreakpointStore {
}
