/*
 * Record file using plain Java file I/O: an unjailed file is a RandomAccessFile at its path, whose
 * descriptor getFileDescriptor hands out, while a jailed file is a SeekableFile opened from its
 * path or taken from a WrappedSource. copyTo waits for the stop signal and then copies the
 * unjailed file into a jailed destination in 4 KB chunks. Copies from createTempCopy are unjailed
 * cache files deleted on release.
 */
package com.valmelix.transformer.wrapper.media;

import android.content.Context;

import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.SeekableFile;
import com.valmelix.transformer.wrapper.WrappedSource;
import com.valmelix.util.IoUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

class LegacyRecordMediaFile extends RecordMediaFile {

    private static final String TAG = "Gen1RecordMediaFile";

    private SeekableFile jailedFile;
    private RandomAccessFile raf;

    private String path;
    private boolean deleteOnRelease;

    LegacyRecordMediaFile(Context context, String path,
                          boolean jailed) {

        this(context, path, jailed, false);
    }

    private LegacyRecordMediaFile(Context context, String path,
                                  boolean jailed, boolean deleteOnRelease) {

        super(context, jailed);
        this.path = path;
        this.deleteOnRelease = deleteOnRelease;
    }

    /**
     * The SeekableFile is taken from the source at once; path stays null for this kind.
     */
    LegacyRecordMediaFile(Context context, WrappedSource source) {
        super(context, true);

        jailedFile = source.getFile(false);
    }

    /**
     * Copies this file into dst; an IOException during the copy is logged and not rethrown.
     */
    @Override
    void copyTo(RecordMediaFile dst, StopSignal signal) {
        try {
            copyFrom((LegacyRecordMediaFile) dst, (FlagStopSignal) signal);
        } catch (IOException e) {
            Logger.e(TAG, "copyInternal interrupted by exception", e);
        }
    }

    /**
     * Reads from this object, which must be unjailed, and writes to the argument's file, which
     * must be jailed; otherwise IllegalStateException. The destination is truncated first, then
     * the signal is polled every 200 ms: interrupt ends without copying, and stop moves on to copy
     * everything.
     */
    private void copyFrom(LegacyRecordMediaFile src, FlagStopSignal signal)
            throws IOException {

        RandomAccessFile dst = getRandomAccessFile();
        SeekableFile src2 = src.getJailedFile();

        long offset = 0;
        byte[] buffer = new byte[4096];

        src2.setLength(0L);

        while(!signal.isInterrupted() && !signal.isStopped()) {
            IoUtils.sleep(200, TimeUnit.MILLISECONDS);
        }

        // Example: a 10000-byte file copies as 4096, 4096 and 1808 bytes at offsets 0, 4096 and
        // 8192, the next read returns -1 and ends the loop, and the log reports 10000. An
        // interrupt stops the copy between chunks.
        while(!signal.isInterrupted()) {
            dst.seek(offset);
            int size = dst.read(buffer);
            if (size <= 0) {
                break;
            }
            src2.seek(offset);
            src2.write(buffer, 0, size);
            offset += size;
        }

        Logger.d(TAG, "copyToInternal: size = " + Long.toString(offset));
    }

    /**
     * Opened lazily in "rw" mode under the lock, so concurrent callers share one instance; an open
     * failure becomes IllegalStateException.
     */
    private SeekableFile getJailedFile() {
        if (!isJailed()) {
            Logger.e(TAG, "getFPRandomAccessFile is called for unjailed media file");
            throw new IllegalStateException("getFPRandomAccessFile is called for unjailed media file");
        }

        try {
            synchronized (this) {
                if (jailedFile == null) {
                    jailedFile = new SeekableFile(path, "rw");
                }
                return jailedFile;
            }
        } catch (IOException e) {
            Logger.e(TAG, "can't create file: " + path, e);
            throw new IllegalStateException("can't create file: " + path,
                    e);
        }
    }

    /**
     * RandomAccessFile in "rw" mode creates the file if it is absent; an open failure becomes
     * IllegalStateException, as does a call on a jailed file.
     */
    private RandomAccessFile getRandomAccessFile() {
        if (isJailed()) {
            Logger.e(TAG, "getRandomAccessFile is called for jailed media file");
            throw new IllegalStateException("getRandomAccessFile is called for jailed media file");
        }
        try {
            synchronized (this) {
                RandomAccessFile raf = this.raf;
                if (raf == null) {
                    raf = new RandomAccessFile(path, "rw");
                    this.raf = raf;
                }
                return raf;
            }
        } catch (IOException e) {
            Logger.e(TAG, "can't create file: " + path, e);
            throw new IllegalStateException("can't create file: " + path,
                    e);
        }
    }

    /**
     * Opens the unjailed file on demand; for a jailed file this throws IllegalStateException.
     */
    @Override
    FileDescriptor getFileDescriptor() {
        try {
            return getRandomAccessFile().getFD();
        } catch (IOException e) {
            Logger.e(TAG, "can't get file descriptor", e);
            throw new IllegalStateException("can't get file descriptor", e);
        }
    }

    @Override
    RecordMediaFile createTempCopy() {
        String cachePath = getCachePath();
        RecordMediaFile copy = new LegacyRecordMediaFile(getContext(),
                cachePath, false, true);

        return copy;
    }

    /**
     * Only copies from createTempCopy delete their file; the flag is cleared after unlinking, so a
     * later release from finalize does not delete again.
     */
    @Override
    void release() {
        IoUtils.closeQuietly(raf);
        IoUtils.closeQuietly(jailedFile);
        raf = null;
        jailedFile = null;
        if (deleteOnRelease) {
            unlinkFile();
            deleteOnRelease = false;
        }
    }

    /**
     * A failed delete is only logged.
     */
    private void unlinkFile() {
        if (isJailed()) {
            Logger.e(TAG, "unlink called for jailed file");
            throw new IllegalStateException("unlink called for jailed file");
        }
        File file = new File(path);
        if (!file.delete()) {
            Logger.e(TAG, "can't delete the file: " + file.getAbsolutePath());
        }
    }

    @Override
    StopSignal createStopSignal() {
        return new FlagStopSignal();
    }

    /**
     * The flags are volatile because stop and interrupt are set on one thread while the copy loop
     * polls them on another.
     */
    private static final class FlagStopSignal extends StopSignal {

        private volatile boolean stopped;
        private volatile boolean interrupted;

        @Override
        void stop() {
            stopped = true;
        }

        @Override
        void interrupt() {
            interrupted = true;
        }

        boolean isStopped() {
            return stopped;
        }

        boolean isInterrupted() {
            return interrupted;
        }
    }
}
