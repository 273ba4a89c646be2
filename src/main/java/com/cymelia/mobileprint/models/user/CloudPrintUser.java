/*
 * Keeps a signed-in user's token, server URLs, server feature flags and chosen default printer,
 * and saves and loads them as JSON text with three sections: token, server and printers. getUser
 * reads the stored text through FileStorage and fills a new instance through the setters. toString
 * builds the same JSON shape with the same keys, so the two must change together. The cloud-user
 * flag is not written. getUser works it out again from the two URLs. setDefault and removeDefault
 * keep the last printer type and the four default-printer fields in step.
 */
package com.cymelia.mobileprint.models.user;

import android.content.Context;
import android.text.TextUtils;

import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.DeviceLockType;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.devices.DisplayableDevice.DeviceType;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;
import com.cymelia.mobileprint.utils.FileStorage;

import java.io.Serializable;

import org.json.JSONObject;

public class CloudPrintUser implements Serializable {

    /**
     * Fixed, so serialized instances stay readable across compatible field changes; changing it
     * makes earlier serialized forms fail to load.
     */
    private static final long serialVersionUID = -1005767499603937898L;

    /**
     * These key texts are the stored format: changing one leaves earlier stored values unread, and
     * getUser then falls back to empty text, false, zero or null for them.
     */
    private static final String _TOKEN = "token";
    private static final String _TOKEN_ID = "token_id";
    private static final String _TOKEN_EXP = "token_exp";

    private static final String _PRIMARY_URL = "primary_url";
    private static final String _SECONDARY_URL = "secondary_url";
    private static final String _PUBLIC_PRINT = "pulic_print";
    private static final String _PREVIEW_ENABLED = "preview_enabled";
    private static final String _EML_SRV = "eml_srv_enabled";
    private static final String _IN_APP_EML = "in_app_eml";
    private static final String _DEFAULT_PRINTER = "default_printer";
    private static final String _DEFAULT_PRINTER_NAME = "default_printer_name";
    private static final String _DEFAULT_PRINTER_ADDRESS = "default_printer_address";
    private static final String _DEFAULT_PRINTER_MODEL = "default_printer_model";
    private static final String _LAST_PRINTER = "default_type";
    private static final String _SERVER = "server";
    private static final String _PRINTERS = "printers";
    private static final String _MIMETYPE_SUPPORT = "has_mimetype_support";
    private static final String _DEVICE_UNLOCK = "device_unlock";

    private String tokenId;
    private long tokenExpiration;
    private String primaryUrl;
    private String secondaryUrl;
    /**
     * Only ever set to true, by setCloudUser or detectCloudUser; no method in this class clears
     * it.
     */
    private boolean cloudUser;
    private String defaultPrinterId;
    /**
     * Name and address mean different things depending on the device type passed to setDefault.
     * For public print sites the name holds the site name and the address holds the device name.
     */
    private String deviceName;
    private String deviceAddress;
    private String deviceModel;
    private DeviceType lastSelectedDefault = DeviceType.Other; // Has no default until user selects one.
    private boolean publicPrintEnabled;
    private boolean previewEnabled;
    private boolean emailServerEnabled;
    private boolean inAppEmailEnabled;
    private boolean hasSupportedMimeTypes;
    private DeviceLockType deviceLockSupportType = DeviceLockType.NA; // Defaults to this.

    /**
     * Needs both URLs non-empty. getUser reads missing URLs as empty text, so a store without them
     * leaves the flag false. A flag that is already true stays true.
     */
    public void detectCloudUser() {
        if (!TextUtils.isEmpty(this.primaryUrl) && !TextUtils.isEmpty(this.secondaryUrl)) {
            this.cloudUser = true;
        }
    }

    public void setTokenExpiration(long expiration) {
        this.tokenExpiration = expiration;
    }

    public void setTokenId(String id) {
        // Strip surrounding quotes from the token.
        if (id != null) {
            // Removes at most one quote at each end, so a value written as "abc" with its quotes
            // becomes abc. A lone quote becomes an empty string, and null is kept as null.
            if (id.startsWith("\"")) {
                id = id.substring(1, id.length());
            }
            if (id.endsWith("\"")) {
                id = id.substring(0, id.length() - 1);
            }
        }
        this.tokenId = id;
    }

    public String getTokenId() {
        return this.tokenId;
    }

    public void setPrimaryUrl(String url) {
        this.primaryUrl = url;
    }

    public String getPrimaryUrl() {
        return this.primaryUrl;
    }

    public void setSecondaryUrl(String url) {
        this.secondaryUrl = url;
    }

    public String getSecondaryUrl() {
        return this.secondaryUrl;
    }

