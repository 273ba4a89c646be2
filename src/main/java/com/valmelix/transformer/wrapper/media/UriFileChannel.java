/*
 * Opens a read-only FileChannel for a content Uri through AppStorage, for use as a ChannelSource.
 * It keeps the application context and holds the descriptor alongside the channel, so close
 * releases both and a later open starts fresh.
 */
package com.valmelix.transformer.wrapper.media;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.valmelix.transformer.wrapper.AppStorage;
import com.valmelix.util.IoUtils;

import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * A {@link ChannelSource} implementation for Uri scheme.
 */
class UriFileChannel extends ChannelSource {
    private final Context context;
    private final Uri uri;
    private ParcelFileDescriptor descriptor;
    private FileChannel channel;

    UriFileChannel(Context context, Uri uri) {
        this.context = context.getApplicationContext();
        this.uri = uri;
    }

    @Override
    protected synchronized FileChannel openChannel() throws IOException {
        // closeChannel runs first; a new descriptor and channel are opened only if the channel
        // field is still null afterwards.
        closeChannel();

        if (channel == null) {
            descriptor = AppStorage.openFileDescriptor(context.getContentResolver(), uri, "r");
            channel = channelFor(descriptor.getFileDescriptor());
        }

        return channel;
    }

    @Override
    public synchronized void close() {
        // The base class closes first; then the channel and descriptor are closed and nulled so
        // the next openChannel opens them again.
        super.close();
        IoUtils.closeQuietly(channel);
        IoUtils.closeQuietly(descriptor);
        channel = null;
        descriptor = null;
    }
}
