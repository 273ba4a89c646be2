package com.cymelia.mobileprint.models.devices;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cymelia.mobileprint.DeviceLockType;
import com.cymelia.mobileprint.MediaSpec;
import com.cymelia.mobileprint.PageLayout;
import com.cymelia.mobileprint.PrintJob2;
import com.cymelia.mobileprint.PrintPreferences2;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.UiParameterSet;
import com.cymelia.mobileprint.MediaEntry;
import com.cymelia.mobileprint.UiParamContainer;
import com.cymelia.mobileprint.models.site.SiteInfo;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Models a Device.
 *
 */
@DatabaseTable(tableName = "devices")
public class Device extends DisplayableDevice implements Serializable {
    /**
     * Changing this value makes Device objects serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -4340089392285326282L;

    private static final String TAG = (FPReflect.getSimpleName(Device.class));
    public static final String ID = "id";
    public static final String DEVICE_ID = "dev_id";
    /**
     * The unique constraint means inserting a second row with the same device id fails. Update the
     * existing row instead.
     */
    @DatabaseField(columnName = DEVICE_ID, unique = true)
    private String _id = null;
    @DatabaseField(columnName = "deviceDescription")
    private String _deviceDescription = null;
    @DatabaseField(columnName = "name")
    private String _name = null;
    @DatabaseField(columnName = "isFavorite")
    private boolean _isFavorite = false;

    @DatabaseField(columnName = "serialNumber")
    private String _serialNumber = null;
    /**
     * The public constructor always overwrites this default with the job's value, even when that
     * value is null.
     */
    @DatabaseField(columnName = "email")
    private String _emailAddress = "printer@device.example";
    @DatabaseField(columnName = "latitude")
    private double _latitude = 0.0D;
    @DatabaseField(columnName = "longitude")
    private double _longitude = 0.0D;
    @DatabaseField(columnName = "deviceModelName")
    private String _deviceModelName = null;
    @DatabaseField(columnName = "isColor")
    private boolean _isColor = false;

    @DatabaseField(columnName = "manufacturer")
    private String _manufacturer = null;
    @DatabaseField(columnName = "stapleSupport")
    private boolean _stapleSupport = false;
    @DatabaseField(columnName = "duplexSupport")
    private boolean _duplexSupport = false;
    @DatabaseField(columnName = "longEdgeSupport")
    private boolean _longEdgeSupport = false;
    @DatabaseField(columnName = "shortEdgeSupport")
    private boolean _shortEdgeSupport = false;

    @DatabaseField(columnName = "ipAddress")
    private String _ipAddress = null;
    /**
     * Overwritten by the public constructor with the job's total page count, so 9100 remains only
     * in an instance built by the private constructor before any column is filled.
     */
    @DatabaseField(columnName = "port")
    private int _port = 9100;
    @DatabaseField(columnName = "resourcePath")
    private String _resourcePath = null;
    @DatabaseField(columnName = "serviceName")
    private String _serviceName = null;
    @DatabaseField(columnName = "isWiFi")
    private boolean _isWiFi = false;

    @DatabaseField(columnName = "accounting")
    private int _accountingMode = 0;
    @DatabaseField(columnName = "eulaURL")
    private String _eulaURL = null;

    private DeviceLockType _lockType;
    private UiParamContainer _accountingUI = null;
    private String _pdl = null;

    @DatabaseField(columnName = "siteName")
    private String _siteName = null;

    @DatabaseField(columnName = "address1")
    private String _address1 = null;
    @DatabaseField(columnName = "address2")
    private String _address2 = null;
    @DatabaseField(columnName = "address3")
    private String _address3 = null;

    @DatabaseField(columnName = "city")
    private String _city = null;
    @DatabaseField(columnName = "state")
    private String _state = null;

    @DatabaseField(columnName = "postCode")
    private String _postCode = null;
    @DatabaseField(columnName = "country")
    private String _country = null;

