package com.elrero.opensslwrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Stand-in for the socket of the device-management client's native OpenSSL wrapper (host-supplied,
 * can't be had): a plain socket whose output goes through an SSLSocketOutputStream.
 */
public class SSLSocket extends Socket {

    @Override
    public OutputStream getOutputStream() throws IOException {
        return new SSLSocketOutputStream(super.getOutputStream());
    }
}
