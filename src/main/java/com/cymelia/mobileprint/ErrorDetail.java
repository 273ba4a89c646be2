/*
 * Serializable carrier for an error's code, message and details text; the fixed serialVersionUID
 * keeps serialized instances matched to this class.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;

public class ErrorDetail implements Serializable {
  private static final long serialVersionUID = -8401429772348967491L;

	private String code;
	private String message;
	private String details;
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getDetails() {
		return details;
	}
	
	public void setDetails(String details) {
		this.details = details;
	}
	
}
