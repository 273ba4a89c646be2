/*
 * Wraps StoreLocalDevice's storeDevice as a Callable, so one LocalDevice can be stored on an
 * executor and returned by call.
 */
package cache;

import com.cymelia.mobileprint.models.localdevices.LocalDevice;

import java.util.concurrent.Callable;

public class StoreLocalDeviceCallable extends StoreLocalDevice implements Callable<LocalDevice> {
    private LocalDevice device;

    public StoreLocalDeviceCallable(LocalDevice device) {
        this.device = device;
    }

    @Override
    public LocalDevice call() throws Exception {
        return storeDevice(device);
    }
}
