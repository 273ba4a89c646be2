/*
 * Builds GET requests for job data under the record's base URL plus "/api/v1/" and turns JSON
 * replies into Receipt, ServiceProfile and PrintOptions objects. Each request method formats a
 * URL, wraps it in an HttpGet and hands it to executeRequest, which adds JSON and User-Email
 * headers and runs a new HttpRequestExecutor. The static parsers are independent of any instance:
 * they take response text and use lenient opt* lookups so missing keys become defaults. They log
 * errors and return null rather than throw.
 */
package com.cymelia.mobileprint;

import android.annotation.SuppressLint;

import com.valmelix.logger.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient extends BaseRestClient {


    public RestClient(ListItem listItem) {
        super(listItem);
    }

    public HttpResponse getJob(URI jobUrl) {
        HttpResponse response = null;
        // jobUrl's string form is appended after one more slash, so a relative URI "Job/7" gives
        // base + "/api/v1//Job/7".
        String requestUrl = String.format("%s%s/%s", record.getBaseUrl(), "/api/v1/", jobUrl.toString());
        try {
            HttpRequestBase request = new HttpGet(buildUri(requestUrl));
            response = executeRequest(requestUrl, request);
        } catch (URISyntaxException e) {
            Logger.printStackTrace(e);
        }
        return response;
    }

    public HttpResponse getJobHistory() {
        HttpResponse response = null;
        // Resolves to base + "/api/v1//Job/History".
        String requestUrl = String.format("%s%s/%s/History", record.getBaseUrl(), "/api/v1/", "Job");
        try {
            HttpRequestBase request = new HttpGet(buildUri(requestUrl));
            response = executeRequest(requestUrl, request);
        } catch (URISyntaxException e) {
            Logger.printStackTrace(e);
        }
        return response;
    }

    public HttpResponse getJobById(String id) {
        HttpResponse response = null;
        // id goes into the query string as given, with no encoding at this step; id "42" gives
        // base + "/api/v1//Job?id=42".
        String requestUrl = String.format("%s%s/%s?id=%s", record.getBaseUrl(), "/api/v1/", "Job", id);
        try {
            HttpRequestBase request = new HttpGet(buildUri(requestUrl));
            response = executeRequest(requestUrl, request);
        } catch (URISyntaxException e) {
            Logger.printStackTrace(e);
        }
        return response;
    }

    private HttpResponse executeRequest(String requestUrl, HttpRequestBase request) {
        // Headers are applied before the try, so an exception from the SiteRecord cast in
        // applyJsonHeaders is not caught by this method or by its callers, which catch only
        // URISyntaxException.
        applyJsonHeaders(request);
        HttpResponse response = null;
        try {
            HttpRequestExecutor requestExecutor = new HttpRequestExecutor(record, requestUrl);
            response = requestExecutor.execute(request);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return response;
    }

    private void applyJsonHeaders(HttpRequestBase request) {
        request.setHeader("Content-Type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        // The cast requires the record passed to the constructor to be a SiteRecord.
        String alias = (((SiteRecord) record).getAlias());

        if (alias != null)
            request.setHeader("User-Email", alias);
    }

    public static List<Receipt> parseJobs(String response) {
        List<Receipt> jobs = null;
        try {
            // Null input returns null without parsing, and text that is not a JSON array is logged
            // and also returns null, so null covers both cases while an empty array gives an empty
            // list.
            if (response != null) {
                jobs = parseJobArray(new JSONArray(response));
            }
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        return jobs;
    }

    private static List<Receipt> parseJobArray(JSONArray deviceArray) {
        List<Receipt> list = new ArrayList<>();
        try {
            for (int i = 0; i < deviceArray.length(); i++) {
                Receipt record = parseJob(deviceArray.getJSONObject(i));
                if (record != null)
                    list.add(record);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            // One bad entry discards the whole list: if any element is not a JSON object,
            // getJSONObject throws and null replaces the entries parsed so far.
            list = null;
        }
        return list;
    }

    private static Receipt parseJob(JSONObject jsonObject) {
        Receipt receipt = null;
        if (jsonObject != null) {
            receipt = new Receipt();
            // optString returns "" for a missing key, so absent fields become empty strings rather
            // than null.
            receipt.setId(jsonObject.optString("ID"));
            receipt.setCode(jsonObject.optString("DocumentId"));
            // JSON keys feed Receipt setters with unrelated names by fixed position, such as
            // SiteId into setStatus and DeviceId into setNote, so both sides must change together.
            receipt.setStatus(jsonObject.optString("SiteId"));
            receipt.setNote(jsonObject.optString("DeviceId"));
            receipt.setType(jsonObject.optString("DocumentName"));
            receipt.setCurrency(jsonObject.optString("Destination"));
            receipt.setPrintedDate(parseDate(jsonObject.optString("ExpirationDate")));
            receipt.setDueDate(parseDate(jsonObject.optString("SubmissionDate")));
            String jobStatus = parseJobStatus(jsonObject);
            // reference gets the JobStatus value nested under SubResourceUris, while notes on the
            // next line gets the top-level JobStatus.
            receipt.setReference(jobStatus);
            receipt.setNotes(jsonObject.optString("JobStatus"));
            // A missing or non-numeric Progress becomes 0 through the explicit default.
            receipt.setAmount(jsonObject.optDouble("Progress", 0));
            receipt.setPaid(jsonObject.optBoolean("HasConfirmationCode"));
        }
        return receipt;
    }

    private static String parseJobStatus(JSONObject jsonObject) {
        String status = null;
        try {
            // getSubResource throws when SubResourceUris is absent or not an object; that is
            // logged and the status stays null while the rest of the receipt is still filled.
            status = getSubResource(jsonObject).optString("JobStatus");
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        return status;
    }

    private static JSONObject getSubResource(JSONObject jsonObject) throws JSONException {
        // Uses getJSONObject, not optJSONObject, so each caller has to catch the JSONException.
        return jsonObject.getJSONObject("SubResourceUris");
    }

    public static ServiceProfile parseServiceProfile(String response) {
        ServiceProfile profile = null;
        try {
            if (response != null) {
                // Delegates to the private JSONObject overload; null input or unparsable text
                // gives null.
                profile = parseServiceProfile(new JSONObject(response));
            }
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        return profile;
    }

    private static ServiceProfile parseServiceProfile(JSONObject jsonObject) {
        ServiceProfile profile = null;
        if (jsonObject != null) {
            profile = new ServiceProfile();
            // As in parseJob, keys reach setters by position with unrelated names, such as
            // ConfirmationCode into setRegion and IsDeleted into setEnabled.
            profile.setName(jsonObject.optString("ID"));
            profile.setRegion(jsonObject.optString("ConfirmationCode"));
            // A missing SubResourceUris object leaves the logo URL null without stopping the other
            // fields.
            profile.setLogoUrl(parseConfirmationCodeUrl(jsonObject));
            profile.setPhone(jsonObject.optString("DocumentId"));
            profile.setEmail(jsonObject.optString("DocumentName"));
            profile.setExpiryDate(parseDate(jsonObject.optString("ExpirationDate")));
            profile.setEnabled(jsonObject.optBoolean("IsDeleted"));
            profile.setVisible(jsonObject.optBoolean("IsPickupReady"));
            profile.setCreatedDate(parseDate(jsonObject.optString("PickupDate")));
            profile.setDescription(jsonObject.optString("SiteId"));
            profile.setWebsite(jsonObject.optString("SpecialInstructions"));
            profile.setAddress(jsonObject.optString("UserId"));
            profile.setLogoName(jsonObject.optString("Status"));
            profile.setActive(jsonObject.optBoolean("Completed"));
            profile.setPrimary(jsonObject.optBoolean("Failed"));
            profile.setLastSync(parseDate(jsonObject.optString("CreatedDate")));
            profile.setSecret(jsonObject.optString("ProviderInformation"));
            // The explicit "" default matches what optString returns anyway for a missing key.
            profile.setToken(jsonObject.optString("Destination", ""));
        }
        return profile;
    }

    private static String parseConfirmationCodeUrl(JSONObject jsonObject) {
        String url = null;
        try {
            url = getSubResource(jsonObject).optString("ConfirmationCodeURL");
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        return url;
    }

    /**
     * A null or empty string returns null without logging; text that does not fit the pattern is
     * logged and also returns null.
     */
    @SuppressLint("SimpleDateFormat")
    private static Date parseDate(String optString) {
        // 2016-01-20T14:00:00.000
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // A new formatter per call keeps it unshared, as SimpleDateFormat is not thread-safe; with
        // GMT fixed, "2020-05-01T08:15:00.000" means 08:15 UTC whatever the device's zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Lenient mode rolls out-of-range fields over instead of failing, so a month of 13 becomes
        // January of the next year.
        sdf.setLenient(true);

        Date date = null;

        try {
            if (optString != null && optString.length() > 0)
                date = sdf.parse(optString);
        } catch (ParseException e) {
            Logger.printStackTrace(e);
        }

        return date;
    }

    public static PrintOptions parsePrintOptions(String response) {
        PrintOptions options = null;
        try {
            // There is no null check on response here, and only JSONException is caught; when the
            // text does not parse, options is still unassigned, so the method logs and returns
            // null.
            JSONObject jsonObject = new JSONObject(response);
            // JobId goes to the constructor; the remaining keys map to setters by position, such
            // as ConfirmationCode into setPaperSize.
            options = new PrintOptions(jsonObject.optString("JobId"));
            options.setPaperSize(jsonObject.optString("ConfirmationCode"));
            options.setMedia(jsonObject.optString("Status"));
            options.setDuplex(jsonObject.optBoolean("Completed"));
            options.setCollate(jsonObject.optBoolean("Failed"));
            options.setStartTime(parseDate(jsonObject.optString("CreatedDate")));
            options.setEndTime(parseDate(jsonObject.optString("ModifiedDate")));
            options.setGrayscale(jsonObject.optBoolean("IsDeleted"));
            // Without a default, optDouble gives NaN when Progress is missing, unlike the 0 used
            // in parseJob.
            options.setScale(jsonObject.optDouble("Progress"));
            options.setOrientation(jsonObject.optString("DocumentId"));
            options.setDeadline(parseDate(jsonObject.optString("ExpirationDate")));
            options.setComment(jsonObject.optString("ProviderTypeId"));
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        return options;
    }

}
