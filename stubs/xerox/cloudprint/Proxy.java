package xerox.cloudprint;

import java.io.Serializable;

/**
 * Stand-in for the cloud-print client library's proxy settings (not served anywhere): host, port
 * and whether requests use it. Saved by the app as a serialized file.
 */
public class Proxy implements Serializable {
    private static final long serialVersionUID = 1L;
    private String host;
    private int port;
    private boolean useProxy;

    public Proxy(String host, int port, boolean useProxy) {
        this.host = host;
        this.port = port;
        this.useProxy = useProxy;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }
}
