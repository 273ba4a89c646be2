/*
 * Returns, as a Callable, every cached local device flagged as favourite. The list is empty when
 * none match or when the query fails.
 */
package cache;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class LoadLocalDevicesCallable implements Callable<ArrayList<LocalDevice>> {
    private static final String TAG = FPReflect.getSimpleName(LoadLocalDevicesCallable.class);
    /**
     * Column name for the favourite filter. Its spelling must match the column in the LocalDevice
     * table.
     */
    private static String FAVOURITE = "isFavorite";


    private CacheDbHelper dbHelper;


    public LoadLocalDevicesCallable (CacheDbHelper dbHelper){
        this.dbHelper = dbHelper;
    }


    @Override
    public ArrayList<LocalDevice> call() throws Exception {
        return loadLocalDevicesFromCache();
    }
    private ArrayList<LocalDevice> loadLocalDevicesFromCache(){
        ArrayList<LocalDevice> list = new ArrayList<>();
        try {

            Dao<LocalDevice, Integer> localDevDao = dbHelper.getLocalDeviceDao();
            QueryBuilder<LocalDevice, Integer> deviceBuilder = localDevDao.queryBuilder();
            // Selects only rows whose flag is true. No ordering is applied, so rows come back in
            // the database's order.
            deviceBuilder.where().eq(FAVOURITE,true);
            // prepare our sql statement
            PreparedQuery<LocalDevice> preparedQuery = deviceBuilder.prepare();
            List<LocalDevice> cachedDevices = localDevDao.query(preparedQuery);
            list.addAll(cachedDevices);
        } catch (SQLException e) {
            Logger.e(TAG, "Exception - ", e);
        }
        return list;
    }
}
