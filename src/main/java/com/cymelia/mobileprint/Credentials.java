package com.cymelia.mobileprint;

/**
 * Token grant information.
 */
public class Credentials {

    private String token;
    /**
     * Both fields are null until set.
     */
    private String secret;

    /**
     * User authorization token.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * User token secret.
     */
    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
