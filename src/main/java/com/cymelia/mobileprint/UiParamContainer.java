package com.cymelia.mobileprint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable container for the collection of UI parameter groups.
 *
 */
public class UiParamContainer implements Serializable {
	/**
	 * Keep this value fixed, or instances serialized with it will no longer deserialize.
	 */
	private static final long serialVersionUID = -1581685261452072711L;

	private List<UiParamGroup> uiParamGroups;
	
	/**
	 * Creates a container of serializable UI parameter groups from a {@code UiParameterSet}.
	 * @param paramSet UiParameterSet object containing the collection of UI parameter groups.
	 */
	public UiParamContainer(UiParameterSet paramSet) {
		// Both paramSet and its group list must be non-null; groups are copied in their original
		// order.
		uiParamGroups = new ArrayList<UiParamGroup>(paramSet.getGroups().size());
		for (UiParameterGroup g: paramSet.getGroups()) {
			uiParamGroups.add(new UiParamGroup(g));
		}
	}
	
	/**
	 * Returns the collections of serializable UI parameter groups.
	 * @return list of UiParamGroup objects
	 */
	public List<UiParamGroup> getUiParamGroups() {
		// Returns the internal list itself, so a caller's changes show up in this container.
		return uiParamGroups;
	}

	/**
	 * Converts the object to a {@code UiParameterSet}.
	 * @return UiParameterSet
	 */
	public UiParameterSet toParamContainer() {
		UiParameterSet obj = new UiParameterSet();
		// Builds a new UiParameterSet, converting each group back in the same order.
		List<UiParameterGroup> groups = new ArrayList<UiParameterGroup>(uiParamGroups.size());
		for (UiParamGroup g: uiParamGroups) {
			groups.add(g.toParamGroup());
		}
		obj.setGroups(groups);
		return obj;
	}
	
	@Override
	public String toString() {
		return "UIParamContainer [uiParamGroups=" + uiParamGroups.toString()
				+ "]";
	}
	
	
	
}
