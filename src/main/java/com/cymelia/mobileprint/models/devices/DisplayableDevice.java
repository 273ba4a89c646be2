package com.cymelia.mobileprint.models.devices;

import com.cymelia.mobileprint.MediaEntry;
import com.cymelia.mobileprint.PrintPreferences2;
import com.cymelia.mobileprint.UiParamContainer;
import com.cymelia.mobileprint.models.site.SiteInfo;

import java.io.Serializable;
import java.net.URL;
import java.util.List;

/**
 * Common view of everything the app lists as a print destination: cloud printers, local
 * printers and print sites.
 */
public abstract class DisplayableDevice implements Serializable, Comparable<DisplayableDevice> {
    private static final long serialVersionUID = 1L;

    /**
     * Lists group by declaration order, and the "_printer_type" extra carries the ordinal.
     */
    public enum DeviceType {
        Device, Local, PublicPrintSite, XPRSite, Other
    }

    public abstract String getReferenceId();

    public abstract boolean isStapleSupport();

    public abstract boolean isDuplexSupport();

    public abstract boolean isLongEdgeSupport();

    public abstract boolean isShortEdgeSupport();

    public abstract boolean isColor();

    public abstract boolean isBlackAndWhite();

    public abstract boolean isWiFi();

    public abstract boolean isFavorite();

    public abstract boolean isSecurePrintRequired();

    public abstract int getAccountingMode();

    public abstract int getSecurePrintMode();

    public abstract int getSecurePrintMinLength();

    public abstract int getSecurePrintMaxLength();

    public abstract int getAccessType();

    public abstract UiParamContainer getAccountingUI();

    public abstract boolean isSameDevice(DisplayableDevice device);

    public abstract String getModelName();

    public abstract String getDeviceId();

    public abstract String getDeviceName();

    public abstract String getSiteName();

    public abstract String getEulaURL();

    public abstract String getName();

    public abstract URL getProviderLogo();

    public abstract DeviceType getType();

    public abstract SiteInfo getSiteInfo();

    public abstract List<MediaEntry> getMediaList();

    public abstract PrintPreferences2 getPrintPreferences();

    /**
     * Two entries are equal when they stand for the same physical device, so a discovered
     * printer is found in the list of stored favourites.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DisplayableDevice && isSameDevice((DisplayableDevice) o);
    }

    @Override
    public int hashCode() {
        return getDeviceId() == null ? 0 : getDeviceId().hashCode();
    }

    /**
     * Natural order: by name, ignoring case; entries without a name come first.
     */
    @Override
    public int compareTo(DisplayableDevice other) {
        String a = getName();
        String b = other.getName();
        if (a == null || b == null) {
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        }
        return a.compareToIgnoreCase(b);
    }
}
