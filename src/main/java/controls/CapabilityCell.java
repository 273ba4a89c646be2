/*
 * A row of capability icons is inflated from a layout and then shown according to a device.
 * setPrinterCapabilities only ever makes icons visible and resetIcons hides them all, so a reused
 * cell needs resetIcons before each new device. For each of color, duplex and stapling exactly one
 * of a pair of icons is shown, and the accounting icon is optional.
 */
package controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;

public class CapabilityCell extends LinearLayout {

	public CapabilityCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The two-argument inflate with this as root attaches the layout's views to this cell,
		// which is what lets findViewById below find the icons.
		LayoutInflater.from(context).inflate(R.layout.capabilities, this);
	}

	public void setPrinterCapabilities(DisplayableDevice device) {
		setCapabilitiesIcons(device);
	}
	
	public void resetIcons() {
		hideAllIcons();
	}

	private void hideAllIcons() {
		((ImageView)(findViewById(R.id.color_icon))).setVisibility(GONE);
		((ImageView)(findViewById(R.id.bw_icon))).setVisibility(GONE);
		((ImageView)(findViewById(R.id.twoside_icon))).setVisibility(GONE);
		((ImageView)(findViewById(R.id.oneside_icon))).setVisibility(GONE);
		((ImageView)(findViewById(R.id.staple_icon))).setVisibility(GONE);
		((ImageView)(findViewById(R.id.nostaple_icon))).setVisibility(GONE);
		((ImageView)(findViewById(R.id.accounting_icon))).setVisibility(GONE);
	}
	
	/**
	 * Only Device and Local types get icons; for any other type nothing changes, so icons left
	 * from an earlier device stay visible unless reset first.
	 */
	private void setCapabilitiesIcons(DisplayableDevice device) {
		if(device.getType() == DisplayableDevice.DeviceType.Device ||
		   device.getType() == DisplayableDevice.DeviceType.Local) {
			if(device.isColor()) {
				((ImageView)(findViewById(R.id.color_icon))).setVisibility(VISIBLE);
			} else {
				((ImageView)(findViewById(R.id.bw_icon))).setVisibility(VISIBLE);
			}

			if(device.isDuplexSupport()) {
				((ImageView)(findViewById(R.id.twoside_icon))).setVisibility(VISIBLE);
			} else {
				((ImageView)(findViewById(R.id.oneside_icon))).setVisibility(VISIBLE);				
			}

			if(device.isStapleSupport()) {
				((ImageView)(findViewById(R.id.staple_icon))).setVisibility(VISIBLE);
			} else {
				((ImageView)(findViewById(R.id.nostaple_icon))).setVisibility(VISIBLE);			
			}

			// Any mode above zero shows the accounting icon; zero or a negative value leaves it as
			// it was.
			if(device.getAccountingMode() > 0) {
				((ImageView)(findViewById(R.id.accounting_icon))).setVisibility(VISIBLE);
			}
		}
	}
}
