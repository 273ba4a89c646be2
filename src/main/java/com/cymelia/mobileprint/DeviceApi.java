/*
 * Wraps the device endpoints of the print server: favourites, lookup by id or by site, adding and
 * removing favourites, text and location searches, PIN unlock checks, unlocking and status. Every
 * method builds its URL from SCHEME_PREFIX, the base URL of the session given to the constructor
 * and an endpoint path, sets JSON headers, and sends the request through a new
 * HttpRequestExecutor. Most use POST, some with a JSON body, while canUnlockWithPin and
 * getDeviceStatus use GET. Every method except executeGet catches and logs any exception and
 * returns null instead of a response.
 */
package com.cymelia.mobileprint;

import android.location.Location;

import com.valmelix.logger.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class DeviceApi extends BaseRequest {
    
    /**
     * Every URL is built before its try block, so a null session makes these methods throw instead
     * of returning null.
     */
    public DeviceApi(PrinterListItem session) {
        super(session);
    }
    
    public HttpResponse getFavorites() {
        String url = String.format("%s%s/Device/favorites",
                SCHEME_PREFIX,
                config.getBaseUrl());
        
        HttpResponse result = null;
        
        try {
            HttpPost post = new HttpPost(toUri(url));
            post.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
            post.setHeader(ACCEPT_HEADER, JSON_MIME);
            // The body is PagingParams(0, 200) serialized to JSON, and getDevicesBySite sends the
            // same numbers through PageListRequest.
            post.setEntity(toStringEntity(new PagingParams(0, 200).toJsonString()));
            result = new HttpRequestExecutor(config, url).execute(post);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        
        return result;
    }
    
    public HttpResponse getDeviceById(String deviceId) {
        // String.format puts the id straight into the path before toUri converts the string.
        String url = String.format("%s%s/Device/getbyid/%s",
                SCHEME_PREFIX,
                config.getBaseUrl(), deviceId);
        
        HttpResponse result = null;
        
        try {
            HttpPost post = new HttpPost(toUri(url));
            post.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
            post.setHeader(ACCEPT_HEADER, JSON_MIME);
            // Sent as a POST with JSON headers but no body.
            result = new HttpRequestExecutor(config, url).execute(post);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        
        return result;
    }
    
    public HttpResponse getDevicesBySite(String siteId) {
        String url = String.format("%s%s/Device/getdevicesbysite/%s",
                SCHEME_PREFIX,
                config.getBaseUrl(), siteId);
        
        HttpResponse result = null;
        
        try {
            HttpPost post = new HttpPost(toUri(url));
            post.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
            post.setHeader(ACCEPT_HEADER, JSON_MIME);
            post.setEntity(toStringEntity(new PageListRequest(0, 200).toJsonString()));
            result = new HttpRequestExecutor(config, url).execute(post);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        
        return result;
    }
    
    /**
     * addFavorite and deleteFavorite differ only in the endpoint path, and both POST with no body.
     */
    public HttpResponse addFavorite(String printerId) {
        String url = String.format("%s%s/Device/addFavorite/%s",
                SCHEME_PREFIX,
                config.getBaseUrl(),
                printerId);
                
        HttpResponse response = null;
        
        try {
            HttpPost post = new HttpPost(toUri(url));
            post.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
            post.setHeader(ACCEPT_HEADER, JSON_MIME);
            response = new HttpRequestExecutor(config, url).execute(post);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return response;
    }
    
    public HttpResponse deleteFavorite(String printerId) {
        String url = String.format("%s%s/Device/deletefavorite/%s",
                SCHEME_PREFIX,
                config.getBaseUrl(),
                printerId);
                
        HttpResponse response = null;
        
        try {
            HttpPost post = new HttpPost(toUri(url));
            post.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
            post.setHeader(ACCEPT_HEADER, JSON_MIME);
            response = new HttpRequestExecutor(config, url).execute(post);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return response;
    }
    
    public HttpResponse searchDevicesByQuery(String query, Integer maxResults) {
        // Same searchdevicesinrange endpoint as searchDevicesNearby, but the body carries the
        // query text as search terms instead of a location.
        String url = String.format("%s%s/Device/searchdevicesinrange", SCHEME_PREFIX, config.getBaseUrl());
        HttpResponse result = null;
        
        try {
            HttpPost post = new HttpPost(toUri(url));
            post.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
            post.setHeader(ACCEPT_HEADER, JSON_MIME);
            
            // maxResults is the second constructor argument, and the last two arguments repeat the
            // 0 and 200 used by the other paged requests.
            PagedSearchRequest searchRequest = new PagedSearchRequest(1, maxResults, 0, null, 0, 200);
            searchRequest.setSearchTerms(query);
            post.setEntity(toStringEntity(searchRequest.toJsonString()));
    
            result = new HttpRequestExecutor(config, url).execute(post);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return result;
    }

    public HttpResponse canUnlockWithPin(String pin) {
        // The value is added to the query string as the pin parameter and sent as a GET through
        // executeGet, whose exceptions are logged here and give null.
        String url = String.format("%s%s/device/canunlockwithpin?pin=%s", SCHEME_PREFIX, config.getBaseUrl(), pin);

        HttpResponse result = null;

        try {
            result = executeGet(url);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return result;
    }

    public HttpResponse unlockDevice(String pin, String uri) {
        // The pin goes both into the query string and, together with uri, into the
        // DeviceCredentials JSON body.
        String url = String.format("%s%s/device/unlock?pin=%s", SCHEME_PREFIX, config.getBaseUrl(), pin);

        HttpResponse result = null;

        try {
            HttpPost post = new HttpPost(toUri(url));
            post.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
            post.setHeader(ACCEPT_HEADER, JSON_MIME);

            post.setEntity(toStringEntity(new DeviceCredentials(pin, uri).toJsonString()));

            result = new HttpRequestExecutor(config, url).execute(post);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return result;
    }

    /**
     * Shared GET helper that sets the same JSON headers as the POSTs and lets any exception reach
     * its caller, because it is public and has no catch.
     */
    public HttpResponse executeGet(String url) throws Exception {
        HttpGet httpGet = new HttpGet(toUri(url));
        httpGet.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
        httpGet.setHeader(ACCEPT_HEADER, JSON_MIME);

        return new HttpRequestExecutor(config, url).execute(httpGet);
    }

    public HttpResponse getDeviceStatus(String deviceId) {
        // For id 42, the path ends in /Device/42/Status, sent as a GET.
        String url = String.format("%s%s/Device/%s/Status", SCHEME_PREFIX, config.getBaseUrl(), deviceId);
        HttpResponse result = null;

        try {
            HttpGet get = new HttpGet(toUri(url));
            get.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
            get.setHeader(ACCEPT_HEADER, JSON_MIME);

            result = new HttpRequestExecutor(config, url).execute(get);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return result;
    }
    
    public HttpResponse searchDevicesNearby(Location position, Integer rangeOfInterest, DistanceUnit unit) {
        String url = String.format("%s%s/Device/searchdevicesinrange", SCHEME_PREFIX, config.getBaseUrl());
        HttpResponse result = null;
        
        try {
            HttpPost post = new HttpPost(toUri(url));
            post.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
            post.setHeader(ACCEPT_HEADER, JSON_MIME);
            // The body carries the position, range and distance unit, and
            // SiteApi.searchSitesNearby builds the same LocationSearchParams for the site
            // endpoint.
            LocationSearchParams searchParams = new LocationSearchParams(1, rangeOfInterest, unit, position, 0, 200);
            post.setEntity(toStringEntity(searchParams.toJsonString()));
    
            result = new HttpRequestExecutor(config, url).execute(post);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        return result;
    }
    
}
