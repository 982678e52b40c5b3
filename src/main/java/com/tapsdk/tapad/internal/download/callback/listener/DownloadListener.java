/*
 * Adapts the engine's BaseDownloadListener callbacks to abstract on… methods. Each engine method
 * is final and only forwards its arguments, so a subclass implements the on… set and cannot
 * override the bridges. Nothing is stored and no thread is switched: every on… method runs on
 * whichever thread the engine calls it from.
 */
package com.tapsdk.tapad.internal.download.callback.listener;

import com.tapsdk.tapad.internal.download.BaseDownloadListener;
import com.tapsdk.tapad.internal.download.DownloadProgressInfo;
import com.tapsdk.tapad.internal.download.DownloadTask;
import com.tapsdk.tapad.internal.download.callback.listener.assist.ListenerAssist;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointStore;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;

import java.util.List;
import java.util.Map;

/**
 * The engine's callbacks under on… names.
 */
public abstract class DownloadListener implements BaseDownloadListener {

    public abstract void onTaskStart(DownloadTask task);

    public abstract void onConnectTrialStart(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields);

    public abstract void onConnectTrialEnd(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields);

    /**
     * model receives the ResumeCause from infoReady; it is typed as ListenerAssist.Listener, which
     * ResumeCause implements, so a subclass must cast it to read NEW_FILE or FROM_BREAKPOINT.
     */
    public abstract void onInfoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, ListenerAssist.Listener model);

    /**
     * Fed by progressBlock, with the offset of one block.
     */
    public abstract void onFetchProgress(DownloadTask task, int blockIndex, long currentOffset, DownloadProgressInfo progressInfo);

    /**
     * Fed by progress, with the offset of the whole task.
     */
    public abstract void onProgress(DownloadTask task, long currentOffset, DownloadProgressInfo progressInfo);

    public abstract void onDownloadFromBreakpoint(DownloadTask task, int blockIndex, BreakpointStore store, DownloadProgressInfo progressInfo);

    /**
     * Fed by taskEnd; the cause and the exception pass through unchanged.
     */
    public abstract void onTaskEnd(DownloadTask task, EndCause cause, Exception realCause, DownloadProgressInfo progressInfo);

    @Override
    public final void taskStart(DownloadTask task) {
        onTaskStart(task);
    }

    @Override
    public final void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields) {
        onConnectTrialEnd(task, blockIndex, requestHeaderFields);
    }

    @Override
    public final void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {
        onConnectTrialStart(task, blockIndex, responseCode, responseHeaderFields);
    }

    @Override
    public final void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, com.tapsdk.tapad.internal.download.support.listener.assist.ListenerAssist.ResumeCause cause) {
        // Works without conversion because ResumeCause implements the Listener type that
        // onInfoReady takes.
        onInfoReady(task, info, fromBreakpoint, cause);
    }

    @Override
    public final void progressBlock(DownloadTask task, int blockIndex, long currentOffset, DownloadProgressInfo progressInfo) {
        onFetchProgress(task, blockIndex, currentOffset, progressInfo);
    }

    @Override
    public final void progress(DownloadTask task, long currentOffset, DownloadProgressInfo progressInfo) {
        onProgress(task, currentOffset, progressInfo);
    }

    @Override
    public final void blockEnd(DownloadTask task, int blockIndex, BreakpointStore store, DownloadProgressInfo progressInfo) {
        onDownloadFromBreakpoint(task, blockIndex, store, progressInfo);
    }

    @Override
    public final void taskEnd(DownloadTask task, EndCause cause, Exception realCause, DownloadProgressInfo progressInfo) {
        onTaskEnd(task, cause, realCause, progressInfo);
    }
}
