/*
 * Finds sites within a range of a location by posting LocationSearchParams as JSON to the
 * searchsitesinrange endpoint, logging any exception and returning null. The URL is built before
 * the try, so the config must not be null.
 */
package com.cymelia.mobileprint;

import android.location.Location;

import com.valmelix.logger.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class SiteApi extends BaseRequest {
    
    public SiteApi(PrinterListItem config) {
        super(config);
    }
    
    public HttpResponse searchSitesNearby(Location position, Integer rangeOfInterest, DistanceUnit unit) {
        String url = String.format("%s%s/Site/searchsitesinrange", SCHEME_PREFIX, config.getBaseUrl());
        HttpResponse result = null;
        
        try {
            HttpPost post = new HttpPost(toUri(url));
            post.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
            post.setHeader(ACCEPT_HEADER, JSON_MIME);
            // Same parameters as DeviceApi.searchDevicesNearby: fixed 1, the range, the unit, the
            // position, then 0 and 200.
            LocationSearchParams searchParams = new LocationSearchParams(1, rangeOfInterest, unit, position, 0, 200);
            post.setEntity(toStringEntity(searchParams.toJsonString()));
    
            result = new HttpRequestExecutor(config, url).execute(post);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return result;
    }
}
