/*
 * Serializable detailed profile of a print provider. It extends the contact and location fields
 * with quotas, notes, a logo URL, and services and charges that both use Charge. Accessors read
 * and write fields directly, and lists are stored and returned as given. The logo URL is parsed
 * from a string when set, and the description has a setter but no getter here.
 */
package com.cymelia.mobileprint;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ProviderProfile implements Serializable {
	/**
	 * This has the same value as PrintProvider's serialVersionUID, but the serialized stream also
	 * records the class name, so the two stay distinct.
	 */
	private static final long serialVersionUID = -2914694447440362671L;
	/**
	 * Uses PrintProvider's simple name, so this class's log lines appear under that tag.
	 */
	private static final String TAG = FPReflect.getSimpleName(PrintProvider.class); 
	private String id;
	private String name;
	private String description;
	private String contactEmail;
	private String supportPhone;
	private String address;
	private String city;
	private String country;
	private String region;
	private String postcode;
	private String phone;
	private boolean enabled;
	private double latitude;
	private double longitude;
	/**
	 * Services and charges share the Charge type, and both are null until set.
	 */
	private List<Charge> services;
	private List<PrintQuota> quotas;
	private List<Charge> charges;
	private String notes;	
	/**
	 * Null until setLogoUrl receives a well-formed URL.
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
		return city;
	}
	
	public void setCity(String value) {
		city = value;
	}

	public String getCountry() {
		return country;
	}
	
	public void setCountry(String value) {
		country = value;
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
		// On a malformed string, the error is logged and logoUrl keeps its previous value, which
		// may still be null.
		try {
			logoUrl = new URL(value);
		} catch (MalformedURLException e) {
			Logger.e(TAG, "Failed setting Provede Logo URL:", e);
		}
		
	}

	public void setDescription(String value) {
		description = value;
	}

	public List<PrintQuota> getQuotas() {
		return quotas;
	}

	public void setQuotas(List<PrintQuota> value) {
		quotas = value;
	}

	public List<Charge> getServices() {
		return services;
	}

	public void setServices(List<Charge> value) {
		services = value;
	}

	public List<Charge> getCharges() {
		return charges;
	}

	public void setCharges(List<Charge> value) {
		charges = value;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}

	public void setNotes(String value) {
		notes = value;
	}

	public String getNotes() {
		return notes;
	}
}
