/*
 * Stand-in for com.google.android.gms.maps.MapsInitializer (Google Play services maps, not
 * served): the stand-in map needs no set-up, so initializing always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static int initialize(Context context) {
        return 0;
    }
}
