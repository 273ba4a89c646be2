/*
 * Finds the cached devices recorded under the most recent Query for a key and returns them ordered
 * by name. call hands off to getDevicesBy, which fetches the latest Query, builds a dev_id
 * subquery over that query's device reference rows and selects devices whose id is in it.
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

public class SearchDevicesByCallable implements Callable<ArrayList<Device>> {
    private static final String TAG = FPReflect.getSimpleName(SearchDevicesByCallable.class);

    private CacheDbHelper dbh;
    private String key;

    public SearchDevicesByCallable(CacheDbHelper dbh, String key ) {
        super();
        this.dbh = dbh;
        this.key = key;
    }

    @Override
    public ArrayList<Device> call() throws Exception {

        return getDevicesBy();
    }

    /**
     * Query the devices for a key
     * @return List of devices of the latest query for the key, sorted by name.
     */
    private ArrayList<Device> getDevicesBy() {
        ArrayList<Device> devices = new ArrayList<>();
        try {
            // With no Query stored for the key, nothing is queried and an empty list is returned.
            Query query = CacheDbHelper.getLastestQuery(dbh, key);
            if (query != null) {
                QueryBuilder<DeviceQueryRef, Integer> deviceRefBuilder = dbh.getDeviceQueryDao().queryBuilder();
                // Only the dev_id column is selected, so the subquery yields the single column
                // that IN needs.
                deviceRefBuilder.selectColumns("dev_id");
                SelectArg userArg = new SelectArg();
                deviceRefBuilder.where().eq("query_id", userArg);

                Dao<Device, Integer> deviceDao = dbh.getDeviceDao();
                QueryBuilder<Device, Integer> deviceBuilder = deviceDao.queryBuilder();
                deviceBuilder.where().in("id", deviceRefBuilder);
                PreparedQuery<Device> preparedDeviceQuery = deviceBuilder.prepare();

                // The Query is bound only now, after the outer statement has been prepared with
                // the placeholder.
                userArg.setValue(query);
                List<Device> fetchedDevices = deviceDao.query(preparedDeviceQuery);
                // Sorting is done in memory on the fetched list before it is copied into the
                // returned ArrayList.
                CacheDbHelper.sortDevicesByName(fetchedDevices);
                devices.addAll(fetchedDevices);
            }
        } catch (SQLException e) {
            // The SQLException is logged, not rethrown, so a failed lookup also yields an empty
            // list.
            Logger.e(TAG, "Exception - ", e);
        }

        return devices;
    }
}
