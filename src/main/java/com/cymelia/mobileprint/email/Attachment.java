package com.cymelia.mobileprint.email;

/**
 * Data model for an email attachment
 */
public class Attachment {
    
    /**
     * Null until setName is called.
     */
    private String name = null;
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
}
