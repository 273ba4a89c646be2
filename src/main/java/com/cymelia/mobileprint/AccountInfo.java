/*
 * Serializable holder for a returned token, two URL strings, token creation and expiration times
 * and two server flags, all set and read through plain accessors with no checks.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;

public class AccountInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized objects readable after compatible changes
     * to the class; changing it makes them fail to deserialize.
     */
    private static final long serialVersionUID = -613021022219162620L;

    private String returnToken;
    private String primaryUrl;
    private String secondaryUrl;
    /**
     * Both times are primitive longs and read as 0 until set.
     */
    private long tokenCreationDate;
    private long tokenExpirationDate;
    /**
     * Wrapper Booleans stay null until set, so callers unboxing getStoragePermitted or
     * getCertificateValidationEnabled must check for null first.
     */
    private Boolean storagePermitted;
    private Boolean certificateValidationEnabled;

    public String getReturnToken() {
        return returnToken;
    }

    public void setReturnToken(String returnToken) {
        this.returnToken = returnToken;
    }

    /**
     * @return the primaryUrl
     */
    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public void setPrimaryUrl(String primaryUrl) {
        this.primaryUrl = primaryUrl;
    }

    public String getSecondaryUrl() {
        return secondaryUrl;
    }

    public void setSecondaryUrl(String secondaryUrl) {
        this.secondaryUrl = secondaryUrl;
    }

    public void setTokenCreationDate(long tokenCreationDate) {
        this.tokenCreationDate = tokenCreationDate;
    }

    public long getTokenExpirationDate() {
        return tokenExpirationDate;
    }

    public void setTokenExpirationDate(long tokenExpirationDate) {
        this.tokenExpirationDate = tokenExpirationDate;
    }

    public Boolean getStoragePermitted() {
        return storagePermitted;
    }

    public void setStoragePermitted(Boolean storagePermitted) {
        this.storagePermitted = storagePermitted;
    }

    public Boolean getCertificateValidationEnabled() {
        return certificateValidationEnabled;
    }

    /**
     * Whether the server asks for certificate validation.
     */
    public void setCertificateValidationEnabled(boolean certificateValidationEnabled) {
        // The primitive argument is autoboxed, so after this call getCertificateValidationEnabled
        // never returns null.
        this.certificateValidationEnabled = certificateValidationEnabled;
    }
}
