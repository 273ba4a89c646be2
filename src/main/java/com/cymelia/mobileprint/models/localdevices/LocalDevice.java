/*
 * Represents a printer found on the local network, both as a row of the ORMLite table
 * "localdevices" and as a DisplayableDevice for the UI. The public constructor copies identity,
 * address and connection fields from a XeroxPrinterInfo discovery result. loadCapabilities later
 * turns that result's capability lists into boolean flags, a secure print mode and a media list.
 * Only fields annotated with DatabaseField are stored; the media list, accounting UI, print
 * preferences, PDL, secure print mode, access type and reference id live only in memory. The
 * get...String methods map the flags to string resource ids for display.
 */
package com.cymelia.mobileprint.models.localdevices;

import android.text.TextUtils;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cymelia.discoverymanager.datatypes.DeviceMediaSize;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterCapabilities;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo;
import com.cymelia.mobileprint.MediaEntry;
import com.cymelia.mobileprint.MediaNames;
import com.cymelia.mobileprint.PrintPreferences2;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.UiParamContainer;
import com.cymelia.mobileprint.UiParameterSet;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.site.SiteInfo;
import com.cymelia.mobileprint.utils.AppState;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "localdevices")
public class LocalDevice extends DisplayableDevice implements Serializable {

	private static final long serialVersionUID = 7930451263511803995L;

	private static final String TAG = FPReflect.getSimpleName(LocalDevice.class);

	public static final String DEVICE_ID = "dev_id";
	public static final String ID = "id";

	/**
	 * Stored placeholder location that is not a database column; getStreetAddress1 swaps this
	 * exact text for a localized string.
	 */
	String defaultLocation = "machine location not set";

	/**
	 * Generated integer primary key, separate from the string device id held in _id; get_id and
	 * set_id read and write this field.
	 */
	@DatabaseField(columnName = ID, generatedId = true)
	private int id;

	/**
	 * String device id that the constructor fills with the printer address; the unique constraint
	 * means two rows cannot share the same address.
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
	 * The public constructor overwrites this default with an empty string, so only instances built
	 * by the ORM constructor can keep it.
	 */
	@DatabaseField(columnName = "email")
	private String _emailAddress = "printer@company.example";

	@DatabaseField(columnName = "latitude")
	private double _latitude = 0.0;

	@DatabaseField(columnName = "longitude")
	private double _longitude = 0.0;

	@DatabaseField(columnName = "address1")
	private String _address1;

	@DatabaseField(columnName = "address2")
	private String _address2;

	@DatabaseField(columnName = "address3")
	private String _address3;

	@DatabaseField(columnName = "city")
	private String _city;

	@DatabaseField(columnName = "state")
	private String _state;

	@DatabaseField(columnName = "country")
	private String _country;

	@DatabaseField(columnName = "postCode")
	private String _postCode;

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

	@DatabaseField(columnName = "isWiFi")
	private boolean _isWiFi = true;

	/**
	 * Persisted accounting mode; getAccountingString shows the accounting label only when this is
	 * above zero.
	 */
	@DatabaseField(columnName = "accounting")
	private int _accountingMode = 0;

	@DatabaseField(columnName = "eulaURL")
	private String _eulaURL = null;

	@DatabaseField(columnName = "siteName")
	private String _siteName = null;

	/**
	 * These three defaults hold only until the public constructor copies the discovered port,
	 * resource path and service name.
	 */
	@DatabaseField(columnName = "port")
	private int _port = 631;

	@DatabaseField(columnName = "resourcePath")
	private String _resourcePath = "resourceTest";

	@DatabaseField(columnName = "serviceName")
	private String _serviceName = "serviceTest";

	/**
	 * The fields from here on have no DatabaseField annotation, so a device read back from the
	 * table has them unset until something such as loadCapabilities or the setters fills them
	 * again.
	 */
	private UiParamContainer _accountingUI = null;

	private List<MediaEntry> _mediaList;

	private String _pdl = null;

	private PrintPreferences2 _printPreferences;

