package cache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cymelia.mobileprint.models.devices.Device;

/**
 * Links a cached device row to the query that returned it. The delete triggers in CacheDbHelper
 * remove the link when either side is deleted.
 */
@DatabaseTable
public class DeviceQueryRef {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "query_id", foreign = true)
    private Query query;
    @DatabaseField(columnName = "dev_id", foreign = true)
    private Device device;

    //required for orm
    DeviceQueryRef() { }

    public DeviceQueryRef(Query query, Device device) {
        this.query = query;
        this.device = device;
    }
}
