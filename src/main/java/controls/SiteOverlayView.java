/*
 * Overlay card for one Site, inflated from site_overlay, showing its name, address, town, device
 * count, distance and icon. setSite stores the site and fills each field, and the details button
 * then reports this view and the stored site to the SiteDetailsListener. getSiteId gives the
 * site's id, or null before any site is set. Provider logos are loaded through SiteManager.
 */
package controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.SiteDetailsListener;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.SiteManager;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.site.Site;

import java.net.URL;

public class SiteOverlayView extends LinearLayout {
  
  private Context context = null;
  private Site site;
  /**
   * May be null, in which case a details click does nothing.
   */
  private SiteDetailsListener listener;
  
  public SiteOverlayView(Context context, int backgroundColor, SiteDetailsListener listener) {
    super(context);
    
    this.listener = listener;
    this.context = context;
    
    initView();
  }

  private void initView() {
    LinearLayout layout = new LinearLayout(getContext());
    layout.setVisibility(LinearLayout.VISIBLE);

    LayoutInflater.from(getContext()).inflate(R.layout.site_overlay, this, true);
    
    ImageView detailsButton = (ImageView)findViewById(R.id.detailsButton);

    detailsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (null != listener) {
          // Passes the site stored at click time, which is null if setSite has not yet been
          // called.
          listener.onSiteClick(SiteOverlayView.this, site);
        }
        
      }
    });
  }

  private void setName(String name) {
    TextView siteNameView = (TextView)findViewById(R.id.txtSiteName);
    
    siteNameView.setText(name);
  }
  
  private void setAddress(String address) {
    TextView siteAddressView = (TextView)findViewById(R.id.site_address);
    
    siteAddressView.setText(address);
  }
  
  private void setDeviceCount(Integer deviceCount) {
    TextView txtSiteDeviceCount = (TextView)findViewById(R.id.txtSiteDeviceCount);
      
    // A null or non-positive count hides the badge with INVISIBLE, which keeps its space. A later
    // positive count sets the text and makes the badge visible again.
    if(deviceCount != null && deviceCount > 0) {
      txtSiteDeviceCount.setText(Integer.toString(deviceCount));
      txtSiteDeviceCount.setVisibility(TextView.VISIBLE);
    }
    else
      txtSiteDeviceCount.setVisibility(TextView.INVISIBLE);
  }
  
  private void setTown(String town) {
    TextView siteTownView = (TextView)findViewById(R.id.site_town);
    
    siteTownView.setText(town);
  }
  
  private void setDistance(String distance) {
    TextView siteDistanceView = (TextView)findViewById(R.id.distance_to_site);
    
    siteDistanceView.setText(distance);
  }
  
  private void setIcon(URL providerLogo) {
    ImageView siteIcon = (ImageView)findViewById(R.id.site_icon);
    
    // Reads this.site, so it only works once setSite has stored a site. XPRSite types get a fixed
    // build icon and never load a logo.
    if(site.getType() == DisplayableDevice.DeviceType.XPRSite) {
      siteIcon.setImageResource(R.drawable.ic_add_printer_build);
    }
    else {
      // The public printers icon is set first and stays when there is no logo URL, until a loaded
      // logo replaces it.
      siteIcon.setImageResource(R.drawable.ic_bar_pub_printers);
      if (providerLogo != null) {
        loadProviderLogo(siteIcon, providerLogo);
      }
    }
  }

  /***
   * Stores the site so that the details listener receives it on click,
   * and fills in the site's views.
   */
  public void setSite(Site site) {
    // Assigned before the setters because setIcon reads the site's type from this field.
    this.site = site;
    
    setName(site.getName());
    setAddress(site.getStreetAddress1());
    setTown(site.getTownInformation());
    setDeviceCount(site.getDeviceCount());
    // getDistance() is dereferenced directly, so the site must carry a distance object.
    setDistance(site.getDistance().getDistanceText());
    setIcon(site.getProviderLogo());
  }
  
  public String getSiteId() {
    if(site != null) {
      return site.getId();
    }
    else {
      return null;
    }
  }

  private void loadProviderLogo(ImageView view, URL providerLogo) {
    // A missing view or URL leaves the default icon that setIcon already set.
    if (view == null || providerLogo == null) {
      return;
    }

    SiteManager sm = SiteManager.create((MobilePrintApplication)
      AppStorage.getApplicationContext(context));

    sm.loadSiteIcon(context, view, providerLogo);
  }
  
}
