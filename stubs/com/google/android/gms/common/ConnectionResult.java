package com.google.android.gms.common;

/**
 * Stand-in for Play services' connection result (not served): the success code.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
