/*
 * Serves media bytes over HTTP on the loopback interface so that media components can read them
 * through a plain URL. The source provider maps each requested path to a MediaDataSource. A
 * background accept loop hands every accepted socket to a cached thread pool. There, a
 * RequestHandler reads the request headers, answers 206 with the requested byte span when a Range
 * header parses and 200 with the whole source otherwise, and then closes the connection. start and
 * stop share the running flag, the server socket and a per-session CancellationSignal that stop
 * uses to end full-length transfers still in progress.
 */
package com.valmelix.transformer.wrapper.media;

import android.annotation.TargetApi;
import android.media.MediaDataSource;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import com.valmelix.logger.Logger;
import com.valmelix.util.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A lightweight HTTP server intended to serve media data.
 */
final class LocalHttpServer {
    private static final String TAG = "HttpServer";
    private final MediaDataSourceProvider sourceProvider;
    private ServerSocket serverSocket;
    private Thread serverThread;
    /**
     * Written by start and stop under the object lock, and read without it by the accept thread,
     * which is why it is volatile.
     */
    private volatile boolean running;
    /**
     * Replaced on every start; every handler accepted during that session gets this same instance,
     * so one cancel in stop reaches all of them.
     */
    private CancellationSignal cancellationSignal;
    private final ExecutorService executor;

    LocalHttpServer(MediaDataSourceProvider sourceProvider) {
        this.sourceProvider = sourceProvider;
        executor = Executors.newCachedThreadPool();
    }

    String getUrl() {
        return "http://localhost:" + Integer.toString(getLocalPort2()) + "/";
    }

    private int getLocalPort2() {
        int port;
        try {
            port = getServerSocket().getLocalPort();
        } catch (IOException e) {
            Logger.e(TAG, "can't get server socket", e);
            port = -1;
        }
        return port;
    }

    /**
     * Creates the socket on first use, bound to the IPv4 loopback address with port 0 so the OS
     * picks a free port. Because stop nulls the field, a later start binds a new socket, usually
     * on a different port, so URLs handed out earlier no longer point here.
     */
    private synchronized ServerSocket getServerSocket() throws IOException {
        if (serverSocket == null) {
            InetAddress address = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            serverSocket = new ServerSocket(0, 0, address);
            serverSocket.setReuseAddress(true);
        }

        return serverSocket;
    }

