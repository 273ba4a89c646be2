/*
 * Record file backed by a native file descriptor, either created lazily for a path by
 * nativeCreateFile or duplicated from a given descriptor. Copying between two such files runs in
 * nativeCopy, which a RecordStopSignal steers through its native handle. Copies made by
 * createTempCopy live in the cache directory, are not jailed and are unlinked on release.
 */
package com.valmelix.transformer.wrapper.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.valmelix.logger.Logger;
import com.valmelix.util.IoUtils;

import java.io.FileDescriptor;
import java.io.IOException;

class Gen2RecordMediaFile extends RecordMediaFile {

    private static final String TAG = "Gen2RecordMediaFile";

    private String path;
    private boolean deleteOnRelease;
    private ParcelFileDescriptor pfd;

    /**
     * Descriptor-based files have no path and are always jailed; a failed duplication is turned
     * into an IllegalStateException.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    Gen2RecordMediaFile(Context context, FileDescriptor fd) {
        super(context, true);
        try {
            pfd = ParcelFileDescriptor.dup(fd);
        }catch (IOException e) {
            throw new IllegalStateException("can't dup file descriptor");
        }
    }

    Gen2RecordMediaFile(Context context, String path, boolean jailed) {
        this(context, path, jailed, false);
    }

    private Gen2RecordMediaFile(Context context, String path, boolean jailed,
                                boolean deleteOnRelease) {

        super(context, jailed);
        this.path = path;
        this.deleteOnRelease = deleteOnRelease;
    }

    static native int nativeCreateFile(String path, boolean jailed);
    static native boolean nativeUnlinkFile(String path, boolean jailed);
    static native void nativeCopy(int outFd, boolean outJailed, int inFd,
                                  boolean inJailed, long handle);

    /**
     * Copies this file into dst; dst must be a Gen2RecordMediaFile and the signal must come from
     * createStopSignal, or the casts throw ClassCastException.
     */
    @Override
    void copyTo(RecordMediaFile dst, StopSignal signal) {
        ((Gen2RecordMediaFile) dst).copyInternal(this, (RecordStopSignal) signal);
    }

    /**
     * Runs on the destination with the source as argument. Both descriptors are resolved first,
     * which may create files, and the native call receives the output descriptor first, then the
     * input descriptor, then the handle that stop and interrupt act on.
     */
    private void copyInternal(Gen2RecordMediaFile src, RecordStopSignal signal) {

        final int fdSrc = src.getFd();
        final int fdDst = getFd();
        final long handle = signal.getHandle();
        final boolean jailedSrc = src.isJailed();
        final boolean jailedDst = isJailed();
        nativeCopy(fdDst, jailedDst, fdSrc, jailedSrc, handle);
    }

    /**
     * Only a positive descriptor is accepted, so a return of 0 or less throws. adoptFd makes the
     * ParcelFileDescriptor own the raw descriptor, so closing it in release closes the file.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private synchronized ParcelFileDescriptor getParcelFileDescriptor() {
        if (pfd == null) {
            boolean jailed = isJailed();
            int fd = nativeCreateFile(path, jailed);
            if (fd > 0) {
                pfd = ParcelFileDescriptor.adoptFd(fd);
            } else {
                throw new IllegalStateException("can't create temporary file");
            }
        }
        return pfd;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private int getFd() {
        return getParcelFileDescriptor().getFd();
    }

    @Override
    synchronized FileDescriptor getFileDescriptor() {
        return getParcelFileDescriptor().getFileDescriptor();
    }

    @Override
    RecordMediaFile createTempCopy() {
        String cachePath = getCachePath();
        RecordMediaFile copy = new Gen2RecordMediaFile(getContext(), cachePath,
                false, true);

        return copy;
    }

    /**
     * Only copies from createTempCopy have deleteOnRelease set; the flag is cleared after
     * unlinking, so a second release, as from finalize, does not unlink again.
     */
    @Override
    void release() {
        IoUtils.closeQuietly(pfd);
        pfd = null;
        if (deleteOnRelease) {
            unlinkFile();
            deleteOnRelease = false;
        }
    }

    private void unlinkFile() {
        if (path != null) {
            nativeUnlinkFile(path, isJailed());
        }
        else Logger.e(TAG, "unlink: path is null");
    }

    @Override
    StopSignal createStopSignal() {
        return new RecordStopSignal();
    }

    private static class RecordStopSignal extends StopSignal {

        /**
         * Native handle from nativeInit; 0 marks it as released, and every native call checks for
         * it.
         */
        private long h;

        RecordStopSignal() {
            h = nativeInit();
        }

        long getHandle() {
            return h;
        }

        @Override
        void stop() {
            long h = this.h;
            if (h != 0) {
                nativeStop(h);
            }
        }

        @Override
        void interrupt() {
            long h = this.h;
            if (h != 0) {
                nativeInterrupt(h);
            }
        }

        /**
         * The handle is zeroed after nativeDeinit, so a finalize after an explicit release does
         * not free it twice.
         */
        @Override
        void release() {
            long h = this.h;
            if (h != 0) {
                nativeDeinit(h);
                this.h = 0;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            release();
        }

        private native long nativeInit();

        private native void nativeStop(long h);

        private native void nativeInterrupt(long h);

        private native void nativeDeinit(long h);
    }
}
