/*
 * Plain holder for a password-reset link's label and URL string; both are null until set,
 * UserProfile keeps one, and the setters do no checking.
 */
package com.cymelia.mobileprint;

/**
 * Password-reset link: its label and address.
 */
public class Credentials {

    private String label;
    private String url;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
