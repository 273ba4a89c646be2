/*
 * Reads mail server settings from a JSON object into an EmailServerInfo, taking host, numeric
 * protocol, port, SSL mode and authentication mode, and using parseStringList for the root folder
 * names.
 */
package com.cymelia.mobileprint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.email.EmailServerInfo;

public class EmailServerParser {
	
	public static EmailServerInfo parseServerInfo(String json) {
		EmailServerInfo serverInfo = null;
		
		if (json != null) {
			try {
				JSONObject obj = new JSONObject(json);
				if (obj != null) {
					serverInfo = new EmailServerInfo();
					serverInfo.setHost(obj.optString("Server"));
					serverInfo.setProtocol(obj.optInt("Protocol"));
					serverInfo.setPort(obj.optInt("Port"));
					serverInfo.setEncryption(obj.optInt("SSLMode"));
					serverInfo.setAuthenticationMode(obj.optInt("AuthenticationMode"));
					// A missing RootFolders array gives a null folder list rather than an empty
					// one.
					serverInfo.setFolderNames(parseStringList(obj.optJSONArray("RootFolders")));
				}
			} catch (JSONException e) {
				Logger.printStackTrace(e);
			}
		}
		
		return serverInfo;
	}

	public static List<String> parseStringList(JSONArray jsonItemList) {
		List<String> result = null;
		if (jsonItemList != null) {
			result = new ArrayList<String>();
			int len = jsonItemList.length();
			
			// An element that getString rejects is logged and skipped, so the result can be
			// shorter than the array.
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
