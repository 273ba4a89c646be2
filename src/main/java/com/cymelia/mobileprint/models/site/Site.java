/*
 * Represents a print site both as an ORMLite row and as a DisplayableDevice for lists and maps.
 * One constructor fills it from a PrintProvider as a public print site, and the other fills it
 * from DeviceDetails as an XPR site. Both put most values into a SiteInfo and build an in-memory
 * Location from the same coordinates. The DisplayableDevice overrides read mostly from that
 * SiteInfo, and all printing capabilities are answered with false, zero or null.
 */
package com.cymelia.mobileprint.models.site;

import android.graphics.Bitmap;
import android.location.Location;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cymelia.mobileprint.DeviceDetails;
import com.cymelia.mobileprint.MediaEntry;
import com.cymelia.mobileprint.PrintPreferences2;
import com.cymelia.mobileprint.PrintProvider;
import com.cymelia.mobileprint.UiParamContainer;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;

import java.io.Serializable;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A print site. Its fields are stored as columns (the SiteInfo and distance serialized), so a
 * site read back from the cache is whole; the marker and location are not stored.
 */
@DatabaseTable(tableName = "sites")
public class Site extends DisplayableDevice implements Serializable{
	

	private static final long serialVersionUID = 2581813773927942256L;
	@DatabaseField
	private String _providerId = null;
	@DatabaseField
	private String _providerName = null;
	@DatabaseField
	private String _streetAddress2 = null;
	@DatabaseField
	private String _streetAddress3 = null;
	@DatabaseField
	private int _deviceCount = 0;
	@DatabaseField
	private String _phoneNumber = null;
	@DatabaseField
	private String _currencySymbol = null;
	@DatabaseField
	private DeviceType _siteType = null;
	@DatabaseField
	private boolean _isFavorite = false;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private SiteInfo _siteInfo = null;
    @DatabaseField
    private int siteIndex = 1;
	/**
	 * The literal text "null", in any case, is treated like a missing name.
	 */
	private static final String NULL = "null";
	private transient Bitmap marker;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Distance dist;
	/**
	 * ID names the generated integer key column, while SITE_ID names the column for the string
	 * site id, which is held in the field called _id.
	 */
	public final static String ID = "_id";
	public final static String SITE_ID = "site_id";
	
    @DatabaseField(generatedId = true, columnName = ID)
    private int id;

    /**
     * Unique, so two rows cannot share a string id. It is filled only by getId() or
     * set_id(String), not by the constructors.
     */
    @DatabaseField(unique = true, columnName = SITE_ID)
    private String _id = null;
    private transient Location geoPoint;
	
    /**
     * ORMLite creates rows through this constructor and then sets the columns; until _siteInfo is
     * loaded, every getter that reads it would fail.
     */
    public Site() {
    }

    public Site(PrintProvider provider) throws Exception{
    	super();
    	
    	_siteInfo = new SiteInfo();
    	// Uses the support phone when the provider name is null, empty or the text "null" in any
    	// case.
    	_siteInfo.setName(provider.getName() == null ||
    			provider.getName().equalsIgnoreCase(NULL) ||
    			provider.getName().equalsIgnoreCase("") ?
    					provider.getSupportPhone() : provider.getName());
    	_providerName = provider.getSupportPhone();
    	_providerId = provider.getContactEmail();
    	_siteInfo.setId(provider.getId());
    	_siteInfo.setCity(provider.getRegion());
    	_siteInfo.setStateProvince(provider.getPostcode());
    	_siteInfo.setStreetAddress1(provider.getAddress());
    	_streetAddress2 = provider.getCity();
    	_streetAddress3 = provider.getCountry();
    	_siteInfo.setPostalCode(provider.getPhone());
    	_phoneNumber = provider.getFax();
    	_currencySymbol = provider.getWebsite();
    	_siteInfo.setLongitude(provider.getLongitude());
    	_siteInfo.setLatitude(provider.getLatitude());
    	// Marks the site as a public print site; the DeviceDetails constructor sets XPRSite
    	// instead.
    	_siteType = DisplayableDevice.DeviceType.PublicPrintSite;
    	_siteInfo.setFavorite(provider.getEnabled());

    	// geoPoint is transient, so only the constructors set it, and getGeoPoint returns null for
    	// rows read back from the database.
    	this.geoPoint = getLocation(provider);
    	_siteInfo.setProviderLogo(provider.getLogoUrl());
    }

