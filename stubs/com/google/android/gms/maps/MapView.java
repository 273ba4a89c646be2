/*
 * Stand-in for com.google.android.gms.maps.MapView (Google Play services maps, not served; no
 * renderer): an empty frame that hands out its stand-in GoogleMap between onCreate and onDestroy.
 * The other lifecycle calls have no renderer to pass on to.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap(getContext());
    }

    public GoogleMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        map = null;
    }
}
