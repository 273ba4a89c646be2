/*
 * Searches the cache for the sites recorded under the latest Query for a key. call hands off to
 * getSitesBy, which selects sites whose _id appears among the site_id values in that query's site
 * reference rows. The result is returned unsorted.
 */
package cache;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.cymelia.mobileprint.models.site.Site;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class SearchSitesByCallable implements Callable<ArrayList<Site>> {
    private static final String TAG = FPReflect.getSimpleName(SearchSitesByCallable.class);

    private CacheDbHelper dbh;
    private String key;

    public SearchSitesByCallable(CacheDbHelper dbh, String key) {
        super();
        this.dbh = dbh;
        this.key = key;
    }

    @Override
    public ArrayList<Site> call() throws Exception {

        return getSitesBy();
    }

    /**
     * Search the database for sites that are related to the latest Query for the key
     * @return Collection of sites referenced by the Query.
     */
    private ArrayList<Site> getSitesBy() {

        ArrayList<Site> sites = new ArrayList<>();
        try {
            // A null result means nothing was ever stored for the key, and the list stays empty.
            Query query = CacheDbHelper.getLastestQuery(dbh, key);
            if( query != null ) {
                QueryBuilder<SiteQueryRef, Integer> siteRefBuilder = dbh.getSiteQueryDao().queryBuilder();
                // Selecting just site_id gives a one-column subquery that can feed the IN clause.
                siteRefBuilder.selectColumns("site_id");
                SelectArg userArg = new SelectArg();
                siteRefBuilder.where().eq("query_id", userArg);

                Dao<Site, Integer> siteDao = dbh.getSiteDao();
                QueryBuilder<Site, Integer> siteBuilder = siteDao.queryBuilder();
                // The reference builder is nested as an IN subquery, so both lookups run as one
                // statement.
                siteBuilder.where().in("_id", siteRefBuilder);
                PreparedQuery<Site> preparedSiteQuery = siteBuilder.prepare();

                // The placeholder is bound after prepare, just before the statement runs.
                userArg.setValue(query);
                sites.addAll(siteDao.query(preparedSiteQuery));
            }
        }catch(SQLException e){
            // Errors are logged and absorbed, so callers get an empty list rather than an
            // exception.
            Logger.e(TAG, "Exception - ", e);
        }
        return sites;
    }

}
