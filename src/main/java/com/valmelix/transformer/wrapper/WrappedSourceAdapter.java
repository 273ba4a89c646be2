/*
 * Adapts a WrappedSource to a media data source: its file is asked for read-only on first use,
 * kept for later size and read calls, and closed with the adapter. After close, checkOpen makes
 * every later call throw IOException instead of reopening the file.
 */
package com.valmelix.transformer.wrapper;

import com.valmelix.transformer.wrapper.media.BaseMediaDataSource;
import com.valmelix.util.IoUtils;

import java.io.IOException;

/**
 * Serves a WrappedSource's file as a media data source.
 */
public class WrappedSourceAdapter extends BaseMediaDataSource {

    private final WrappedSource source;
    private SeekableFile file;

    public WrappedSourceAdapter(WrappedSource source) {
        this.source = source;
    }

    private synchronized SeekableFile getFile() throws IOException {
        checkOpen();
        if (file == null) {
            file = source.getFile(false);
        }
        return file;
    }

    @Override
    public long getSize() throws IOException {
        return getFile().length();
    }

    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Seek and read run under one lock so another thread's seek can't move the position in
        // between; read may return fewer than size bytes, or -1 at end of file.
        SeekableFile f = getFile();
        f.seek(position);
        return f.read(buffer, offset, size);
    }

    @Override
    public synchronized void close() {
        super.close();
        IoUtils.closeQuietly(file);
        file = null;
    }
}
