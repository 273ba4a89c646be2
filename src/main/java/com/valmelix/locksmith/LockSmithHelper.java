package com.valmelix.locksmith;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.valmelix.logger.Logger;

import java.security.InvalidKeyException;

public class LockSmithHelper {

	/**
	 * Holds the key for the process. Activities enter the key scope while they run with the key;
	 * the key is dropped after LONG_TIMEOUT_MS without user activity, or SHORT_TIMEOUT_MS after
	 * the last activity left the scope, unless LockSmith allows ignoring the auto-lock.
	 */
	public static class KeyManager {
		private static final String TAG = "KeyManager";

		private static byte[] key;
		private static int scopeCount;
		private static Handler handler;

		private static final Runnable autoLock = new Runnable() {
			@Override
			public void run() {
				if (!LockSmithWrapper.isIgnoreAutoLock()) {
					Logger.d(TAG, "Auto-lock: clearing key");
					clearKeys();
				}
			}
		};

		/** The key, loaded from LockSmith when none is held; null when LockSmith refuses it */
		public static synchronized byte[] fetchKey(boolean useCache) {
			if (key == null) {
				try {
					key = LockSmithWrapper.loadKey(null, useCache, true);
				} catch (InvalidKeyException e) {
					Logger.d(TAG, "No key: " + e.getMessage());
				}
			}
			return key;
		}

		public static synchronized void clearKeys() {
			key = null;
		}

		/**
		 * Enters the key scope when the key is there. Otherwise, if prompt is set, shows the
		 * password dialog for a result to the activity.
		 */
		public static synchronized boolean enterScope(Activity activity, boolean prompt) {
			if (fetchKey(true) != null) {
				scopeCount++;
				restartTimer(LockSmithWrapper.LONG_TIMEOUT_MS);
				return true;
			}
			if (prompt) {
				LockSmithWrapper.acquireKey(activity, false);
			}
			return false;
		}

		public static boolean checkActivity(Activity activity) {
			return enterScope(activity, false);
		}

		public static synchronized void exitScope() {
			if (scopeCount > 0 && --scopeCount == 0) {
				restartTimer(LockSmithWrapper.SHORT_TIMEOUT_MS);
			}
		}

		public static synchronized void noteUserActivity() {
			restartTimer(LockSmithWrapper.LONG_TIMEOUT_MS);
		}

		private static void restartTimer(long delayMs) {
			if (handler == null) {
				handler = new Handler(Looper.getMainLooper());
			}
			handler.removeCallbacks(autoLock);
			handler.postDelayed(autoLock, delayMs);
		}
	}
}
