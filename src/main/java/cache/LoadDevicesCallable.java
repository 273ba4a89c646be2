/*
 * Loads, as a Callable, the devices linked to the newest cached query for a key, sorted by name.
 * getLastestQuery supplies that query, and a subquery over devicequeryref picks the device ids
 * linked to it. The list is empty when no query exists for the key or when a database error
 * occurs.
 */
package cache;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.cymelia.mobileprint.models.devices.Device;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class LoadDevicesCallable implements Callable<ArrayList<Device>> {
    private static final String TAG = FPReflect.getSimpleName(LoadDevicesCallable.class);
    private CacheDbHelper dbHelper;
    private String key;


    public LoadDevicesCallable (CacheDbHelper dbHelper,String key){
        this.dbHelper = dbHelper;
        this.key = key;
    }


    @Override
    public ArrayList<Device> call() throws Exception {
        return loadDevicesFromCache();
    }
    private ArrayList<Device> loadDevicesFromCache(){
        ArrayList<Device> list = new ArrayList<>();
        try {
            Query q = CacheDbHelper.getLastestQuery(dbHelper, key);
            if (q != null) {
                Dao<DeviceQueryRef, Integer> dqRefDao = dbHelper.getDeviceQueryDao();
                QueryBuilder<DeviceQueryRef, Integer> dqBuilder = dqRefDao.queryBuilder();
                dqBuilder.selectColumns("dev_id");
                // Placeholder for the query_id value. It is bound to the found Query only after
                // the statement is prepared.
                SelectArg deviceId = new SelectArg();
                dqBuilder.where().eq("query_id", deviceId);

                Dao<Device, Integer> devDao = dbHelper.getDeviceDao();
                QueryBuilder<Device, Integer> deviceBuilder = devDao.queryBuilder();
                // Nested select: keeps devices whose id is among the dev_id values of the link
                // rows for that query.
                deviceBuilder.where().in("id", dqBuilder);

                PreparedQuery<Device> car_query = deviceBuilder.prepare();
                //set the Query that links devices to there query
                deviceId.setValue(q);
                List<Device> cachedDevices = devDao.query(car_query);
                // Sorts the results by name before copying them into the returned list.
                CacheDbHelper.sortDevicesByName(cachedDevices);
                list.addAll(cachedDevices);
            }
        } catch (SQLException e) {
            Logger.e(TAG,"Exception - ",e);
        }
        return list;
    }
}
