/*
 * Base for device-storing tasks: storeDevice converts a PrintJob2 into a Device, saves it through
 * CacheDbHelper, copies over accounting UI and any job preferences, and links it to the given
 * Query with a DeviceQueryRef.
 */
package cache;

import com.valmelix.FPReflect;
import com.cymelia.mobileprint.JobPreferences;
import com.cymelia.mobileprint.PrintJob2;
import com.cymelia.mobileprint.models.devices.Device;

public class StoreDevice extends Cacheable {
    protected static final String TAG = FPReflect.getSimpleName(StoreDevice.class);

    protected Device storeDevice(PrintJob2 xproJobPrinter,
                              Query query) {
        Device newPrinter = new Device(xproJobPrinter);
        Device printer = CacheDbHelper.storeDevice(getDbHelper(), newPrinter);
        // The object returned by the store call is the one linked and returned, so the accounting
        // UI is set on it from the newly built device.
        printer.setAccountingUI(newPrinter.getAccountingUI());

        //If the jobpreferences are available for a printer - store them
        if (xproJobPrinter.getJobPreferences() != null) {
            JobPreferences jobPreferences = xproJobPrinter.getJobPreferences();
            printer.setPrintPreferences(jobPreferences.colorSetting, jobPreferences.duplexSetting, jobPreferences.stapleSetting);
        }

        // The reference is built after storing, so it points at the stored device.
        DeviceQueryRef queryRef = new DeviceQueryRef(query, printer);
        CacheDbHelper.storeDeviceQueryRef(getDbHelper(), queryRef);

        return printer;
    }
}
