/*
 * Base for record files that carry an application context and a jailed flag; subclasses supply the
 * descriptor, copying, temporary copies and stop signals. finalize calls release as a backstop, so
 * release may run more than once.
 */
package com.valmelix.transformer.wrapper.media;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileDescriptor;

abstract class RecordMediaFile {

    /**
     * Computed once at class load; since isExternalCacheEnabled returns false, getCachePath uses
     * the internal cache directory.
     */
    private static final boolean USE_EXTERNAL_CACHE = isExternalCacheEnabled();

    private Context context;
    private boolean jailed;

    /**
     * Keeps the application context, so a shorter-lived context passed in is not kept reachable by
     * this object.
     */
    RecordMediaFile(Context context, boolean jailed) {
        this.context = context.getApplicationContext();
        this.jailed = jailed;
    }

    private static boolean isExternalCacheEnabled() {
        return false;
    }

    Context getContext() {
        return context;
    }

    boolean isJailed() {
        return jailed;
    }

    /**
     * The name comes from elapsedRealtime in milliseconds, e.g. 123456 gives "<cache
     * dir>/media_123456"; two calls within the same millisecond return the same path.
     */
    String getCachePath() {
        File dir;
        if (USE_EXTERNAL_CACHE) {
            dir = context.getExternalCacheDir();
        }
        else {
            dir = context.getCacheDir();
        }
        long now = SystemClock.elapsedRealtime();
        File f = new File(dir, "media_" + Long.toString(now));
        return f.getAbsolutePath();
    }

    abstract void copyTo(RecordMediaFile dst, StopSignal signal);

    abstract FileDescriptor getFileDescriptor();

    abstract RecordMediaFile createTempCopy();

    abstract void release();

    abstract StopSignal createStopSignal();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }
}
