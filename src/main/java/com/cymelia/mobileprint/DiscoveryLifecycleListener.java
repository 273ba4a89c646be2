package com.cymelia.mobileprint;

import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;

/**
 * Receives the favourite star of a printer or site row: cloud printers, print sites and local
 * printers.
 */
public interface DiscoveryLifecycleListener {
    void addFavorite(Device device);

    void removeFavorite(Device device);

    void addFavoriteSite(DisplayableDevice site);

    void removeFavoriteSite(DisplayableDevice site);

    void onAddFavorite(LocalDevice device);

    void onRemoveFavorite(LocalDevice device);
}
