package com.cymelia.mobileprint;

import java.io.Serializable;

/**
 * HTTP proxy settings of a connection: host, port and whether requests go through it.
 */
public class DeviceInfo2 implements Serializable {
	private static final long serialVersionUID = 1L;
	private String hostname;
	private Integer port;
	private boolean useProxy = false;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public boolean isUseProxy() {
		return useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}
}
