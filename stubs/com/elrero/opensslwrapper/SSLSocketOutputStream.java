package com.elrero.opensslwrapper;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the output stream of the native OpenSSL wrapper's socket (host-supplied, can't be
 * had): writes go on to the socket's stream.
 */
public class SSLSocketOutputStream extends OutputStream {

    private final OutputStream out;

    public SSLSocketOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }
}
