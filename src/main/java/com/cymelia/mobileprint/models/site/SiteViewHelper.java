/*
 * Helps site views show a distance, a device count and an image. The helper caches the device's
 * last known coordinates: updateLastKnownLocation fills them, and showDistance refreshes them on
 * every call before measuring to a site. Once a fix has been seen, locationKnown stays true, and
 * the old coordinates remain when no fix is found later.
 */
package com.cymelia.mobileprint.models.site;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.SiteManager;

import java.net.URL;
import java.util.List;

public class SiteViewHelper {

	private Context context;
	private boolean locationKnown = false;
	private double latitude;
	private double longitude;
	
	public SiteViewHelper(Context context){
		this.context = context;
	}
	
	public double getLatitude(){
		return this.latitude;
	}
	
	public double getLongitude(){
		return this.longitude;
	}
	
	public boolean isLocationKnown(){
		return this.locationKnown;
	}
	
	public void updateLastKnownLocation(){
	
		LocationManager mLocationManager = (LocationManager) LockSmithWrapper.getSystemServiceCompat(context, Context.LOCATION_SERVICE);
		// Only enabled providers are asked, in the order returned. The first non-null last
		// location wins, not the newest or most accurate one.
		List<String> providers = mLocationManager.getProviders(true);
		Location bestLocation = null;
	    for (String provider : providers) {
	        Location l = mLocationManager.getLastKnownLocation(provider);
	        if (l != null) {
	        	bestLocation = l;
	        	break;
	        }
	    }
	    
	    if(bestLocation != null){
	    	this.latitude = bestLocation.getLatitude();
	    	this.longitude = bestLocation.getLongitude();
		    locationKnown = true;
		}
	}
	
	public void showDistance(TextView distance, double latitude, double longitude, boolean metricPrefSet){
		updateLastKnownLocation();
		if(locationKnown){
			float[] dist = new float[2];
			// distanceBetween writes meters into the first slot and the initial bearing into the
			// second; only the meters are used.
			Location.distanceBetween(this.latitude, this.longitude, latitude, longitude, dist);
			Distance distanceBetween = new Distance(dist[0]);
			distance.setVisibility(View.VISIBLE);
			distance.setText(distanceBetween.formatDistance(metricPrefSet));
		}else{
			// Hidden only while this helper has never obtained a fix.
			distance.setVisibility(View.GONE);
		}
	}
	
    public void showCount(TextView deviceCount, int printCount) {
		// A zero or negative count hides the badge instead of showing 0.
		if (printCount > 0){
		    deviceCount.setText(String.valueOf(printCount));
			deviceCount.setVisibility(View.VISIBLE);
		}else{
			deviceCount.setVisibility(View.GONE);
		}
	}
	
	public void showImage(ImageView image, URL imageURL){
		if (imageURL != null){
			//set image
			loadImage(image, imageURL);
		} else {
		    // show default icon
		    image.setImageResource(R.drawable.ic_add_printer_build);
		}
	}
	
	private void loadImage(final ImageView image, final URL url) {
	    
	    // A null view or URL is ignored. Otherwise loading is handed to a SiteManager created from
	    // the application context.
	    if(image == null || url == null){
            return;
        } else {
            MobilePrintApplication app = (MobilePrintApplication) AppStorage.getApplicationContext(context);
            SiteManager sm = SiteManager.create(app);
            sm.loadSiteIcon(context, image, url);
        }
	    
	}
}
