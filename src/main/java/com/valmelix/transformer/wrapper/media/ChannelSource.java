package com.valmelix.transformer.wrapper.media;

import com.valmelix.util.IoUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A data source read through a file channel that the subclass opens.
 */
public abstract class ChannelSource extends BaseMediaDataSource {

    private FileChannel lastChannel;

    protected abstract FileChannel openChannel() throws IOException;

    /** A channel reading the descriptor. */
    protected synchronized FileChannel channelFor(FileDescriptor fd) {
        lastChannel = new FileInputStream(fd).getChannel();
        return lastChannel;
    }

    /** Closes the channel made last once the source is closed, so none outlives it. */
    protected synchronized void closeChannel() {
        if (isClosed() && lastChannel != null) {
            IoUtils.closeQuietly(lastChannel);
            lastChannel = null;
        }
    }

    @Override
    public long getSize() throws IOException {
        return openChannel().size();
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        return openChannel().read(ByteBuffer.wrap(buffer, offset, size), position);
    }
}
