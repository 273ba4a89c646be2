package com.cymelia.mobileprint;

import java.io.Serializable;

/**
 * Class to keep settings of the parameter.
 *
 */
public class ParamSetting implements Serializable {
	/**
	 * Keep this value fixed, or stored instances will no longer deserialize.
	 */
	private static final long serialVersionUID = 8488605803288116672L;
	private String text;
	/**
	 * Until set, index and limit are 0, and text and type are null. Nothing here checks index
	 * against limit.
	 */
	private int index;
	private PageRange type;
	private int limit;
	
	/**
	 * Returns the text of the setting.
	 * @return text of the parameter
	 */
	public String getText() {
		return text;
	}
	/**
	 * Sets the text.
	 * @param text text of the parameter
	 */
	public void setText(String text) {
		this.text = text;
	}
	/**
	 * Returns the index.
	 * @return index position
	 */
	public int getIndex() {
		return index;
	}
	/**
	 * Sets the index.
	 * @param index position to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * Returns the type of the parameter.
	 * @return parameter type
	 */
	public PageRange getType() {
		return type;
	}
	/**
	 * Sets the type of the parameter.
	 * @param type parameter type
	 */
	public void setType(PageRange type) {
		this.type = type;
	}
	/**
	 * Returns the limit.
	 * @return the limit
	 */
	public int getLimit() {
		return limit;
	}
	/**
	 * Sets the limit.
	 * @param limit the limit to set
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	
}