    /**
     * Private, so only setDefault, removeDefault and getUser change the ID, keeping it in step
     * with the other default fields.
     */
    private void setDefaultPrinterId(String id) {
        this.defaultPrinterId = id;
    }

    public String getDefaultPrinterId() {
        return this.defaultPrinterId;
    }

    /**
     * A null type falls back to Other, the same value as having no default.
     */
    private void setLastPrinterType(DeviceType type) {
        if(type== null) {
            this.lastSelectedDefault = DeviceType.Other;
        } else {
            this.lastSelectedDefault = type;
        }
    }

    /**
     * Matches case-insensitively against each constant's toString text, which is what toString()
     * writes, so a stored value reads back as the same constant. Empty or unknown text gives
     * Other.
     */
    private void setLastPrinterType(String type) {
        if (DeviceType.XPRSite.toString().equalsIgnoreCase(type)) {
            this.lastSelectedDefault = DeviceType.XPRSite;
        } else if (DeviceType.PublicPrintSite.toString().equalsIgnoreCase(type)) {
            this.lastSelectedDefault = DeviceType.PublicPrintSite;
        } else if (DeviceType.Device.toString().equalsIgnoreCase(type)) {
            this.lastSelectedDefault = DeviceType.Device;
        } else if (DeviceType.Local.toString().equalsIgnoreCase(type)) {
            this.lastSelectedDefault = DeviceType.Local;
        } else {
            this.lastSelectedDefault = DeviceType.Other;
        }
    }

    /**
     * defaultDevice must be non-null. The type and ID are copied the same way for every type, but
     * the name and address come from different getters for each type.
     */
    public void setDefault(DisplayableDevice defaultDevice) {
        this.setLastPrinterType(defaultDevice.getType());
        this.setDefaultPrinterId(defaultDevice.getDeviceId());
        switch (defaultDevice.getType()) {
            case PublicPrintSite:
                // Public print sites store the site name as the name and the device name as the
                // address, the reverse of the default branch.
                this.setDeviceName(defaultDevice.getSiteName());
                this.setDeviceAddress(defaultDevice.getDeviceName());
                this.setDeviceModel(defaultDevice.getModelName());
                break;
            case Local:
                // A device reporting Local must be a LocalDevice or this cast throws
                // ClassCastException. Its address is its IP address.
                LocalDevice device = (LocalDevice) defaultDevice;
                this.setDeviceName(device.getDeviceName());
                this.setDeviceAddress(device.getIpAddress());
                this.setDeviceModel(device.getModelName());
                break;
            default:
                // All other types keep the device name as the name and the site name as the
                // address.
                this.setDeviceName(defaultDevice.getDeviceName());
                this.setDeviceAddress(defaultDevice.getSiteName());
                this.setDeviceModel(defaultDevice.getModelName());
                break;
        }
    }

    /**
     * Resets the last printer type to the initial Other.
     */
    public void removeDefault() {
        // The four nulls below are dropped from the JSON by toString and read back as null by
        // getUser.
        this.lastSelectedDefault = DeviceType.Other;
        setDefaultPrinterId(null);
        this.setDeviceName(null);
        this.setDeviceAddress(null);
        this.setDeviceModel(null);
    }

    public long getTokenExpiration() {
        return this.tokenExpiration;
    }

    public DeviceType getLastPrinterType() {
        return this.lastSelectedDefault;
    }

    public boolean isPublicPrintEnabled() {
        return this.publicPrintEnabled;
    }

    public void setPublicPrintEnabled(boolean enabled) {
        this.publicPrintEnabled = enabled;
    }

    public boolean isPreviewEnabled() {
        return this.previewEnabled;
    }

    public void setPreviewEnabled(boolean enabled) {
        this.previewEnabled = enabled;
    }

    public boolean isEmailServerEnabled() {
        return this.emailServerEnabled;
    }

    public void setEmailServerEnabled(boolean enabled) {
        this.emailServerEnabled = enabled;
    }

    public void setInAppEmailEnabled(boolean enabled) {
        this.inAppEmailEnabled = enabled;
    }

    public boolean isInAppEmailEnabled() {
        return this.inAppEmailEnabled;
    }

    public void setHasSupportedMimeTypes(boolean hasSupported) {
        this.hasSupportedMimeTypes = hasSupported;
    }

    public boolean hasSupportedMimeTypes() {
        return this.hasSupportedMimeTypes;
    }

    public boolean isCloudUser() {
        return this.cloudUser;
    }

    public void setCloudUser() {
        this.cloudUser = true;
    }

    public DeviceLockType getDeviceLockSupport() {
        return this.deviceLockSupportType;
    }


