package com.valmelix.transformer.wrapper.media;

import android.media.MediaDataSource;

import java.io.IOException;
import java.util.UUID;

/**
 * A media data source served by the local HTTP server under its own path.
 */
public abstract class BaseMediaDataSource extends MediaDataSource {

    private final String path = UUID.randomUUID().toString();
    private volatile boolean closed;

    /** The source's path on the local server (without the leading '/'), unique per source. */
    public String getPath() {
        return path;
    }

    protected boolean isClosed() {
        return closed;
    }

    protected void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("data source is closed");
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
