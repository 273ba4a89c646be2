/*
 * Task callback that receives a downloaded BufferedInputStream through onDownloaded.
 */
package com.cymelia.mobileprint;

import java.io.BufferedInputStream;

public interface DownloadListener extends TaskListener {
    void onDownloaded(BufferedInputStream inputStream);
}
