/*
 * Serializable profile of a service account: descriptive and contact details, expiry and creation
 * dates, visibility and state flags, a last sync time, a token and secret pair, and a logo held as
 * a parsed URL and a separate name. Accessors read and write the fields directly. The logo URL is
 * parsed from a string when it is set.
 */
package com.cymelia.mobileprint;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class ServiceProfile implements Serializable  {


	private static final long serialVersionUID = -2282683258728662276L;
	private static final String TAG = FPReflect.getSimpleName(ServiceProfile.class);
    
	private String name;
	private String description;
	private String phone;
	private String email;
	private Date expiryDate;
	private boolean enabled;
	private boolean visible;
	private Date createdDate;
	private String website;
	private String address;
	private String region;
	/**
	 * Null until setLogoUrl receives a well-formed URL; logoName is independent and set
	 * separately.
	 */
	private URL logoUrl;
	private String logoName;
	private boolean active;
	private boolean primary;
	/**
	 * Null until setLastSync is called; nothing here updates it by itself.
	 */
	private Date lastSync;
	/**
	 * Token and secret are plain strings, and neither is transient, so both are serialized with
	 * the rest of the object.
	 */
	private String token;
	private String secret;


	public String getName() {
		return name;
	}
	
	public void setName(String value) {
		name = value;
	}

	public String getDescription() {
		return description;
	}
	
	public void setDescription(String value) {
		description = value;
	}

	public String getPhone() {
		return phone;
	}
	
	public void setPhone(String value) {
		phone = value;
	}

	public String getEmail() {
		return email;
	}
	
	public void setEmail(String value) {
		email = value;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}
	
	public void setExpiryDate(Date value) {
		expiryDate = value;
	}

	/**
	 * Returns the primitive field autoboxed, so the result is never null even though the type is
	 * Boolean; getVisible works the same way.
	 */
	public Boolean getEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean value) {
		enabled = value;
	}

	public Boolean getVisible() {
		return visible;
	}
	
	public void setVisible(boolean value) {
		visible = value;
	}

	public Date getCreatedDate() {
		return createdDate;
	}
	
	public void setCreatedDate(Date value) {
		createdDate = value;
	}

	public String getWebsite() {
		return website;
	}
	
	public void setWebsite(String value) {
		website = value;
	}

	public String getAddress() {
		return address;
	}
	
	public void setAddress(String value) {
		address = value;
	}

	public String getRegion() {
		return region;
	}
	
	public void setRegion(String value) {
		region = value;
	}

	public URL getLogoUrl() {
		return logoUrl;
	}
	
	public void setLogoUrl(String value) {
		// A malformed string is logged under this class's tag and leaves the earlier URL in place.
		try {
			logoUrl = new URL(value);
		} catch (MalformedURLException e) {
			Logger.e(TAG, "Failed setting Provede Logo URL:", e);
		}
	}

	public void setLogoName(String value) {
		logoName = value;
	}
	
	public String getLogoName() {
		return logoName;
	}

	public boolean getActive(){
		return active;
	}
	
	public void setActive(boolean val){
    	active = val;	
	}
	
	public boolean getPrimary(){
		return primary;
	}
	
	public void setPrimary(boolean val){
		primary = val;
	}
	
	public Date getLastSync(){
		return lastSync;
	}
	
	public void setLastSync(Date val){
		lastSync = val;
	}
	
	public String getToken(){
		
		return token;
	}
	
	public void setToken(String val){
		token = val;
	}
	
	public String getSecret(){
		return secret;
	}
	
	public void setSecret(String val){
		secret = val;
	}
	
}
