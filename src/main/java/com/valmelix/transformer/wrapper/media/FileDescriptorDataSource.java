/*
 * Serves media from a duplicated file descriptor, reading it through a FileChannel that
 * ChannelSource's channelFor builds on first use.
 */
package com.valmelix.transformer.wrapper.media;

import android.os.ParcelFileDescriptor;

import com.valmelix.util.IoUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.FileChannel;

class FileDescriptorDataSource extends ChannelSource {

    private final ParcelFileDescriptor fd;
    private FileChannel channel;

    /**
     * The duplicate gives this source its own descriptor, so closing it in close leaves the
     * caller's descriptor open.
     */
    FileDescriptorDataSource(FileDescriptor fd) throws IOException {
        this.fd = ParcelFileDescriptor.dup(fd);
    }

    @Override
    protected synchronized FileChannel openChannel() throws IOException {
        checkOpen();
        FileChannel c = channel;
        if (c == null) {
            c = channelFor(fd.getFileDescriptor());
            channel = c;
        }
        return c;
    }

    @Override
    public void close() {
        super.close();
        IoUtils.closeQuietly(fd);
    }
}
