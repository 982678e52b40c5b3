/*
 * Receives DownloadContext's reports. taskEnd can arrive alone: SAME_TASK_BUSY and FILE_BUSY go
 * straight to the enqueuing listener on the caller's thread, and a cancel's CANCELED comes from
 * another thread while the engine may still be running.
 */
package com.tapsdk.tapad.internal.download;

import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointStore;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;
import com.tapsdk.tapad.internal.download.support.listener.assist.ListenerAssist;

import java.util.List;
import java.util.Map;

/**
 * The callbacks of one download, in the order they come: taskStart, connectStart, connectEnd,
 * infoReady, progressBlock and progress while bytes arrive, blockEnd, taskEnd.
 */
public interface BaseDownloadListener {
    void taskStart(DownloadTask task);

    void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields);

    void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields);

    void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, ListenerAssist.ResumeCause cause);

    /**
     * DownloadContext always passes block 0 and reports progress only once the total length is
     * known, so an unknown length brings no progress calls.
     */
    void progressBlock(DownloadTask task, int blockIndex, long currentOffset, DownloadProgressInfo progressInfo);

    void progress(DownloadTask task, long currentOffset, DownloadProgressInfo progressInfo);

    void blockEnd(DownloadTask task, int blockIndex, BreakpointStore store, DownloadProgressInfo progressInfo);

    void taskEnd(DownloadTask task, EndCause cause, Exception realCause, DownloadProgressInfo progressInfo);
}
