/*
 * Replaces direct data-source, release and recorder calls on MediaPlayer, MediaMetadataRetriever
 * and MediaRecorder with versions that route media through DataSourceHttpBridge or
 * ShadowRecorders. Each source setter opens a bridge entry tied to the player or retriever and
 * then hands the component either the entry's MediaDataSource, via reflection, or its URI and
 * headers. Any failure releases that entry before rethrowing, and the release methods clear it
 * even when the component's own release throws. Network URLs that need no tunnelling go to the
 * component unchanged. Recorder calls forward to the real recorder first and then to its shadow,
 * which copies the temporary output file the recorder writes into the real target.
 */
package com.valmelix.transformer.wrapper.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;

import com.valmelix.locksmith.JNIUtils;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.tunnel.HttpTunnel;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.WrappedSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Various wrappers for MediaPlayer, MediaMetadataRetriever and MediaRecorder.
 */
@SuppressWarnings("WeakerAccess")
public final class MediaWrappers {
    private static final String TAG = "MediaWrappers";

    private MediaWrappers() {
    }

    @SuppressLint("NewApi")
    public static void setRetrieverDataSource(MediaMetadataRetriever retriever, String path) {
        // The entry is opened for this retriever; if setDataSource then fails, the catch releases
        // it so nothing stays registered for a retriever that has no source.
        DataSourceHttpBridge.DataSourceEntry entry = DataSourceHttpBridge.getInstance().openPath(path, retriever);
        try {
            retriever.setDataSource(entry.getUri(), entry.getHeaders());
        } catch (RuntimeException e) {
            DataSourceHttpBridge.getInstance().release(retriever);
            throw e;
        }
    }

    @SuppressLint("NewApi")
    public static void setRetrieverDataSource(MediaMetadataRetriever retriever, FileDescriptor fileDescriptor) {
        try {
            // The inner try turns the checked IOException from opening the descriptor into an
            // IllegalStateException, so the method needs no throws clause and the outer catch can
            // release and rethrow.
            try {
                DataSourceHttpBridge.DataSourceEntry entry =
                        DataSourceHttpBridge.getInstance().openDescriptor(fileDescriptor, retriever);
                retriever.setDataSource(entry.getUri(), entry.getHeaders());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } catch (Throwable t) {
            DataSourceHttpBridge.getInstance().release(retriever);
            throw t;
        }
    }

    @SuppressLint("NewApi")
    public static void setRetrieverDataSource(MediaMetadataRetriever retriever, WrappedSource source) {
        DataSourceHttpBridge.DataSourceEntry entry = DataSourceHttpBridge.getInstance().openProvider(source, retriever);
        try {
            retriever.setDataSource(entry.getUri(), entry.getHeaders());
        } catch (RuntimeException e) {
            DataSourceHttpBridge.getInstance().release(retriever);
            throw e;
        }
    }

    @SuppressLint("NewApi")
    public static void setRetrieverDataSource(MediaMetadataRetriever retriever, Context context, Uri uri) {
        DataSourceHttpBridge.DataSourceEntry entry = DataSourceHttpBridge.getInstance().openUri(context, uri, retriever);
        try {
            retriever.setDataSource(entry.getUri(), entry.getHeaders());
        } catch (RuntimeException e) {
            DataSourceHttpBridge.getInstance().release(retriever);
            throw e;
        }
    }

    @SuppressLint("NewApi")
    public static void setRetrieverDataSource(MediaMetadataRetriever retriever, String uri, Map headers) {
        // Either the VFS mode is on or this URL needs no tunnel, so the retriever reads the
        // original URL with the original headers.
        if (JNIUtils.USE_VFS || !HttpTunnel.shouldTunnel(uri)) {
            retriever.setDataSource(uri, headers);
        } else {
            DataSourceHttpBridge.DataSourceEntry entry =
                    DataSourceHttpBridge.getInstance().openHttp(uri, headers, retriever);

            try {
                retriever.setDataSource(entry.getUri(), entry.getHeaders());
            } catch (Throwable t) {
                DataSourceHttpBridge.getInstance().release(retriever);
                throw t;
            }
        }
    }

    @SuppressLint("NewApi")
    public static void releaseRetriever(MediaMetadataRetriever retriever) throws IOException {
        try {
            retriever.release();
        } finally {
            DataSourceHttpBridge.getInstance().release(retriever);
        }
    }

    /**
     * null counts as not a network URL, and only the http, https and rtsp prefixes match,
     * case-sensitively.
     */
    private static boolean isNetworkUrl(String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("rtsp://"));
    }

