package com.cymelia.mobileprint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valmelix.logger.Logger;

public class EmailServerParser {
	
	/**
	 * Server fields are stored in PrintOptions2 under its own setter names: Server as title,
	 * Protocol as copies, Port as sides, SSLMode as page count, AuthenticationMode as color mode
	 * and RootFolders as keywords. Readers must use the same mapping.
	 */
	public static PrintOptions2 parseServerInfo(String json) {
		PrintOptions2 serverInfo = null;
		
		if (json != null) {
			try {
				JSONObject obj = new JSONObject(json);
				if (obj != null) {
					serverInfo = new PrintOptions2();
					serverInfo.setTitle(obj.optString("Server"));
					serverInfo.setCopies(obj.optInt("Protocol"));
					serverInfo.setSides(obj.optInt("Port"));
					serverInfo.setPageCount(obj.optInt("SSLMode"));
					serverInfo.setColorMode(obj.optInt("AuthenticationMode"));
					serverInfo.setKeywords(parseStringList(obj.optJSONArray("RootFolders")));
				}
			} catch (JSONException e) {
				Logger.printStackTrace(e);
			}
		}
		
		return serverInfo;
	}

	/**
	 * Returns null for a null array. An entry that getString rejects is logged and skipped, so the
	 * list can be shorter than the array.
	 */
	public static List<String> parseStringList(JSONArray jsonItemList) {
		List<String> result = null;
		if (jsonItemList != null) {
			result = new ArrayList<String>();
			int len = jsonItemList.length();
			
			for (int x = 0; x < len; x++) {
				try {
					result.add(jsonItemList.getString(x));
				} catch (JSONException e) {
					Logger.printStackTrace(e);
				}
			}
		}
		
		return result;
	}

}
