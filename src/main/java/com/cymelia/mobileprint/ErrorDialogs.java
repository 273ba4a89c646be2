/*
 * Shows an error dialog chosen by the failure code. A null failure or code -1 gets the
 * could-not-connect text, code -2 gets the unexpected-server-error text, and any other code shows
 * the failure's own message with an empty title.
 */
package com.cymelia.mobileprint;

import android.content.Context;

import com.cymelia.mobileprint.manager.AppServices;

public class ErrorDialogs {

	public static void showErrorDialog(Context context, CallFailure error) {

		if (error == null || error.getCode() == -1) {

			AppServices.showMessageDialog(context, context.getString(R.string.SDE_ERROR),
					context.getString(R.string.SDE_COULD_NOT_CONNECT7));

		} else if (error.getCode() == -2 || error.getCode() == -2) {

			AppServices.showMessageDialog(context, context.getString(R.string.SDE_ERROR),
					context.getString(R.string.SDE_UNEXPECTED_SERVER_ERROR));
		} else {
			AppServices.showMessageDialog(context, "", error.getMessage());
		}
	}
}
