/*
 * Holds process-wide app state in one lazily created singleton: the application object, the
 * signed-in user, the selected device and an enabled flag, plus resources loaded on first request.
 * setApp must run before getPreferences, getPackageInfo, initUser or getCacheHelper, since each of
 * them reads the stored application. Preferences and package info are fetched once and then
 * cached, while the cache database helper is fetched again whenever the held one is missing or
 * closed.
 */
package com.cymelia.mobileprint.utils;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cache.CacheDbHelper;

import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.PreferencesManager;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.user.CloudPrintUser;
import com.cymelia.mobileprint.models.user.LoginState;

public class AppState {

	private static AppState instance;
	
	private boolean initialized;
	private MobilePrintApplication app;
	private SharedPreferences preferences;
	private PackageInfo packageInfo;
	private CacheDbHelper cacheHelper;
	private CloudPrintUser user;
	
	private boolean enabled;
	
	private DisplayableDevice device;
	
	private AppState() {
		
	}
	
	public static AppState getInstance() {
		if (instance == null) {
			instance = new AppState();
		}
		return instance;
	}
	
	public CloudPrintUser getUser() {
		return user;
	}

	public void setUser(CloudPrintUser user) {
		this.user = user;
	}

	/**
	 * Needs a non-null user to have been set beforehand; only a user for whom isCloudUser is true
	 * counts as logged in.
	 */
	public LoginState getLoginState() {
		return user.isCloudUser() ? LoginState.LOGGED_IN : LoginState.LOGGED_OUT;
	}

	public MobilePrintApplication getApp() {
		return app;
	}

	public void setApp(MobilePrintApplication app) {
		this.app = app;
	}
	
	/*
	 * Loaded once and cached afterwards
	 */
	
	public SharedPreferences getPreferences() {
		if (preferences == null) {
			preferences = PreferencesManager.getPreferences(app);
		}
		return preferences;
	}
	
	public PackageInfo getPackageInfo() {
		// If the lookup throws, the field stays null, so null is returned and the next call tries
		// the lookup again.
		if (packageInfo == null) {
			try {
				packageInfo = AppStorage.getPackageInfo(app.getPackageManager(), AppStorage.getPackageName(app), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.printStackTrace(e);
			}
		}
		return packageInfo;
	}

	public void initUser() {
		// The initialized flag makes the load run once; later calls do nothing, even if the user
		// was changed since.
		if (!initialized) {
			Logger.i("DEBUG", "USER was not initiated");
			app.setUserQuietly(CloudPrintUser.getUser(app));
			initialized = true;
		}
	}
	
	public CacheDbHelper getCacheHelper() {
		// A closed helper is not reused; a new one is obtained from OpenHelperManager in its
		// place.
		if (cacheHelper == null || !cacheHelper.isOpen()) {
			cacheHelper = OpenHelperManager.getHelper(app, CacheDbHelper.class);
		}
		return cacheHelper;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Releases the helper obtained through OpenHelperManager when this object is finalized.
		OpenHelperManager.releaseHelper();
	}

	public DisplayableDevice getDevice() {
		return device;
	}

	public void setDevice(DisplayableDevice device) {
		this.device = device;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
