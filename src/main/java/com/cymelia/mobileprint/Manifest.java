/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package com.cymelia.mobileprint;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE="com.cymelia.mobileprint.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="com.cymelia.mobileprint.permission.MAPS_RECEIVE";
  }

}
