package com.cymelia.mobileprint.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Static helpers over the Google Play services map and location library.
 */
public class GoogleServicesManager
{
    /**
     * Indicates if the maps and location services can be used on this device.
     */
    public static boolean isPlayServicesAvailable(Activity activity)
    {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /**
     * Shows the dialog unless the activity is going away.
     */
    public static void showErrorDialog(Activity activity, AlertDialog dialog)
    {
        if (!activity.isFinishing())
        {
            dialog.show();
        }
    }

    /**
     * The distance between two points, in metres.
     */
    public static float distanceBetween(double startLatitude, double startLongitude, double endLatitude, double endLongitude)
    {
        float[] results = new float[1];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        return results[0];
    }

    public static Marker addMarker(GoogleMap map, double latitude, double longitude)
    {
        return map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
    }

    /**
     * The map's own controls: zoom buttons and the my-location button.
     */
    public static void configureMap(GoogleMap map)
    {
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
    }
}
