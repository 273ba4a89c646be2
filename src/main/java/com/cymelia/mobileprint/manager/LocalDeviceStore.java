/*
 * Persists locally discovered devices in the ORMLite-backed cache database reached through
 * CacheDbHelper. Loading and storing run inside a transaction via TransactionManager, with the
 * cache callables doing the work. Removal and lookup go straight to the LocalDevice DAO, keyed by
 * the dev_id column. Every method first checks that the helper exists and is open, and otherwise
 * does nothing or returns null; SQL errors are logged rather than thrown.
 */
package com.cymelia.mobileprint.manager;

import cache.CacheDbHelper;
import cache.LoadLocalDevicesCallable;
import cache.StoreLocalDeviceCallable;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LocalDeviceStore
{
    private static String TAG = FPReflect.getSimpleName(LocalDeviceStore.class);

    CacheDbHelper dbHelper;

    public LocalDeviceStore(CacheDbHelper dbHelper)
    {
        this.dbHelper = dbHelper;
    }

    public ArrayList<LocalDevice> loadCachedDevices()
    {
        ArrayList<LocalDevice> result = null;

        // Null is returned both when the database is unavailable and when the load throws, so a
        // caller sees null rather than an empty list in either case.
        if (dbHelper != null && dbHelper.isOpen())
        {
            try
            {
                result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), 
                                                              new LoadLocalDevicesCallable(dbHelper));

            }
            catch (Exception e)
            {
                Logger.e(TAG, "ERROR - loadCachedDevices(): ", e);
            }
        }

        return result;
    }

    public void removeCachedDevice(LocalDevice device)
    {
        if (dbHelper != null && dbHelper.isOpen())
        {
            try
            {
                Dao<LocalDevice, Integer> localDeviceDao = dbHelper.getLocalDeviceDao();
                String statement = "delete from localdevices where dev_id = ?";
                // Deletes every row with this device ID. device must be non-null, because only
                // SQLException is caught here and a NullPointerException would propagate.
                localDeviceDao.executeRaw(statement, device.getDeviceId());
            }
            catch (java.sql.SQLException e)
            {
                Logger.e(TAG, "ERROR - removeFromFavoritesCache(): ", e);
            }
        }
    }

    public void storeCachedDevice(LocalDevice device)
    {
        if (dbHelper == null || !dbHelper.isOpen())
            return;

        try
        {
            // Running inside a transaction means a failure in the store callable rolls back its
            // partial writes.
            TransactionManager.callInTransaction(dbHelper.getConnectionSource(), 
                                                 new StoreLocalDeviceCallable(device));
        }
        catch (java.sql.SQLException e)
        {
            Logger.e(TAG, "ERROR - storeFavoriteDevice(): ", e);
        }
    }

    /**
     * Looks up a cached local device by its ID.
     */
    public static LocalDevice getDeviceById3(CacheDbHelper dbHelper, 
                                             String id)
    {
        LocalDevice result = null;

        if (dbHelper == null || !dbHelper.isOpen())
            return null;

        try
        {
            Dao<LocalDevice, Integer> localDeviceDao = dbHelper.getLocalDeviceDao();
            List<LocalDevice> results = localDeviceDao.queryForEq("dev_id", id);
            // If several rows share the ID, the first one the query returns is used; no row, or an
            // SQL error, gives null.
            if (!results.isEmpty())
                result = results.get(0);
        }
        catch (java.sql.SQLException e)
        {
            Logger.e(TAG, "ERROR - getDeviceById(): ", e);
        }

        return result;
    }
}