	/**
	 * Stays -1 until setSecurePrintMode runs, which stores 1 for supported and 0 for not
	 * supported.
	 */
	private int securePrintMode = -1;

	private int accessType;
	private String referenceId;

	/**
	 * Package-private no-argument constructor lets ORMLite create an instance before it fills the
	 * annotated fields.
	 */
	LocalDevice() {
		// Used by ORM
	}

	/**
	 * The printer address serves as both the unique device id and the IP address, and the
	 * discovered location becomes the first street address line. The manufacturer is replaced only
	 * when discovery reports a non-empty value, otherwise it stays null. Capability flags stay
	 * false until loadCapabilities is called.
	 */
	public LocalDevice(XeroxPrinterInfo xeroxPrinterInfo) {
		setDeviceName(xeroxPrinterInfo.PrinterName);
		setIsFavorite(false);
		setEmailAddress("");
		setId(xeroxPrinterInfo.PrinterAddress);
		setIpAddress(xeroxPrinterInfo.PrinterAddress);
		setStreetAddress1(xeroxPrinterInfo.DeviceLocation);
		setIsWiFi(true);
		setDeviceModel(xeroxPrinterInfo);
		setPort(xeroxPrinterInfo.port);
		setResourcePath(xeroxPrinterInfo.ResourcePath);
		setServiceName(xeroxPrinterInfo.ServiceName);
		if (!TextUtils.isEmpty(xeroxPrinterInfo.DevicePrinterMoreInfoManufacturer)) {
			_manufacturer = xeroxPrinterInfo.DevicePrinterMoreInfoManufacturer;
		}
	}

	@Override
	public String getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	/**
	 * Strips every parenthesis and keeps the text before the first semicolon; for example "(ABC
	 * 123;X)" becomes "ABC 123;X" and then "ABC 123". A null model number leaves the stored name
	 * unchanged.
	 */
	private void setDeviceModel(XeroxPrinterInfo xeroxPrinterInfo) {
		if (xeroxPrinterInfo.ModelNumber != null) {
			String temp = xeroxPrinterInfo.ModelNumber.replace("(", "");
			temp = temp.replace(")", "");
			if (temp.contains(";")) {
				temp = temp.split(";")[0];
			}
			_deviceModelName = temp;
		}
	}

