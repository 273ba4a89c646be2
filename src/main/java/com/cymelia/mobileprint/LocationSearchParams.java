/*
 * Collects device-state, distance and paging filters plus a position taken from an Android
 * Location. It writes them as a compact JSON object, with the paging values nested under
 * PaginatedList.
 */
package com.cymelia.mobileprint;

import android.location.Location;

import java.util.Locale;

public class LocationSearchParams {

	private Integer deviceState;
	private Integer distance;
	private DistanceUnit distanceUnit;
	private Double latitude;
	private Double longitude;
	private Integer pageIndex;
	private Integer pageSize;

	/**
	 * The location must not be null, because its latitude and longitude are read here; they are
	 * copied, so later changes to the Location are not seen.
	 */
	public LocationSearchParams(Integer deviceState, Integer distance, DistanceUnit distanceUnit, Location location, Integer pageIndex, Integer pageSize) {
		super();
		this.deviceState = deviceState;
		this.distance = distance;
		this.distanceUnit = distanceUnit;
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}

	public String toJsonString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		{
			sb.append(String.format(Locale.US, "\"DeviceState\":%d,", deviceState));
			sb.append(String.format(Locale.US, "\"Distance\":%d,", distance));
			// Any unit other than KILOMETERS, including null, is sent as 0.
			sb.append(String.format(Locale.US, "\"DistanceUnit\":%d,", distanceUnit == DistanceUnit.KILOMETERS ? 1 : 0));
			// Double.toString keeps the coordinates locale-independent and unrounded, so 51.5 is
			// written as 51.5.
			sb.append(String.format("\"Latitude\":%s,", Double.toString(latitude)));
			sb.append(String.format("\"Longitude\":%s,", Double.toString(longitude)));

			sb.append("\"PaginatedList\":{");
			{
				// For pageIndex 2 and pageSize 25 the tail is
				// "PaginatedList":{"PageIndex":2,"PageSize":25}}.
				sb.append(String.format(Locale.US, "\"PageIndex\":%d,", pageIndex));
				sb.append(String.format(Locale.US, "\"PageSize\":%d", pageSize));
			}
			sb.append("}");
		}
		sb.append("}");

		return sb.toString();
	}
}
