package com.cymelia.mobileprint.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.widget.TextView;

import com.valmelix.locksmith.LockSmithWrapper;
import com.cymelia.discoverymanager.DiscoveryManager;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.user.CloudPrintUser;

import java.util.regex.Pattern;

/**
 * Small helpers the screens share.
 */
public class ActivityUtils {

	private static final Pattern HOST_NAME = Pattern.compile(
			"^([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*$");

	// Set by the home screen before it opens the getting-started pages as "how to print"
	private static boolean howToPrint;

	public static boolean isHowToPrint() {
		return howToPrint;
	}

	public static void setHowToPrint(boolean isHowToPrint) {
		howToPrint = isHowToPrint;
	}

	/**
	 * True when the user holds a sign-in token.
	 */
	public static boolean isLoggedIn() {
		CloudPrintUser user = AppState.getInstance().getUser();
		return user != null && !TextUtils.isEmpty(user.getTokenId());
	}

	public static DiscoveryManager getDiscoveryManager(Context context) {
		return AppState.getInstance().getApp().getDiscoveryManager();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) LockSmithWrapper.getSystemServiceCompat(context,
				Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Returns the line number, or null when it cannot be read without the phone-state permission.
	 */
	public static String readLine1Number(TelephonyManager telephonyManager) {
		try {
			return telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static boolean isIpAddress(String address) {
		return address != null && Patterns.IP_ADDRESS.matcher(address).matches();
	}

	public static boolean isHostName(String address) {
		return address != null && HOST_NAME.matcher(address).matches();
	}

	/**
	 * Shows fullText with its linkText part clickable.
	 */
	public static void addClickableLink(TextView view, String fullText, String linkText, ClickableSpan span) {
		SpannableString text = new SpannableString(fullText);
		int start = fullText.indexOf(linkText);
		if (start >= 0) {
			text.setSpan(span, start, start + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		view.setText(text);
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * A printer shows its name, site and model; a site shows its name, the printer and the model.
	 */
	public static void fillDeviceTexts(DisplayableDevice device, TextView line1, TextView line2, TextView line3) {
		if (device.getType() == DisplayableDevice.DeviceType.PublicPrintSite
				|| device.getType() == DisplayableDevice.DeviceType.XPRSite) {
			line1.setText(device.getSiteName());
			line2.setText(device.getDeviceName());
		} else {
			line1.setText(device.getDeviceName());
			line2.setText(device.getSiteName());
		}
		line3.setText(device.getModelName());
	}
}
