/*
 * Lends media sources (paths, file descriptors, content Uris, WrappedSource objects and HTTP URLs)
 * to callers as URIs under the address of a local server object. Each open method builds a
 * BaseMediaDataSource and passes it to register, which ties it to an owner object and returns an
 * entry whose URI is the server's URL followed by the source's path. The server is built with this
 * bridge as its MediaDataSourceProvider and resolves request paths back to sources through
 * getDataSource. Sources close on release of their owner, or after the owner is garbage collected.
 * The server stops once no owner remains, and all shared state is guarded by the bridge's monitor.
 */
package com.valmelix.transformer.wrapper.media;

import android.content.Context;
import android.media.MediaDataSource;
import android.net.Uri;

import com.valmelix.locksmith.JNIUtils;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.WrappedSource;
import com.valmelix.transformer.wrapper.WrappedSourceAdapter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

final class DataSourceHttpBridge implements MediaDataSourceProvider {

    private static final String TAG = "DataSourceHttpBridge";

    /**
     * Created lazily by the synchronized getInstance, so one bridge is shared by all callers.
     */
    private static DataSourceHttpBridge instance;

    /**
     * Returned by register: the URI to hand onward, its request headers (an empty TreeMap as built
     * there) and the source that answers for that URI.
     */
    static final class DataSourceEntry {
        private final String uri;
        private final Map headers;
        private final MediaDataSource source;

        private DataSourceEntry(String uri, Map headers,
                                MediaDataSource source) {
            this.uri = uri;
            this.headers = headers;
            this.source = source;
        }

        String getUri() {
            return uri;
        }

        Uri toUri() {
            return Uri.parse(uri);
        }

        Map getHeaders() {
            return headers;
        }

        MediaDataSource getDataSource() {
            return source;
        }
    }

    /**
     * Weak keys: an owner that is garbage collected drops out of the map without release being
     * called for it; its source is closed on the next register or release.
     */
    private final WeakHashMap bridges = new WeakHashMap();
    /**
     * Every registered source not yet closed; closeCollected compares it against the map's values
     * to find sources whose owner was collected.
     */
    private final List sources = new ArrayList();
    /**
     * Started when the first owner registers and stopped when the last one is released or
     * collected; its getUrl() prefixes each entry's URI.
     */
    private final LocalHttpServer cleaner = new LocalHttpServer(this);

    private DataSourceHttpBridge() {}

    /**
     * Uses an identity set so membership means the exact same source instance regardless of
     * equals. Example: owners A and B hold sources a and b, and A is collected; the map's values
     * are then {b}, so a is removed from the list and closed, while the server keeps running
     * because B remains.
     */
    private void closeCollected() {
        Set held = Collections.newSetFromMap(new IdentityHashMap());
        held.addAll(bridges.values());
        boolean closed = false;
        for (Iterator it = sources.iterator(); it.hasNext(); ) {
            BaseMediaDataSource s = (BaseMediaDataSource) it.next();
            if (!held.contains(s)) {
                it.remove();
                s.close();
                closed = true;
            }
        }
        // Stops the server only when this pass closed something and no owner is left; an explicit
        // release makes its own check.
        if (closed && bridges.isEmpty()) {
            cleaner.stop();
        }
    }

    static synchronized DataSourceHttpBridge getInstance() {
        if (instance == null) {
            instance = new DataSourceHttpBridge();
        }
        return instance;
    }

    /**
     * With JNIUtils.USE_VFS set, the path is read through RandomAccessFile (FileDataSource);
     * otherwise through SeekableFile (PathDataSource).
     */
    DataSourceEntry openPath(String path, Object owner) {
        BaseMediaDataSource dataSource;

        if (JNIUtils.USE_VFS) {
            dataSource = new FileDataSource(path);
        } else {
            dataSource = new PathDataSource(path);
        }

        return register(dataSource, owner);
    }

    /**
     * FileDescriptorDataSource duplicates the descriptor, so the caller keeps ownership of its
     * own; an IOException from that duplication propagates.
     */
    DataSourceEntry openDescriptor(FileDescriptor fd, Object owner)
            throws IOException {

        FileDescriptorDataSource dataSource = new FileDescriptorDataSource(fd);
        return register(dataSource, owner);
    }

    DataSourceEntry openProvider(WrappedSource provider, Object owner) {
        WrappedSourceAdapter adapter = new WrappedSourceAdapter(
                provider);
        return register(adapter, owner);
    }

    DataSourceEntry openUri(Context context, Uri uri, Object owner) {

        BaseMediaDataSource src;

        if (JNIUtils.USE_VFS) {
            src = new UriFileChannel(context, uri);
        }
        else {
            src = new UriFileChannel(context, uri);
        }

        return register(src, owner);
    }

    public DataSourceEntry openHttp(String url, Map headers, Object owner) {
        HttpMediaDataSource src = new HttpMediaDataSource(url, headers);
        return register(src, owner);
    }

    /**
     * Registering the same owner again replaces its earlier source and closes it, so each owner
     * holds at most one open source. If getUrl() returns U and the source's getPath() returns P,
     * the URI is U followed directly by P, with no separator added here.
     */
    private synchronized DataSourceEntry register(BaseMediaDataSource src,
                                                  Object owner) {

        closeCollected();
        WeakHashMap b = bridges;
        // An empty map means no owner holds a source, so the server is started before the put adds
        // the first one.
        if (b.isEmpty()) {
            cleaner.start();
        }
        BaseMediaDataSource prev = (BaseMediaDataSource) b.put(owner, src);
        sources.add(src);
        if (prev != null) {
            sources.remove(prev);
            prev.close();
        }

        Map headers = new TreeMap();
        String uri = cleaner.getUrl();
        uri += src.getPath();

        return new DataSourceEntry(uri, headers, src);
    }

    /**
     * An owner that was never registered, was already released or was collected only gets a log
     * line. Otherwise its source is dropped from both collections, the server stops if it was the
     * last owner, and the source is closed.
     */
    synchronized void release(Object owner) {
        Logger.d(TAG, "releasing...");

        closeCollected();
        WeakHashMap b = bridges;
        BaseMediaDataSource src = (BaseMediaDataSource) b.remove(owner);
        sources.remove(src);
        if (src == null) {
            Logger.d(TAG, "unknown consumer in release");
            return;
        }

        if (b.isEmpty()) {
            cleaner.stop();
        }

        src.close();
    }

    /**
     * Strips one leading slash so a request path such as "/abc" matches a source whose getPath()
     * is "abc"; a null path or no match gives null. Only the weak map's live entries are searched,
     * so a source whose owner was collected is no longer served even before closeCollected closes
     * it.
     */
    @Override
    public synchronized MediaDataSource getDataSource(String path) {
        if (path == null) {
            return null;
        }
        if (path.charAt(0) == '/') {
            path = path.substring(1);
        }

        for (Object e : bridges.entrySet()) {
            BaseMediaDataSource source = (BaseMediaDataSource) ((Map.Entry) e).getValue();
            if (path.equals(source.getPath())) {
                return source;
            }
        }
        return null;
    }
}