    public Site(DeviceDetails deviceDetails)
            throws Exception {
    	
    	super();
    	
    	_siteInfo = new SiteInfo();
    	_siteInfo.setName(deviceDetails.getName());
    	_siteInfo.setCity(deviceDetails.getHostname());
    	_siteInfo.setCountry(deviceDetails.getProfileId());
    	_siteInfo.setId(deviceDetails.getModel());
    	_siteInfo.setStateProvince(deviceDetails.getLocation());
    	_siteInfo.setStreetAddress1(deviceDetails.getSerialNumber());
    	_streetAddress2 = deviceDetails.getFirmwareVersion();
    	_streetAddress3 = deviceDetails.getIpAddress();
    	_siteInfo.setPostalCode(deviceDetails.getStatus());
    	_deviceCount = deviceDetails.getPort();
    	_siteType = DeviceType.XPRSite;
    	_siteInfo.setLongitude(deviceDetails.getLongitude());
    	_siteInfo.setLatitude(deviceDetails.getLatitude());
    	this.geoPoint = getLocation(deviceDetails);
    }             

    /**
     * The Location's provider string is just the device name; only latitude and longitude are set
     * on it.
     */
    private Location getLocation(DeviceDetails deviceDetails) {
		Location loc = new Location(deviceDetails.getName());
		loc.setLatitude(deviceDetails.getLatitude());
		loc.setLongitude(deviceDetails.getLongitude());
		return loc;
	}
    
	private Location getLocation(PrintProvider provider) {
		Location loc = new Location(provider.getName());
		loc.setLatitude(provider.getLatitude());
		loc.setLongitude(provider.getLongitude());
		return loc;
	}
	
      public int getSiteIndex() {
        return siteIndex;
    }

    public void setSiteIndex(int siteIndex) {
        this.siteIndex = siteIndex;
    }

	/**
	 * NaN throws. Any other value, including infinities, goes through Double.toString, so 51.5
	 * becomes "51.5".
	 */
	private String getValidDouble(double value) throws Exception{
		  if (Double.isNaN(value)){
			  throw new Exception("Bad Double Value " + value);
		  }
		  else {
			  return Double.toString(value);
		  }		  		  	  
	}
      
	
	
