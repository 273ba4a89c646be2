package com.cymelia.ippclient.http;

import java.net.ProxySelector;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.protocol.HttpContext;

/**
 * A proxy route planner that is used by default
 *
 * It always connects directly to the target host.
 */

public class DefaultProxyRoutePlanner extends ProxySelectorRoutePlanner {

    /**
     * constructor
     *
     * @param coreSchemeRegistry scheme registry
     * @param default_proxy_selector proxy selector
     */
    public DefaultProxyRoutePlanner(SchemeRegistry coreSchemeRegistry,
                                    ProxySelector default_proxy_selector) {
        super(coreSchemeRegistry, default_proxy_selector);

    }

    /**
     * We override the following methods and get rid of the proxy
     * address in the route planner
     *
     */

    @Override
    public HttpHost determineProxy(HttpHost target, HttpRequest request,
                                   HttpContext context) {
        // Returning the target itself as the proxy means no separate proxy hop is planned.
        return target;
    }

    @Override
    public HttpRoute determineRoute(HttpHost target, HttpRequest request,
                                    HttpContext context) {
        // A single-argument HttpRoute is a direct route, so the ProxySelector given to the
        // constructor never changes where requests go.
        return new HttpRoute(target);
    }
}
