/*
 * Task callback that receives a BufferedInputStream through onStreamReceived.
 */
package com.cymelia.mobileprint;

import java.io.BufferedInputStream;

public interface StreamListener extends TaskListener {
    public void onStreamReceived(BufferedInputStream stream);
}
