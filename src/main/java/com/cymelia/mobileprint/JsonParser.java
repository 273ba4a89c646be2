/*
 * Builds the app's model objects from server JSON. parseLoginInfo fills a UserProfile, descending
 * through parseParamGroups, parseParamGroup, parseParams and parseParam for its UI parameter tree
 * and through parsePasswordReset for the reset link. parseToken fills an AccountInfo and converts
 * its dates with parseDate. Missing fields take org.json defaults (empty strings, false, 0) unless
 * a field is given its own default below.
 */
package com.cymelia.mobileprint;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valmelix.logger.Logger;

public class JsonParser {

    public static UserProfile parseLoginInfo(String value){
        UserProfile info = null;
        if(value!=null){
            try {
                // Malformed JSON is logged and gives null, just as a null string does.
                info=parseLoginInfo(new JSONObject(value));
            }
            catch(JSONException e){
                Logger.printStackTrace(e);
            }
        }
        return info;
    }

    public static UserProfile parseLoginInfo(JSONObject json){
        UserProfile info = null;
        if(json!=null){
                info = new UserProfile();
                // isNull is also true for a missing key, so Alert stays unset unless the server
                // sends a non-null value.
                if(!json.isNull("Alert")) info.setAlert(json.optString("Alert"));
                info.setEmailAddress(json.optString("EmailAddress"));
                info.setCompanyIdFound(Boolean.valueOf(json.optBoolean("IsCompanyIdFound")));
                info.setRegistering(Boolean.valueOf(json.optBoolean("IsRegistering")));
                info.setStep(Boolean.valueOf(json.optBoolean("IsStep")));
                info.setThirdPartyAuthentication(Boolean.valueOf(json.optBoolean("IsThirdPartyAuthentication")));
                info.setServiceUrl(json.optString("ServiceURL"));
                info.setDescription(json.optString("Description"));
                JSONArray deviceGroups = json.optJSONArray("UIParamGroups");
                if(deviceGroups!=null){
                    info.setParamGroups(parseParamGroups(deviceGroups));
                }
                JSONObject supportInfo = json.optJSONObject("SupportInfoRef");
                if(supportInfo!=null) info.setSupportUrl(supportInfo.optString("URL"));
                // Called even when PasswordReset is absent, which leaves the reset link null.
                info.setPasswordReset(parsePasswordReset(json.optJSONObject("PasswordReset")));
            }
            return info;
    }

    public static Credentials parsePasswordReset(JSONObject value){
        Credentials result = null;
        if(value!=null){
            String label = value.optString("Label");
            String url = value.optString("URL");
            // Both Label and URL must be non-empty; for example, a Label of "Reset" with an empty
            // URL returns null.
            if(label!=null && url!=null && label.length() > 0  && url.length() > 0){
                result = new Credentials();
                result.setLabel(label);
                result.setUrl(url);
            }
        }
        return result;
    }

    public static List<DeviceGroup> parseParamGroups(JSONArray array){
        List<DeviceGroup> groups = null;
        if(array != null){
            groups = new ArrayList<>();
            for(int i=0; i < array.length(); i++){
                // Entries that are not objects give null here and are skipped, so [ {…}, 5 ]
                // yields one group.
                JSONObject json = array.optJSONObject(i);
                DeviceGroup group = parseParamGroup(json);
                if(group != null) groups.add(group);
            }
        }
        return groups;
    }

    public static DeviceGroup parseParamGroup(JSONObject json){
        DeviceGroup group = null;
        if(json != null){
            group = new DeviceGroup();
            group.setDescription(json.optString("Description"));
            group.setNote(json.optString("Note"));
            JSONArray array = json.optJSONArray("UIParams");
            if(array!=null) group.setParams(parseParams(array));
        }
        return group;
    }

    public static List<DeviceInfo> parseParams(JSONArray array){
        List<DeviceInfo> params = null;
        if(array != null) {
            params = new ArrayList<>();
            for(int i=0; i < array.length(); i++){
                // Non-object entries are skipped the same way as in parseParamGroups.
                JSONObject json = array.optJSONObject(i);
                DeviceInfo settings = parseParam(json);
                if(settings != null) params.add(settings);
            }
        }
        return params;
    }