    @SuppressLint("NewApi")
    public static void setPlayerDataSource(MediaPlayer player, String path) throws IOException {
        boolean http = isNetworkUrl(path);
        // A network URL that needs no tunnel is given to the player unchanged and no bridge entry
        // is opened.
        if (http && (JNIUtils.USE_VFS || !HttpTunnel.shouldTunnel(path))) {
            // we can use the non-intercepted url and prevent the local HttpTunnel
            player.setDataSource(path);
            return;
        }

        // Network URLs go through openHttp with no extra headers, and every other string is
        // treated as a local path.
        DataSourceHttpBridge.DataSourceEntry entry =
                http ? DataSourceHttpBridge.getInstance().openHttp(path, null, player)
                        : DataSourceHttpBridge.getInstance().openPath(path, player);
        try {
            // Network entries always use the URI form; local ones try
            // setDataSource(MediaDataSource) first and fall back to the URI only when that call is
            // unavailable or fails.
            if (http || !invokeSafely(findSetDataSourceMethod(player.getClass()), player, entry.getDataSource())) {
                player.setDataSource(LockSmithWrapper.appContext, entry.toUri(), entry.getHeaders());
            }
        } catch (Throwable t) {
            DataSourceHttpBridge.getInstance().release(player);
            throw t;
        }
    }

    @SuppressLint("NewApi")
    public static void setPlayerDataSource(MediaPlayer player, Context context, Uri uri, Map headers) throws IOException {
        // A non-network Uri is delegated to the three-argument overload, and the headers are not
        // used on that path.
        if (!isNetworkUrl(uri.toString())) {
            setPlayerDataSource(player, context, uri);
        } else if (JNIUtils.USE_VFS || !HttpTunnel.shouldTunnel(uri.toString())) {
            player.setDataSource(context, uri, headers);
        } else {
            DataSourceHttpBridge.DataSourceEntry entry =
                    DataSourceHttpBridge.getInstance().openHttp(uri.toString(), headers, player);
            try {
                player.setDataSource(LockSmithWrapper.appContext, entry.toUri(), entry.getHeaders());
            } catch (Throwable t) {
                DataSourceHttpBridge.getInstance().release(player);
                throw t;
            }
        }
    }

    @SuppressLint("NewApi")
    public static void setPlayerDataSource(MediaPlayer player, Context context, Uri uri) throws IOException {

        DataSourceHttpBridge.DataSourceEntry entry = DataSourceHttpBridge.getInstance().openUri(context, uri, player);
        try {
            Method method = findSetDataSourceMethod(player.getClass());
            if (!invokeSafely(method, player, entry.getDataSource())) {
                // Unlike the other fallbacks, this one passes the caller's context instead of the
                // application context.
                player.setDataSource(context, entry.toUri(), entry.getHeaders());
            }
        } catch (Throwable t) {
            DataSourceHttpBridge.getInstance().release(player);
            throw t;
        }
    }

    @SuppressLint("NewApi")
    public static void setPlayerDataSource(MediaPlayer player, WrappedSource source) throws IOException {
        DataSourceHttpBridge.DataSourceEntry entry = DataSourceHttpBridge.getInstance().openProvider(source, player);
        try {
            Method method = findSetDataSourceMethod(player.getClass());
            if (!invokeSafely(method, player, entry.getDataSource())) {
                player.setDataSource(LockSmithWrapper.appContext, entry.toUri(), entry.getHeaders());
            }
        } catch (Throwable t) {
            DataSourceHttpBridge.getInstance().release(player);
            throw t;
        }
    }

