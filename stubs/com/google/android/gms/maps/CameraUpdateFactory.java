/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services maps, not
 * served).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Keeps the box, its centre and the padding; nothing is fitted to a view.
        return new CameraUpdate(bounds.getCenter(), bounds, padding);
    }
}
