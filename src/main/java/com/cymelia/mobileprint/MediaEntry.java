package com.cymelia.mobileprint;

import com.cymelia.discoverymanager.datatypes.DeviceMediaSize;

import java.io.Serializable;

/**
 * One paper size a printer offers: the name shown in lists, and the tag sent with the job.
 */
public class MediaEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String displayName;
    private String mediaTag;

    /** A cloud printer's paper size. */
    public MediaEntry(MediaSpec spec) {
        this.name = spec.getLabel();
        this.displayName = spec.getDisplayLabel();
        this.mediaTag = spec.getId();
    }

    /** A local printer's paper size, with the display name looked up for its IPP name. */
    public MediaEntry(DeviceMediaSize size, String displayName) {
        this.name = displayName;
        this.displayName = displayName;
        this.mediaTag = size.mediaName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMediaTag() {
        return mediaTag;
    }
}
