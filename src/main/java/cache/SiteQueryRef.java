package cache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cymelia.mobileprint.models.site.Site;

/**
 * Links a cached site row to the query that returned it. The delete triggers in CacheDbHelper
 * remove the link when either side is deleted.
 */
@DatabaseTable
public class SiteQueryRef {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "query_id", foreign = true)
    private Query query;
    @DatabaseField(columnName = "site_id", foreign = true)
    private Site site;

    //required for orm
    SiteQueryRef() { }

    public SiteQueryRef(Query query, Site site) {
        this.query = query;
        this.site = site;
    }
}