    @SuppressLint("NewApi")
    public static void setPlayerDataSource(MediaPlayer player, FileDescriptor fileDescriptor) throws IOException {
        DataSourceHttpBridge.DataSourceEntry entry = DataSourceHttpBridge.getInstance().openDescriptor(fileDescriptor, player);
        try {
            Method method = findSetDataSourceMethod(player.getClass());
            if (!invokeSafely(method, player, entry.getDataSource())) {
                player.setDataSource(LockSmithWrapper.appContext, entry.toUri(), entry.getHeaders());
            }
        } catch (Throwable t) {
            DataSourceHttpBridge.getInstance().release(player);
            throw t;
        }
    }

    /**
     * The finally clause releases the bridge entry even when player.release throws.
     */
    public static void releasePlayer(MediaPlayer player) {
        try {
            player.release();
        } finally {
            DataSourceHttpBridge.getInstance().release(player);
        }
    }

    public static void setRecorderSource(MediaRecorder recorder, String fileName) {
        Context context = LockSmithWrapper.appContext;
        RecordMediaFile recorderFile;

        // The VFS flag chooses which RecordMediaFile kind wraps the named file.
        if (JNIUtils.USE_VFS)
            recorderFile = new Gen2RecordMediaFile(context, fileName, true);
        else
            recorderFile = new LegacyRecordMediaFile(context, fileName, true);

        setRecorderOutput(recorder, recorderFile);
    }

    public static void setRecorderSource(MediaRecorder recorder, FileDescriptor fileDescriptor) {
        setRecorderOutput(recorder, new Gen2RecordMediaFile(LockSmithWrapper.appContext, fileDescriptor));
    }

    public static void setRecorderSource(MediaRecorder recorder, WrappedSource wrappedSource) {
        setRecorderOutput(recorder, new LegacyRecordMediaFile(LockSmithWrapper.appContext, wrappedSource));
    }

    /**
     * The recorder never writes to the target directly; it gets a descriptor from the shadow, and
     * a failure releases the shadow so no half-prepared entry stays mapped.
     */
    private static void setRecorderOutput(MediaRecorder recorder, RecordMediaFile recorderFile) {
        try {
            FileDescriptor outputDescriptor = ShadowRecorders.getInstance().prepare(recorder, recorderFile);
            recorder.setOutputFile(outputDescriptor);
        } catch (Throwable t) {
            ShadowRecorders.getInstance().release(recorder);
            throw t;
        }
    }

    /**
     * The shadow starts copying only after the real recorder has started, so a recorder.start that
     * throws leaves no copy task running.
     */
    public static void startRecorder(MediaRecorder recorder) {
        recorder.start();
        ShadowRecorders.getInstance().start(recorder);
    }

    /**
     * Maps to the shadow's pause, which waits for the copy to finish rather than interrupting it.
     */
    public static void stopRecorder(MediaRecorder recorder) {
        recorder.stop();
        ShadowRecorders.getInstance().stop(recorder);
    }

    /**
     * Maps to the shadow's stop, which interrupts the copy task.
     */
    public static void resetRecorder(MediaRecorder recorder) {
        recorder.reset();
        ShadowRecorders.getInstance().reset(recorder);
    }

    public static void releaseRecorder(MediaRecorder recorder) {
        recorder.release();
        ShadowRecorders.getInstance().release(recorder);
    }

    @SuppressWarnings("unchecked")
    private static Method findSetDataSourceMethod(Class cls) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || Build.MANUFACTURER.equalsIgnoreCase("samsung"))
            return null;

        try {
            return cls.getMethod("setDataSource", MediaDataSource.class);
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, "", e);
            return null;
        }
    }

    /**
     * Returns true only when the call completed; a null method or an exception thrown by the
     * target is turned into false after logging.
     */
    private static boolean invokeSafely(Method method, Object receiver, Object... args) {
        if (method == null)
            return false;

        try {
            method.invoke(receiver, args);
            return true;
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "", e);
        } catch (InvocationTargetException e) {
            Logger.e(TAG, "", e);
        }

        return false;
    }
}
