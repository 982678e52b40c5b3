/*
 * Answers status questions about a task by asking the shared dispatcher, once by the task itself
 * and once by its id.
 */
package com.tapsdk.tapad.internal.download;

public final class StatusUtil {

    public enum Status {
        PENDING,
        RUNNING,
        IDLE
    }

    public static boolean isSameTaskPendingOrRunning(DownloadTask task) {
        return DownloadContext.getInstance().getDispatcher().findSameTask(task) != null;
    }

    public static Status getStatus(DownloadTask task) {
        return DownloadContext.getInstance().getDispatcher().getStatus(task.getId());
    }
}
