/*
 * Print finishing choices fixed at construction: color, duplex, staple, punch, fold, banner,
 * collate, secure and a DeviceLockType. The constructor routes every value through private
 * setters, so only pickupReady can change afterwards through its public setter.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;

public class PrintSettings implements Serializable {
  /**
   * Fixed so serialized settings stay readable after recompiling the unchanged class.
   */
  private static final long serialVersionUID = 2578837169225180437L;

	private boolean color;
	private boolean duplex;
	private boolean staple;
	private boolean punch;
	private boolean fold;
	private boolean banner;
	private boolean collate;
	private boolean secure;
	/**
	 * Serializing PrintSettings requires this value to be serializable, or null.
	 */
	private DeviceLockType finishing;
	private boolean pickupReady;
	
	/**
	 * Parameter order matters: all are booleans except finishing, so swapping two boolean
	 * arguments compiles silently and stores the wrong flags.
	 */
	public PrintSettings(boolean color, boolean duplex, boolean staple,
			boolean punch, boolean fold, boolean banner, boolean collate,
			boolean secure, DeviceLockType finishing, boolean pickupReady) {
		super();
		this.setColor(color);
		this.setDuplex(duplex);
		this.setStaple(staple);
		this.setPunch(punch);
		this.setFold(fold);
		this.setBanner(banner);
		this.setCollate(collate);
		this.setSecure(secure);
		this.setFinishing(finishing);
		this.setPickupReady(pickupReady);
	}
	
	private void setCollate(boolean collate) {
		this.collate = collate;		
	}
	
	public boolean isColor() {
		return color;
	}
	
	private void setColor(boolean color) {
		this.color = color;
	}
	
	public boolean isDuplex() {
		return duplex;
	}
	
	private void setDuplex(boolean duplex) {
		this.duplex = duplex;
	}
	
	public boolean isStaple() {
		return staple;
	}
	
	private void setStaple(boolean staple) {
		this.staple = staple;
	}
	
	public boolean isPunch() {
		return punch;
	}
	
	private void setPunch(boolean punch) {
		this.punch = punch;
	}
	
	public boolean isFold() {
		return fold;
	}
	
	private void setFold(boolean fold) {
		this.fold = fold;
	}
	
	public boolean isBanner() {
		return banner;
	}
	
	private void setBanner(boolean banner) {
		this.banner = banner;
	}
	
	public boolean isSecure() {
		return secure;
	}
	
	private void setSecure(boolean secure) {
		this.secure = secure;
	}

	public DeviceLockType getFinishing() {
		return finishing;
	}

	private void setFinishing(DeviceLockType finishing) {
		this.finishing = finishing;
	}

	public boolean isPickupReady() {
		return pickupReady;
	}

	/**
	 * The one public setter, letting the pickup-ready flag change after the other settings are
	 * fixed.
	 */
	public void setPickupReady(boolean pickupReady) {
		this.pickupReady = pickupReady;
	}
}
