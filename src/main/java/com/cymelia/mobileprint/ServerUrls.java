/*
 * Holds the cloud, public print and push notification URLs read from the configuration's
 * ServersInfo section; each stays null when its key is missing or JSON null.
 */
package com.cymelia.mobileprint;

/**
 * URLs associated with the server cloud.
 */
public class ServerUrls {

    private String cloudUrl = null;
    private String publicPrintUrl = null;
    private String pushNotificationsUrl = null;

    public void setCloudUrl(String url) {
        cloudUrl = url;
    }

    public String getPublicPrintUrl() {
        return publicPrintUrl;
    }

    public void setPublicPrintUrl(String url) {
        publicPrintUrl = url;
    }

    public String getPushNotificationsUrl() {
        return pushNotificationsUrl;
    }

    public void setPushNotificationsUrl(String url) {
        pushNotificationsUrl = url;
    }
}
