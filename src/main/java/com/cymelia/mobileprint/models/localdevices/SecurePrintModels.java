/*
 * Keeps model-number lists in static fields filled once when the class loads, and offers one
 * static check that LocalDevice.setSecurePrintMode uses to decide a printer's secure print mode.
 */
package com.cymelia.mobileprint.models.localdevices;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SecurePrintModels {

	private static List<String> secureModels;
	private static List<String> excludedModels;

	static {
		secureModels = new ArrayList<String>();

		secureModels.add("9301");
		secureModels.add("9302");
		secureModels.add("9303");
		secureModels.add("5845");
		secureModels.add("5855");
		secureModels.add("5865");
		secureModels.add("5875");
		secureModels.add("5890");
		secureModels.add("7220");
		secureModels.add("7225");
		secureModels.add("8700");
		secureModels.add("8900");
		secureModels.add("5945");
		secureModels.add("5955");
		secureModels.add("3655");
		secureModels.add("7830");
		secureModels.add("7835");
		secureModels.add("7845");
		secureModels.add("7855");
		secureModels.add("7970");
		secureModels.add("6655");

		secureModels.add("4265");
		secureModels.add("6600");
		secureModels.add("6605");
		secureModels.add("3610");
		secureModels.add("3615");

		excludedModels = new ArrayList<String>();
		excludedModels.add("6600");
		excludedModels.add("6605");
		excludedModels.add("3610");
		excludedModels.add("3615");
	}

	/**
	 * Returns true for a non-empty model string that contains none of the excluded numbers as a
	 * substring. It returns false for null, empty, or any string containing one of them, stopping
	 * at the first match.
	 */
	public static boolean isSecurePrintSupported(final String modelNumber) {
		boolean securePrint = false;

		if (!TextUtils.isEmpty(modelNumber)) {
			Iterator<String> excludedModelsItr = excludedModels.iterator();
			while (excludedModelsItr.hasNext()) {
				if (modelNumber.contains(excludedModelsItr.next())) {
					securePrint = false;
					break;
				} else {
					securePrint = true;
				}
			}
		}

		return securePrint;
	}
}
