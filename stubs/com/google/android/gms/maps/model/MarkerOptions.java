/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services maps, not
 * served): what GoogleMap.addMarker places.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
