/*
 * Base for the app's fragments: it takes the application object from the AppState singleton at
 * construction and gives subclasses that object and the shared cache helper.
 */
package com.cymelia.mobileprint.fragments;

import android.app.Fragment;

import cache.CacheDbHelper;

import com.valmelix.FPReflect;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.utils.AppState;

public class BaseFragment extends Fragment {
    /**
     * Simple class name of the concrete subclass, used as the tag in log messages.
     */
    protected final String logTag = FPReflect.getSimpleName(getClass());
    protected MobilePrintApplication app;

    public BaseFragment() {
        super();
        app = AppState.getInstance().getApp();
    }

    protected MobilePrintApplication getApp() {
        return app;
    }

    protected CacheDbHelper getCacheDbHelper() {
        return AppState.getInstance().getCacheHelper();
    }
}
