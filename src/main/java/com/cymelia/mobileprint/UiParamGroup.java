package com.cymelia.mobileprint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable copy of the UiParameterGroup. Contains serializable copies
 * of the two sets of UI parameters (visible and hidden).
 *
 */
public class UiParamGroup implements Serializable {
	/**
	 * Keep this value fixed, or stored instances will no longer deserialize.
	 */
	private static final long serialVersionUID = 6266956698648613018L;

	private String description;
	private List<ParamItem> uiParams;
	private List<ParamItem> hiddenUiParams;
	
	/**
	 * Converts a UiParameterGroup object into a serializable structure.
	 * @param paramGrp UiParameterGroup to be converted.
	 */
	public UiParamGroup(UiParameterGroup paramGrp) {
		// The visible and hidden lists are copied separately, each in its source order, so neither
		// may be null.
		description = paramGrp.getDescription();
		uiParams = new ArrayList<ParamItem>(paramGrp.getVisibleParams().size());
		for (UiParameter p: paramGrp.getVisibleParams()) {
			uiParams.add(new ParamItem(p));
		}
		hiddenUiParams = new ArrayList<ParamItem>(paramGrp.getHiddenParams().size());
		for (UiParameter p: paramGrp.getHiddenParams()) {
			hiddenUiParams.add(new ParamItem(p));
		}
	}

	/**
	 * Returns the description of the UI parameter group.
	 * @return description of the UI parameter group.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the collection of the visible UI parameters.
	 * @return list of ParamItems.
	 */
	public List<ParamItem> getUiParams() {
		// This class has no getter for the hidden parameters; they come back only through
		// toParamGroup.
		return uiParams;
	}

	/**
	 * Converts the object to a {@code UiParameterGroup}.
	 * @return UiParameterGroup
	 */
	public UiParameterGroup toParamGroup() {
		// Restores the description and both lists, so a round trip keeps each parameter on its
		// visible or hidden side.
		UiParameterGroup obj = new UiParameterGroup();
		obj.setDescription(description);
		List<UiParameter> vis = new ArrayList<UiParameter>(uiParams.size());
		for (ParamItem p: uiParams) {
			vis.add(p.toUiParameter());
		}
		obj.setVisibleParams(vis);
		List<UiParameter> hid = new ArrayList<UiParameter>(hiddenUiParams.size());
		for (ParamItem p: hiddenUiParams) {
			hid.add(p.toUiParameter());
		}
		obj.setHiddenParams(hid);
		return obj;
	}
	
	@Override
	public String toString() {
		// Unlike the getters, this output includes the hidden parameters.
		return "UIParamGroup [description=" + description + ", uiParams="
				+ uiParams.toString() + ", hiddenUIParams="
				+ hiddenUiParams.toString() + "]";
	}
	
	
}
