package com.cymelia.mobileprint;

/**
 * A failed call as the screens show it: -1 when no answer came, -2 for an answer without error
 * fields, else the status code with the server's detail text.
 */
public class CallFailure {
	private int code;
	private String message;

	public CallFailure(ServiceError error) {
		this.code = error.getCode();
		this.message = error.getDetail();
	}

	public CallFailure(SiteSearchResult result) {
		this(ServiceError.fromResponse(result));
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/** What the details screens show: the server's detail text, or the code when it gave none. */
	@Override
	public String toString() {
		return message != null && message.length() > 0 ? message : String.valueOf(code);
	}
}
