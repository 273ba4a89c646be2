package com.cymelia.mDNS;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Sends one mDNS PTR query for printer services to the given address and port.
 */
public class MdnsQuerySender {

    private String targetHost = null;
    private int port = 0;
    /**
     * mdns message to send
     *
     * You can learn more from the RFC documents.
     *
     * the message itself looks like so:
     * Header - 12 bytes, 00 00 00 00 00 01 00 00 00 00 00 00 (one question)
     * Name - length-prefixed labels of the service type and domain,
     * _ipp._tcp.local or _ipps._tcp.local, ending with 00
     * Type - 00 0C, PTR
     * Class - 80 01, IN with the unicast-response bit set
     *
     *
     * _ipps = 05 5F 69 70 70 73
     * _ipp = 04 5F 69 70 70
     *
     * _tcp = 04 5F 74 63 70
     *
     * local = 05 6C 6F 63 61 6C 00
     */
    //get just IPPS printers
    private static final byte[] ippsQuery =
            {
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x05, 0x5F, 0x69, 0x70, 0x70, 0x73, 0x04, 0x5F, 0x74, 0x63, 0x70, 0x05, 0x6C, 0x6F, 0x63, 0x61, 0x6C, 0x00,
                    0x00, 0x0C, (byte)0x80, 0x01
            };

    /**
     * Same layout as described above, with _ipp as the service label. That makes 33 bytes: 12-byte
     * header, 17-byte name, then 4 bytes of type and class.
     */
    private final byte[] ippQuery = {
        0x00, 0x00, 0x00, 0x00,     //header
        0x00, 0x01, 0x00, 0x00,     //header
        0x00, 0x00, 0x00, 0x00,     //header
        0x04,0x5F, 0x69, 0x70,
        0x70, 0x04, 0x5F, 0x74,
        0x63, 0x70, 0x05, 0x6C,
        0x6F, 0x63, 0x61, 0x6C,
        0x00, 0x00, 0x0C, (byte)0x80,
        0x01
    };

    /**
     * constructor
     *
     * @param multicastAddress the address to send
     * @param port the port to send the query to
     */
    MdnsQuerySender(String multicastAddress, int port)
    {
        this.targetHost = multicastAddress;
        this.port = port;
    }

    /*
     * To be called on a background thread, this method sends the _ipp printer query packet to
     * the target address and then closes the socket.
     *
     * @param mCast The socket that sends the packet
     */

    public void sendQuery(MulticastSocket mCast)
    {
        if (mCast != null)
        {
            try
            {
                // The query goes to targetHost on this.port as set by the caller; only ippQuery is
                // sent.
                DatagramPacket ipps = new DatagramPacket(ippQuery, ippQuery.length, InetAddress.getByName(targetHost), this.port);
                mCast.send(ipps);
            }
            catch (Exception e)
            {

            }
            finally
            {
                // The socket is closed right after one send, so it cannot be reused for listening.
                mCast.close();
            }
        }
    }
}
