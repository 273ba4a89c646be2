/*
 * Builds the JSON body for a paged device search. Device state is always sent, the location filter
 * and search terms only when present, and paging is nested under PaginatedList. Unlike
 * LocationSearchParams, the location is optional here.
 */
package com.cymelia.mobileprint;

import android.location.Location;

import java.util.Locale;

import org.json.JSONObject;

public class PagedSearchRequest {

	private Integer deviceState;
	private Integer distance;
	private Integer distanceUnit;
	private Double latitude;
	private Double longitude;
	
	private String searchTerms;
	
	private Integer pageIndex;
	private Integer pageSize;
	
	public PagedSearchRequest(Integer deviceState, Integer distance, Integer distanceUnit, Location location, Integer pageIndex, Integer pageSize) {
		super();
		this.deviceState = deviceState;
		this.distance = distance;
		this.distanceUnit = distanceUnit;
		// With no location, latitude and longitude stay null, which later drops the whole distance
		// block from the JSON.
		if(location != null) {
			this.latitude = location.getLatitude();
			this.longitude = location.getLongitude();
		}
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}
	
	public void setSearchTerms(String searchTerms) {
		this.searchTerms = searchTerms;
	}
	
	public String toJsonString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		{
			sb.append(String.format(Locale.US, "\"DeviceState\": %d,", deviceState));
			
			// Distance fields are written only for a positive distance with a known position;
			// distance must be non-null, since it is unboxed for the comparison.
			if((distance > 0) && (latitude != null && longitude != null)) {
				sb.append(String.format(Locale.US, "\"Distance\": %d,", distance));
				sb.append(String.format(Locale.US, "\"DistanceUnit\": %d,", distanceUnit));
				// JSON numbers always use a dot as decimal separator
				sb.append(String.format(Locale.US, "\"Latitude\": %f,", latitude));
				// Like latitude, %f rounds to six decimals, so 51.5074 becomes 51.507400.
				sb.append(String.format(Locale.US, "\"Longitude\": %f,", longitude));
			}
			
			if(searchTerms != null) {
				// JSONObject.quote adds the surrounding quotes and escapes characters such as
				// quotes and backslashes, so the body stays valid JSON whatever text was entered.
				sb.append(String.format("\"SearchTerms\":%s,", JSONObject.quote(searchTerms)));
			}
			
			sb.append("\"PaginatedList\":{");
			{
				sb.append(String.format(Locale.US, "\"PageIndex\": %d,", pageIndex));
				sb.append(String.format(Locale.US, "\"PageSize\": %d", pageSize));
			}
			sb.append("}");
		}
		sb.append("}");
		
		return sb.toString();
	}
	
}
