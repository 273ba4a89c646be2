package com.cymelia.mobileprint.manager;

import android.content.Context;

import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.mobileprint.DeviceInfo2;
import com.cymelia.mobileprint.SiteRecord;
import com.cymelia.mobileprint.utils.AppState;

import cache.CacheDbHelper;
import cache.QueryKey;
import xerox.cloudprint.Proxy;

/**
 * Base of the managers that talk to the public print service: holds the session, the cache and
 * the key of the query being cached.
 */
public class BaseServiceManager {
    protected SiteRecord session;
    protected CacheDbHelper cacheDbHelper;
    protected QueryKey queryKey;

    public BaseServiceManager(SiteRecord session) {
        this.session = session;
        this.cacheDbHelper = AppState.getInstance().getCacheHelper();
    }

    /** The public print service address the user's company set up. */
    public static String getServiceUrl(Context context) {
        return new SecurityHelper(context).getPublicPrintUrl();
    }

    /** The proxy the app is set to use, as the request executor reads it. */
    public static DeviceInfo2 toProxySettings(Proxy proxy) {
        DeviceInfo2 settings = new DeviceInfo2();
        if (proxy != null) {
            settings.setHostname(proxy.getHost());
            settings.setPort(proxy.getPort());
            settings.setUseProxy(proxy.isUseProxy());
        }
        return settings;
    }
}
