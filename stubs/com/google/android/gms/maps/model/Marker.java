/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps, not served):
 * a marker kept by the stand-in GoogleMap; its info window is the view the map's InfoWindowAdapter
 * makes for it.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final String id;
    private final LatLng position;
    private final GoogleMap map;
    private View infoWindow;

    public Marker(GoogleMap map, String id, LatLng position) {
        this.map = map;
        this.id = id;
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            infoWindow = adapter.getInfoWindow(this);
            if (infoWindow == null) {
                infoWindow = adapter.getInfoContents(this);
            }
        }
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    /** The info window's view while it is shown, else null. */
    public View getInfoWindow() {
        return infoWindow;
    }
}
