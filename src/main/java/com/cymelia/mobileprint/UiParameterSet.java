/*
 * Parses a JSON form description into groups of UiParameter entries, and turns them back into a
 * flat Key/Value array. The JSON constructor reads UIParamGroups, builds one UiParameterGroup for
 * each readable entry and sorts each parameter into its group's visible or hidden list by
 * IsVisible. toKeyValueArray walks the groups in order, and its result is what PrintJobOptions
 * sends as Accounting.
 */
package com.cymelia.mobileprint;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UiParameterSet {
	private static final String TAG = FPReflect.getSimpleName(UiParameterSet.class);
	public UiParameterSet () {}
	public UiParameterSet(JSONObject src) {
		// A missing or non-array UIParamGroups leaves groups as the empty list from its
		// initializer, which runs before this constructor body.
		JSONArray paramGroups = src.optJSONArray("UIParamGroups");
		if(paramGroups != null) {
			List<UiParameterGroup> newGroups = new ArrayList<UiParameterGroup>(paramGroups.length());
			for(int i=0; i<paramGroups.length(); i++) {
				UiParameterGroup group = new UiParameterGroup();
				JSONObject paramGroup;
				try {
					// An entry that is not an object is logged and skipped, so the result can have
					// fewer groups than the source array.
					paramGroup = paramGroups.getJSONObject(i);
				}
				catch (JSONException e) {
					Logger.printStackTrace(e);
					continue;
				}
				group.setDescription(optTextOrEmpty(paramGroup, "Description"));
					JSONArray uiParams;
					try {
						// A group without a UIParams array is dropped entirely, even though its
						// description was already read.
						uiParams = paramGroup.getJSONArray("UIParams");
					}
					catch(JSONException e) {
						Logger.printStackTrace(e);
						continue;
					}
					List<UiParameter> visibleParams = new ArrayList<UiParameter>();
					group.setVisibleParams(visibleParams);
					List<UiParameter> hiddenParams = new ArrayList<UiParameter>();
					group.setHiddenParams(hiddenParams);
					for(int j=0; j<uiParams.length(); j++) {
						UiParameter param = new UiParameter();
						JSONObject uiParam;
						try {
							// A parameter that is not an object is logged and skipped; the rest of
							// the group is still read.
							uiParam = uiParams.getJSONObject(j);
						}
						catch (JSONException e) {
							Logger.printStackTrace(e);
							continue;
						}
						param.setDescription(optTextOrEmpty(uiParam, "Description"));
						param.setDictionaryName(optTextOrEmpty(uiParam, "DictionaryName"));
						param.setDictionaryValue(optTextOrEmpty(uiParam, "DictionaryValue"));
						param.setReadonly(uiParam.optBoolean("IsReadonly", false));
						param.setRequired(uiParam.optBoolean("IsRequired", false));
						param.setSecure(uiParam.optBoolean("IsSecure", false));
						// An absent IsVisible counts as false, so such parameters land in the
						// hidden list.
						param.setVisible(uiParam.optBoolean("IsVisible", false));
						param.setMultiline(uiParam.optBoolean("Multiline", false));
						param.setKeyboardType(uiParam.optInt("KeyboardType", 0));
						param.setLabel(optTextOrEmpty(uiParam, "Label"));
						param.setPlaceHolder(optTextOrEmpty(uiParam, "PlaceHolder"));
						if(param.isVisible()) {
							visibleParams.add(param);
						}
						else {
							hiddenParams.add(param);
						}
					}
					newGroups.add(group);
			}
			setGroups(newGroups);
		}
	}

	/**
	 * Returns an empty string for a missing key or an explicit JSON null, so the fields never hold
	 * null or the text null; other values come back as strings, so 5 becomes "5".
	 */
	private static String optTextOrEmpty(JSONObject json, String key) {
		if(json.isNull(key)) { return ""; }
		return json.optString(key, "");
	}

	public List<UiParameterGroup> getGroups() {
		return groups;
	}
	public void setGroups(List<UiParameterGroup> groups) {
		this.groups = groups;
	}

	private List<UiParameterGroup> groups = new ArrayList<UiParameterGroup>();

	/**
	 * Emits every visible parameter of a group before its hidden ones, one group after another.
	 * For one group with visible A=1 and hidden B=2 the result is
	 * [{"Key":"A","Value":"1"},{"Key":"B","Value":"2"}]. Any JSON error discards the partial array
	 * and returns null.
	 */
	public JSONArray toKeyValueArray() {
		JSONArray json;
		try {
			json = new JSONArray();
			for(UiParameterGroup group : groups) {
				for(UiParameter param : group.getVisibleParams()) {
					JSONObject paramJson = new JSONObject();
					paramJson.put("Key", param.getDictionaryName());
					paramJson.put("Value", param.getDictionaryValue());
					json.put(paramJson);
				}
				for(UiParameter param : group.getHiddenParams()) {
					JSONObject paramJson = new JSONObject();
					paramJson.put("Key", param.getDictionaryName());
					paramJson.put("Value", param.getDictionaryValue());
					json.put(paramJson);
				}
			}
		}
		catch(JSONException e) {
			Logger.printStackTrace(e);
			return null;
		}
		return json;
	}
}
