/*
 * Wraps the shared dispatcher from DownloadContext so callers attach, detach and enqueue by task
 * object. Listeners are keyed by the task id, which comes from URL, directory and file name, so
 * two task objects for the same file share one listener list.
 */
package com.tapsdk.tapad.internal.download;

/**
 * Attaches listeners to tasks by id: every listener of an id hears every run of that id.
 */
public class DownloadListenerManager {
    /**
     * Taken once, when the manager is made, from the DownloadContext singleton.
     */
    private final DownloadContext.Dispatcher dispatcher = DownloadContext.getInstance().getDispatcher();

    public void attachListener(DownloadTask task, BaseDownloadListener listener) {
        dispatcher.attach(task.getId(), listener);
    }

    public void detachListener(DownloadTask task, BaseDownloadListener listener) {
        if (listener != null) {
            dispatcher.listenersOf(task.getId()).remove(listener);
        }
    }

    public void detachListenersById(int id) {
        dispatcher.removeListeners(id);
    }

    public void enqueueTask(DownloadTask task, BaseDownloadListener listener) {
        dispatcher.enqueue(task, listener);
    }

    public boolean isTaskPendingOrRunning(DownloadTask task, BaseDownloadListener listener) {
        // Busy means any status other than IDLE; the listener argument is not consulted.
        return StatusUtil.getStatus(task) != StatusUtil.Status.IDLE;
    }

    /** Runs the task again, from the bytes already in its file. */
    public void resumeTask(DownloadTask task, BaseDownloadListener listener) {
        enqueueTask(task, listener);
    }
}
