/*
 * Turns a configuration JSON string into SupportInfo and ServerUrls objects: each public parse
 * method reads the root object, takes its named section and hands it to a private reader that
 * copies known keys into setters.
 */
package com.cymelia.mobileprint;

import com.valmelix.logger.Logger;

import org.json.JSONObject;

/**
 * Parses data to and from JSON formatted data.
 */
public class InfoParser
{
    /**
     * Returns null for null input, for JSON that fails to parse (the exception is logged), or when
     * there is no SupportInfo object.
     */
    public static SupportInfo parseSupportInfo(String json)
    {
        SupportInfo supportInfo = null;
        if (json != null)
        {
            try
            {
                JSONObject rootObject = new JSONObject(json);
                // optJSONObject yields null when the key is missing or its value is not an object,
                // and readSupportInfo then returns null.
                JSONObject supportObject = rootObject.optJSONObject("SupportInfo");
                supportInfo = readSupportInfo(supportObject);
            }
            catch (Exception e)
            {
                Logger.printStackTrace(e);
            }
        }

        return supportInfo;
    }

    private static SupportInfo readSupportInfo(JSONObject obj)
    {
        SupportInfo supportInfo = null;
        if (obj != null)
        {
            supportInfo = new SupportInfo();

            // isNull is true for a missing key or a JSON null, so such fields stay null instead of
            // becoming text, while optString turns other values into strings; for
            // {"Email":"a","Phone":null} only email is set.
            if (obj.isNull("Email") == false)
                supportInfo.setEmail(obj.optString("Email"));

            if (obj.isNull("Feedback") == false)
                supportInfo.setFeedback(obj.optString("Feedback"));

            if (obj.isNull("FAQ") == false)
                supportInfo.setFaq(obj.optString("FAQ"));

            if (obj.isNull("Help") == false)
                supportInfo.setHelp(obj.optString("Help"));

            if (obj.isNull("CompanyName") == false)
                supportInfo.setCompanyName(obj.optString("CompanyName"));

            if (obj.isNull("Phone") == false)
                supportInfo.setPhone(obj.optString("Phone"));

            if (obj.isNull("Version") == false)
                supportInfo.setVersion(obj.optString("Version"));

            if (obj.isNull("Contact") == false)
                supportInfo.setContact(obj.optString("Contact"));
        }

        return supportInfo;
    }

    /**
     * Follows the same null rules as parseSupportInfo, applied to the ServersInfo section.
     */
    public static ServerUrls parseServersInfo(String json)
    {
        ServerUrls serversInfo = null;

        if (json != null)
        {
            try
            {
                JSONObject rootObject = new JSONObject(json);
                JSONObject supportObject = rootObject.optJSONObject("ServersInfo");
                serversInfo = readServersInfo(supportObject);
            }
            catch (Exception e)
            {
                Logger.printStackTrace(e);
            }
        }

        return serversInfo;
    }

    private static ServerUrls readServersInfo(JSONObject obj)
    {
        ServerUrls serversInfo = null;
        if (obj != null)
        {
            serversInfo = new ServerUrls();

            // Keys map to setters: MobilePrintCloudURL to cloudUrl, PublicPrintURL to
            // publicPrintUrl, PushNotificationsURL to pushNotificationsUrl.
            if (obj.isNull("MobilePrintCloudURL") == false)
                serversInfo.setCloudUrl(obj.optString("MobilePrintCloudURL"));

            if (obj.isNull("PublicPrintURL") == false)
                serversInfo.setPublicPrintUrl(obj.optString("PublicPrintURL"));

            if (obj.isNull("PushNotificationsURL") == false)
                serversInfo.setPushNotificationsUrl(obj.optString("PushNotificationsURL"));
        }

        return serversInfo;
    }
}
