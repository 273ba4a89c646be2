/*
 * Converts a PrintProvider into a Site, saves it through CacheDbHelper and links it to the given
 * Query with a SiteQueryRef.
 */
package cache;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.PrintProvider;
import com.cymelia.mobileprint.models.site.Site;

public class StoreSite extends Cacheable{
    protected static final String TAG = FPReflect.getSimpleName(StoreSite.class);

    public StoreSite() {
        super();
    }

    protected Site storeSite(PrintProvider xproPrintProvider, Query query){
        Site site = null;
        // A construction failure is logged and nothing is stored.
        try {
            site = new Site(xproPrintProvider);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        }
        // The helper's returned site replaces the built one, so the reference and the result both
        // use the stored instance.
        site = CacheDbHelper.storeSite(getDbHelper(), site);

        // The link is written after the site is stored, so it refers to the saved site.
        SiteQueryRef queryRef = new SiteQueryRef(query, site);
        CacheDbHelper.storeSiteQueryRef(getDbHelper(), queryRef);
        return site;
    }
}
