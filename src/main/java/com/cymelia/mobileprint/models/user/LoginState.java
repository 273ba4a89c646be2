/*
 * The two sign-in states of the cloud user: signed in or out.
 */
package com.cymelia.mobileprint.models.user;

public enum LoginState {
    LOGGED_IN, LOGGED_OUT
}
