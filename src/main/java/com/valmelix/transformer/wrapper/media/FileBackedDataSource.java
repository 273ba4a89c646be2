/*
 * Serves a media source from a SeekableFile that a subclass opens through openFile on the first
 * size or read request; the file then stays open until close, with finalize calling close as a
 * backstop.
 */
package com.valmelix.transformer.wrapper.media;

import com.valmelix.transformer.wrapper.SeekableFile;
import com.valmelix.util.IoUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class FileBackedDataSource extends BaseMediaDataSource {

    private SeekableFile file;

    @Override
    public long getSize() throws IOException {
        return getFile().length();
    }

    /**
     * Seek and read run under one lock, so concurrent readers cannot move the file position
     * between them; the count comes straight from read.
     */
    @Override
    public synchronized int readAt(long i, byte[] buffer, int offset, int size)
            throws IOException {

        SeekableFile f = getFile();
        f.seek(i);
        return f.read(buffer, offset, size);
    }

    private synchronized SeekableFile getFile() throws IOException {
        checkOpen();
        SeekableFile f = file;
        if (f == null) {
            f = openFile();
            file = f;
        }
        return f;
    }

    /**
     * The field is cleared before the file is closed, so a repeated close finds null and does
     * nothing more.
     */
    @Override
    public synchronized void close() {
        super.close();
        SeekableFile f = file;
        file = null;
        if (f != null) {
            IoUtils.closeQuietly(f);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    abstract protected SeekableFile openFile() throws FileNotFoundException;
}
