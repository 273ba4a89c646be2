/*
 * Task callback that receives the found devices as a list of PrintJob2.
 */
package com.cymelia.mobileprint;

import java.util.List;

public interface PrintersListener extends TaskListener {
    public void onPrintersFound(List<PrintJob2> printers);
}
