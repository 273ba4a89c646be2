/*
 * Hides the soft keyboard for the window identified by the given token, using the input method
 * service obtained through LockSmithWrapper.
 */
package com.cymelia.mobileprint;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import com.valmelix.locksmith.LockSmithWrapper;

public class KeyboardHelper {

    public static void hideKeyboard(Context context, IBinder windowToken){
        InputMethodManager manager = (InputMethodManager)LockSmithWrapper.getSystemServiceCompat(context, Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(windowToken, 0);
    }
}
