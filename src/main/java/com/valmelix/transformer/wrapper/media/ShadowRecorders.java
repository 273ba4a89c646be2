/*
 * Keeps one ShadowRecorder for each MediaRecorder in a process-wide singleton and forwards
 * recorder lifecycle calls to it. prepare creates the shadow if needed, start, stop and reset only
 * look one up and log a warning when none exists, and release removes it from the map before
 * releasing it. All copy tasks share one cached thread pool.
 */
package com.valmelix.transformer.wrapper.media;

import android.media.MediaRecorder;

import com.valmelix.logger.Logger;

import java.io.FileDescriptor;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ShadowRecorders {
    private static final String TAG = "ShadowRecorders";
    private static ShadowRecorders instance;

    private final ExecutorService executor;

    /**
     * Weak keys let an entry disappear once its MediaRecorder is garbage-collected without release
     * having been called.
     */
    private WeakHashMap recorders = new WeakHashMap();

    private ShadowRecorders() {
        executor = Executors.newCachedThreadPool();
    }

    static synchronized ShadowRecorders getInstance() {
        if (instance == null) {
            instance = new ShadowRecorders();
        }

        return instance;
    }

    FileDescriptor prepare(MediaRecorder recorder, RecordMediaFile mediaFile) {
        ShadowRecorder shadowRecorder = getOrCreateShadow(recorder, true);
        return shadowRecorder.prepare(mediaFile);
    }

    /**
     * Map access is synchronized here and in removeShadow, while the shadow calls themselves run
     * outside this lock.
     */
    private synchronized ShadowRecorder getOrCreateShadow(MediaRecorder recorder, boolean create) {
        ShadowRecorder shadowRecorder = (ShadowRecorder) recorders.get(recorder);
        if (shadowRecorder == null && create) {
            shadowRecorder = new ShadowRecorder(executor);
            recorders.put(recorder, shadowRecorder);
        }

        return shadowRecorder;
    }

    private synchronized ShadowRecorder removeShadow(MediaRecorder recorder) {
        return (ShadowRecorder) recorders.remove(recorder);
    }

    void start(MediaRecorder recorder) {
        ShadowRecorder shadowRecorder = getOrCreateShadow(recorder, false);
        if (shadowRecorder != null) {
            shadowRecorder.start();
        } else {
            Logger.w(TAG, "start: shadowRecorder is null");
        }
    }

    /**
     * A recorder stop maps to pause, which lets the copy finish; reset maps to the shadow's stop,
     * which interrupts it.
     */
    void stop(MediaRecorder recorder) {
        ShadowRecorder shadowRecorder = getOrCreateShadow(recorder, false);
        if (shadowRecorder != null) {
            shadowRecorder.pause();
        } else {
            Logger.w(TAG, "stop: shadowRecorder is null");
        }
    }

    void reset(MediaRecorder recorder) {
        ShadowRecorder shadowRecorder = getOrCreateShadow(recorder, false);
        if (shadowRecorder != null) {
            shadowRecorder.stop();
        } else {
            Logger.w(TAG, "reset: shadowRecorder is null");
        }
    }

    /**
     * Removed before releasing, so a second release for the same recorder finds nothing and only
     * logs a warning.
     */
    void release(MediaRecorder recorder) {
        ShadowRecorder shadowRecorder = removeShadow(recorder);
        if (shadowRecorder != null) {
            shadowRecorder.release();
        } else {
            Logger.w(TAG, "release: shadowRecorder is null");
        }
    }
}