	/**
	 * Reads only the first semicolon-separated part, expecting "prefix:lat,long"; for example
	 * "geo:45.5,-73.6;x" gives latitude 45.5 and longitude -73.6. Without a colon, indexOf returns
	 * -1, so the substring starts at 0 and the whole first piece is parsed. Any parse or index
	 * error is caught and logged; latitude is set before longitude is parsed, so a failure there
	 * leaves the new latitude with the old longitude.
	 */
	private void setLatAndLong(String latLongRaw) {
		try {
			if (!TextUtils.isEmpty(latLongRaw)) {
				String[] latLongs = latLongRaw.split(";");
				if (latLongs.length > 0) {
					String[] latLongString = latLongs[0].split(",");
					if (latLongString.length >= 1) {
						Double latitude = 0.0;
						if (!TextUtils.isEmpty(latLongString[0])) {
							latitude = Double.valueOf(latLongString[0].substring(latLongString[0]
									.indexOf(":") + 1, latLongString[0].length()));
						}
						setLatitude(latitude);
						if (!TextUtils.isEmpty(latLongString[1])) {
							setLongitude(Double.valueOf(latLongString[1]));
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
	}

	public String getDeviceDescription() {
		return _deviceDescription;
	}

	private void setDeviceDescription(String deviceDescription) {
		this._deviceDescription = deviceDescription;
	}

	/**
	 * A null argument changes nothing. Manufacturer and location are refreshed even when the
	 * capabilities object is null, and the location is overwritten even with a null value.
	 */
	public void loadCapabilities(XeroxPrinterInfo printerInfoItem) {
		if (printerInfoItem != null) {
			if (printerInfoItem.DeviceCapabilities != null) {
				// The edge flags must be set first because duplex support is derived from them:
				// duplex is true when either long-edge or short-edge two-sided printing is listed.
				setLongEdgeSupport(loadDuplexLongEdgeSupport(printerInfoItem.DeviceCapabilities));
				setShortEdgeSupport(loadDuplexShortEdgeSupport(printerInfoItem.DeviceCapabilities));
				setDuplexSupport(_longEdgeSupport || _shortEdgeSupport);
				setStapleSupport(loadStapleSupport(printerInfoItem.DeviceCapabilities));
				_isColor = loadColorSupport(printerInfoItem.DeviceCapabilities);
				// Secure print mode is decided from the model string, not from the capability
				// lists; see SecurePrintModels.
				setSecurePrintMode(printerInfoItem.ModelNumber);
				// Replaces the media list only when the supported sizes list is non-null.
				setMediaList(printerInfoItem.DeviceCapabilities.DeviceMediaSizeSupported);
			}

			if (!TextUtils.isEmpty(printerInfoItem.DevicePrinterMoreInfoManufacturer)) {
				_manufacturer = printerInfoItem.DevicePrinterMoreInfoManufacturer;
			}

			setStreetAddress1(printerInfoItem.DeviceLocation);
		}
	}

	private boolean loadStapleSupport(XeroxPrinterCapabilities xeroxPrinterCapabilities) {
		boolean stapleSupported = false;
		if (xeroxPrinterCapabilities.DeviceFinishingsSupported != null) {
			// contains(4) boxes the literal to an Integer, so it matches only a list element equal
			// to Integer 4.
			if (xeroxPrinterCapabilities.DeviceFinishingsSupported.contains(4)) {
				stapleSupported = true;
			}
		}
		return stapleSupported;
	}

	private boolean loadDuplexLongEdgeSupport(XeroxPrinterCapabilities xeroxPrinterCapabilities) {
		boolean duplexSupported = false;
		if (xeroxPrinterCapabilities.DeviceSidesSupported != null) {
			// Exact, case-sensitive match against each listed sides value; a null list yields
			// false.
			if (xeroxPrinterCapabilities.DeviceSidesSupported
					.contains("two-sided-long-edge")) {
				duplexSupported = true;
			}
		}
		return duplexSupported;
	}

	private boolean loadDuplexShortEdgeSupport(XeroxPrinterCapabilities xeroxPrinterCapabilities) {
		boolean duplexSupported = false;
		if (xeroxPrinterCapabilities.DeviceSidesSupported != null) {
			if (xeroxPrinterCapabilities.DeviceSidesSupported
					.contains("two-sided-short-edge")) {
				duplexSupported = true;
			}
		}
		return duplexSupported;
	}

	private boolean loadColorSupport(XeroxPrinterCapabilities xeroxPrinterCapabilities) {
		boolean colorSupported = false;
		if (xeroxPrinterCapabilities.DevicePrintColorModeSupported != null) {
			// Only the exact keyword "color" counts; any other colour mode string leaves the flag
			// false.
			if (xeroxPrinterCapabilities.DevicePrintColorModeSupported
					.contains("color")) {
				colorSupported = true;
			}
		}
		return colorSupported;
	}

	public String getSerialNumber() {
		return _serialNumber;
	}

	private void setSerialNumber(String serialNumber) {
		this._serialNumber = serialNumber;
	}

	public String getManufacturer() {
		return _manufacturer;
	}

	public double getLatitude() {
		return _latitude;
	}

	private void setLatitude(double latitude) {
		this._latitude = latitude;
	}

	public double getLongitude() {
		return _longitude;
	}

	private void setLongitude(double longitude) {
		this._longitude = longitude;
	}

	@Override
	public boolean isStapleSupport() {
		return _stapleSupport;
	}

	public int getStapleString() {
		// Returns a string resource id rather than text, like the other get...String methods; the
		// caller resolves it.
		return _stapleSupport ? R.string.SDE_STAPLE : R.string.SDE_NO_STAPLE;
	}

	private void setStapleSupport(boolean stapleSupport) {
		this._stapleSupport = stapleSupport;
	}

	@Override
	public boolean isDuplexSupport() {
		return _duplexSupport;
	}

	public int getDuplexString() {
		return _duplexSupport ? R.string.SDE_2_SIDED : R.string.SDE_1_SIDED;
	}

	private void setDuplexSupport(boolean duplexSupport) {
		this._duplexSupport = duplexSupport;
	}

	@Override
	public boolean isLongEdgeSupport() {
		return _longEdgeSupport;
	}

	private void setLongEdgeSupport(boolean longEdgeSupport) {
		this._longEdgeSupport = longEdgeSupport;
	}

	@Override
	public boolean isShortEdgeSupport() {
		return _shortEdgeSupport;
	}

	private void setShortEdgeSupport(boolean shortEdgeSupport) {
		this._shortEdgeSupport = shortEdgeSupport;
	}

	public String getEmailAddress() {
		return _emailAddress;
	}

	private void setEmailAddress(String emailAddress) {
		this._emailAddress = emailAddress;
	}

	public String getIpAddress() {
		return _ipAddress;
	}

	private void setIpAddress(String ipAddress) {
		this._ipAddress = ipAddress;
	}

	public String getPDL() {
		return _pdl;
	}

	private void setPDL(String pdl) {
		this._pdl = pdl;
	}

	public int getPort() {
		return _port;
	}

	public void setPort(int port) {
		_port = port;
	}

	public String getResourcePath() {
		return _resourcePath;
	}

	public void setResourcePath(String path) {
		_resourcePath = path;
	}

	public void setServiceName(String serviceName) {
		_serviceName = serviceName;
	}

	public String getServiceName() {
		return _serviceName;
	}

	@Override
	public boolean isColor() {
		return _isColor;
	}

	public int getColorString() {
		return _isColor ? R.string.SDE_COLOR : R.string.SDE_BLACK_AND_WHITE;
	}

	public String getStreetAddress1() {
		// Only the exact placeholder text is localized, which needs AppState to supply the app;
		// null and every other value are returned unchanged.
		if (_address1 != null && _address1.equals(defaultLocation)) {
			return AppState.getInstance().getApp().getString(R.string.SDE_MACHINE_LOCATION_NOT);
		} else {
			return _address1;
		}
	}

	public void setStreetAddress1(String streetAddress1) {
		this._address1 = streetAddress1;
	}

	public String getStreetAddress2() {
		return _address2;
	}

	public String getStreetAddress3() {
		return _address3;
	}

	public String getCity() {
		return _city;
	}

	public String getStateProvince() {
		return _state;
	}

	public String getPostalCode() {
		return _postCode;
	}

	public String getCountry() {
		return _country;
	}

	/**
	 * Reads the generated numeric key id, not the string device id in _id.
	 */
	public int get_id() {
		return id;
	}

	public void set_id(int _id) {
		this.id = _id;
	}

	@Override
	public int getAccountingMode() {
		return 0;
	}

	@Override
	public UiParamContainer getAccountingUI() {
		return _accountingUI;
	}

	/**
	 * A null set leaves the current container unchanged, whereas the overload below stores
	 * whatever it is given, including null.
	 */
	public void setAccountingUI(UiParameterSet uiParamSet) {
		if (uiParamSet != null) {
			_accountingUI = new UiParamContainer(uiParamSet);
		}
	}

	public void setAccountingUI(UiParamContainer uiParamContainer) {
		_accountingUI = uiParamContainer;
	}

	public int getAccountingString() {
		return _accountingMode > 0 ? R.string.SDE_ACCOUNTING
				: R.string.SDE_NO_ACCOUNTING;
	}

	@Override
	public boolean isBlackAndWhite() {
		// True only when colour, stapling and duplex are all unsupported; edge support counts only
		// through the duplex flag.
		return isColor() == false && isStapleSupport() == false
				&& isDuplexSupport() == false;
	}

	@Override
	public boolean isSameDevice(DisplayableDevice displayableDevice) {
		// Devices match by string device id, which the public constructor sets to the printer
		// address; if either id is null the result is false, even for the same instance.
		if (displayableDevice.getDeviceId() != null && getDeviceId() != null) {
			return getDeviceId().equals(displayableDevice.getDeviceId());
		} else {
			return false;
		}
	}

	@Override
	public String getModelName() {
		return _deviceModelName;
	}

	@Override
	public String getDeviceId() {
		return _id;
	}

	@Override
	public boolean isFavorite() {
		return _isFavorite;
	}

	@Override
	public String getDeviceName() {
		return _name;
	}

	@Override
	public boolean isWiFi() {
		return _isWiFi;
	}

	private void setIsWiFi(boolean isWiFi) {
		_isWiFi = isWiFi;
	}

	private void setId(String id) {
		_id = id;
	}

	public void setDeviceName(String deviceName) {
		_name = deviceName;
	}

	public void setIsFavorite(boolean isFavorite) {
		_isFavorite = isFavorite;
	}

	@Override
	public URL getProviderLogo() {
		return null;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.Local;
	}

	@Override
	public SiteInfo getSiteInfo() {
		return null;
	}

	@Override
	public String getSiteName() {
		return _siteName;
	}

	@Override
	public String getEulaURL() {
		return null;
	}

	@Override
	public int getSecurePrintMode() {
		securePrintMode = 0;
		return 0;
	}

	public void setSecurePrintMode(String modelNumber) {
		// Stores 1 when SecurePrintModels accepts the model string and 0 otherwise, including for
		// a null or empty string.
		if (SecurePrintModels.isSecurePrintSupported(modelNumber)) {
			securePrintMode = 1;
		} else {
			securePrintMode = 0;
		}
	}

	public int getSecurePrintString() {
		// Any value other than 1, including the initial -1, selects the no-secure-print label.
		return securePrintMode == 1 ? R.string.SDE_SECURE_PRINT
				: R.string.SDE_NO_SECURE_PRINT;
	}

	@Override
	public int getSecurePrintMinLength() {
		return MIN_LENGTH;
	}

	@Override
	public int getSecurePrintMaxLength() {
		return MAX_LENGTH;
	}

	@Override
	public boolean isSecurePrintRequired() {
		return false;
	}

	/**
	 * Bounds reported by getSecurePrintMinLength and getSecurePrintMaxLength.
	 */
	private static final int MIN_LENGTH = 4;
	private static final int MAX_LENGTH = 10;

	/**
	 * Builds a fresh list on each call, keeping only sizes whose name is non-null and known to
	 * MediaNames.lookupMediaName; each kept entry pairs the raw size with the looked-up name. A
	 * null input leaves the previous list, possibly null, in place. If every entry is dropped the
	 * list is empty and hasMediaList returns false.
	 */
	private void setMediaList(List<DeviceMediaSize> list) {
		if (list != null) {
			_mediaList = new ArrayList<MediaEntry>();
			for (DeviceMediaSize entry : list) {
				if (entry.mediaName != null) {
					String mediaStr = MediaNames.lookupMediaName(entry.mediaName);
					if (mediaStr != null) {
						_mediaList.add(new MediaEntry(entry, mediaStr));
					}
				}
			}
		}
	}

	@Override
	public List<MediaEntry> getMediaList() {
		return _mediaList;
	}

	public boolean hasMediaList() {
		// False both before any media list was set and when the list is empty.
		return _mediaList != null && _mediaList.isEmpty() == false;
	}

	/**
	 * Replaces any earlier preferences with a new object built from the three values.
	 */
	public void setPrintPreferences(boolean defaultPageRange, int copies,
			boolean colorPrintMode) {
		_printPreferences = new PrintPreferences2(defaultPageRange, copies,
				colorPrintMode);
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
		// Delegates to getDeviceName, so both return the same stored name.
		return getDeviceName();
	}

}
