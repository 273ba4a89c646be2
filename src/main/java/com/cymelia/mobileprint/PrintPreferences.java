/*
 * Immutable color, staple and duplex choices, serialized under a single PrintPreferences key.
 */
package com.cymelia.mobileprint;

import com.valmelix.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintPreferences {

	private boolean colorSetting;
	private boolean stapleSetting;
	private int duplexSetting;
	
	public PrintPreferences (boolean colorSetting, boolean stapleSetting, int duplexSetting) {
		this.colorSetting = colorSetting;
		this.stapleSetting = stapleSetting;
		this.duplexSetting = duplexSetting;
	}
	
	public boolean isColorSetting() {
		return colorSetting;	
	}
	public boolean isStapleSetting() {
		return stapleSetting;
	}
	public int getDuplexSetting() {
		return duplexSetting;
	}
	 
	/**
	 * For color true, staple false and duplex 1 this yields a PrintPreferences object holding
	 * ColorSetting true, DuplexSetting 1 and StapleSetting false; a JSON error is only logged, and
	 * the object is returned as built.
	 */
	public String toJsonString() {
		JSONObject json	= new JSONObject();
		try {
			JSONObject p = new JSONObject();
			p.put("ColorSetting", colorSetting);
			p.put("DuplexSetting", duplexSetting);
			p.put("StapleSetting", stapleSetting);
			json.put("PrintPreferences", p);
		}
		catch(JSONException e) {
			Logger.printStackTrace(e);
		}
		return json.toString();
	}
}
