/*
 * A banner for the currently selected printer, or a placeholder when there is none. setPrinter
 * picks the device image from the provider logo and device type, shows three text lines filled by
 * ActivityUtils.fillDeviceTexts and refreshes the capability icons. showNoPrinter hides those
 * lines, shows the missing-printer image and placeholder text, and clears the capabilities. Both
 * paths reset the CapabilityCell, so icons from an earlier device do not remain.
 */
package controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.DeviceInfo2;
import com.cymelia.mobileprint.SiteRecord;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.BaseServiceManager;
import com.cymelia.mobileprint.manager.SiteManager;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.devices.DisplayableDevice.DeviceType;
import com.cymelia.mobileprint.utils.ActivityUtils;

import java.net.URL;

public class PrinterBanner extends LinearLayout {
	 TextView line1Text;
	 TextView line2Text;
	 TextView line3Text;
	 TextView noPrinterText;
	
	 public PrinterBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With a non-null root and no attach flag, inflate attaches the layout to this banner.
		LayoutInflater.from(context).inflate(R.layout.ctrl_printer_item, this);
		
		line1Text = (TextView) findViewById(R.id.printer_text_1);
		line2Text = (TextView) findViewById(R.id.printer_text_2);
		line3Text = (TextView) findViewById(R.id.printer_text_3);
		noPrinterText = (TextView) findViewById(R.id.no_printer_text);
		
	}
	 
	 public void showNoPrinter(){
		 hidePrinterTexts();
		 setPrinterImage(R.drawable.ic_dev_printer_missing);
		 noPrinterText.setText(getResources().getString(R.string.SDE_ABBR_NO_PRINTER));
		 
		 CapabilityCell cells = (CapabilityCell) findViewById(R.id.capability_cell);
		 cells.resetIcons();
	 }
	 
	 /**
	  * Three cases. With no logo, a Device gets the printer image and a Local device gets the
	  * direct-printer image. Any other case, including a logo with either type, starts loading the
	  * logo into the same image view and sets the build image.
	  */
	 public void setPrinter(DisplayableDevice device){
		 
		
			if (device.getProviderLogo() == null &&
						device.getType() == DeviceType.Device) {
				this.setPrinterImage(R.drawable.ic_dev_printer);

			} else if (device.getProviderLogo() == null && 
					device.getType() == DeviceType.Local) {
				this.setPrinterImage(R.drawable.ic_bar_direct_printers);
				
			} else {
					this.loadProviderLogo(getPrinterImageView(), device.getProviderLogo());
					this.setPrinterImage(R.drawable.ic_add_printer_build);
			}
			
			showPrinterTexts();
		 	ActivityUtils.fillDeviceTexts(device, line1Text, line2Text, line3Text);
		 	
		 	CapabilityCell cells = (CapabilityCell) findViewById(R.id.capability_cell);
			// The reset comes before the new capabilities are set, so only this device's
			// capabilities are shown.
			cells.resetIcons();
		 	cells.setPrinterCapabilities(device);
	 }
	 
	 private void showPrinterTexts(){
		 line1Text.setVisibility(View.VISIBLE);
		 line2Text.setVisibility(View.VISIBLE);
		 line3Text.setVisibility(View.VISIBLE);
		 noPrinterText.setVisibility(View.GONE);
	 }
	 
	 /**
	  * The three lines are found again by id; they are the same views held in the line fields.
	  */
	 private void hidePrinterTexts(){
		 findViewById(R.id.printer_text_1).setVisibility(View.GONE);
		 findViewById(R.id.printer_text_2).setVisibility(View.GONE);
		 findViewById(R.id.printer_text_3).setVisibility(View.GONE);
		 noPrinterText.setVisibility(View.VISIBLE);
	 }
	 
		/**
		 * Does nothing unless both the view and the URL are non-null. Otherwise it builds device
		 * settings from the application's proxy, wraps the logo URL in a SiteRecord and has a
		 * SiteManager load the icon into the view.
		 */
		private void loadProviderLogo(ImageView icon, URL uriURL) {
				
			if(icon != null && uriURL != null){
				
				DeviceInfo2 device = BaseServiceManager
						.toProxySettings(((MobilePrintApplication) AppStorage
								.getApplicationContext(getContext())).getProxy());

				SiteRecord site = new SiteRecord(uriURL.toString(), device);

				SiteManager siteManager = new SiteManager(site);
				siteManager.loadSiteIcon(getContext(), icon, uriURL);
			}
		}
		
		private void setPrinterImage(int deviceResource){
			ImageView img = getPrinterImageView();
			img.setImageResource(deviceResource);
		}
		
		/**
		 * The image view is looked up on each call rather than cached.
		 */
		private ImageView getPrinterImageView(){
			return (ImageView) findViewById(R.id.device_icon);
		}
	 
}
