/*
 * Reads from the local cache the sites recorded under the most recent Query for a key. call
 * delegates to loadsitesFromCache, which looks up the latest Query, then runs one statement
 * selecting sites whose _id is among the site_id values of that query's site reference rows.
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

public class LoadSitesCallable implements Callable<ArrayList<Site>>{
    private static final String TAG = FPReflect.getSimpleName(LoadSitesCallable.class);

    private CacheDbHelper dbHelper;
    private String key;

    public LoadSitesCallable(CacheDbHelper dbHelper, String key) {
        super();
        this.dbHelper = dbHelper;
        this.key = key;
    }

    @Override
    public ArrayList<Site> call() throws Exception {
        return loadsitesFromCache();
    }

    /**
     * Query the database on site refs and then query the site table using the populated argument.
     * Returns a list of Sites
     */
    private ArrayList<Site> loadsitesFromCache() {

        ArrayList<Site> sites = new ArrayList<>();

        try {
            Query query = CacheDbHelper.getLastestQuery(dbHelper, key);
            if (query != null) {
                QueryBuilder<SiteQueryRef, Integer> siteRefBuilder = dbHelper.getSiteQueryDao().queryBuilder();
                siteRefBuilder.selectColumns("site_id");
                SelectArg userArg = new SelectArg();
                // The placeholder keeps the subquery parameterised; its value is bound only after
                // the outer query is prepared.
                siteRefBuilder.where().eq("query_id", userArg);

                Dao<Site, Integer> siteDao = dbHelper.getSiteDao();
                QueryBuilder<Site, Integer> siteBuilder = siteDao.queryBuilder();
                // Nesting the reference builder as an IN subquery runs both lookups as a single
                // statement.
                siteBuilder.where().in("_id", siteRefBuilder);
                PreparedQuery<Site> preparedSiteQuery = siteBuilder.prepare();

                userArg.setValue(query);
                sites.addAll(siteDao.query(preparedSiteQuery));
            }
        } catch (SQLException e) {
            // A database error is logged and swallowed, so the caller gets whatever the list
            // holds, normally empty, instead of an exception.
            Logger.e(TAG, "Exception - ", e);
        }

        return sites;
    }
}
