/*
 * Holds one download's settings, built through Builder, plus the state that the download package
 * changes while it runs: the cancel flag, the open connection, the BreakpointInfo and a caller's
 * tag. The id is derived from URL, directory and file name, so the dispatcher sees equal tasks as
 * one for listeners, status and cancel.
 */
package com.tapsdk.tapad.internal.download;

import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One file to fetch from a URL. Tasks for the same URL and file have the same id.
 */
public class DownloadTask {
    final String url;
    final File parent;
    final String filename;
    final Map<String, List<String>> headers;
    final int minIntervalMillis;
    final boolean passIfAlreadyCompleted;
    final boolean defaultDownloadType;
    /**
     * Volatile, like connection and info, so a write from the download thread is seen by other
     * threads.
     */
    volatile boolean canceled;
    volatile HttpURLConnection connection;
    private volatile BreakpointInfo info;
    private Object tag;

    private DownloadTask(Builder builder) {
        url = builder.url;
        // A null path gives a null parent; getId then embeds the text null.
        parent = builder.parentPath == null ? null : new File(builder.parentPath);
        filename = builder.filename;
        headers = builder.headers;
        minIntervalMillis = builder.minIntervalMillis;
        passIfAlreadyCompleted = builder.passIfAlreadyCompleted;
        defaultDownloadType = builder.defaultDownloadType;
    }

    public int getId() {
        return (url + "|" + parent + "|" + filename).hashCode();
    }

    public String getFilename() {
        return filename;
    }

    /** Null when the task has no directory. */
    public File getFile() {
        return parent == null ? null : new File(parent, filename);
    }

    /** Null until the server told the length. */
    public BreakpointInfo getInfo() {
        return info;
    }

    void setInfo(BreakpointInfo info) {
        this.info = info;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void cancel() {
        // Passes only the id, so the dispatcher cannot tell this object from another task with the
        // same URL, directory and name.
        DownloadContext.getInstance().getDispatcher().cancel(getId());
    }

    public static class Builder {
        private final String url;
        private final String parentPath;
        private final String filename;
        /**
         * Defaults: no headers, a 1000 ms interval, and both flags false.
         */
        private Map<String, List<String>> headers = Collections.emptyMap();
        private int minIntervalMillis = 1000;
        private boolean passIfAlreadyCompleted;
        private boolean defaultDownloadType;

        /**
         * All three are stored as given; a null parentPath is allowed.
         */
        public Builder(String url, String parentPath, String filename) {
            this.url = url;
            this.parentPath = parentPath;
            this.filename = filename;
        }

        public Builder setHeaderMapFields(Map<String, List<String>> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setMinIntervalMillis(int minIntervalMillis) {
            this.minIntervalMillis = minIntervalMillis;
            return this;
        }

        /** A file already fetched whole is not fetched again. */
        public Builder setPassIfAlreadyCompleted(boolean passIfAlreadyCompleted) {
            this.passIfAlreadyCompleted = passIfAlreadyCompleted;
            return this;
        }

        /** The server's default download channel; kept with the task. */
        public Builder setDefaultDownloadType(boolean defaultDownloadType) {
            this.defaultDownloadType = defaultDownloadType;
            return this;
        }

        public DownloadTask build() {
            return new DownloadTask(this);
        }
    }
}
