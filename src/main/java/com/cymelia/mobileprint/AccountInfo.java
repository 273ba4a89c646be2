package com.cymelia.mobileprint;

import java.io.Serializable;

/**
 * Serializable, so field changes affect previously stored instances.
 */
public class AccountInfo implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -613021022219162620L;

    private String userId;
    private String accessToken;
    private String companyCode;
    private long expiryTime;
    private long issuedTime;
    /**
     * These are wrappers, so they may be null until set. Callers must check before unboxing.
     */
    private Boolean verified;
    private Boolean active;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the accessToken
     */
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    /**
     * Stores the value exactly as given, with no conversion between a duration and an absolute
     * time.
     */
    public void setExpiryTime(long expirationDuration) {
        expiryTime = expirationDuration;
    }

    public long getIssuedTime() {
        return issuedTime;
    }

    public void setIssuedTime(long issuedTime) {
        this.issuedTime = issuedTime;
    }

    public Boolean getVerified() {
        return verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

    public Boolean getActive() {
        return active;
    }

    /**
     * Whether the user is active or not.
     * @param active Account active status.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
