package com.cymelia.mobileprint;

import java.util.List;

/**
 * Information externally available about the user.
 */
public class UserProfile {
    /**
     * Wrapper Booleans are null until set. Unboxing getAdmin() or similar without a null check
     * throws NullPointerException.
     */
    private Boolean enabled;
    private String displayName;
    private Boolean locked;
    private String email;
    private Boolean admin;
    private Boolean guest;
    private String companyCode;
    private List<DeviceGroup> groups;
    private String department;
    private String title;

    /**
     * Token and secret for this user. Null until setAccount is called.
     */
    private Credentials account;

    public String getDisplayName() {
        return displayName;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The list is stored by reference, so later changes made by the caller are visible here.
     */
    public void setGroups(List<DeviceGroup> groups) {
        this.groups = groups;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAccount(Credentials account) {
        this.account = account;
    }

    public String getEmail() {
        return email;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    /**
     * True if the user is an administrator.
     */
    public Boolean getAdmin() {
        return admin;
    }

    public void setAdmin(Boolean admin) {
        this.admin = admin;
    }

    public List<DeviceGroup> getGroups() {
        return groups;
    }

    public void setGuest(Boolean guest) {
        this.guest = guest;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getDepartment() {
        return department;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public Credentials getAccount() {
        return account;
    }
}
