/*
 * Named group of parameters, split into a visible list and a hidden list. UiParameterSet assigns
 * fresh lists when it parses a group; a group built without them returns null from both list
 * getters.
 */
package com.cymelia.mobileprint;

import java.util.List;

public class UiParameterGroup {

	private String description;
	private List<UiParameter> visibleParams;
	private List<UiParameter> hiddenParams;
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public List<UiParameter> getVisibleParams() {
		return visibleParams;
	}
	public void setVisibleParams(List<UiParameter> visibleParams) {
		this.visibleParams = visibleParams;
	}

	public List<UiParameter> getHiddenParams() {
		return hiddenParams;
	}
	public void setHiddenParams(List<UiParameter> hiddenParams) {
		this.hiddenParams = hiddenParams;
	}

}