    /**
     * The database assigns this row key on insert. It is separate from the string device id in _id
     * and is exposed only through get_id and set_id.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    // Ordinal of the secure print mode, or SECURE_PRINT_OFF when none was set
    private int securePrintMode = -1;
    private static final int SECURE_PRINT_OFF = -1;
    // Whether secure print is required
    private boolean isSecurePrintRequired;
    // Minimum length for secure print
    private int securePrintMinL;
    // Maximum length for secure print
    private int securePrintMaxL;
    // List of all supported medias
    private List<MediaEntry> _mediaList;

    private PrintPreferences2 _printPreferences;

    private int accessType;
    private String referenceId;

    @Override
    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * Lets ORMLite create an instance by reflection when it reads a row from the devices table.
     * The column fields are then filled from the row.
     */
    private Device() {
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public Device(PrintJob2 job) {

        setId(job.getOwner());

        setDeviceDescription(job.getPreviewPath());
        setDeviceName(job.getDocumentName());
        setIsFavorite(job.isBookletPrint());

        setSerialNumber(job.getThumbnailUrl());
        setEmailAddress(job.getMimeType());

        setLatitude(job.getPageWidth());
        setLongitude(job.getPageHeight());

        loadSiteInfo(job);
        loadDeviceModelInfo(job);

        setIpAddress(job.getSubject());
        setPort(job.getTotalPages());
        setIsWiFi(job.hasPreview());
        setPDL(job.getPreviewType());

        setAccountingMode(job.getCopies());
        setAccountingUI(job.getUiParams());
        setEulaURI(job.getSecurePrintCode());
        setMediaList(job.getPages());
        setAccessType(job.getJobPriority());
        setReferenceId(job.getJobName());
        setSecurePrintRequired(job.isCollated());
        setDeviceLockType(job.getSettings());
        // With no layout, the secure print fields keep their defaults: mode SECURE_PRINT_OFF (-1),
        // minimum and maximum length 0.
        if(job.getLayout()!=null) {
            setSecurePrint(job.getLayout());
        }
    }

    /**
     * Model name, manufacturer and color are assigned directly. The finishing capabilities go
     * through their setters, with long edge taken from punch and short edge from fold.
     */
    private void loadDeviceModelInfo(PrintJob2 job) {
        _deviceModelName = job.getDescription();
        _manufacturer = job.getFileName();
        _isColor = job.isColorPrint();

        setStapleSupport(job.isStaplePrint());
        setDuplexSupport(job.isDuplexPrint());
        setLongEdgeSupport(job.isPunchPrint());
        setShortEdgeSupport(job.isFoldPrint());
    }

    /**
     * The persisted site columns and the SiteInfo object are filled from the same job getters, so
     * they agree at construction. Only the columns survive a database round trip.
     */
    private void loadSiteInfo(PrintJob2 job) {
        _siteName = job.getMediaSizeId();

        _address1 = job.getPreviewUrl();
        _address2 = job.getQueueName();
        _address3 = job.getPrinterId();
        _city = job.getDeviceName();
        _state = job.getUserName();
        _postCode = job.getAccountId();
        _country = job.getAccountName();

        _siteInfo = new SiteInfo();
        _siteInfo.setName(job.getDocumentName());
        _siteInfo.setCity(job.getDeviceName());
        _siteInfo.setCountry(job.getAccountName());
        _siteInfo.setId(job.getOwner());
        _siteInfo.setStreetAddress1(job.getPreviewUrl());
        _siteInfo.setPostalCode(job.getAccountId());
        _siteInfo.setLongitude(job.getPageHeight());
        _siteInfo.setLatitude(job.getPageWidth());
    }



    /**
     * Not a database column, so a Device loaded from the table has a null site info.
     */
    private SiteInfo _siteInfo;

    public DeviceLockType getDeviceLockType() {
        return _lockType;
    }

    private void setDeviceLockType(DeviceLockType lockType) {
        _lockType = lockType;
    }

    /**
     * Retrieves device description.
     *
     * @return the _deviceDescription
     */
    public String getDeviceDescription() {
        return _deviceDescription;
    }

    private void setDeviceDescription(String deviceDescription) {
        _deviceDescription = deviceDescription;
    }

    /**
     * Retrieves device serial number.
     *
     * @return the _serialNumber
     */
    public String getSerialNumber() {
        return _serialNumber;
    }

    private void setSerialNumber(String serialNumber) {
        _serialNumber = serialNumber;
    }

    /**
     * Retrieves device manufacturer name.
     *
     * @return the _manufacturer
     */
    public String getManufacturer() {
        return _manufacturer;
    }

    /**
     * Retrieves device location's latitude.
     *
     * @return the _latitude
     */
    public double getLatitude() {
        return _latitude;
    }

    private void setLatitude(double latitude) {
        _latitude = latitude;
    }

    /**
     * Retrieves device location's longitude.
     *
     * @return the _longitude
     */
    public double getLongitude() {
        return _longitude;
    }

    private void setLongitude(double longitude) {
        _longitude = longitude;
    }

    /**
     * Flag: Does the device support stapling?
     *
     * @return the _stapleSupport
     */
    @Override
    public boolean isStapleSupport() {
        return _stapleSupport;
    }

    /**
     * Helps show whether a device supports stapling.
     *
     * @return the stapleString
     */
    public int getStapleString() {
        // Returns a string resource id for display, not the text itself. Callers resolve it
        // through the app resources.
        int returnValue;

        if (_stapleSupport) {
            returnValue = R.string.SDE_STAPLE;
        } else {
            returnValue = R.string.SDE_NO_STAPLE;
        }

        return returnValue;
    }

    private void setStapleSupport(boolean stapleSupport) {
        _stapleSupport = stapleSupport;
    }

    /**
     * Flag: Does the device support duplex printing?
     *
     * @return the _duplexSupport
     */
    @Override
    public boolean isDuplexSupport() {
        return _duplexSupport;
    }

    /**
     * Helps show whether a device supports duplex printing.
     *
     * @return the duplexString
     */
    public int getDuplexString() {
        int returnValue;

        if (_duplexSupport) {
            returnValue = R.string.SDE_2_SIDED;
        } else {
            returnValue = R.string.SDE_1_SIDED;
        }

        return returnValue;
    }

    private void setDuplexSupport(boolean duplexSupport) {
        _duplexSupport = duplexSupport;
    }

    /**
     * Flag: Does the device support long edge?
     *
     * @return the _longEdgeSupport
     */
    @Override
    public boolean isLongEdgeSupport() {
        return _longEdgeSupport;
    }

    private void setLongEdgeSupport(boolean longEdgeSupport) {
        _longEdgeSupport = longEdgeSupport;
    }

    /**
     * Flag: Does the device support short edge?
     *
     * @return the _shortEdgeSupport
     */
    @Override
    public boolean isShortEdgeSupport() {
        return _shortEdgeSupport;
    }

    private void setShortEdgeSupport(boolean shortEdgeSupport) {
        _shortEdgeSupport = shortEdgeSupport;
    }

    /**
     * Retrieves device's email address.
     *
     * @return the _emailAddress
     */
    public String getEmailAddress() {
        return _emailAddress;
    }

    private void setEmailAddress(String emailAddress) {
        _emailAddress = emailAddress;
    }

    /**
     * Retrieves device's IP address.
     *
     * @return the _ipAddress
     */
    public String getIpAddress() {
        return _ipAddress;
    }

    private void setIpAddress(String ipAddress) {
        _ipAddress = ipAddress;
    }

    /**
     * Retrieves the device's page description language.
     *
     * @return the _pdl
     */
    public String getPDL() {
        return _pdl;
    }

    private void setPDL(String pdl) {
        _pdl = pdl;
    }

    /**
     * Retrieves device's port number.
     *
     * @return the _port
     */
    public int getPort() {
        return _port;
    }

    private void setPort(int port) {
        _port = port;
    }

    /**
     * Retrieves device's resource path.
     *
     * @return the _resourcePath
     */
    public String getResourcePath() {
        return _resourcePath;
    }

    /**
     * Retrieves device's service name.
     *
     * @return the _serviceName
     */
    public String getServiceName() {
        return _serviceName;
    }

    /**
     * Flag: Does the device support color printing?
     *
     * @return the _isColor
     */
    @Override
    public boolean isColor() {
        return _isColor;
    }

    /**
     * Helps show if a device supports color printing.
     *
     * @return the _colorString
     */
    public int getColorString() {
        int returnValue;

        if (_isColor) {
            returnValue = R.string.SDE_COLOR;
        } else {
            returnValue = R.string.SDE_BLACK_AND_WHITE;
        }

        return returnValue;
    }

    /**
     * Retrieves device's street address line 1.
     *
     * @return the _address1
     */
    public String getStreetAddress1() {
        return _address1;
    }

    /**
     * Retrieves device's street address line 2.
     *
     * @return the _address2
     */
    public String getStreetAddress2() {
        return _address2;
    }

    /**
     * Retrieves device's street address line 3.
     *
     * @return the _address3
     */
    public String getStreetAddress3() {
        return _address3;
    }

    /**
     * Retrieves device's city.
     *
     * @return the _city
     */
    public String getCity() {
        return _city;
    }

    /**
     * Retrieves device's state or province.
     *
     * @return the _state
     */
    public String getStateProvince() {
        return _state;
    }

    /**
     * Retrieves device's zip or postal code.
     *
     * @return the _postCode
     */
    public String getPostalCode() {
        return _postCode;
    }

    /**
     * Retrieves device's country.
     *
     * @return the _country
     */
    public String getCountry() {
        return _country;
    }

    public int get_id() {
        return id;
    }

    public void set_id(int id) {
        this.id = id;
    }

    /**
     * Helps show if a device supports accounting printing.
     *
     * @return the accountingString
     */
    public int getAccountingString() {
        int returnValue = R.string.SDE_NO_ACCOUNTING;

        // Any positive mode means accounting; zero and negative values mean none. Each call writes
        // a debug log line.
        if (_accountingMode > 0) {
            Logger.d("device details", "accounting");
            returnValue = R.string.SDE_ACCOUNTING;
        } else {
            Logger.d("device details", "no accounting");
        }

        return returnValue;
    }

    /**
     * Get the accounting mode supported; values above 0 mean accounting.
     *
     * @return the _accountingMode
     */
    @Override
    public int getAccountingMode() {
        return _accountingMode;
    }

    public void setAccountingMode(int accountingMode) {
        _accountingMode = accountingMode;
    }

    /**
     * Get the accounting UI parameters.
     *
     * @return the _accountingUI
     */
    @Override
    public UiParamContainer getAccountingUI() {
        return _accountingUI;
    }

    /**
     * Set the accounting UI parameters; a null set is ignored.
     *
     * @param uiParamSet A UiParameterSet object
     */
    public void setAccountingUI(UiParameterSet uiParamSet) {
        // A null set leaves the current container unchanged. The UiParamContainer overload below
        // assigns null as given.
        if (uiParamSet != null) {
            _accountingUI = new UiParamContainer(uiParamSet);
        }
    }

    /**
     * Set the accounting UI parameters.
     *
     * @param uiParamcontainer A UiParamContainer object
     */
    public void setAccountingUI(UiParamContainer uiParamcontainer) {
        this._accountingUI = uiParamcontainer;
    }

    /**
     * @return True if this device does not have color, stapling or duplex capabilities
     */
    @Override
    public boolean isBlackAndWhite() {
        // Built from the overridable getters, so a subclass that changes a capability getter also
        // changes this result.
        return (!isColor() && !isStapleSupport() && !isDuplexSupport());
    }

    /**
     * Set the URI to use to render the EULA info.
     *
     * @param uri the _EULA_URI
     */
    private void setEulaURI(String uri) {
        _eulaURL = uri;
    }

    /**
     * Returns True if two devices represent the same physical device
     */
    @Override
    public boolean isSameDevice(DisplayableDevice device) {
        // Devices match only by non-null, equal device ids. A device with a null id never matches
        // anything, including another device with a null id or itself.
        return device != null
                && device.getDeviceId() != null
                && getDeviceId() != null
                && getDeviceId().equals(device.getDeviceId());
    }


    /**
     * Retrieves device's model name.
     *
     * @return the _deviceModelName
     */
    @Override
    public String getModelName() {
        return _deviceModelName;
    }

    /**
     * Retrieves device's id.
     *
     * @return the _id
     */
    @Override
    public String getDeviceId() {
        return _id;
    }

    /**
     * Determines whether a device is marked as a favorite.
     *
     * @return the isFavorite
     */
    @Override
    public boolean isFavorite() {
        return _isFavorite;
    }

    /**
     * Retrieves device's name.
     *
     * @return the _name
     */
    @Override
    public String getDeviceName() {
        return _name;
    }

    @Override
    public boolean isWiFi() {
        return _isWiFi;
    }

    /**
     * @param isWifi the _isWiFi to set
     */
    private void setIsWiFi(boolean isWifi) {
        this._isWiFi = isWifi;
    }

    private void setId(String id) {
        this._id = id;
    }

    public void setDeviceName(String deviceName) {
        this._name = deviceName;
    }

    public void setIsFavorite(boolean isFavorite) {
        this._isFavorite = isFavorite;
    }

    @Override
    public URL getProviderLogo() {
        // Always null for this device type.
        return null;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.Device;
    }

    @Override
    public SiteInfo getSiteInfo() {
        return _siteInfo;
    }


    @Override
    public String getSiteName() {
        return _siteName;
    }

    @Override
    public String getEulaURL() {
        return _eulaURL;
    }

    public int getSecurePrintString() {
        int returnValue;
        // Only a mode above 0 counts as secure print. SECURE_PRINT_OFF (-1) and the enum constant
        // with ordinal 0 both show the no-secure-print string. The required flag is consulted only
        // when the mode is above 0.
        if(securePrintMode>0) {
            if(isSecurePrintRequired) {
                returnValue = R.string.SDE_SECURE_PRINT_REQUIRED;
            }
            else {
                returnValue = R.string.SDE_SECURE_PRINT;
            }
        }
        else {
            returnValue = R.string.SDE_NO_SECURE_PRINT;
        }
        return returnValue;
    }

    @Override
    public int getSecurePrintMode() {
        return securePrintMode;
    }

    private void setSecurePrintMode(PageLayout.SecurePrintMode mode) {
        // Stores the enum position, not the constant itself. Reordering or inserting constants in
        // PageLayout.SecurePrintMode changes the stored number and the result of
        // getSecurePrintString.
        this.securePrintMode = mode.ordinal();
    }

    @Override
    public int getSecurePrintMinLength() {
        return securePrintMinL;
    }

    private void setSecurePrintMinL(int securePrintMinL) {
        this.securePrintMinL = securePrintMinL;
    }

    @Override
    public int getSecurePrintMaxLength() {
        return securePrintMaxL;
    }

    private void setSecurePrintMaxL(int securePrintMaxL) {
        this.securePrintMaxL = securePrintMaxL;
    }

    private void setSecurePrint(PageLayout pageLayout) {
        setSecurePrintMode(pageLayout.getSecurePrintMode());
        setSecurePrintMinL(pageLayout.getMinLength());
        setSecurePrintMaxL(pageLayout.getMaxLength());
    }

    private void setSecurePrintRequired(boolean securePrintRequired) {
        this.isSecurePrintRequired = securePrintRequired;
    }
    @Override
    public boolean isSecurePrintRequired() {
        return isSecurePrintRequired;
    }
    /**
     * A null list leaves _mediaList unchanged (null after construction). An empty list gives an
     * empty ArrayList. Each MediaSpec is wrapped in a new MediaEntry in the same order.
     */
    private void setMediaList(List<MediaSpec> mediaList) {
        if(mediaList!=null) {
            _mediaList = new ArrayList<>();
            for (MediaSpec spec : mediaList) {
                _mediaList.add(new MediaEntry(spec));
            }
        }
    }
    @Override
    public List<MediaEntry> getMediaList() {
        return _mediaList;
    }
    /**
     * False both for a list that was never set and for an empty one. Callers can use this instead
     * of checking getMediaList for null.
     */
    public boolean hasMediaList() {
        return _mediaList != null && !_mediaList.isEmpty();
    }

    /**
     * Replaces any earlier preferences with a new object. getPrintPreferences returns null until
     * this is called.
     */
    public void setPrintPreferences(boolean duplexPrint, int copies, boolean isBooklet) {
        this._printPreferences = new PrintPreferences2(duplexPrint,copies,isBooklet);
    }
    @Override
    public PrintPreferences2 getPrintPreferences() {
        return _printPreferences;
    }

    @Override
    public int getAccessType() {
        return accessType;
    }

    public void setAccessType(int accessType) {
        this.accessType = accessType;
    }
    @Override
    public String getName() {
        // Same value as getDeviceName, so setDeviceName changes both.
        return getDeviceName();
    }
}// end Device
