package cache;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.PrintProvider;
import com.cymelia.mobileprint.models.site.Site;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stores a batch of sites built from print providers under one query.
 */
public class StoreSitesCallable extends StoreSite implements Callable<List<Site>>{
    private static final String TAG = FPReflect.getSimpleName(StoreSitesCallable.class);

    private List<PrintProvider> printers;
    private Query query;

    public StoreSitesCallable(List<PrintProvider> printers, Query query) {
        this.printers = printers;
        this.query = query;
    }

    @Override
    public List<Site> call() throws Exception {
        return loadSiteList(printers, query);
    }

    /**
     * This function will attempt to save the sites into the database.  If successful it will return an
     * array of the saved sites.  If the list is empty or saving fails, it will return null.
     * @param printers the print providers to save
     * @param query the query the sites belong to
     */
    private List<Site> loadSiteList(List<PrintProvider> printers, Query query) {
        // Stays null for an empty input list or when any step throws, so callers must handle null
        // as well as a list.
        List<Site> siteList = null;

        try {
            // Stored before the empty check, so the query is stored even when no providers are
            // given.
            storeQuery(query);

            if(!printers.isEmpty()) {
                siteList = new ArrayList<Site>();
                Iterator<PrintProvider> iterator = printers.iterator();
                while (iterator.hasNext()) {
                    PrintProvider printer = iterator.next();
                    Site site = storeSite(printer, query);
                    siteList.add(site);
                }
            }

        } catch (Throwable t) {
            Logger.e(TAG, "call(): ", t);
        }

        return siteList;
    }
}
