/*
 * Base for HTTP requests that stamps each request with two headers. One is an app id header read
 * from the shared static appId; the other is a User-Agent built from the held PrintItem2.
 */
package com.cymelia.mobileprint;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.client.methods.HttpRequestBase;

public class ApiRequest {

    public static String CONTENT_TYPE = "application/json";
    public static String appId = "";
    protected PrintItem2 deviceInfo;

    public ApiRequest(PrintItem2 version){
        this.deviceInfo = version;
    }

    protected void applyHeaders(HttpRequestBase request){
        // The app id is added only when it is non-empty and not already present. User-Agent goes
        // through addHeader, so applying the headers twice yields two copies.
        if(ApiRequest.appId != null && ApiRequest.appId.length() > 0
          && !request.containsHeader("appid")){
            request.addHeader("appid", ApiRequest.appId);
        }
        request.addHeader("User-Agent", buildUserAgent());
    }

    private String buildUserAgent(){
        String manufacturer = deviceInfo.getExtraText();
        int androidVersionCode = deviceInfo.getCode();
        return String.format(Locale.US, "PrintPortal/%s (Android SDK %d) xcc/3.2.3.0", manufacturer, androidVersionCode);
    }

    protected static URI createUri(String uri) throws URISyntaxException {
        return new URI(uri);
    }

}
