package com.mobile.bizo.common;

import android.os.FileObserver;

/**
 * Watches one file and hands every event to its callbacks, e.g. to log when the video being
 * edited is moved or deleted.
 */
public class FileLogObserver extends FileObserver {

    public static final int MASK_ALL_EXCEPT_ACCESS = FileObserver.ALL_EVENTS & ~FileObserver.ACCESS;

    public interface EventCallback {
        public void onEvent(String watchedPath, int event, String path);
    }

    /**
     * Writes each event to a LoggerSP, prefixed with a tag.
     */
    public static class LoggerSPEventCallback implements EventCallback {
        protected final LoggerSP logger;
        protected final String tag;

        public LoggerSPEventCallback(LoggerSP logger, String tag) {
            this.logger = logger;
            this.tag = tag;
        }

        @Override
        public void onEvent(String watchedPath, int event, String path) {
            if (logger != null) {
                logger.log(tag + ": event=" + event + ", path=" + path);
            }
        }
    }

    protected final String watchedPath;
    protected final EventCallback[] callbacks;

    public FileLogObserver(String path, int mask, EventCallback[] callbacks) {
        super(path, mask);
        this.watchedPath = path;
        this.callbacks = callbacks;
    }

    @Override
    public void onEvent(int event, String path) {
        if (callbacks != null) {
            for (EventCallback callback : callbacks) {
                callback.onEvent(watchedPath, event, path);
            }
        }
    }
}
