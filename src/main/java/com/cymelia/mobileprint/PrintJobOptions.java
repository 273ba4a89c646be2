/*
 * Collects the options chosen for a print job and renders them, through toString, as JSON with a
 * JobOption object and an optional JobPartIds array. Scalar options, page ranges, the media size
 * and the secure code come in through the constructor. Accounting parameters from a UiParameterSet
 * and replacement part ids can be set afterwards, and both are read each time the JSON is built.
 */
package com.cymelia.mobileprint;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintJobOptions {
	private static final String TAG = FPReflect.getSimpleName(PrintJobOptions.class);

	public PrintJobOptions(Boolean color, int duplex, Boolean staple,
			Integer copiesPrinted, List<PageRange2> pages, String mediaSizeId, String securePrintCode,
			List<String> jobPartIds) {
		colorSetting = color;
		stapleSetting = staple;
		this.copiesPrinted = copiesPrinted;
		this.jobPartIds = jobPartIds;
		this.pages = pages;
		this.mediaSizeId = mediaSizeId;
		this.securePrintCode = securePrintCode;
		// The duplex int is kept as text, so 2 is sent as the JSON string "2" rather than as a
		// number.
		duplexSetting = String.valueOf(duplex);
	}

	private Boolean colorSetting;
	private String duplexSetting;
	private Integer copiesPrinted;
	private Boolean stapleSetting;
	private List<String> jobPartIds;
	private List<PageRange2> pages;
	private String mediaSizeId;
	private UiParameterSet uiParams;
	private String securePrintCode;

	@Override
	public String toString() {
		return buildJson();
	}

	/**
	 * org.json's put with a null value removes the key, so null color, staple or copy settings are
	 * left out; pages must be non-null, because isEmpty is called on it.
	 */
	private String buildJson() {
		JSONObject json = new JSONObject();
		try {
			JSONObject prefs = new JSONObject();

			prefs.put("CopiesPrinted", copiesPrinted);
			prefs.put("ColorSetting", colorSetting);
			prefs.put("DuplexSetting", duplexSetting);
			prefs.put("StapleSetting", stapleSetting);
			if(securePrintCode != null) { prefs.put("SecurePrintCode", securePrintCode); }
			if(!pages.isEmpty()) { prefs.put("Pages", pagesArray(pages)); }
			if(mediaSizeId != null) { prefs.put("MediaSizeId", mediaSizeId); }
			// Accounting is added only when a parameter set exists and its toKeyValueArray
			// succeeded, since that method returns null on error.
			if(uiParams != null) {
				JSONArray aParams = uiParams.toKeyValueArray();
				if(aParams != null) {
					prefs.put("Accounting", aParams);
				}
			}

			json.put("JobOption", prefs);
			// Part ids are sent only for a non-null, non-empty list.
			if (jobPartIds != null && jobPartIds.size() > 0) {
				json.put("JobPartIds", jobPartIdsArray(jobPartIds));
			}

		} catch (JSONException e) {
			// On a JSON error the stack trace is logged, and whatever was added so far is still
			// returned as the JSON text.
			Logger.printStackTrace(e);
		}

		return json.toString();

	}

	private JSONArray jobPartIdsArray(List<String> ids) {
		return new JSONArray(ids);
	}

	/**
	 * Each range becomes an object with ToPage and FromPage holding the strings as given; a JSON
	 * error while filling is logged and the array built so far is returned.
	 */
	private JSONArray pagesArray(List<PageRange2> src) throws JSONException {
		JSONArray jPages = new JSONArray();
		try {
			for (PageRange2 p : src) {
				JSONObject obj = new JSONObject();
				obj.put("ToPage", p.getToPage());
				obj.put("FromPage", p.getFromPage());
				jPages.put(obj);
			}
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}
		return jPages;
	}

	public void setJobPartIds(List<String> jobs) {
		jobPartIds = jobs;
	}

	public void setUiParams(UiParameterSet uiParamSet) {
		uiParams = uiParamSet;
	}

}
