/*
 * Single-device task: call saves the Query first, then stores one device and links it to that
 * Query.
 */
package cache;

import com.cymelia.mobileprint.PrintJob2;
import com.cymelia.mobileprint.models.devices.Device;

import java.util.concurrent.Callable;

public class StoreDeviceCallable extends StoreDevice implements Callable<Device>{
    private PrintJob2 xprprinter;
    private Query query;

    public StoreDeviceCallable(PrintJob2 device, Query query) {
        this.xprprinter = device;
        this.query = query;
    }

    @Override
    public Device call() throws Exception {
        // The Query is stored before any reference row that points to it is written.
        storeQuery(query);
        return storeDevice(xprprinter, query);
    }
}
