/*
 * Backs a list view of discovered printers and filters it as the user types. It keeps two lists:
 * allDevices holds every device given by setDevices, updateDevices or addDevice, and
 * visibleDevices holds what getCount, getItem and getView show. onTextChanged rebuilds
 * visibleDevices from allDevices by a name match. getView fills a recycled row through a
 * ViewHolder and attaches an action spinner whose choices call the details and favorite listeners.
 * updateDevices, addDevice, removeDevice and the search filter end with notifyDataSetChanged,
 * while clearDevices does not notify.
 */
package com.cymelia.mobileprint.models.localdevices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.DetailsListener;
import com.cymelia.mobileprint.DiscoveryLifecycleListener;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.user.CloudPrintUser;
import com.cymelia.mobileprint.utils.AppState;

import controls.ActionSpinner;
import controls.ActionSpinnerAdapter;
import controls.CapabilityCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LocalDeviceAdapter extends BaseAdapter implements TextWatcher {

    /**
     * Source list for filtering; after updateDevices or addDevice it is the same list object as
     * visibleDevices until a non-empty search replaces visibleDevices with a filtered copy.
     */
    private List<? extends DisplayableDevice> allDevices = new ArrayList<>();
    /**
     * Subset currently shown; positions passed to getItem and getView index into this list.
     */
    private List<? extends DisplayableDevice> visibleDevices = new ArrayList<>();
    private Context context;
    private DiscoveryLifecycleListener favoriteListener;
    private DetailsListener detailsListener;
    private boolean hideFavoriteIcon;
    private boolean hideCapabilities;

    public LocalDeviceAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return visibleDevices.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the visible list is empty; on a non-empty list an out-of-range
        // position still throws.
        return visibleDevices != null && visibleDevices.size() > 0 ? visibleDevices.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public void setFavoriteListener(DiscoveryLifecycleListener favoriteListener) {
        this.favoriteListener = favoriteListener;
    }

    public void setDetailsListener(DetailsListener detailsListener) {
        this.detailsListener = detailsListener;
    }

    public void setHideFavoriteIcon(boolean hideFavoriteIcon) {
        this.hideFavoriteIcon = hideFavoriteIcon;
    }

    public void setHideCapabilities(boolean hideCapabilities) {
        this.hideCapabilities = hideCapabilities;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        View row = convertView;
        // Rows are inflated and their child views looked up only once; a recycled row reuses the
        // ViewHolder stored in its tag.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) (LockSmithWrapper.getSystemServiceCompat((context),
                    Context.LAYOUT_INFLATER_SERVICE));
            row = inflater.inflate(R.layout.device_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.distanceCountCell = (LinearLayout) row.findViewById(R.id.distance_count_cell);
            viewHolder.nameText = (TextView) row.findViewById(R.id.printer_text_1);
            viewHolder.ipText = (TextView) row.findViewById(R.id.printer_text_2);
            viewHolder.modelText = (TextView) row.findViewById(R.id.printer_text_3);
            viewHolder.iconImage = (ImageView) row.findViewById(R.id.device_icon);
            viewHolder.defaultCheckImage = (ImageView) row.findViewById(R.id.default_check_image);
            viewHolder.capabilityCell = (CapabilityCell) row.findViewById(R.id.capability_cell);
            viewHolder.distanceText = (TextView) row.findViewById(R.id.distance_to_site);
            viewHolder.siteDeviceCountText = (TextView) row.findViewById(R.id.txtSiteDeviceCount);

            row.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) row.getTag();
        }

        // Every visible device must be a LocalDevice, otherwise this cast throws
        // ClassCastException.
        LocalDevice device = (LocalDevice) visibleDevices.get(position);

        // Null or empty values are written as an empty string so a recycled row never keeps the
        // text of the device it showed before.
        if (!TextUtils.isEmpty(device.getDeviceName())) {
            viewHolder.nameText.setText(device.getDeviceName());
        } else {
            viewHolder.nameText.setText("");
        }

        if (!TextUtils.isEmpty(device.getIpAddress())) {
            viewHolder.ipText.setText(device.getIpAddress());
        } else {
            viewHolder.ipText.setText("");
        }

        if (!TextUtils.isEmpty(device.getModelName())) {
            viewHolder.modelText.setText(device.getModelName());
        } else {
            viewHolder.modelText.setText("");
        }
        viewHolder.iconImage.setImageResource(R.drawable.ic_bar_direct_printers);

        viewHolder.distanceCountCell.setVisibility(View.GONE);

        // The favorite mark shows only for favorites when hideFavoriteIcon is false; hiding it in
        // every other case clears state left by a recycled row.
        if (device.isFavorite() && !hideFavoriteIcon) {
            viewHolder.defaultCheckImage.setImageResource(R.drawable.ic_dev_printer_favorite);
            viewHolder.defaultCheckImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.defaultCheckImage.setVisibility(View.GONE);
        }

        // Reset the cell by default.
        viewHolder.capabilityCell.resetIcons();

        // Icons were reset above, so a row that skips the else branch shows no capabilities.
        if (device.getType() == DisplayableDevice.DeviceType.PublicPrintSite || hideCapabilities) {
            // Capabilities stay hidden for print sites or when disabled.
        } else {
            viewHolder.capabilityCell.setPrinterCapabilities(device);
        }

        // A new spinner adapter and listener are built on every getView call, so the offered
        // actions always match the device's current favorite state.
        setupActionSpinner((ActionSpinner) row.findViewById(R.id.fav_device_actions), device);

        return row;
    }

    /**
     * The details entry comes first, followed by either remove or add depending on whether the
     * device is already a favorite.
     */
    private void setupActionSpinner(ActionSpinner actionSpinner, final DisplayableDevice device) {
        final ActionSpinnerAdapter actionsAdapter = new ActionSpinnerAdapter(context, R.layout.spinner_action_item);
        actionsAdapter.add(context.getString(R.string.SDE_PRINTER_DETAILS));
        if (device.isFavorite()) {
            actionsAdapter.add(context.getString(R.string.SDE_REMOVE_FROM_FAVORITES));
        } else {
            actionsAdapter.add(context.getString(R.string.SDE_ADD_FAVORITES));
        }

        actionSpinner.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The choice is identified by comparing its text with the localized strings, so
                // the labels added above and the ones compared here must come from the same
                // resources. A missing listener makes the choice do nothing, and the favorite
                // actions cast the device to LocalDevice.
                String item = (String) parent.getAdapter().getItem(position);
                if (item != null) {
                    if (item.equals(getContext().getString(R.string.SDE_PRINTER_DETAILS))) {
                        if (detailsListener != null) {
                            detailsListener.showDeviceDetails(device);
                        }
                    } else if (item.equals(getContext().getString(R.string.SDE_REMOVE_FROM_FAVORITES))) {
                        if (favoriteListener != null) {
                            favoriteListener.onRemoveFavorite((LocalDevice) device);
                        }
                    } else if (item.equals(getContext().getString(R.string.SDE_ADD_FAVORITES))) {
                        if (favoriteListener != null) {
                            favoriteListener.onAddFavorite((LocalDevice) device);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Empty
            }
        });
        actionSpinner.setVisibility(View.VISIBLE);
        actionSpinner.setAdapter(actionsAdapter);
    }

    private Context getContext() {
        return context;
    }

    /**
     * Replaces the contents; same as updateDevices with clear set to true.
     */
    public void setDevices(List<? extends DisplayableDevice> deviceList) {
        updateDevices(deviceList, true);
    }

    /**
     * With clear true, the given list object itself becomes both the visible and the full list and
     * is sorted in place. With clear false, a new list holds the old full list followed by the new
     * devices. Sorting uses the devices' natural order, and any active search filter is dropped
     * because visibleDevices becomes the whole list.
     */
    public void updateDevices(List<? extends DisplayableDevice> deviceList, boolean clear) {
        if (clear) {
            clearDevices();
            visibleDevices = deviceList;
            allDevices = visibleDevices;
        } else {
            List<DisplayableDevice> combinedList = new ArrayList<>();
            if (!allDevices.isEmpty()) {
                combinedList.addAll(allDevices);
            }
            if (!deviceList.isEmpty()) {
                combinedList.addAll(deviceList);
            }
            visibleDevices = combinedList;
            allDevices = visibleDevices;
        }

        Collections.sort(visibleDevices);
        notifyDataSetChanged();

    }

    /**
     * Puts the new device at the front, ahead of the current visible devices, without sorting; a
     * null argument only rebuilds the list.
     */
    public void addDevice(DisplayableDevice displayableDevice) {
        List<DisplayableDevice> deviceList = new ArrayList<>();
        if (displayableDevice != null) {
            deviceList.add(displayableDevice);
        }
        if (!visibleDevices.isEmpty()) {
            deviceList.addAll(visibleDevices);
        }
        visibleDevices = deviceList;
        allDevices = visibleDevices;
        notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Empty
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An empty query restores the full list. Otherwise the devices kept are those whose name
        // contains the query, both lowercased with the default locale; for example the query "lab"
        // keeps "Lab Printer 2" and drops "Office".
        if (s.length() == 0) {
            visibleDevices = allDevices;
        } else {
            String sString = s.toString().toLowerCase();
            Iterator<? extends DisplayableDevice> itr = allDevices.iterator();
            List<DisplayableDevice> list = new ArrayList<>();
            while (itr.hasNext()) {
                DisplayableDevice device = itr.next();
                if (device.getDeviceName().toLowerCase().contains(sString)) {
                    list.add(device);
                }
            }
            visibleDevices = list;
        }
        notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty
    }

    /**
     * Registers this adapter as the field's TextWatcher, so typing drives onTextChanged.
     */
    public void attachSearchField(EditText searchField) {
        searchField.addTextChangedListener(this);
    }

    public void removeDevice(DisplayableDevice displayableDevice) {
        // Does nothing when the device is not visible, even if it is in the full list; contains
        // and remove rely on the devices' equals.
        if (visibleDevices.contains((displayableDevice))) {
            visibleDevices.remove(displayableDevice);
            allDevices.remove(displayableDevice);
            notifyDataSetChanged();
        }
    }

    public boolean containsDevice(DisplayableDevice displayableDevice) {
        return visibleDevices.contains((displayableDevice));
    }

    public LocalDevice getLocalDevice(DisplayableDevice displayableDevice) {
        // The device must be in the visible list and must be a LocalDevice for the cast to
        // succeed.
        return (LocalDevice) visibleDevices.get(visibleDevices.indexOf(displayableDevice));
    }

    /**
     * Mark a printer favorite/non-favorite.
     * 
     * @param device
     *            The device to mark
     * @param favorite
     *            Set true to enable favorite, false otherwise
     */
    public void setFavorite(LocalDevice device, boolean favorite) {
        // When a favorite is removed and its id equals the user's default printer id, the default
        // is cleared too. Any exception is logged and swallowed, and then the list is not
        // refreshed.
        try {
            CloudPrintUser user = AppState.getInstance().getUser();
            device.setIsFavorite(favorite);
            if (!favorite && user.getDefaultPrinterId() != null
                    && device.getDeviceId().equals(user.getDefaultPrinterId())) {
                user.removeDefault();
            }
            notifyDataSetChanged();
        } catch (final Exception e) {
            Logger.printStackTrace(e);
        }
    }

    public void setFavoriteById(String deviceId, boolean favorite) {
        // Only devices whose state differs are changed, so repeated calls do not refresh the view;
        // the list is refreshed once per changed device, and changed devices must be LocalDevice.
        for (DisplayableDevice device : visibleDevices) {
            if (device.getDeviceId().equals(deviceId) && (device.isFavorite() != favorite)) {
                ((LocalDevice) device).setIsFavorite(favorite);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears the list objects in place rather than replacing them, so a list earlier handed to
     * setDevices is emptied as well; no refresh is triggered here.
     */
    public void clearDevices() {
        if (visibleDevices != null) {
            visibleDevices.clear();
        }

        if (allDevices != null) {
            allDevices.clear();
        }
    }

    /**
     * Caches a row's child views so getView looks them up only when the row is first inflated.
     */
    static class ViewHolder {
        TextView nameText;
        TextView ipText;
        TextView modelText;
        ImageView iconImage;
        ImageView defaultCheckImage;
        CapabilityCell capabilityCell;
        LinearLayout distanceCountCell;
        TextView distanceText;
        TextView siteDeviceCountText;
    }

}
