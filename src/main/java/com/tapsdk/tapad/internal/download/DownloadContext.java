/*
 * Downloads files for DownloadTask objects. enqueue records a task under its id and runs download
 * on a cached thread pool; fetch streams the HTTP body into the task's file and reports to the
 * listeners attached to that id; end removes the task and sends taskEnd once. A cancel only sets a
 * flag and ends the task from another thread, so the engine thread stops on the flag or on the
 * failed read that the disconnect causes. Listeners stay attached to an id across runs until
 * removeListeners.
 */
package com.tapsdk.tapad.internal.download;

import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;
import com.tapsdk.tapad.internal.download.support.listener.assist.ListenerAssist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The download engine: one HTTP connection per task, resumed from the bytes already in the file.
 */
public class DownloadContext {
    private static final DownloadContext INSTANCE = new DownloadContext();
    private final Dispatcher dispatcher = new Dispatcher();

    public static DownloadContext getInstance() {
        return INSTANCE;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public static class Dispatcher {
        /**
         * Pending and running tasks by id; an entry here is what makes enqueue answer
         * SAME_TASK_BUSY.
         */
        private final Map<Integer, DownloadTask> tasks = new ConcurrentHashMap<>();
        private final Map<Integer, StatusUtil.Status> statuses = new ConcurrentHashMap<>();
        /**
         * Byte counts of completed fetches, kept in memory only, used to skip a file that still
         * has that length.
         */
        private final Map<Integer, Long> completedLengths = new ConcurrentHashMap<>();
        /**
         * Copy-on-write lists give each loop a snapshot, so a listener attached during a callback
         * does not disturb the iteration.
         */
        private final Map<Integer, CopyOnWriteArrayList<BaseDownloadListener>> listeners = new ConcurrentHashMap<>();
        private final ExecutorService executor = Executors.newCachedThreadPool();

        /** The pending or running task with the same id, or null. */
        public DownloadTask findSameTask(DownloadTask task) {
            return tasks.get(task.getId());
        }

        /**
         * Stops the task and returns at once: it ends with CANCELED off the caller's thread, and its
         * connection is closed there, whatever the engine's thread is waiting for.
         */
        public void cancel(int id) {
            final DownloadTask task = tasks.get(id);
            if (task != null) {
                // The flag is set first so the engine stops at its next buffer and treats a read
                // failure as CANCELED.
                task.canceled = true;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // end runs before disconnect, so listeners hear CANCELED before the engine
                        // thread sees its stream close; the engine's own end then finds the task
                        // gone.
                        end(task, EndCause.CANCELED, null, new DownloadProgressInfo());
                        HttpURLConnection connection = task.connection;
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                });
            }
        }

        StatusUtil.Status getStatus(int id) {
            StatusUtil.Status status = statuses.get(id);
            return status == null ? StatusUtil.Status.IDLE : status;
        }

        void attach(int id, BaseDownloadListener listener) {
            if (listener != null && !listenersOf(id).contains(listener)) {
                listenersOf(id).add(listener);
            }
        }

        List<BaseDownloadListener> listenersOf(int id) {
            CopyOnWriteArrayList<BaseDownloadListener> list = listeners.get(id);
            if (list == null) {
                // putIfAbsent followed by get keeps two threads from installing different lists
                // for the same id.
                listeners.putIfAbsent(id, new CopyOnWriteArrayList<BaseDownloadListener>());
                list = listeners.get(id);
            }
            return list;
        }

        void removeListeners(int id) {
            listeners.remove(id);
        }

