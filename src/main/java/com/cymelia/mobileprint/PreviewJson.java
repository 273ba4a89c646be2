/*
 * JSONObject subclass that the caller fills with preview metadata through putPreviewInfo; the
 * object itself is the result.
 */
package com.cymelia.mobileprint;

import com.valmelix.FPReflect;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewJson extends JSONObject {
	private static final String TAG = FPReflect.getSimpleName(PreviewJson.class);
	
	public void putPreviewInfo(int numberOfPages, String previewMimeType, int startPageIndex, PageRange pageRange) throws JSONException {
		put("NumberOfPages", numberOfPages);
		put("PreviewMimeType", previewMimeType);
		put("StartPageIndex", startPageIndex);
		// The nested Dimensions object takes its Length from the range's getPageFrom and its Width
		// from getPageTo; pageRange must not be null.
		put("Dimensions", createDimensions(pageRange.getPageFrom(), pageRange.getPageTo()));
	}
	
	/**
	 * Returns a fresh JSONObject on each call; for 1 and 5 it is {"Length":1,"Width":5}.
	 */
	public JSONObject createDimensions(int length, int width) throws JSONException {
		JSONObject dimensions = new JSONObject();
		dimensions.put("Length", length);
		dimensions.put("Width", width);
		return dimensions;
	}
}
