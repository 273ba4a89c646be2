/*
 * Carries the sign-in data that LookupEmailTask, ResetPasswordTask and SendRequestTask parse from
 * a successful reply and pass to onLoginInfoReceived: flags, an alert, an email, service and
 * support URLs, a password-reset link and groups of device entries. Setters store values as given,
 * with no checks.
 */
package com.cymelia.mobileprint;

import java.util.List;

/**
 * Information externally available about the user.
 */
public class UserProfile {
    /**
     * Wrapper Booleans are null until set. Unboxing getStep() or similar without a null check
     * throws NullPointerException.
     */
    private Boolean companyIdFound;
    private String alert;
    private Boolean registering;
    private String emailAddress;
    private Boolean step;
    private Boolean thirdPartyAuthentication;
    /**
     * serviceUrl and supportUrl are plain strings that are never checked as URLs, unlike the FAQ
     * and contact fields of SupportInfo.
     */
    private String serviceUrl;
    /**
     * Stored by reference and null until setParamGroups is called; each DeviceGroup in turn holds
     * its own DeviceInfo list.
     */
    private List<DeviceGroup> paramGroups;
    private String description;
    private String supportUrl;

    /**
     * Password-reset link for this user. Null until setPasswordReset is called.
     */
    private Credentials passwordReset;

    public String getAlert() {
        return alert;
    }

    public void setCompanyIdFound(Boolean companyIdFound) {
        this.companyIdFound = companyIdFound;
    }

    public void setParamGroups(List<DeviceGroup> paramGroups) {
        this.paramGroups = paramGroups;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public void setPasswordReset(Credentials passwordReset) {
        this.passwordReset = passwordReset;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setRegistering(Boolean registering) {
        this.registering = registering;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * True if the sign-in continues with another step.
     */
    public Boolean getStep() {
        return step;
    }

    public void setStep(Boolean step) {
        this.step = step;
    }

    public List<DeviceGroup> getParamGroups() {
        return paramGroups;
    }

    public void setThirdPartyAuthentication(Boolean thirdPartyAuthentication) {
        this.thirdPartyAuthentication = thirdPartyAuthentication;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setSupportUrl(String supportUrl) {
        this.supportUrl = supportUrl;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public Credentials getPasswordReset() {
        return passwordReset;
    }
}
