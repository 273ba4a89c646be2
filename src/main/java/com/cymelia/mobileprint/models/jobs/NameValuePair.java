/*
 * Serializable name/value pair whose toString joins the two with a colon, so name "copies" and
 * value "2" print as "copies:2".
 */
package com.cymelia.mobileprint.models.jobs;

import java.io.Serializable;

public class NameValuePair implements Serializable {

	/**
	 * A fixed serialVersionUID lets stored instances still deserialize after the class is
	 * recompiled.
	 */
	private static final long serialVersionUID = 6028730629291109927L;
	private String name;
	private String value;
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name+":"+value;
	}

}
