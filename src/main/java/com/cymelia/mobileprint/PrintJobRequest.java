/*
 * JSON body for a print job submission, built by putting fields straight into this JSONObject.
 * putPrintJob or putDocument fill it, and the getters and hasDocumentId read the same keys back,
 * returning null or false instead of throwing when a key is missing.
 */
package com.cymelia.mobileprint;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintJobRequest extends JSONObject {
	private final static String TAG = FPReflect.getSimpleName(PrintJobRequest.class);

	public void putPrintJob(PrintJobInfo printJob) throws JSONException {
		// The mapping goes by position: author becomes DocumentId, subject DocumentName, title
		// SiteId, the items the Options object and isPrintable IsPickupReady.
		this.putDocument(printJob.getAuthor(), printJob.getSubject(), printJob.getTitle(), printJob.getItems(), printJob.isPrintable());
	}

	public void putDocument(String documentId, String documentName, String siteName, 
			List<DocumentInfo> documentOptions, boolean isPickupReady) throws JSONException {
		this.put("DocumentId", documentId);
		this.put("DocumentName", documentName);
		this.put("SiteId", siteName);
		this.put("Options", new JSONObject(optionsMap(documentOptions)));
		this.put("IsPickupReady", isPickupReady);
	}

	/**
	 * Converts the document options into a map of option keys to values.
	 */
	private HashMap<String, String> optionsMap(List<DocumentInfo> documentOptions) {
		HashMap<String, String> optList = new HashMap<String, String>();
		// A null list fails here with a NullPointerException; when two entries share a key, the
		// later value replaces the earlier one.
		for (DocumentInfo documentInfo : documentOptions) {
			optList.put(documentInfo.getKey(), documentInfo.getValue());
		}

		return optList;
	}
	
	public void putDocumentId(String documentId) throws JSONException {
		this.put("DocumentId", documentId);
	}
	
	public String getDocumentId() {
		String id = null;
		
		try {
			id = this.getString("DocumentId");
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}
		
		return id;
	}
	
	public String getDocumentName() {
		String name = null;
		
		try {
			name = this.getString("DocumentName");
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}
		
		return name;
	}
	
	/**
	 * False when DocumentId is absent or an empty string; the JSONException from a missing key is
	 * swallowed.
	 */
	public boolean hasDocumentId() {
		boolean has = false;
		
		try {
			has = this.getString("DocumentId") != null && this.getString("DocumentId").length() != 0;
		} catch (JSONException e) {
		}
		
		return has;
	}
}
