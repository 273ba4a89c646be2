package com.cymelia.mobileprint;

import com.chilkatsoft.CkEmail;

/**
 * Receives one downloaded message; null when there is nothing to show.
 */
public interface EmailLoadListener extends AsyncTaskCallback {
	void onEmailDownloaded(CkEmail email);
}
