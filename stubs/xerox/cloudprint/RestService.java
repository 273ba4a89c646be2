package xerox.cloudprint;

/**
 * Stand-in for the cloud-print client library's service holder (not served anywhere): the
 * signed-in user's service addresses, proxy and token, as the app builds it for its managers.
 */
public class RestService {
    private final String primaryUrl;
    private final String secondaryUrl;
    private final Proxy proxy;
    private final String tokenId;
    private final boolean needsReauthentication;
    private final boolean debuggable;

    public RestService(String primaryUrl, String secondaryUrl, Proxy proxy, String tokenId, boolean needsReauthentication, boolean debuggable) {
        this.primaryUrl = primaryUrl;
        this.secondaryUrl = secondaryUrl;
        this.proxy = proxy;
        this.tokenId = tokenId;
        this.needsReauthentication = needsReauthentication;
        this.debuggable = debuggable;
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public String getSecondaryUrl() {
        return secondaryUrl;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public String getTokenId() {
        return tokenId;
    }

    public boolean isDebuggable() {
        return debuggable;
    }
}
