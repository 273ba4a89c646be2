/*
 * Base for classes that cache queries: storeQuery skips null and writes through the app-wide
 * helper from AppState.
 */
package cache;

import com.cymelia.mobileprint.utils.AppState;

public class Cacheable {
    protected void storeQuery(Query query) {
        if (query != null)
            CacheDbHelper.storeQuery(getDbHelper(), query);
    }

    protected CacheDbHelper getDbHelper() {
        return AppState.getInstance().getCacheHelper();
    }
}
