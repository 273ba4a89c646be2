package com.cymelia.mobileprint;

import com.cymelia.XrxSecurity.views.DynamicItem;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.valmelix.logger.Logger;

public class JsonHttpHelper {

    public static JSONArray toJsonArray(List<DynamicItem> list){
        JSONArray result = null;
        // A null list yields null rather than an empty array. Null items and items whose
        // conversion fails are skipped, so three items with one null give an array of two.
        if(list != null){
            result = new JSONArray();
            for(int i=0; i<list.size(); i++){
                DynamicItem item = list.get(i);
                if(item!=null){
                    JSONObject json = toJsonItem(item);
                    if(json!=null){
                        result.put(json);
                    }
                }
            }
        }
        return result;
    }

    private static JSONObject toJsonItem(DynamicItem item){
        JSONObject json = null;
        if(item!=null){
            try {
                json = new JSONObject();
                json.put("Key", item.getDictionaryName());
                // org.json removes a key whose value is null, so an item without a value produces
                // an object with only "Key".
                json.put("Value", item.getDictionaryValue());
            }
            catch(Exception e){
                Logger.printStackTrace(e);
                json = null;
            }
        }
        return json;
    }
    
    public static boolean hasAllRequiredValues(List<DynamicItem> data){
        boolean hasValues = true;
        // An empty list counts as complete, but the list itself must not be null. The loop stops
        // at the first required item whose value is null or empty.
        for(int i=0; i < data.size(); i++){
            DynamicItem item = data.get(i);
            if(item.isRequired() && isEmptyValue(item)){
                hasValues = false;
                break;
            }
        }
        return hasValues;
    }
    
    public static boolean isEmptyValue(DynamicItem item){
        String value = item.getDictionaryValue();
        return value==null || value.length()==0;
    }

    public static String readResponseBody(HttpResponse response){
        String result = null;
        if(response!=null && response.getEntity()!=null){
            try {
                final HttpEntity entity = response.getEntity();
                result = EntityUtils.toString(entity, "UTF-8");
                // The body is decoded as UTF-8 before the entity is consumed. Any failure is
                // logged and null is returned.
                entity.consumeContent();
            }
            catch(Exception e){
                Logger.printStackTrace(e);
            }
        }
        return result;
    }

    public static boolean isFailure(SiteSearchResult value){
        // Only exactly 200 counts as success, so 201 or 204 are failures too.
        return value==null || value.getStatusCode()!=200;
    }

    public static SiteSearchResult wrapResponse(HttpResponse response){
        SiteSearchResult result = null;
        if(response!=null){
            int statusCode = response.getStatusLine().getStatusCode();
            String responseBody = readResponseBody(response);
            result = new SiteSearchResult(statusCode, responseBody);
        }
        return result;
    }

    public static SiteSearchResult toDownloadResult(HttpResponse response) throws IOException {
        SiteSearchResult result = null;
        if(response!=null){
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode==200 && response.getEntity()!=null){
                // On success the content stream is handed over unread and unclosed, so the caller
                // owns it. Any other status has its body read as text.
                result = new SiteSearchResult(statusCode, new BufferedInputStream(response.getEntity().getContent()));
            } else {
                result = new SiteSearchResult(statusCode, readResponseBody(response));
            }
        }
        return result;
    }

    // -2 marks a response without error fields, -1 a missing response
    public static ServiceError toErrorInfo(SiteSearchResult result){
        ServiceError info = null;
        if(result!=null){
            JSONObject errorBody = parseErrorObject(result.getBody());
            int statusCode = result.getStatusCode();
            if(errorBody!=null){
                String detail = errorBody.optString("Detail");
                String xrxErrorCode = errorBody.optString("XrxErrorCode");
                // optString returns an empty string for a missing field, so a body with only
                // Detail gives an empty error code.
                info = new ServiceError(statusCode, detail, xrxErrorCode);
            } else {
                // The raw body is kept as the detail and the real status is dropped. For example,
                // a 500 response with an HTML page becomes code -2 with that page text.
                String detail = result.getBody();
                info = new ServiceError(-2, detail, null);
            }
        } else {
            info = new ServiceError(-1, null, null);
        }
        return info;
    }

    public static JSONObject parseErrorObject(String value){
        JSONObject result =null;
        if(value!=null){
            try {
                JSONObject json = new JSONObject(value);
                // Valid JSON lacking both Detail and XrxErrorCode yields null. Unparsable text
                // also yields null and is logged.
                if(json.has("Detail") || json.has("XrxErrorCode")) result = json;
            }
            catch(Exception e){
                Logger.printStackTrace(e);
            }
        }
        return result;
    }

}
