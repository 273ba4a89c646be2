/*
 * Backs a list of printers and print sites with a sortable, searchable row view. allDevices holds
 * the full set and visibleDevices the subset matching the search text; both point to one list
 * after every update. updateDevices replaces or merges the list, then sorts and refreshes, and
 * onTextChanged narrows visibleDevices without touching allDevices. getView binds each row through
 * a ViewHolder and builds a per-row action spinner whose choices go to the favorite listener, the
 * details listener or the contacts helper. Adding a contact without permission parks the device in
 * a static field until addPendingDeviceToContacts or clearPendingDevice is called.
 */
package com.cymelia.mobileprint.models.devices;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.DeviceInfo2;
import com.cymelia.mobileprint.DetailsListener;
import com.cymelia.mobileprint.DiscoveryLifecycleListener;
import com.cymelia.mobileprint.SiteRecord;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.AppPreferences;
import com.cymelia.mobileprint.manager.BaseServiceManager;
import com.cymelia.mobileprint.manager.FavoritesDeviceManager;
import com.cymelia.mobileprint.manager.SiteManager;
import com.cymelia.mobileprint.models.site.Site;
import com.cymelia.mobileprint.models.site.SiteViewHelper;
import com.cymelia.mobileprint.models.user.CloudPrintUser;
import com.cymelia.mobileprint.utils.PermissionUtils;

