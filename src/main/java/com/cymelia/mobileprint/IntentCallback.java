/*
 * Callback that hands back an Intent delivered as a result.
 */
package com.cymelia.mobileprint;

import android.content.Intent;

public interface IntentCallback {
    public void onIntentResult(Intent data);
}
