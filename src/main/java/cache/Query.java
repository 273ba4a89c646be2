package cache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Serves as an interface for the database to store query information.  This includes what was queried
 * and the timestamp when it was run.
 *
 */
@DatabaseTable
public class Query {
    public static final String KEY = "key";
    public static final String TIME = "timestamp";
    public static final String ID = "id";

    @DatabaseField(columnName = ID, generatedId = true)
    private int id;
    /**
     * Key and timestamp form a unique pair, so one key can have several rows as long as each
     * timestamp differs.
     */
    @DatabaseField(columnName = KEY, uniqueCombo = true)
    private String key;
    @DatabaseField(uniqueCombo = true)
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    //required for orm
    private Query(){ }

    public Query(String key, long timestamp) {
        this.key = key;
        this.timestamp = timestamp;
    }

    public String getKey() {
        return key;
    }
    public Integer getId() {
        return id;
    }
    /**
     * Renders as key@id; the id stays 0 until the row is first stored.
     */
    @Override
    public String toString() { return getKey() + "@" + getId(); }

}
