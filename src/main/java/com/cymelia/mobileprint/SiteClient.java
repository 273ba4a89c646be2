/*
 * Works with the Sites endpoints under the record's base URL plus "/api/v1/": searching by
 * location, name or remote id, fetching one site or the favorites list, adding or removing a
 * favorite, and acknowledging a EULA. Each request method builds a URL string, attaches JSON and
 * optional User-Email headers, runs it through a new HttpRequestExecutor and returns the raw
 * response, or null after logging any exception. Static parsers turn the JSON replies into
 * PrintProvider and ProviderProfile objects, the profile carrying lists of PrintQuota and Charge
 * entries.
 */
package com.cymelia.mobileprint;

import android.location.Location;

import com.valmelix.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteClient extends BaseRestClient {

    /**
     * Declared as Object but only used as a %s argument, so only its string value matters.
     */
    private static final Object FAVORITES_PATH = "Sites/Favorites";

    public static List<PrintProvider> parseSites(String response) {
        List<PrintProvider> sites = null;
        try {
            // Null input gives null, text that is not a JSON array is logged and gives null too,
            // and an empty array gives an empty list.
            if (response != null) {
                sites = parseSiteArray(new JSONArray(response));
            }
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        return sites;
    }

    private static List<PrintProvider> parseSiteArray(JSONArray deviceArray) {
        List<PrintProvider> list = new ArrayList<>();
        try {
            for (int i = 0; i < deviceArray.length(); i++) {
                PrintProvider record = parseSite(deviceArray.getJSONObject(i));
                if (record != null)
                    list.add(record);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            // Any failing element, such as a non-object entry, turns the whole result into null.
            list = null;
        }
        return list;
    }

    public static PrintProvider parseSite(JSONObject jsonObject) {
        PrintProvider deviceRecord = null;
        if (jsonObject != null) {
            deviceRecord = new PrintProvider();
            deviceRecord.setId(jsonObject.optString("ID"));
            String name = jsonObject.optString("SiteName");
            // Android's org.json optString yields the text "null" for a JSON null value, which is
            // turned into an empty name; the check ignores case, so a name spelled "NULL" is
            // blanked as well.
            deviceRecord.setName(name.equalsIgnoreCase("null") ? "" : name);
            deviceRecord.setDescription(jsonObject.optString("SiteType"));
            // Fields land in setters by position with differing names, such as ProviderId into
            // setContactEmail and Address2 into setCity.
            deviceRecord.setContactEmail(jsonObject.optString("ProviderId"));
            deviceRecord.setSupportPhone(jsonObject.optString("ProviderName"));
            deviceRecord.setLogoUrl(jsonObject.optString("ProviderLogoUrl"));
            deviceRecord.setAddress(jsonObject.optString("Address"));
            deviceRecord.setCity(jsonObject.optString("Address2"));
            deviceRecord.setCountry(jsonObject.optString("Address3"));
            deviceRecord.setRegion(jsonObject.optString("City"));
            deviceRecord.setPostcode(jsonObject.optString("StateProvince"));
            deviceRecord.setPhone(jsonObject.optString("PostalCode"));
            deviceRecord.setFax(jsonObject.optString("PhoneNumber"));
            deviceRecord.setWebsite(jsonObject.optString("CurrencySymbol"));
            // optDouble without a default gives NaN when a coordinate is missing.
            deviceRecord.setLatitude(jsonObject.optDouble("Latitude"));
            deviceRecord.setLongitude(jsonObject.optDouble("Longitude"));
            deviceRecord.setEnabled(jsonObject.optBoolean("IsFavorite"));
        }
        return deviceRecord;
    }


    public static ProviderProfile parseProvider(String response) {
        ProviderProfile profile = null;
        try {
            // Null input returns null; unparsable text is logged and also returns null.
            if (response != null) {
                JSONObject jsonObject = new JSONObject(response);
                profile = parseProviderProfile(jsonObject);
            }
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        return profile;
    }

    public static ProviderProfile parseProviderProfile(JSONObject jsonObject) {
        ProviderProfile record = null;
        if (jsonObject != null) {
            record = new ProviderProfile();
            record.setId(jsonObject.optString("ID"));
            String name = jsonObject.optString("Name");
            record.setName(name.equalsIgnoreCase("null") ? "" : name);
            record.setDescription(jsonObject.optString("SiteType"));
            record.setEnabled(jsonObject.optBoolean("IsFavorite"));
            record.setContactEmail(jsonObject.optString("ProviderId"));
            record.setSupportPhone(jsonObject.optString("ProviderName"));
            record.setLogoUrl(jsonObject.optString("ProviderLogoUrl"));
            record.setAddress(jsonObject.optString("Address"));
            // The positional mapping differs from parseSite: here City goes to setCity,
            // StateProvince to setCountry and PostalCode to setRegion.
            record.setCity(jsonObject.optString("City"));
            record.setCountry(jsonObject.optString("StateProvince"));
            record.setRegion(jsonObject.optString("PostalCode"));
            record.setPostcode(jsonObject.optString("PhoneNumber"));
            record.setPhone(jsonObject.optString("CurrencySymbol"));
            record.setLatitude(jsonObject.optDouble("Latitude"));
            record.setLongitude(jsonObject.optDouble("Longitude"));

            // optJSONArray returns null for a missing or non-array key; the list parser then
            // throws a NullPointerException on length(), logs it and returns null, so a profile
            // can hold null quotas, services or charges.
            JSONArray hours = jsonObject.optJSONArray("Hours");
            record.setQuotas(parseHours(hours));
            JSONArray capabilities = jsonObject.optJSONArray("Capabilities");
            // Capabilities and Pricing are both read as Charge entries by parsers with identical
            // bodies.
            record.setServices(parseCapabilities(capabilities));
            JSONArray pricing = jsonObject.optJSONArray("Pricing");
            record.setCharges(parsePricing(pricing));

            // optString returns the nested SubResourceUris object as JSON text, which extractEula
            // parses again; a missing key yields "" and so a null result.
            record.setNotes(extractEula(jsonObject.optString("SubResourceUris")));

        }
        return record;
    }

    private static String extractEula(String optString) {
        String eula = null;
        try {
            // Empty or non-object text throws JSONException here, which is logged and leaves the
            // result null.
            JSONObject jsonObject = new JSONObject(optString);
            eula = jsonObject.optString("EULA");
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        return eula;
    }

    private static List<PrintQuota> parseHours(JSONArray deviceArray) {
        List<PrintQuota> list = new ArrayList<>();
        try {
            for (int i = 0; i < deviceArray.length(); i++) {
                JSONObject jsonObject = deviceArray.getJSONObject(i);
                // DayStart and DayEnd default to 0 when absent; Open and Close must be
                // colon-separated hour, minute and second or parseTime throws and the whole list
                // becomes null.
                PrintQuota record = new PrintQuota(jsonObject.optInt("DayStart"), jsonObject.optInt("DayEnd"), parseTime(jsonObject.optString("Open")), parseTime(jsonObject.optString("Close")));
                list.add(record);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            list = null;
        }
        return list;
    }

    private static List<Charge> parseCapabilities(JSONArray deviceArray) {
        List<Charge> list = new ArrayList<>();
        try {
            for (int i = 0; i < deviceArray.length(); i++) {
                JSONObject jsonObject = deviceArray.getJSONObject(i);
                // A missing Price becomes NaN; Name and DisplayName become "".
                Charge record = new Charge(jsonObject.optDouble("Price"), jsonObject.optString("Name"), jsonObject.optString("DisplayName"));
                list.add(record);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            list = null;
        }
        return list;
    }

    private static List<Charge> parsePricing(JSONArray deviceArray) {
        List<Charge> list = new ArrayList<>();
        try {
            for (int i = 0; i < deviceArray.length(); i++) {
                JSONObject jsonObject = deviceArray.getJSONObject(i);
                Charge record = new Charge(jsonObject.optDouble("Price"), jsonObject.optString("Name"), jsonObject.optString("DisplayName"));
                list.add(record);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            list = null;
        }
        return list;
    }

    // Parses "HH:mm:ss" into today's date at that time
    private static Date parseTime(String field) {
        // Starts from the current moment, so the result is today in the device's zone and keeps
        // the current milliseconds; "09:30:00" gives today 09:30:00 plus whatever millisecond it
        // is now.
        Calendar calendar = Calendar.getInstance();
        // Fewer than three parts throw: "" gives NumberFormatException and "09:30" gives
        // ArrayIndexOutOfBoundsException on nums[2], which the callers' catch turns into a null
        // list.
        String[] nums = field.split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(nums[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(nums[1]));
        calendar.set(Calendar.SECOND, Integer.parseInt(nums[2]));
        return calendar.getTime();
    }

    public SiteClient(ListItem listItem) {
        super(listItem);
    }

    /**
     * The UnsupportedEncodingException from the StringEntity constructor is not caught here and is
     * declared instead.
     */
    public HttpResponse addFavorite(String id) throws UnsupportedEncodingException {
        HttpPut request = new HttpPut();
        // The body is fixed text, not JSON, although the JSON content type is set later; the site
        // is identified only by the id in the path.
        HttpEntity entity = new StringEntity("this is to make you happy Alex!", "UTF-8");
        request.setEntity(entity);
        // Uses the singular "Sites/Favorite" path, unlike FAVORITES_PATH which lists favorites.
        return executeSiteRequest(request, "Sites/Favorite", id);
    }

    public HttpResponse removeFavorite(String id) {
        // Same path as addFavorite, sent as a DELETE with no body.
        HttpDelete request = new HttpDelete();
        return executeSiteRequest(request, "Sites/Favorite", id);
    }

    private HttpResponse executeSiteRequest(HttpRequestBase request, String post, String id) {
        // For id "42" the URL becomes base + "/api/v1//Sites/Favorite/42".
        String requestUrl = String.format("%s%s/%s/%s", record.getBaseUrl(), "/api/v1/", post, id);
        HttpResponse response = null;
        try {
            // The request was created without a URI, so it is set here before the headers; a bad
            // URL is caught below and yields null.
            request.setURI(buildUri(requestUrl));
            applyJsonHeaders(request);
            HttpRequestExecutor executor = new HttpRequestExecutor(record, requestUrl);
            response = executor.execute(request);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return response;
    }

    public HttpResponse getSite(String id, String filterDeleted) {
        // Both id and filterDeleted are inserted as given, with no encoding at this step.
        String requestUrl = String.format("%s%s/%s?id=%s&filterDeleted=%s", record.getBaseUrl(), "/api/v1/", "Sites", id, filterDeleted);
        HttpResponse response = null;
        try {
            HttpRequestBase request = new HttpGet(buildUri(requestUrl));
            applyJsonHeaders(request);
            HttpRequestExecutor executor = new HttpRequestExecutor(record, requestUrl);
            response = executor.execute(request);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return response;
    }

    public HttpResponse searchNearby(Location location, Integer radius, DistanceUnit unitType) {
        // Locale.ENGLISH keeps '.' as the decimal separator and %f writes six decimals, so
        // longitude -0.1278 becomes "-0.127800"; values are not encoded at this step.
        String query = String.format(Locale.ENGLISH, "%s=%f&%s=%f&%s=%d&%s=%s", "longitude", location.getLongitude(), "latitude", location.getLatitude(), "range", radius, "distanceUnit", unitType.toString());
        return executeSearch(query);
    }

    public HttpResponse searchNearbyByProvider(Location location, Integer radius, DistanceUnit unitType, String providerId) {
        // Same query as searchNearby with providerId appended as given.
        String query = String.format(Locale.ENGLISH, "%s=%f&%s=%f&%s=%d&%s=%s&%s=%s", "longitude", location.getLongitude(), "latitude", location.getLatitude(), "range", radius, "distanceUnit", unitType.toString(), "providerId", providerId);
        return executeSearch(query);
    }

    private HttpResponse executeSearch(String query) {
        // The prepared query text follows "?" after the Sites/Search path.
        String requestUrl = String.format("%s%s/%s?%s", record.getBaseUrl(), "/api/v1/", "Sites/Search", query);
        HttpResponse response = null;
        try {
            HttpRequestBase httpGet = new HttpGet(buildUri(requestUrl));
            applyJsonHeaders(httpGet);
            HttpRequestExecutor executor = new HttpRequestExecutor(record, requestUrl);
            response = executor.execute(httpGet);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return response;
    }

    public HttpResponse searchByName(Location location, String searchTerm) {
        // searchTerm goes into the filter parameter unencoded, so spaces or '&' in it reach
        // buildUri as they are.
        String query = String.format(Locale.ENGLISH, "%s=%f&%s=%f&%s=%s", "longitude", location.getLongitude(), "latitude", location.getLatitude(), "filter", searchTerm);
        return executeSearchByName(query);
    }

    private HttpResponse executeSearchByName(String query) {
        // Same pattern as executeSearch, only against the Sites/SearchByName path.
        String requestUrl = String.format("%s%s/%s?%s", record.getBaseUrl(), "/api/v1/", "Sites/SearchByName", query);
        HttpResponse response = null;
        try {
            HttpRequestBase httpGet = new HttpGet(buildUri(requestUrl));
            applyJsonHeaders(httpGet);
            HttpRequestExecutor executor = new HttpRequestExecutor(record, requestUrl);
            response = executor.execute(httpGet);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return response;
    }

    public HttpResponse getFavorites() {
        // Resolves to base + "/api/v1//Sites/Favorites".
        String requestUrl = String.format("%s%s/%s", record.getBaseUrl(), "/api/v1/", FAVORITES_PATH);
        HttpResponse response = null;
        try {
            HttpRequestBase httpGet = new HttpGet(buildUri(requestUrl));
            applyJsonHeaders(httpGet);
            HttpRequestExecutor executor = new HttpRequestExecutor(record, requestUrl);
            response = executor.execute(httpGet);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return response;
    }

    private void applyJsonHeaders(HttpRequestBase request) {
        request.setHeader("Content-Type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        // Every caller in this class runs this inside its try, so a record that is not a
        // SiteRecord ends in a logged exception and a null response.
        String userEmail = (((SiteRecord) record).getAlias());
        if (userEmail != null)
            request.setHeader("User-Email", userEmail);
    }

    /**
     * Only acknowledgeEula adds these. All other requests here carry just the JSON headers and
     * User-Email.
     */
    private void applyAuthHeaders(HttpRequestBase request) {
        // Both values come from the record; setHeader replaces any earlier header with the same
        // name.
        request.setHeader("XrxAuth", record.getAuthToken());
        request.setHeader("appid", record.getAppId());
    }

    public HttpResponse acknowledgeEula(String id) {
        // id forms the whole path after "/api/v1/", so it must be a relative path the server
        // accepts rather than a bare identifier; the PUT carries no body.
        String requestUrl = String.format("%s%s/%s", record.getBaseUrl(), "/api/v1/", id);
        HttpResponse response = null;
        try {
            HttpPut httpPut = new HttpPut(buildUri(requestUrl));
            applyJsonHeaders(httpPut);
            applyAuthHeaders(httpPut);
            HttpRequestExecutor executor = new HttpRequestExecutor(record, requestUrl);
            response = executor.execute(httpPut);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return response;
    }

    public HttpResponse searchByRemoteId(String id) {
        // remoteId is inserted into the query string as given.
        String requestUrl = String.format("%s%s/%s?remoteId=%s", record.getBaseUrl(), "/api/v1/", "Sites/SearchByRemoteId", id);
        HttpResponse response = null;
        try {
            HttpRequestBase request = new HttpGet(buildUri(requestUrl));
            applyJsonHeaders(request);
            HttpRequestExecutor executor = new HttpRequestExecutor(record, requestUrl);
            response = executor.execute(request);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return response;
    }
}
