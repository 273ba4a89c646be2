/*
 * Row view for a printing site, inflated from ctrl_site_cell, whose setters fill name, address,
 * town, distance, device count, icon and capability icons. Callers attach their own listeners to
 * the directions and phone views. getPosition copies the device's last known location into
 * curLatitude and curLongitude, which the getters return; until a fix is found both stay 0 and
 * hasLocation stays false. Provider logos are loaded through SiteManager, and a map icon is shown
 * when no logo URL is given.
 */
package controls;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.SiteManager;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;

import java.net.URL;
import java.util.List;

public class SiteCell extends LinearLayout {
  
  /**
   * Kept for the SiteManager and location service lookups, which both need a Context.
   */
  private Context context;
  
  TextView siteNameView, siteAddressView, siteTownView, distanceView, deviceCountView, directionsView, phonesView;
  ImageView siteIconView;
  CapabilityCell capabilityCell;

  double curLatitude;
  double curLongitude;
  boolean hasLocation = false;
  
  public SiteCell(Context context, AttributeSet attrs) {
    
    super(context, attrs);
    
    LayoutInflater.from(context).inflate(R.layout.ctrl_site_cell, this, true);

    this.context = context;

    siteNameView = (TextView)findViewById(R.id.txtSiteName);
    siteAddressView = (TextView)findViewById(R.id.txtSiteAddress);
    siteTownView = (TextView)findViewById(R.id.txtSiteTown);
    distanceView = (TextView)findViewById(R.id.distance_to_site);
    deviceCountView = (TextView)findViewById(R.id.txtSiteDeviceCount);
    siteIconView = (ImageView)findViewById(R.id.site_icon);
    directionsView = (TextView)findViewById(R.id.directionsSite1);
    phonesView = (TextView)findViewById(R.id.phoneJobDetails);
    capabilityCell = (CapabilityCell)findViewById(R.id.capability_cell);
  }

  public void setSiteName(String siteName) {
    siteNameView.setText(siteName);
  }

  public void setSiteAddress(String address) {
    siteAddressView.setText(address);
  }

  public void setSiteTown(String address) {
    // Visibility is forced on each time, so a town view hidden by the layout appears once a town
    // is set.
    siteTownView.setVisibility(VISIBLE);
    siteTownView.setText(address);
  }

  public void setDistanceToSite(String distance) {
    distanceView.setText(distance);
  }

  public void setDistanceToSiteVisibility(int visibility) {
    ((RelativeLayout)findViewById(R.id.site_distance_device_layout)).setVisibility(visibility);
  }

  public double getCurLatitude(){
    return curLatitude;
  }

  public double getCurLongitude(){
    return curLongitude;
  }
  
  public void setSiteIcon(int resourceId) {
    siteIconView.setImageResource(resourceId);
  }
  
  public void setDeviceCount(int deviceCount) {
    // Zero or negative counts hide the badge with GONE, which also frees its space; 3 shows "3", 0
    // hides it.
    if(deviceCount > 0) {
      deviceCountView.setText(String.valueOf(deviceCount));
      deviceCountView.setVisibility(View.VISIBLE);
    }
    else {
      deviceCountView.setVisibility(View.GONE);
    }
  }
  
  public void setProviderLogo(URL url) {
    if (url != null) {
      // SiteManager.loadSiteIcon fetches the logo into siteIconView; a null URL shows ic_menu_map
      // instead.
      loadProviderLogo(siteIconView, url);
    } else {
      siteIconView.setImageResource(R.drawable.ic_menu_map);
    }
  }
	  
  public void setDirectionsOnClickListener (View.OnClickListener listener){
    directionsView.setOnClickListener(listener);
  }
  
  public void setDirectionsVisibility (int visibility){
    directionsView.setVisibility(visibility);
  }
  
  public void setPhonesOnClickListener (View.OnClickListener listener){
    phonesView.setOnClickListener(listener);
  }
  
  public void setPhonesVisibility (int visibility){
    phonesView.setVisibility(visibility);
  }

  private void loadProviderLogo(ImageView view, URL providerLogo) {
    // A missing view or URL loads nothing and leaves the current icon in place.
    if (view == null || providerLogo == null) {
      return;
    }

    SiteManager sm = SiteManager.create((MobilePrintApplication)
      AppStorage.getApplicationContext(context));
    
     sm.loadSiteIcon(context, view, providerLogo);
  }
  
  public void getPosition(){
    LocationManager locationManager = (LocationManager) LockSmithWrapper.getSystemServiceCompat(context, Context.LOCATION_SERVICE);
    Location lastKnownLoc= null;
    // Only enabled providers are asked; the loop stops at the first with a cached fix, so provider
    // order decides which location is used.
    List<String> providers = locationManager.getProviders(true);
    for (String providerName : providers)
    {
      lastKnownLoc = locationManager.getLastKnownLocation(providerName);
      if (lastKnownLoc != null)
      {
        break;
      }
    }

    // If no provider has a fix, the earlier coordinates and hasLocation are left as they were.
    if (lastKnownLoc!= null)
    {

      curLatitude = lastKnownLoc.getLatitude();
      curLongitude = lastKnownLoc.getLongitude();

      hasLocation = true;
    }
  }

  public void setCapabilities(DisplayableDevice primeDevice) {
    // Icons are cleared first so a reused cell does not keep an earlier printer's capabilities;
    // only the Device type sets new ones.
    capabilityCell.resetIcons();
    if(primeDevice.getType() == DisplayableDevice.DeviceType.Device) {
      capabilityCell.setPrinterCapabilities(primeDevice);
    }
  }
  
}