	/**
	 * Returns the display fields as JSON wrapped in single quotes, for example '{"Name":"A",...}'.
	 * org.json's put drops keys whose getter returns null, and latitude and longitude go in as
	 * strings. A JSONException is swallowed, so a partial object may be returned.
	 */
	public String toJsonString() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("Name", this.getName());
			jsonObj.put("Id", this.getId());
			jsonObj.put("StreetAddress1", this.getStreetAddress1());
			jsonObj.put("StreetAddress2", this.getStreetAddress2());
			jsonObj.put("StreetAddress3", this.getStreetAddress3());
			jsonObj.put("City", this.getCity());
			jsonObj.put("StateProvince", this.getStateProvince());
			jsonObj.put("Country", this.getCountry());
			jsonObj.put("PostalCode", this.getPostalCode());
			jsonObj.put("GPSLatitude", this.getLatitude());
			jsonObj.put("GPSLongitude", this.getLongitude());
			jsonObj.put("AvailableDeviceCount", this.getDeviceCount());
		} catch (JSONException e) {
		}

		return "'" + jsonObj.toString() + "'";
	}

	
	
	public String getStreetAddress1() {
		return _siteInfo.getStreetAddress1();
	}
	
	public String getStreetAddress2() {
		return _streetAddress2;
	}
	
	
	public String getStreetAddress3() {
		return _streetAddress3;
	}
	
	public String getStateProvince() {
		return _siteInfo.getStateProvince();
	}
	/**
	 * Returns the SiteInfo id and, as a side effect, stores it in _id, so the unique site_id
	 * column has a value when the row is written afterward.
	 */
	public String getId() {
		return (this._id = _siteInfo.getId());
	}

	/**
	 * This overload writes the string site id, while the int overloads below read and write the
	 * generated key; the two differ only by parameter type.
	 */
	public void set_id(String id)
	{
	    this._id = id;
	}

	public int get_id()
	{
        return id;
    }

    public void set_id(final int id)
    {
        this.id = id;
    }

    public String getProviderId() {
		return _providerId;
	}

	public String getProviderName() {
		return _providerName;
	}

	public String getCity() {
		return _siteInfo.getCity();
	}

	public String getCountry() {
		return _siteInfo.getCountry();
	}

	public String getPostalCode() {
		return _siteInfo.getPostalCode();
	}

	/**
	 * Returns "" when the stored latitude is NaN; an unset SiteInfo latitude is 0.0 and comes back
	 * as "0.0".
	 */
	public String getLatitude() {
		String latitude = "";
		
		try {
			latitude = getValidDouble(_siteInfo.getLatitude());
		} catch (Exception e) {
		}
		return latitude;
	}

	public String getLongitude() {
		String longitude = "";
		
		try {
			longitude = getValidDouble(_siteInfo.getLongitude());
		} catch (Exception e) {
		}
	
		return longitude;
	}
	/**
	 * Falls back to the provider name when the SiteInfo name is null or the text "null"; an empty
	 * name is returned as it is.
	 */
	@Override
	public String getName() {
		String siteName = _siteInfo.getName();
		return (siteName == null || siteName
				.equalsIgnoreCase(NULL)) == true ? getProviderName() : siteName;
	}

	public String getPhoneNumber() {
		return _phoneNumber;
	}

	public String getCurrencySymbol() {
		return _currencySymbol;
	}

	public int getDeviceCount() {
		return _deviceCount;
	}

	@Override
    public DeviceType getType() {
		return _siteType;
	}

	/**
	 * Reads the _isFavorite column, not the SiteInfo flag that isFavorite() returns, so the two
	 * can differ.
	 */
	public Boolean getIsFavorite() {
		return _isFavorite;
	}
	
	/**
	 * State and zip are added only after a non-empty city. For example, "Springfield" with zip
	 * "62701" and no state gives "Springfield 62701", and an empty city gives "" whatever else is
	 * set.
	 */
	public String getTownInformation(){
		StringBuilder townInformation = new StringBuilder();
		
		String city = _siteInfo.getCity();
		if (city != null && city.length() > 0){
			townInformation.append(city);
			String state = _siteInfo.getStateProvince();
			if (state != null && state.length() > 0){
				townInformation.append(", ");
				townInformation.append(state);
			}
			String zipCode = _siteInfo.getPostalCode();
			if (zipCode != null && zipCode.length() > 0){
				townInformation.append(" ");
				townInformation.append(zipCode);
			}
		}
		
		return townInformation.toString();
	}

	/**
	 * Replaces any earlier Distance, and the new one starts out metric; getDistance returns null
	 * until this is called.
	 */
	public void setDistanceTo(float distanceBetween) {
		dist = new Distance(distanceBetween);

	}
	
	public Distance getDistance(){
		return dist;
	}
	
	public void setSiteMarker(Bitmap bmp){
		marker = bmp;
	}
	
	public Bitmap getMapMarker(){
		return marker;
	}

	public Location getGeoPoint() {
		return this.geoPoint;
	}

    @Override
    public String getSiteName() {
        return getName();
    }

    /**
     * The generic device name and model name are filled with the first street address and the town
     * line.
     */
    @Override
    public String getDeviceName() {
        return _siteInfo.getStreetAddress1();
    }

    @Override
    public String getModelName() {
        return getTownInformation();
    }

    @Override
    public boolean isFavorite() {
        return _siteInfo.isFavorite();
    }

    @Override
    public String getDeviceId() {
        return getId();
    }

    @Override
    public boolean isWiFi() {
        return false;
    }

    /**
     * Matches on the string site id; a null other device or a null other id gives false.
     */
    @Override
    public boolean isSameDevice(final DisplayableDevice other) {

        boolean same = false;

        if (other != null && other.getDeviceId() != null) {
            same = getId().equals(other.getDeviceId());
        }

        return same;
    }

    /**
     * These capability answers are fixed and ignore the capability flags in SiteInfo.
     */
    @Override
    public boolean isColor() {
        return false;
    }

    @Override
    public boolean isStapleSupport() {
        return false;
    }

    @Override
    public boolean isDuplexSupport() {
        return false;
    }

    @Override
    public boolean isLongEdgeSupport() {
        return false;
    }

    @Override
    public boolean isShortEdgeSupport() {
        return false;
    }

    @Override
    public boolean isBlackAndWhite() {
        return false;
    }

    @Override
    public int getAccountingMode() {
        return 0;
    }

    @Override
    public UiParamContainer getAccountingUI() {
        return null;
    }

    @Override
    public URL getProviderLogo() {
        return _siteInfo.getProviderLogo();
    }

    @Override
    public SiteInfo getSiteInfo() {
        return _siteInfo;
    }

    @Override
    public String getEulaURL() {
        return null;
    }

    @Override
    public List<MediaEntry> getMediaList() {
        return null;
    }

    @Override
    public int getSecurePrintMode() {
        return 0;
    }

    @Override
    public boolean isSecurePrintRequired() {
        return false;
    }

    @Override
    public int getSecurePrintMinLength() {
        return 0;
    }

    @Override
    public int getSecurePrintMaxLength() {
        return 0;
    }

    @Override
    public PrintPreferences2 getPrintPreferences() {
        return null;
    }

    @Override
    public int getAccessType() {
        return 0;
    }

    @Override
    public String getReferenceId() {
        return null;
    }

}
