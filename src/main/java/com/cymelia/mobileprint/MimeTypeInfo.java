package com.cymelia.mobileprint;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The file types the cloud service prints, each with its print features. Saved to a file, so it
 * is Serializable.
 */
public class MimeTypeInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final HashMap<String, PrintFeatures> features;

    public MimeTypeInfo(Map<String, PrintFeatures> features) {
        this.features = features == null ? new HashMap<String, PrintFeatures>() : new HashMap<String, PrintFeatures>(features);
    }
}
