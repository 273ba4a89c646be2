/*
 * Serializable record of a print provider: identity, contact details, location, an enabled flag
 * and a logo URL. Accessors read and write fields directly, though several pairs store into fields
 * with other names. The logo URL is parsed from a string when it is set. toString gives a short
 * name-and-id form for logs.
 */
package com.cymelia.mobileprint;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class PrintProvider implements Serializable {
	private static final long serialVersionUID = -2914694447440362671L;
	private static final String TAG = FPReflect.getSimpleName(PrintProvider.class); 
	private String id;
	private String name;
	private String description;
	private String contactEmail;
	private String supportPhone;
	private String address;
	/**
	 * Backs getCity and setCity; the fax number itself is kept in fax2.
	 */
	private String fax;
	/**
	 * Backs getCountry and setCountry; the web address itself is kept in website2.
	 */
	private String website;
	private String region;
	private String postcode;
	private String phone;
	private String fax2;
	private String website2;
	private boolean enabled;
	private double latitude;
	private double longitude;
	/**
	 * Stays null until setLogoUrl receives a well-formed URL.
	 */
	private URL logoUrl = null;


	public String getId() {
		return id;
	}

	public void setId(String value) {
		id = value;
	}

	public String getContactEmail() {
		return contactEmail;
	}
	
	public void setContactEmail(String value) {
		contactEmail = value;
	}	

	public String getAddress() {
		return address;
	}
	
	public void setAddress(String value) {
		address = value;
	}

	public String getCity() {
		return fax;
	}
	
	public void setCity(String value) {
		fax = value;
	}

	public String getCountry() {
		return website;
	}
	
	public void setCountry(String value) {
		website = value;
	}

	public String getRegion() {
		return region;
	}
	
	public void setRegion(String value) {
		region = value;
	}

	public String getPostcode() {
		return postcode;
	}
	
	public void setPostcode(String value) {
		postcode = value;
	}

	public String getPhone() {
		return phone;
	}
	
	public void setPhone(String value) {
		phone = value;
	}

	public String getFax() {
		return fax2;
	}
	
	public void setFax(String value) {
		fax2 = value;
	}	

	public String getWebsite() {
		return website2;
	}
	
	public void setWebsite(String value) {
		website2 = value;
	}

	public double getLatitude() {
		return latitude;
	}
	
	public void setLatitude(double value) {
		latitude = value;
	}

	public double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(double value) {
		longitude = value;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String value) {
		name = value;
	}

	public String getSupportPhone() {
		return supportPhone;
	}
	
	public void setSupportPhone(String value) {
		supportPhone = value;
	}

	public URL getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String value) {
		try {
			// A malformed string is logged and leaves the previous URL in place; for example,
			// setting "not a url" after a valid URL keeps the valid one.
			logoUrl = new URL(value);
		} catch (MalformedURLException e) {
			Logger.e(TAG, "Failed setting Provede Logo URL:", e);
		}
		
	}

	public void setDescription(String value) {
		description = value;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}
	
	@Override
	public String toString() {
		// Example: name "Lab" with id "7" gives "n=Lab id=7", and unset values print as null.
		return String.format("n=%s id=%s", getName(), getId());
	}
}