import controls.ActionSpinner;
import controls.ActionSpinnerAdapter;
import controls.CapabilityCell;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DeviceAdapter extends BaseAdapter implements
		TextWatcher {
	private Context context;
	/**
	 * Full device set; filtering never shrinks it, only updateDevices, removeDevice and
	 * clearDevices change it.
	 */
	private List<? extends DisplayableDevice> allDevices = new ArrayList<>();
    /**
     * Rows actually shown; the same list object as allDevices unless a non-empty search filter is
     * active.
     */
    private List<? extends DisplayableDevice> visibleDevices = new ArrayList<>();
	private LayoutInflater inflater;
	private boolean highlightFirst;
	private SiteViewHelper siteInfoFormatter = null;
	private boolean hideFavoriteIcon;
	private DiscoveryLifecycleListener favoriteListener;
	private DetailsListener detailsListener;
	private MobilePrintApplication app;
	/**
	 * Static, so one pending contact is shared by every adapter instance and survives the
	 * permission request round trip.
	 */
	private static Device pendingContactDevice = null;
	
	/**
	 * Request code passed with the WRITE_CONTACTS permission request; the permission result must
	 * be matched against it.
	 */
	private static int contactsRequestCode = 2;
	
	public DeviceAdapter(Context context) { 
		this.context=context; 
		inflater = LayoutInflater.from(context);
		this.siteInfoFormatter = new SiteViewHelper(context);
		// The cast requires the application object to be a MobilePrintApplication, otherwise
		// construction fails.
		app = (MobilePrintApplication)AppStorage.getApplicationContext(context);
	}
	
	public void setHighlightFirst(boolean highlightFirst) {
		this.highlightFirst = highlightFirst;
	}
	
	public void setHideFavoriteIcon(boolean hideFavoriteIcon) { 
		this.hideFavoriteIcon = hideFavoriteIcon;
	}
	
	private Context getContext() { 
		return this.context;
	}
	
	public void setDevices(List<? extends DisplayableDevice> devices) {
		this.updateDevices(devices, true);
	}
	
	/**
	 * With clearFirst the adapter adopts the caller's list itself, so later removes and sorts
	 * change that list; without it the old and new entries are merged into a fresh list. Either
	 * way any active filter is dropped and all devices become visible.
	 */
	public void updateDevices(List<? extends DisplayableDevice> devices, boolean clearFirst) {
		if (clearFirst) {
			// Empties the previously held lists in place before the new one replaces them.
			this.clearDevices();
			this.visibleDevices = devices;
			this.allDevices = this.visibleDevices;
		}
		else {
			ArrayList<DisplayableDevice> ddlist = new ArrayList<>();
			if (!this.allDevices.isEmpty()) ddlist.addAll(this.allDevices);
			if (!devices.isEmpty()) ddlist.addAll(devices);
			
			// Drop duplicates from the merged list
			Set<DisplayableDevice> ddset = new HashSet<>();
			// Duplicate removal relies on DisplayableDevice equality; for example, existing [A, B]
			// plus new [B, C] gives [A, B, B, C], which the set reduces to A, B and C in no fixed
			// order.
			ddset.addAll(ddlist);
			ddlist.clear(); ddlist.addAll(ddset);
			
			this.visibleDevices = ddlist;
			this.allDevices = this.visibleDevices;
		}
		// Restores a stable order after the set scrambled it.
		this.sortDevices();
		this.notifyDataSetChanged();
	}

    public void setFavoriteById(DisplayableDevice.DeviceType type, String id, boolean isFavorite) {
        // Only searches visibleDevices, so a device hidden by the current filter is not updated.
        for (DisplayableDevice device : this.visibleDevices) {
            if (device.getDeviceId() == null || !device.getDeviceId().equals(id)) continue;

            if (device.getType() == DisplayableDevice.DeviceType.PublicPrintSite) {
                // A match already in the requested state is skipped and the search goes on; the
                // loop stops after the first match that actually changes.
                if (device.getSiteInfo().isFavorite() == isFavorite) continue;
                device.getSiteInfo().setFavorite(isFavorite);
                notifyDataSetChanged();

            } else {
                if (device.isFavorite() == isFavorite) continue;
                ((Device)device).setIsFavorite(isFavorite);
                notifyDataSetChanged();
            }
            break;
        }
    }
	
	/**
	 * When a favorite is removed and it is also the user's default printer, the default is cleared
	 * too; site favorites compare the site id, printers compare the device id. Any failure is
	 * logged and leaves the view unrefreshed.
	 */
	public void setFavorite(DisplayableDevice device, boolean isFavorite) { 
		try { 
			CloudPrintUser manager = app.getUserInfo();
			if (device.getType() == DisplayableDevice.DeviceType.PublicPrintSite) {
				device.getSiteInfo().setFavorite(isFavorite);
				if (!isFavorite && manager.getDefaultPrinterId() != null && device.getSiteInfo().getId().equals(manager.getDefaultPrinterId())) 
					manager.removeDefault();
			}
			else 
			{ 
				((Device)device).setIsFavorite(isFavorite);
				if (!isFavorite && manager.getDefaultPrinterId() != null && device.getDeviceId().equals(manager.getDefaultPrinterId())) 
					manager.removeDefault();
			}
			this.notifyDataSetChanged();
		} catch (Exception e) { 
			Logger.e("DeviceAdapter", "AddAsFavorite", e);
		}		
	}

	@Override
	public int getCount() {
		return this.visibleDevices != null ? this.visibleDevices.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		 
		// Returns null for positions past the end instead of throwing.
		return position < this.visibleDevices.size() ? this.visibleDevices.get(position) : null; 
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids; every position reports 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DisplayableDevice d = (DisplayableDevice)this.visibleDevices.get(position);
		// An empty site name counts as missing, so for sites the device name moves to the first
		// line.
		boolean hasSiteName = (d.getSiteName() == null || d.getSiteName().equalsIgnoreCase("")) ? false : true;
		ViewHolder holder = null;
		
		// New rows inflate the layout and cache their child views in a ViewHolder; recycled rows
		// reuse the cached holder from the tag.
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.device_item, parent, false);
			holder = new ViewHolder();
			
			holder.primaryText = convertView.findViewById(R.id.printer_text_1);
			holder.secondaryText = convertView.findViewById(R.id.printer_text_2);
			holder.tertiaryText = convertView.findViewById(R.id.printer_text_3);
			holder.icon = convertView.findViewById(R.id.device_icon);
			holder.defaultCheck = convertView.findViewById(R.id.default_check_image);
			holder.capabilityCell = convertView.findViewById(R.id.capability_cell);
			holder.distanceText = convertView.findViewById(R.id.distance_to_site);
			holder.deviceCountText = convertView.findViewById(R.id.txtSiteDeviceCount);
			convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
		
		try 
		{
			int deviceCount = 0;
			Integer iconResourceId;
			
			switch (d.getType()) { 
			 	case Device:
			 		// Plain printers show neither distance nor device count.
			 		holder.deviceCountText.setVisibility(View.GONE);
			 		holder.distanceText.setVisibility(View.GONE);
	        		holder.primaryText.setText(d.getDeviceName());
	        		holder.secondaryText.setText(d.getSiteName());
	        		holder.tertiaryText.setText(d.getModelName());
	        		break;
				case XPRSite:
	        		// Only XPR sites carry a device count; they then fall through to share the
	        		// site layout with public print sites.
	        		deviceCount = ((Site)d).getDeviceCount();
	        		//intentional fall-through
			 	case PublicPrintSite:
					siteInfoFormatter.showDistance(holder.distanceText, d.getSiteInfo().getLatitude(), d.getSiteInfo().getLongitude(), AppPreferences.usesMetricUnits(context));
	        		if (hasSiteName) { 
	        			holder.primaryText.setText(d.getSiteName());
	        			holder.secondaryText.setText(d.getDeviceName());
	        			holder.tertiaryText.setText(d.getModelName());
	        		}
	        		else {
	        			holder.primaryText.setText(d.getDeviceName());
	        			holder.secondaryText.setText(d.getModelName());
	        			holder.tertiaryText.setText("");
	        		}
	        		break;
	        }
			
			// When highlighting is enabled, emphasise the first entry
			if (highlightFirst) {
				if (position == 0) {
					holder.primaryText.setText(holder.primaryText.getText());
					holder.primaryText.setTypeface(null, Typeface.BOLD_ITALIC);
	                // The distance text is looked up again rather than through
	                // holder.distanceText; both refer to the same view.
	                TextView tv = (TextView) convertView.findViewById(R.id.distance_to_site);
	                tv.setTypeface(null, Typeface.BOLD);
				}
                else {
                	holder.primaryText.setTypeface(null, Typeface.NORMAL);
	               	TextView tv = (TextView) convertView.findViewById(R.id.distance_to_site);
	                tv.setTypeface(null, Typeface.NORMAL);
                }
            }
			
			// Public sites and printers pass a count of 0 here.
			siteInfoFormatter.showCount(holder.deviceCountText, deviceCount);
			
			// The shared distance/count cell is hidden only when both of its texts ended up GONE,
			// so the row does not keep an empty block.
			if (holder.deviceCountText.getVisibility() == View.GONE && holder.distanceText.getVisibility() == View.GONE)
				convertView.findViewById(R.id.distance_count_cell).setVisibility(View.GONE);
			else
				convertView.findViewById(R.id.distance_count_cell).setVisibility(View.VISIBLE);
			
			holder.capabilityCell.resetIcons();
			// Public print sites show no capability icons; the reset above clears icons left over
			// from a recycled row.
			if (d.getType() != DisplayableDevice.DeviceType.PublicPrintSite) holder.capabilityCell.setPrinterCapabilities(d);
			
			URL providerLogo = d.getProviderLogo();
			iconResourceId = getDeviceIconResource(d);
			// The default icon is set first, so it shows even when a provider logo is loaded into
			// the same view.
			holder.icon.setImageResource(iconResourceId);
			holder.icon.setAdjustViewBounds(true);
			
			if (providerLogo == null) {
				// Clears any logo URL tag left from a recycled row.
				holder.icon.setTag(null);
			}
			else
			{
				holder.icon.setTag(providerLogo.toString());
				loadProviderLogo(holder.icon, providerLogo);
			}
			
			// The favorite badge can be suppressed for the whole list through setHideFavoriteIcon.
			if (d.isFavorite() && !hideFavoriteIcon) {
				holder.defaultCheck.setImageResource(R.drawable.ic_dev_printer_favorite);
				holder.defaultCheck.setVisibility(View.VISIBLE);
			}
			else
				holder.defaultCheck.setVisibility(View.GONE);

			buildActionMenu((ActionSpinner)convertView.findViewById(R.id.fav_device_actions), d);
		}
		catch (Exception ex) 
		{
			// Any binding failure still returns the row, labelled "Unknown".
			Logger.e("DeviceAdapter", "GetView", ex);
			holder.primaryText.setText("Unknown");
		}
		return convertView;
	}
	
	/**
	 * Both kinds of site get a details entry, but only public print sites get a favorite toggle;
	 * printers get details, a favorite toggle and a contacts entry.
	 */
	private void buildActionMenu(final ActionSpinner deviceActions, final DisplayableDevice device) {
		ActionSpinnerAdapter adapter = new ActionSpinnerAdapter(getContext(), R.layout.spinner_action_item);
		
		if (device.getType() == DisplayableDevice.DeviceType.PublicPrintSite || device.getType() == DisplayableDevice.DeviceType.XPRSite) {
			adapter.add(getContext().getString(R.string.SDE_SITE_DETAILS));
			if (device.getType() == DisplayableDevice.DeviceType.PublicPrintSite) { 
				if (device.isFavorite()) 
					adapter.add(getContext().getString(R.string.SDE_REMOVE_FROM_FAVORITES));
				else 
					adapter.add(getContext().getString(R.string.SDE_ADD_FAVORITES));
			}
		}
		else { 
			adapter.add(getContext().getString(R.string.SDE_PRINTER_DETAILS));
			if (device.isFavorite()) 
				adapter.add(getContext().getString(R.string.SDE_REMOVE_FROM_FAVORITES));
			else 
				adapter.add(getContext().getString(R.string.SDE_ADD_FAVORITES));
			
			// Without READ_CONTACTS an existing contact cannot be checked, so the add entry is
			// offered.
			if (PermissionUtils.isPermissionMissing(this.context, Manifest.permission.READ_CONTACTS))
			{
				adapter.add(getContext().getString(R.string.SDE_ADD_TO_CONTACTS));
			}
			else if (FavoritesDeviceManager.hasDeviceContact(AppStorage.getApplicationContext(getContext()),(Device)device))
				adapter.add(getContext().getString(R.string.SDE_REMOVE_FROM_CONTACTS));
			else
				adapter.add(getContext().getString(R.string.SDE_ADD_TO_CONTACTS));
		}
		
        deviceActions.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choices are told apart by comparing their localized labels, so every label in
				// the menu must be distinct.
				String item = (String)parent.getAdapter().getItem(position);
				Logger.i("DeviceAdapter", " item click: " + item);
				if (item != null) { 
					if (item.equals(getContext().getString(R.string.SDE_PRINTER_DETAILS)) || item.equals(getContext().getString(R.string.SDE_SITE_DETAILS))) { 
						showDetails(device);
					}
					else if (item.equals(getContext().getString(R.string.SDE_REMOVE_FROM_FAVORITES))) { 
						if (favoriteListener != null) {
							// Printers use the device favorite calls; any other type uses the site
							// calls.
							if (device.getType() == DisplayableDevice.DeviceType.Device) 
								favoriteListener.removeFavorite((Device)device);
							else 
								favoriteListener.removeFavoriteSite(device);
						}
					}
					else if (item.equals(getContext().getString(R.string.SDE_ADD_FAVORITES)))
					{
						if (favoriteListener != null) { 
							if (device.getType() == DisplayableDevice.DeviceType.Device) 
								favoriteListener.addFavorite((Device)device);
							else if (device.getType() == DisplayableDevice.DeviceType.PublicPrintSite)
								favoriteListener.addFavoriteSite(device);
						}
					}
					else
					{
                        // Any other label is treated as a contacts action: add when it matches the
                        // add label, otherwise remove.
                        if (item.equals(getContext().getString(R.string.SDE_ADD_TO_CONTACTS))) {
							if (PermissionUtils.isPermissionMissing(context, Manifest.permission.WRITE_CONTACTS)) {
								// The permission is not yet granted, request it
								pendingContactDevice = (Device) device;
								// Requires the adapter's context to be an Activity, otherwise the
								// cast throws.
								PermissionUtils.requestPermission((Activity)context,Manifest.permission.WRITE_CONTACTS, contactsRequestCode);
							}
							else
							{
								FavoritesDeviceManager.addDeviceContact(getContext(), (Device) device);
								notifyDataSetChanged();
							}
						}
						else
						{
							FavoritesDeviceManager.removeDeviceContact(getContext(), (Device)device);
							notifyDataSetChanged();
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {				
			}
        });

        deviceActions.setVisibility(View.VISIBLE);
        deviceActions.setAdapter(adapter);
	}
	
	private void showDetails(DisplayableDevice device) { 
		if (this.detailsListener != null) 
			this.detailsListener.showDeviceDetails(device);
	}
	
	private void loadProviderLogo(ImageView imageView, URL url) {
		if (imageView == null || url == null) return;
		
		// Builds the current proxy settings for the logo request, then a SiteRecord and
		// SiteManager that load the icon from the URL into the row's image view.
		DeviceInfo2 di = BaseServiceManager.toProxySettings(((MobilePrintApplication)AppStorage.getApplicationContext(context)).getProxy());
		SiteRecord si = new SiteRecord(url.toString(), di);
		SiteManager sm = new SiteManager(si);
		sm.loadSiteIcon(context, imageView, url);
	}
	
	private boolean hasNoDeviceId(DisplayableDevice device) {
		return device.getDeviceId() == null;
	}
	
	/**
	 * When no filter is active both lists are the same object, so the second remove finds nothing
	 * left to remove.
	 */
	public void removeDevice(DisplayableDevice device) { 
		if (this.visibleDevices.contains(device)) {
			this.visibleDevices.remove(device);
			this.allDevices.remove(device);
			notifyDataSetChanged();
		}
	}
	
	private Integer getDeviceIconResource(DisplayableDevice device)
	{
		// A missing device id takes priority: for example, a site without an id gets the
		// missing-printer icon, not the site icon.
		return hasNoDeviceId(device) ?
				R.drawable.ic_dev_printer_missing : 
					((device.getType() == DisplayableDevice.DeviceType.PublicPrintSite) || (device.getType() == DisplayableDevice.DeviceType.XPRSite) ? R.drawable.ic_add_printer_build : R.drawable.ic_dev_printer);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int before,int count) {
		
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// An empty search restores the full list.
		if (s.length() == 0) {
            this.visibleDevices = this.allDevices;
        } else {
        	// Case-insensitive substring match on the device name or the site name; for example,
        	// "lob" matches a device named "Lobby Printer". getDeviceName must not return null
        	// here.
        	String match = s.toString().toLowerCase();
        	Iterator<? extends DisplayableDevice> iterator = this.allDevices.iterator();
        	ArrayList<DisplayableDevice> matchingDevices = new ArrayList<>();
            while (iterator.hasNext()) {
            	DisplayableDevice device = iterator.next();
            	if (device.getDeviceName().toLowerCase().contains(match)
            			|| (device.getSiteName() != null && device.getSiteName().toLowerCase().contains(match)))
            		matchingDevices.add(device);
            }
            this.visibleDevices = matchingDevices;
        }
        this.notifyDataSetChanged();
	}

	 /**
	  * Caches a row's child views so recycled rows skip repeated lookups.
	  */
	 private class ViewHolder
	 {
		TextView primaryText;
		TextView secondaryText;
		TextView tertiaryText;
		TextView deviceCountText;
		TextView distanceText;
		ImageView icon;
		ImageView defaultCheck;
		CapabilityCell capabilityCell;
	}

	public void setFavoriteActionListener(DiscoveryLifecycleListener favoriteListener) {
		this.favoriteListener = favoriteListener;
	}

	public void setDeviceDetailsListener(DetailsListener detailsListener) {
		this.detailsListener = detailsListener;
	}

	public void clearDevices() {
		// When both fields point to one list, both calls clear that same list.
		if (this.visibleDevices != null) visibleDevices.clear();
		if (this.allDevices != null) allDevices.clear();
		notifyDataSetChanged();
	}
	
	public void sortDevices() {
		// Collections.sort is stable, so sorting by natural order and then by type groups rows by
		// the type enum's declared order while keeping natural order inside each group. The first
		// call needs DisplayableDevice to be Comparable.
		Collections.sort(this.visibleDevices);
		Collections.sort(this.visibleDevices, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				return compareByType((DisplayableDevice)o1, (DisplayableDevice)o2);
			}
			public int compareByType(DisplayableDevice d1, DisplayableDevice d2) {
				return d1.getType().compareTo(d2.getType());
			}
		});
	}
	
	public void attachSearchField(EditText search) {
		// Each keystroke then reaches onTextChanged and refilters the list.
		search.addTextChangedListener(this);
	}

	public void addPendingDeviceToContacts() {
		// Uses whatever device was parked when the permission was requested; it is not cleared
		// here, which is done by clearPendingDevice.
		FavoritesDeviceManager.addDeviceContact(getContext(), pendingContactDevice);
		notifyDataSetChanged();
	}

	public void clearPendingDevice() {
		pendingContactDevice = null;
	}
}