    public void setDeviceLockSupport(DeviceLockType type) {
        this.deviceLockSupportType = type;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    public String getDeviceAddress() {
        return this.deviceAddress;
    }

    public void setDeviceAddress(String address) {
        this.deviceAddress = address;
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public void setDeviceModel(String name) {
        this.deviceModel = name;
    }

    /**
     * Never returns null. Any failure, such as an unreadable store, invalid JSON or a missing
     * section, is logged, and the instance keeps the values set so far with field defaults for the
     * rest.
     */
    public static CloudPrintUser getUser(Context context) {
        CloudPrintUser user = new CloudPrintUser();
        try {
            JSONObject root = new JSONObject(FileStorage.readText(context, "cloudprint_store"));

            // optJSONObject gives null for a missing section, so the next call throws and the
            // catch ends reading. Sections are read in the order token, printers, server, so a
            // missing token section leaves every field at its default.
            JSONObject token = root.optJSONObject(_TOKEN);
            user.setTokenId(token.optString(_TOKEN_ID));
            // A missing expiration reads as 0.
            user.setTokenExpiration(token.optLong(_TOKEN_EXP));

            JSONObject printers = root.optJSONObject(_PRINTERS);
            // A missing type reads as empty text, which setLastPrinterType maps to Other.
            user.setLastPrinterType(printers.optString(_LAST_PRINTER));
            // The null fallback keeps absent default-printer fields null rather than empty text,
            // matching how toString drops null values.
            user.setDefaultPrinterId(printers.optString(_DEFAULT_PRINTER, null));
            user.setDeviceName(printers.optString(_DEFAULT_PRINTER_NAME, null));
            user.setDeviceAddress(printers.optString(_DEFAULT_PRINTER_ADDRESS, null));
            user.setDeviceModel(printers.optString(_DEFAULT_PRINTER_MODEL, null));

            JSONObject server = root.optJSONObject(_SERVER);
            // Missing URLs read as empty text, not null, and the missing flags below read as
            // false.
            user.setPrimaryUrl(server.optString(_PRIMARY_URL));
            user.setSecondaryUrl(server.optString(_SECONDARY_URL));
            user.setPublicPrintEnabled(server.optBoolean(_PUBLIC_PRINT));
            user.setPreviewEnabled(server.optBoolean(_PREVIEW_ENABLED));
            user.setEmailServerEnabled(server.optBoolean(_EML_SRV));
            user.setInAppEmailEnabled(server.optBoolean(_IN_APP_EML));
            user.setHasSupportedMimeTypes(server.optBoolean(_MIMETYPE_SUPPORT));

            // Must come after both URLs are set, because it reads them.
            user.detectCloudUser();
            // A missing device unlock value reads as 0 before it goes through
            // DeviceLockType.fromValue.
            user.setDeviceLockSupport(DeviceLockType.fromValue(server.optInt(_DEVICE_UNLOCK)));
        } catch (Exception e) {
            Logger.i("DEBUG", "Get User ran into a problem");
            Logger.printStackTrace(e);
        }
        return user;
    }

    @Override
    public String toString() {
        // Builds the same three-section JSON that getUser parses, so each key added here needs a
        // matching read there.
        JSONObject root = new JSONObject();
        try {
            JSONObject token = new JSONObject();
            token.put(_TOKEN_ID, this.getTokenId());
            token.put(_TOKEN_EXP, this.getTokenExpiration());

            JSONObject server = new JSONObject();
            server.put(_PRIMARY_URL, this.getPrimaryUrl());
            server.put(_SECONDARY_URL, this.getSecondaryUrl());
            server.put(_PUBLIC_PRINT, this.isPublicPrintEnabled());
            server.put(_PREVIEW_ENABLED, this.isPreviewEnabled());
            server.put(_EML_SRV, this.isEmailServerEnabled());
            server.put(_IN_APP_EML, this.isInAppEmailEnabled());
            server.put(_MIMETYPE_SUPPORT, this.hasSupportedMimeTypes());

            JSONObject printers = new JSONObject();
            // A null value removes the key instead of storing null, so absent default-printer
            // fields are left out of the output.
            printers.put(_DEFAULT_PRINTER, this.getDefaultPrinterId());
            printers.put(_DEFAULT_PRINTER_NAME, this.getDeviceName());
            printers.put(_DEFAULT_PRINTER_ADDRESS, this.getDeviceAddress());
            printers.put(_DEFAULT_PRINTER_MODEL, this.getDeviceModel());
            // Writes the type's toString text, which is the form setLastPrinterType(String)
            // matches.
            printers.put(_LAST_PRINTER, this.getLastPrinterType().toString());

            // Sections are attached only after every put has succeeded. If any put throws, the
            // method returns an empty object {} instead of a partial one.
            root.put(_TOKEN, token);
            root.put(_SERVER, server);
            root.put(_PRINTERS, printers);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return root.toString();
    }

}
