/*
 * Builds full-width, wrap-content RelativeLayout params placed below the view with the given id. A
 * null id throws on unboxing.
 */
package com.cymelia.mobileprint;

import android.widget.RelativeLayout;

public class LayoutParamsFactory {

    public static RelativeLayout.LayoutParams createBelowParams(Integer belowId){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, belowId.intValue());
        return params;
    }
}
