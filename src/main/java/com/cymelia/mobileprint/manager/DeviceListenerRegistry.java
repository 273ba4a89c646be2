/*
 * Shares one list of printer-screen listeners across the app through a static instance. Changes to
 * a device's favourite state are passed to each listener in the order the listeners were added.
 * Registration and notification may run on different threads, so the list is touched only under
 * the instance's lock.
 */
package com.cymelia.mobileprint.manager;

import com.cymelia.mobileprint.models.devices.DisplayableDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells every open printer screen when a device is added to or removed from the favourites
 * elsewhere.
 */
public class DeviceListenerRegistry {
    private static final DeviceListenerRegistry instance = new DeviceListenerRegistry();
    private final List<DeviceListener> listeners = new ArrayList<DeviceListener>();

    public interface DeviceListener {
        void onDeviceChanged(DisplayableDevice.DeviceType type, String deviceId, boolean favorite);
    }

    public static DeviceListenerRegistry getInstance() {
        return instance;
    }

    /**
     * A listener already in the list is not added again.
     */
    public synchronized void addListener(DeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(DeviceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Copies the list under the lock, then calls the listeners outside it, so a listener may
     * register or unregister during the callback without deadlock or
     * ConcurrentModificationException.
     */
    public void notifyListeners(DisplayableDevice.DeviceType type, String deviceId, boolean favorite) {
        List<DeviceListener> current;
        synchronized (this) {
            current = new ArrayList<DeviceListener>(listeners);
        }
        for (DeviceListener listener : current) {
            listener.onDeviceChanged(type, deviceId, favorite);
        }
    }
}
