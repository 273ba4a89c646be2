/*
 * Describes a public print site from a listing as a DisplayableDevice, filled entirely through
 * setters. Identity, name, address, logo and capabilities come from the attached SiteInfo, while
 * provider, hours, tags, phone, country and the EULA link are held beside it. Color, duplex and
 * staple support come from the SiteInfo flags, and black-and-white is derived from them; the other
 * print options answer with fixed values.
 */
package com.cymelia.mobileprint.models.site;

import com.cymelia.mobileprint.MediaEntry;
import com.cymelia.mobileprint.PrintPreferences2;
import com.cymelia.mobileprint.UiParamContainer;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;

import java.io.Serializable;
import java.net.URL;
import java.util.List;

public class SiteListing extends DisplayableDevice implements Serializable{
  
    private static final long serialVersionUID = -1196380899323054178L;
    
    private String providerId;
	private String providerName;
	/**
	 * Only getSiteId checks this for null. Every other SiteInfo-backed method dereferences it, so
	 * setSiteInfo must be called before the listing is displayed or compared.
	 */
	private SiteInfo siteInfo;
	/**
	 * The lists are kept as passed in, not copied, so later changes by the caller show through.
	 */
	private List<BusinessHours> businessHours;
	private List<SiteTag> siteTags;
	private String phoneNumber;
	private String country;
	private String eulaUrl;

	/**
	 * Returns "" when no SiteInfo is set, and otherwise the SiteInfo id, which may itself be null.
	 */
	public String getSiteId(){
		return siteInfo != null ? siteInfo.getId() : "";
	}
	
	/**
	 * @return the providerId
	 */
	public String getProviderId() {
		return providerId;
	}
	/**
	 * @return the providerName
	 */
	public String getProviderName() {
		return providerName;
	}
	
	/**
	 * @return the businessHours
	 */
	public List<BusinessHours> getBusinessHours() {
		return businessHours;
	}
	/**
	 * @return the siteTags
	 */
	public List<SiteTag> getSiteTags() {
		return siteTags;
	}
	
	/**
	 * @return the currency symbol the site's prices are in (the site's CurrencySymbol, kept as
	 *         providerName)
	 */
	public String getCurrency() {
		return providerName;
	}
	
	/**
	 * @param providerId the providerId to set
	 */
	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}
	/**
	 * @param providerName the providerName to set
	 */
	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}
	/**
	 * @param businessHours the businessHours to set
	 */
	public void setBusinessHours(List<BusinessHours> businessHours) {
		this.businessHours = businessHours;
	}
	
	/**
	 * @param siteTags the siteTags to set
	 */
	public void setSiteTags(List<SiteTag> siteTags) {
		this.siteTags = siteTags;
	}
	
    @Override
    public SiteInfo getSiteInfo() {
	
	return siteInfo;
    }
    
    @Override
    public String getDeviceName() {
        return siteInfo.getStreetAddress1();
    }

    @Override
    public String getModelName() {
        return siteInfo.getTownInformation();
    }

    @Override
    public boolean isFavorite() {
        return siteInfo.isFavorite();
    }

    @Override
    public String getDeviceId() {
        return getSiteId();
    }

    @Override
    public boolean isWiFi() {
        return false;
    }

    /**
     * Compares site ids; a null other device or a null other id gives false.
     */
    @Override
    public boolean isSameDevice(final DisplayableDevice other) {
        boolean same = false;

        if (other != null && other.getDeviceId() != null) {
            same = getSiteId().equals(other.getDeviceId());
        }

        return same;
    }

    public void setSiteInfo(final SiteInfo siteInfo) {
  	
    	this.siteInfo = siteInfo;
    }

    @Override
    public boolean isColor() {
  	    return getSiteInfo().isColorSupported();
    }

	@Override
    public boolean isStapleSupport() {
	    return getSiteInfo().isStaplesSupported();
    }

    @Override
    public boolean isDuplexSupport() {
	    return getSiteInfo().isDuplexSupported();
    }

    @Override
    public boolean isLongEdgeSupport() {
        return false;
    }

    @Override
    public boolean isShortEdgeSupport() {
        return false;
    }

    /**
     * True only when none of color, duplex and staple is supported. For example, all three flags
     * false gives true, and duplex alone makes it false.
     */
    @Override
    public boolean isBlackAndWhite() {
        return ! (isColor() || isDuplexSupport() || isStapleSupport());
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
        return getSiteInfo().getProviderLogo();
    }

    @Override
    public DeviceType getType() {
        // Always a public print site, unlike Site, whose type depends on which constructor built
        // it.
        return DeviceType.PublicPrintSite;
    }

	/**
     * @param country
     *            the country to set
     */
    public void setCountry(final String country) {
    
    	this.country = country;
    }

	/**
     * @param phoneNumber
     *            the phoneNumber to set
     */
    public void setPhoneNumber(final String phoneNumber) {
    
    	this.phoneNumber = phoneNumber;
    }

    @Override
    public String getSiteName() {
        // Unlike Site.getName, there is no fallback to the provider name, so a null SiteInfo name
        // is returned as null.
        return siteInfo.getName();
    }

    /**
     * @param eulaUrl
     *            the eulaUrl to set
     */
    public void setEulaUrl(final String eulaUrl) {
    
    	this.eulaUrl = eulaUrl;
    }

    /**
     * Returns the link as stored, which is null until setEulaUrl is called.
     */
    @Override
    public String getEulaURL() {
        return eulaUrl;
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

    /**
     * Goes through getSiteName, so both names always agree.
     */
    @Override
    public String getName() {
        return getSiteName();
    }
}
