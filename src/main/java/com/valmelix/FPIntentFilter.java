/*
 * IntentFilter subclass whose only constructor passes one action on.
 */
package com.valmelix;

import android.content.IntentFilter;

/** The wrapper's IntentFilter */
public class FPIntentFilter extends IntentFilter {

	public FPIntentFilter(String action) {
		super(action);
	}
}
