/*
 * Saves a LocalDevice through CacheDbHelper, then reloads the passed-in object from its table so
 * its fields match the stored row. Refresh errors are swallowed.
 */
package cache;

import com.valmelix.FPReflect;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;

import java.sql.SQLException;

public class StoreLocalDevice extends Cacheable {
    protected static final String TAG = FPReflect.getSimpleName(StoreLocalDevice.class);

    public StoreLocalDevice() {
        super();
    }

    public LocalDevice storeDevice(LocalDevice localDevice) {
        LocalDevice localDeviceResult = CacheDbHelper.storeLocalDevice(getDbHelper(), localDevice);
        // It is the argument that is refreshed, not the object the helper returned.
        refresh(localDevice);
        return localDeviceResult;
    }

    private void refresh(LocalDevice localDevice){
        try {
            getDbHelper().getLocalDeviceDao().refresh(localDevice);
        } catch (SQLException e) {
            //ABSORB
        }
    }
}