        /**
         * Synchronized so the busy checks and the put happen together; a busy listener is told at
         * once and is not attached.
         */
        synchronized void enqueue(final DownloadTask task, BaseDownloadListener listener) {
            int id = task.getId();
            if (tasks.containsKey(id)) {
                listener.taskEnd(task, EndCause.SAME_TASK_BUSY, null, new DownloadProgressInfo());
                return;
            }
            for (DownloadTask other : tasks.values()) {
                // A task aiming at a file that another task is already writing ends with
                // FILE_BUSY.
                if (other.getFile() != null && other.getFile().equals(task.getFile())) {
                    listener.taskEnd(task, EndCause.FILE_BUSY, null, new DownloadProgressInfo());
                    return;
                }
            }
            attach(id, listener);
            // A re-enqueued task object starts with its cancel flag cleared.
            task.canceled = false;
            tasks.put(id, task);
            statuses.put(id, StatusUtil.Status.PENDING);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(task);
                }
            });
        }

        private void download(DownloadTask task) {
            int id = task.getId();
            // replace moves to RUNNING only if the status is still PENDING, so a task canceled
            // before its thread began is not marked running.
            statuses.replace(id, StatusUtil.Status.PENDING, StatusUtil.Status.RUNNING);
            List<BaseDownloadListener> targets = listenersOf(id);
            DownloadProgressInfo progressInfo = new DownloadProgressInfo();
            EndCause cause = EndCause.COMPLETED;
            Exception error = null;
            for (BaseDownloadListener l : targets) {
                l.taskStart(task);
            }
            try {
                File file = task.getFile();
                if (file == null) {
                    throw new IOException("no download directory");
                }
                Long completed = completedLengths.get(id);
                // A file that still has the length of this id's last completed fetch is not
                // fetched again: with 1048576 recorded and a 1048576-byte file, no request goes
                // out and the task ends COMPLETED with empty progress.
                if (!(task.passIfAlreadyCompleted && completed != null && file.length() == completed)) {
                    cause = fetch(task, file, targets, progressInfo);
                }
            } catch (Exception e) {
                // A cancel's disconnect makes the stream throw, so the flag decides between
                // CANCELED and ERROR.
                cause = task.canceled ? EndCause.CANCELED : EndCause.ERROR;
                error = e;
            }
            end(task, cause, error, progressInfo);
        }

        /** Tells the listeners once, by whichever of the engine and a cancel ends the task first. */
        private void end(DownloadTask task, EndCause cause, Exception error, DownloadProgressInfo progressInfo) {
            int id = task.getId();
            // remove(id, task) ends only this task object, so whichever of cancel and engine comes
            // second does nothing, and a newer task under the same id is left alone.
            if (!tasks.remove(id, task)) {
                return;
            }
            statuses.remove(id);
            for (BaseDownloadListener l : listenersOf(id)) {
                // A listener that throws does not keep the others from hearing taskEnd.
                try {
                    l.taskEnd(task, cause, error, progressInfo);
                } catch (RuntimeException ignored) {
                }
            }
        }

        private EndCause fetch(DownloadTask task, File file, List<BaseDownloadListener> targets, DownloadProgressInfo progressInfo) throws IOException {
            // The bytes already in the file are the resume point.
            long offset = file.exists() ? file.length() : 0;
            HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
            // The connection is stored before the flag is checked, so a cancel that comes earlier
            // is seen here and one that comes later finds a connection to close.
            task.connection = connection;
            if (task.canceled) {
                return EndCause.CANCELED;
            }
            for (Map.Entry<String, List<String>> header : task.headers.entrySet()) {
                for (String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            for (BaseDownloadListener l : targets) {
                l.connectStart(task, 0, task.headers);
            }
            int code = connection.getResponseCode();
            for (BaseDownloadListener l : targets) {
                l.connectEnd(task, 0, code, connection.getHeaderFields());
            }
            if (code >= 300) {
                throw new IOException("HTTP " + code);
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                // Any other 2xx means the server sent the whole file, so the offset drops to 0 and
                // the stream below overwrites instead of appending.
                offset = 0;
            }
            long length = connection.getContentLengthLong();
            // Total is this response's length plus the offset: 400 bytes on disk and a 206 of 600
            // give 1000; an unknown length gives 0, which silences progress.
            BreakpointInfo info = new BreakpointInfo(length < 0 ? 0 : length + offset, offset);
            task.setInfo(info);
            for (BaseDownloadListener l : targets) {
                l.infoReady(task, info, offset > 0, offset > 0 ? ListenerAssist.ResumeCause.FROM_BREAKPOINT : ListenerAssist.ResumeCause.NEW_FILE);
            }
            file.getParentFile().mkdirs();
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, offset > 0)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (task.canceled) {
                        return EndCause.CANCELED;
                    }
                    out.write(buffer, 0, n);
                    offset += n;
                    progressInfo.add(n);
                    info.setTotalOffset(offset);
                    long now = System.currentTimeMillis();
                    // Reports are limited to one per minIntervalMillis; lastReport starts at 0, so
                    // the first chunk reports.
                    if (now - lastReport >= task.minIntervalMillis) {
                        lastReport = now;
                        report(task, targets, offset, progressInfo);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A last report after the loop tells the final offset that the time limit may have
            // held back.
            report(task, targets, offset, progressInfo);
            for (BaseDownloadListener l : targets) {
                l.blockEnd(task, 0, null, progressInfo);
            }
            // Recorded only after a full fetch, this feeds the passIfAlreadyCompleted check.
            completedLengths.put(task.getId(), offset);
            return EndCause.COMPLETED;
        }

        /** Progress is told once the length is known, as the listeners divide by it. */
        private void report(DownloadTask task, List<BaseDownloadListener> targets, long offset, DownloadProgressInfo progressInfo) {
            if (task.getInfo().getTotalLength() <= 0) {
                return;
            }
            for (BaseDownloadListener l : targets) {
                l.progressBlock(task, 0, offset, progressInfo);
                l.progress(task, offset, progressInfo);
            }
        }
    }
}
