/*
 * Task listener for a lookup that ends in server URLs or support info.
 */
package com.cymelia.mobileprint;

public interface ProxyListener extends TaskListener2 {
    public void onFailure(SupportInfo supportInfo);
    public void onProxyReceived(ServerUrls urls);
}
