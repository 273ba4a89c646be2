/*
 * Holds the descriptive data of one print site: name, address parts, country, id, coordinates,
 * capability flags, a favorite flag and a provider logo URL. It is plain get/set storage with no
 * validation; only getTownInformation derives anything. Site keeps one of these as a serialized
 * database column and SiteListing reads its capability flags, so the serialized form matters
 * beyond memory.
 */
package com.cymelia.mobileprint.models.site;

import java.io.Serializable;
import java.net.URL;

public class SiteInfo implements Serializable{

    /**
     * Fixed so that SiteInfo blobs already stored by Site still deserialize; changing it makes
     * those rows unreadable through Java serialization.
     */
    static final long serialVersionUID = -8975351837767398115L;

    private String name;
    private String streetAddress1;
    private String stateProvince;
    private String city;
    private String postalCode;
    /**
     * Unset coordinates stay 0.0, not NaN, so Site shows them as "0.0" rather than blank.
     */
    private double latitude;
    private double longitude;
    /**
     * Capability flags default to false. SiteListing derives its color, duplex, staple and
     * black-and-white answers from them.
     */
    private boolean colorSupported;
    private boolean duplexSupported;
    private boolean staplesSupported;
    /**
     * This flag is separate from the _isFavorite column that Site keeps.
     */
    private boolean favorite;
    /**
     * java.net.URL is serializable, so the logo travels with the rest of the object.
     */
    private URL providerLogo;
    private String country;
    private String id;

    
    /**
     * @return the name
     */
    public String getName() {
    
	return name;
    }
    /**
     * @param name the name to set
     */
    public void setName(final String name) {
    
    	this.name = name;
    }
    /**
     * @return the streetAddress1
     */
    public String getStreetAddress1() {
    
    	return streetAddress1;
    }
    
    public void setStreetAddress1(final String streetAddress1) {
    
    	this.streetAddress1 = streetAddress1;
    }
    /**
     * @return the stateProvince
     */
    public String getStateProvince() {
    
	return stateProvince;
    }
    /**
     * @param stateProvince the stateProvince to set
     */
    public void setStateProvince(final String stateProvince) {
    
    	this.stateProvince = stateProvince;
    }
    
    public String getCity(){
    	return this.city;
    }
    
    public void setCity(final String city){
    	this.city = city;
    }

    /**
     * @return the postalCode
     */
    public String getPostalCode() {
    
	return postalCode;
    }
    /**
     * @param postalCode the postalCode to set
     */
    public void setPostalCode(final String postalCode) {
    
    	this.postalCode = postalCode;
    }
    /**
     * @return the latitude
     */
    public double getLatitude() {
    
    	return latitude;
    }
    /**
     * @param latitude the latitude to set
     */
    public void setLatitude(final double latitude) {
    
    	this.latitude = latitude;
    }
    /**
     * @return the longitude
     */
    public double getLongitude() {
    
    	return longitude;
    }
    /**
     * @param longitude the longitude to set
     */
    public void setLongitude(final double longitude) {
    
    	this.longitude = longitude;
    }
	public void setColorSupported(boolean colorSupported){
        this.colorSupported = colorSupported;
    }
    public boolean isColorSupported() {
        return colorSupported;
    }
	public void setDuplexSupported(boolean duplexSupported){
        this.duplexSupported = duplexSupported;
    }
    public boolean isDuplexSupported() {
        return duplexSupported;
    }
	public void setStaplesSupported(boolean staplesSupported){
        this.staplesSupported = staplesSupported;
    }
    public boolean isStaplesSupported() {
        return staplesSupported;
    }
    /**
     * Set favorite
     * @param favorite
     */
    public void setFavorite(boolean favorite){
    	this.favorite = favorite;
    }
    
    public boolean isFavorite(){
    	return this.favorite;
    }
	public void setProviderLogo(URL providerLogo){
		this.providerLogo = providerLogo;
		
	}
	public URL getProviderLogo() {
		return providerLogo;
	}
	
	/**
	 * Uses the same format as Site.getTownInformation: a comma before the state and a space before
	 * the postal code, both only after a non-empty city. For example, city "Springfield", state
	 * "IL" and postal code "62701" give "Springfield, IL 62701".
	 */
	public String getTownInformation(){
		StringBuilder town = new StringBuilder();
		if (this.city != null && this.city.length() > 0){
			town.append(this.city);
			if (this.stateProvince != null && this.stateProvince.length() > 0){
				town.append(", ");
				town.append(this.stateProvince);
			}
			if (this.postalCode != null && this.postalCode.length() > 0){
				town.append(" ");
				town.append(this.postalCode);
			}
		}
		return town.toString();
	}
	public void setCountry(String country){
		this.country = country;
		
	}
	public String getCountry(){
		return this.country;
	}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
