/*
 * Stand-in for com.google.android.gms.location.LocationServices (Google Play services location,
 * not served).
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
