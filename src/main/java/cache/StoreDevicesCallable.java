package cache;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.PrintJob2;
import com.cymelia.mobileprint.models.devices.Device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stores a batch of devices under one query.
 */
public class StoreDevicesCallable extends StoreDevice implements Callable<List<Device>>{
    private static final String TAG = FPReflect.getSimpleName(StoreDevicesCallable.class);

    private List<PrintJob2> printers;
    private Query query;

    public StoreDevicesCallable(List<PrintJob2> printers, Query query) {
        this.printers = printers;
        this.query = query;
    }

    @Override
    public List<Device> call() throws Exception {
        return loadDeviceList(printers, query);
    }

    /**
     * This function will attempt to save the printers into the database.  If successful it will return an
     * array of the saved printers.  If the list is empty or saving fails, it will return null.
     * @param printers the printers to save
     * @param query the query the printers belong to
     */
    private List<Device> loadDeviceList(List<PrintJob2> printers, Query query) {
        // Stays null for an empty input list or when any step throws, so callers must handle null
        // as well as a list.
        List<Device> printerList = null;

        try {
            // Stored before the empty check, so the query is stored even when no devices are
            // given.
            storeQuery(query);
            if (!printers.isEmpty()) {
                printerList = new ArrayList<Device>();
                Iterator<PrintJob2> iterator = printers.iterator();
                while (iterator.hasNext()) {
                    PrintJob2 printer = iterator.next();
                    Device device = storeDevice(printer, query);
                    printerList.add(device);
                }
            }

        } catch (Throwable t) {
            Logger.e(TAG, "call(): ", t);
        }

        return printerList;
    }
}
