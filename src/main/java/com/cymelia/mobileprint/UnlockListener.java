/*
 * Task callback that receives the unlocked device as a PrintJob2.
 */
package com.cymelia.mobileprint;

public interface UnlockListener extends TaskListener {
    public void onPrinterUnlocked(PrintJob2 printer);
}