    /**
     * @return `true` if server is succesfully started, otherwise returns `false`
     */
    synchronized boolean start() {
        // Only an IOException from binding the socket is reported as false; failures inside the
        // accept thread are only logged.
        boolean result;
        try {
            startServer();
            result = true;
        } catch (IOException e) {
            result = false;
            Logger.e(TAG, "start failed");
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void startServer() throws IOException {
        Logger.d(TAG, "starting...");
        // Set before the thread starts so the first loop check already sees true.
        running = true;
        final ServerSocket listener = getServerSocket();
        // The local copy is what handlers receive, so a later start replacing the field does not
        // change the signal held by older handlers.
        final CancellationSignal signal = cancellationSignal = new CancellationSignal();

        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        // Blocks until a client connects; closing the socket in stop makes this
                        // throw and so unblocks the loop.
                        Socket socket = listener.accept();
                        Log.d(TAG, "Client accepted");
                        // The RequestHandler constructor opens the socket streams, so a failure
                        // there is also handled by the catch below.
                        executor.execute(new RequestHandler(socket, sourceProvider, signal));
                    } catch (Exception e) {
                        // After stop the exception is expected and the loop exits quietly; while
                        // still running it logs, waits one second and tries again.
                        if (running) {
                            Log.e(TAG, "accept fails with exception: ", e);
                            IoUtils.sleep(1L, TimeUnit.SECONDS);
                        }
                    }
                }

                Logger.d(TAG, "terminated by shutdown");
            }
        });

        serverThread.start();
    }

    /**
     * Stops this server.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    synchronized void stop() {
        Logger.d(TAG, "shutdown");
        running = false;
        Thread thread = serverThread;
        // Only a started server has anything to tear down; a second stop finds the thread null and
        // does nothing beyond clearing the flag.
        if (thread != null) {
            serverThread = null;
            IoUtils.closeQuietly(serverSocket);
            serverSocket = null;
            cancellationSignal.cancel();
        }
    }

    /**
     * Handles exactly one connection: one request, one response, then every stream is closed.
     */
    private static final class RequestHandler implements Runnable {
        private final CancellationSignal cancellationSignal;
        private Socket socket;
        private MediaDataSourceProvider provider;
        private String requestedPath;
        private final RangeRequest range;
        private InputStream input;
        private OutputStream output;

        private RequestHandler(
                Socket socket,
                MediaDataSourceProvider provider,
                CancellationSignal cancellationSignal) throws IOException {
            this.socket = socket;
            this.provider = provider;
            input = socket.getInputStream();
            output = socket.getOutputStream();
            range = new RangeRequest();
            this.cancellationSignal = cancellationSignal;
        }

        @Override
        public void run() {
            try {
                // Must run first because it fills requestedPath and range, which decide the
                // response kind.
                readHeaders();

                // With no path or no resolvable source nothing is written, so the client only sees
                // the connection close.
                if (requestedPath != null) {
                    MediaDataSource source = provider.getDataSource(requestedPath);
                    if (source != null) {
                        if (range.parsed) {
                            writePartialResponse(source);
                        } else {
                            writeFullResponse(source);
                        }
                    } else {
                        Logger.d(TAG, requestedPath + " is not resolved");
                    }
                } else {
                    Logger.d(TAG, "requestedPath is null");
                }
            } catch (Throwable e) {
                Logger.e(TAG, "oops, got exception", e);
            } finally {
                IoUtils.closeQuietly(socket);
                IoUtils.closeQuietly(input);
                IoUtils.closeQuietly(output);
            }

            Logger.d(TAG, "Client processing finished");
        }

        private void readHeaders() throws IOException {
            // Stops at the blank line that ends the headers, or at end of stream; the request
            // body, if any, is never read.
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() == 0) {
                    break;
                }

                StringTokenizer st = new StringTokenizer(line);
                // The line is non-blank here, so it has at least one token; a GET line without a
                // path throws NoSuchElementException, which run catches.
                String token = st.nextToken();
                if ("GET".equals(token)) {
                    requestedPath = st.nextToken();
                } else if ("Range:".equals(token)) {
                    range.parseRange(line);
                }
            }
        }

        private void writePartialResponse(MediaDataSource source) {
            long pos = 0; // initialize because it can be used in the catch block
            try {
                long fullSize = source.getSize();
                long firstPos = range.firstPos;
                // Example: bytes=100- on a 1000-byte source gives lastPos 999, a content size of
                // 900 and "Content-Range: bytes 100-999/1000"; an end past the size is clamped the
                // same way.
                long lastPos = (range.lastPos == null || range.lastPos >= fullSize)
                        ? fullSize - 1 : range.lastPos;
                // A start at or beyond the end, such as 2000 on 1000 bytes, gives lastPos 999, a
                // length of 0 and no body bytes, since left is negative.
                long contentSize = (lastPos < firstPos) ? 0 : lastPos - firstPos + 1;
                Logger.d(TAG, "writePartialResponse: contentSize = " + contentSize
                        + ", firstPos = " + firstPos
                        + ", lastPos = " + lastPos
                        + ", fullSize = " + fullSize);

                String response = "HTTP/1.1 206 Partial Content\r\n" +
                        "Server: LocalHttpServer\r\n" +
                        "Accept-Ranges: bytes\r\n" +
                        "Content-Type: application/binary\r\n" +
                        "Content-Length: " + contentSize + "\r\n" +
                        "Content-Range: bytes " + firstPos + "-" + lastPos + "/" + fullSize + "\r\n" +
                        "Connection: close\r\n" +
                        "\r\n";

                pos = firstPos;

                output.write(response.getBytes());

                byte[] buffer = new byte[4096];

                long left = lastPos - firstPos + 1;
                while (left > 0) {
                    // The cast cannot overflow because the value is at most 4096; a read of zero
                    // or less ends the body early.
                    int len = source.readAt(pos, buffer, 0, (int) Math.min(buffer.length, left));
                    if (len <= 0) break;

                    output.write(buffer, 0, len);
                    left -= len;
                    pos += len;
                }

                output.flush();
            } catch (IOException ex) {
                Logger.e(TAG, "writing is terminated at position = "
                        + Long.toString(pos) + " due to " + ex.getMessage());
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private void writeFullResponse(MediaDataSource source) {
            long pos = 0; // initialize because it can be used in the catch block
            try {
                long fullSize = source.getSize();
                String response = "HTTP/1.1 200 OK\r\n" +
                        "Server: LocalHttpServer\r\n" +
                        "Content-Type: application/binary\r\n" +
                        "Content-Length: " + fullSize + "\r\n" +
                        "Connection: close\r\n" +
                        "\r\n";

                Logger.d(TAG, "writeResponse: fullSize = " + fullSize);

                output.write(response.getBytes());

                byte[] buffer = new byte[4096];

                // Streams from offset 0 until readAt reports no more data; Content-Length comes
                // from getSize alone.
                pos = 0L;
                while (true) {
                    int len = source.readAt(pos, buffer, 0, buffer.length);
                    if (len <= 0) break;

                    output.write(buffer, 0, len);
                    pos += len;
                    // Checked after each chunk: once stop cancels the signal this throws
                    // OperationCanceledException, which the catch below logs, ending the transfer.
                    cancellationSignal.throwIfCanceled();
                }

                output.flush();
            } catch (Exception ex) {
                Logger.d(TAG, "writing is terminated at position = "
                        + Long.toString(pos) + " due to " + ex.getMessage());
            }
        }
    }
}
