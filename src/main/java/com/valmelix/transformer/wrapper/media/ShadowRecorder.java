/*
 * Copies what a MediaRecorder writes into a temporary copy of the target file across to the real
 * target on a background task. prepare creates the temp copy and returns the descriptor for the
 * recorder to write into, start submits the copy task, and pause or stop end it through a
 * StopSignal, wait for it and release both files. The copy task and stop handshake run under the
 * object lock, so start and stop calls for the same shadow do not overlap.
 */
package com.valmelix.transformer.wrapper.media;

import com.valmelix.logger.Logger;

import java.io.FileDescriptor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

class ShadowRecorder {
    private static final String TAG = "ShadowRecorder";
    private final ExecutorService executor;

    private RecordMediaFile mediaFile;
    private RecordMediaFile outputFile;

    private StopSignal controller;
    private Future future;

    ShadowRecorder(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Must precede start: startRecording reads outputFile, which cleanup sets to null after every
     * pause or stop.
     */
    FileDescriptor prepare(RecordMediaFile mediaFile) {
        this.mediaFile = mediaFile;
        outputFile = mediaFile.createTempCopy();

        return getOutputDescriptor();
    }

    private FileDescriptor getOutputDescriptor() {
        FileDescriptor result;
        if (outputFile != null) {
            result = outputFile.getFileDescriptor();
        } else {
            Logger.e(TAG, "getMediaRecorderOutputFile: null");
            result = null;
        }

        return result;
    }

    void start() {
        startRecording();
    }

    /**
     * Asks the copy to stop rather than interrupting it; both paths wait for the task and then
     * release both files.
     */
    void pause() {
        stopTask(false);
        cleanup();
    }

    void stop() {
        stopTask(true);
        cleanup();
    }

    /**
     * A second start while a task is still pending is logged and ignored, so at most one copy task
     * exists per shadow.
     */
    private synchronized void startRecording() {
        if (future == null) {
            controller = outputFile.createStopSignal();
            future = executor.submit(createTask(outputFile, mediaFile, controller));
        } else {
            Logger.e(TAG, "start was called without corresponding stop");
        }
    }

    /**
     * future.get blocks until the copy returns; the finally clause clears the task state whether
     * or not it ended with an exception, so a later start can submit again.
     */
    private synchronized void stopTask(boolean interrupt) {
        if (future != null) {
            if (interrupt) {
                controller.interrupt();
            } else {
                controller.stop();
            }

            try {
                future.get();
            } catch (Exception ex) {
                Logger.e(TAG, "ShadowRecorder was interrupted", ex);
            } finally {
                future = null;
                controller = null;
            }
        }
    }

    private void cleanup() {
        if (outputFile != null) {
            outputFile.release();
            outputFile = null;
        }

        if (mediaFile != null) {
            mediaFile.release();
            mediaFile = null;
        }
    }

    public void release() {
        stop();
    }

    /**
     * Stops any running copy and releases the files if this shadow is collected without release
     * having been called.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    /**
     * The temp output file is the source and the real media file the target, so data flows from
     * what the recorder wrote into the final file.
     */
    private static Runnable createTask(
        final RecordMediaFile source,
        final RecordMediaFile target,
        final StopSignal controller) {

        return new Runnable() {
            @Override
            public void run() {
                source.copyTo(target, controller);
            }
        };
    }
}