    public static DeviceInfo parseParam(JSONObject value){
        DeviceInfo param = null;
        if(value!= null){
            param = new DeviceInfo();
            param.setDescription(value.optString("Description"));
            param.setDictionaryName(value.optString("DictionaryName"));
            param.setSecure(value.optBoolean("IsSecure"));
            // A missing KeyboardType becomes 0.
            param.setKeyboardType(Integer.valueOf(value.optInt("KeyboardType")));
            param.setLabel(value.optString("Label"));
            param.setRequired(Boolean.valueOf(value.optBoolean("IsRequired")));
            if(!value.isNull("DictionaryValue")) param.setDictionaryValue(value.optString("DictionaryValue"));
            // A missing PlaceHolder becomes an empty string. A missing IsVisible becomes true,
            // unlike the other booleans, which default to false.
            if(value.has("PlaceHolder")){
                param.setPlaceHolder(value.optString("PlaceHolder"));
            } else {
                param.setPlaceHolder("");
            }
            if(value.has("IsVisible")){
                param.setVisible(Boolean.valueOf(value.optBoolean("IsVisible")));
            } else {
                param.setVisible(Boolean.valueOf(true));
            }
        }
        return param;
    }

    public static AccountInfo parseToken(String value){
        AccountInfo info = null;
        if(value != null){
            info = new AccountInfo();
            try {
                JSONObject json = new JSONObject(value);
                info.setReturnToken(json.optString("ReturnToken"));
                info.setPrimaryUrl(json.optString("PrimaryURL"));
                // A missing or null SecondaryURL falls back to the primary URL.
                if(json.isNull("SecondaryURL")){
                    info.setSecondaryUrl(info.getPrimaryUrl());
                } else {
                    info.setSecondaryUrl(json.optString("SecondaryURL"));
                }
                Long creationDate = parseDate(json.optString("TokenCreationDate"));
                Long expirationDate = parseDate(json.optString("TokenExpirationDate"));
                // StoragePermitted defaults to true and CertificateValidationEnabled to false when
                // missing or null.
                if(!json.has("StoragePermitted") || json.isNull("StoragePermitted")){
                    info.setStoragePermitted(Boolean.valueOf(true));
                } else {
                    info.setStoragePermitted(Boolean.valueOf(json.optBoolean("StoragePermitted")));
                }
                if(!json.has("CertificateValidationEnabled") || json.isNull("CertificateValidationEnabled")){
                    info.setCertificateValidationEnabled(false);
                } else {
                    info.setCertificateValidationEnabled(json.optBoolean("CertificateValidationEnabled"));
                }
                // A missing date field reaches parseDate as an empty string and fails to parse,
                // leaving that AccountInfo date unset.
                if(creationDate!=null) info.setTokenCreationDate(creationDate.longValue());
                if(expirationDate!=null) info.setTokenExpirationDate(expirationDate.longValue());
            } catch(JSONException e){
                Logger.printStackTrace(e);
                // On a JSON error the partly filled object is discarded and null is returned.
                info = null;
            }
        }
        return info;
    }

    public static boolean isValidEmail(String target){
        // Empty or null input is rejected before Android's email pattern is applied to the whole
        // string.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static Long parseDate(String value){
        Long result = null;
        if(value!=null){
            try {
                // Only the number inside the wrapper is kept: "/Date(1500+0100)/" becomes "1500",
                // and the offset is dropped without being applied. A plain "1500" has no match and
                // passes through unchanged.
                Pattern pattern = Pattern.compile("\\/(Date\\((.*?)([\\+|\\-].*)?\\))\\/");
                Matcher matcher = pattern.matcher(value);
                String filtered = matcher.replaceAll("$2");
                // Any leftover text around the wrapper makes Long.valueOf throw, which is logged
                // and gives null.
                result=Long.valueOf(filtered);
            }
            catch(Exception e){
                Logger.printStackTrace(e);
            }
        }
        return result;
    }

}
