/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps, not served; no
 * renderer): markers, camera, map type and listeners are kept as state. "My location" is the
 * platform LocationManager's last known location.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private int markerCount = 0;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled = false;
    private CameraUpdate camera;
    /**
     * These listeners are only stored and never called, whereas the library calls them on taps.
     */
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(Context context) {
        this.context = context;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + markerCount++, options.getPosition());
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void animateCamera(CameraUpdate update) {
        // Only stores the update; unlike the library, no camera moves and no animation runs.
        camera = update;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Location getMyLocation() {
        // Reads the last known location on each call and gives null while disabled; the library
        // throws IllegalStateException when the layer is off.
        return myLocationEnabled ? FusedLocationProviderApi.lastKnownLocation(context) : null;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    // The host's side (a test standing for the renderer): what the map shows.

    public List<Marker> getMarkers() {
        return markers;
    }
}
