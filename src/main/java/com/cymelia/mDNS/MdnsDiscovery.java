package com.cymelia.mDNS;

import com.valmelix.logger.Logger;
import com.cymelia.discoverymanager.DiscoveryListener;
import com.cymelia.discoverymanager.DiscoveryManager;
import com.cymelia.discoverymanager.NetworkDiscovery;

import java.net.MulticastSocket;
import java.net.NetworkInterface;

public class MdnsDiscovery implements NetworkDiscovery, Runnable   {

    /**
     * Shared by every instance; run spins until this reaches zero and forces it to zero once the
     * timeout elapses.
     */
    public static int pendingQueries = 0;
    //set our discovery timeout to 5 seconds
    private static final long DISCOVERY_TIMEOUT = 5000L;

    DiscoveryListener listener = null;
    Thread thread = null;
    volatile boolean running = false;

    @Override
    public void StartDiscovery() {
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public boolean isDiscoveryRunning() {
        return running;
    }

    public MdnsDiscovery(DiscoveryListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // If a pass is already active, this thread exits without notifying the listener.
        if (tryStart()) {
            // The sender and the listener each get their own new socket on port 5353; an exception
            // from either is only logged, and the wait below still runs.
            try    {
                (new MdnsQuerySender("224.0.0.251", 5353)).sendQuery(createMulticastSocket());
                (new MdnsPrinterDiscovery("224.0.0.251")).listenForPrinters(createMulticastSocket());
            } catch (Exception e) {
                Logger.i("mDnsDiscovery", "run, unhandled exception:" + e.toString());
            }
            long startStamp = System.currentTimeMillis();
            while (pendingQueries != 0 ) {
                long currentStamp = System.currentTimeMillis();
                // Math.abs keeps elapsed non-negative even if the wall clock moves backwards.
                long elapsed = Math.abs(currentStamp - startStamp);
                if (elapsed >= DISCOVERY_TIMEOUT) {
                    pendingQueries = 0;
                }
            }
            // Cleared before the callback, so a new pass can start from inside discoveryComplete.
            running = false;
            listener.discoveryComplete(DiscoveryManager.DiscoveryMethod.mDNS, null);
        }
    }

    private synchronized boolean tryStart() {
        if (running) {
            return false;
        }
        running = true;
        return true;
    }

    private MulticastSocket createMulticastSocket() {
        MulticastSocket socket = null;
        try {
            socket = new MulticastSocket(5353);
            // The socket is bound to the interface named eth0 only when one exists; otherwise the
            // system default interface is used.
            NetworkInterface networkInterface = NetworkInterface.getByName("eth0");
            if(networkInterface != null) {
                socket.setNetworkInterface(networkInterface);
            }
            socket.setTimeToLive(255);
        } catch (Exception e) {
            // On failure the socket is returned as null, or unconfigured if it was already
            // created.
            Logger.i("mDnsDiscovery", "createMulticastSocket, unhandled exception:" + e.toString());
        }
        return socket;
    }
}
