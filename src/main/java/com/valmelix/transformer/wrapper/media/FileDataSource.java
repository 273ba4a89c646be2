/*
 * Serves a media source from a path opened read-only with RandomAccessFile on the first size or
 * read request; the file stays open until close, with finalize calling close as a backstop.
 */
package com.valmelix.transformer.wrapper.media;

import com.valmelix.util.IoUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

class FileDataSource extends BaseMediaDataSource {

    private final String path;
    private RandomAccessFile file;

    FileDataSource(String path) {
        this.path = path;
    }

    @Override
    public long getSize() throws IOException {
        return openFile().length();
    }

    /**
     * Synchronized so that the seek and read pair cannot interleave with another reader's.
     */
    @Override
    public synchronized int readAt(long i, byte[] buffer, int offset, int size)
            throws IOException {

        RandomAccessFile f = openFile();
        f.seek(i);
        return f.read(buffer, offset, size);
    }

    /**
     * Runs checkOpen before each use, and the file is opened only here, so a missing path shows up
     * as an IOException from getSize or readAt rather than from the constructor.
     */
    private synchronized RandomAccessFile openFile() throws IOException {
        checkOpen();
        RandomAccessFile f = file;
        if (f == null) {
            f = new RandomAccessFile(path, "r");
            file = f;
        }
        return f;
    }

    @Override
    public synchronized void close() {
        super.close();
        RandomAccessFile f = file;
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
}
