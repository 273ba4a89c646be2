package com.cymelia.mobileprint;

import java.net.InetAddress;
import java.util.Map;

/**
 * One DNS-SD service instance: its name and type, the SRV port, the TXT keys and the address of
 * the SRV target.
 */
public class ServiceRecord
{
    private final String serviceName;
    private final String serviceType;
    private final int port;
    private final Map<String, String> txt;
    private final InetAddress address;

    public ServiceRecord(String serviceName, String serviceType, int port, Map<String, String> txt, InetAddress address)
    {
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.port = port;
        this.txt = txt;
        this.address = address;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getServiceType()
    {
        return serviceType;
    }

    public int getPort()
    {
        return port;
    }

    public Map<String, String> getTxt()
    {
        return txt;
    }

    public InetAddress getAddress()
    {
        return address;
    }
}
