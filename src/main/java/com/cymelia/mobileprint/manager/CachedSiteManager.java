/*
 * Runs a range search for print sites on the thread pool and reports to a SiteMarkerListener in
 * two stages. When the task starts, sites cached under the GET_SITE_BY_ID query key go out through
 * onSitesLoaded. When devices arrive, they are turned into Sites, sorted nearest first and
 * numbered before onSitesRetrieved. The client and cacheDbHelper come from RestServiceManager, and
 * the cache is read here but never written.
 */
package com.cymelia.mobileprint.manager;

import android.location.Location;
import android.os.AsyncTask;

import cache.CacheDbHelper;
import cache.LoadSitesCallable;
import cache.QueryKey;

import com.j256.ormlite.misc.TransactionManager;
import com.cymelia.mobileprint.DistanceUnit;
import com.cymelia.mobileprint.ServiceError;
import com.cymelia.mobileprint.DeviceDetails;
import com.cymelia.mobileprint.TaskType;
import com.cymelia.mobileprint.ItemsListener;
import com.cymelia.mobileprint.SiteSearchResult;
import com.cymelia.mobileprint.SiteMarkerListener;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.FindSitesInRangeTask;
import com.cymelia.mobileprint.models.site.Site;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import xerox.cloudprint.RestService;

/**
 * Searches sites through the REST service, showing cached sites first
 */
public class CachedSiteManager extends RestServiceManager {

    public CachedSiteManager(RestService client, CacheDbHelper cacheDbHelper) {
        super(client, cacheDbHelper);
    }

    /**
     * Searches for sites in a specific range
     * @param userLocation The current position coordinates
     * @param radius The search radius (optional)
     * @param useKilometers Whether to use kilometers when calculating distance (default: miles)
     * @param listener Site marker listener
     * @return AsyncTask that can be stopped at any moment by invoking task.cancel(boolean)
     */
    public AsyncTask<Void, Void, SiteSearchResult> searchSitesInRangeAsync(Location userLocation,
            Integer radius, boolean useKilometers, SiteMarkerListener listener) {

        // Prepare the request listener
        final Location finalUserLocation = userLocation;
        final boolean finalUseKilometers = useKilometers;
        // Start and failure callbacks act only for GetSitesInRange tasks, while onItemsRetrieved
        // has no task type and always forwards. Each path calls onTaskFinish before it delivers
        // the result or the failure.
        ItemsListener taskListener = new ItemsListener() {

            @Override
            public void onTaskStart(TaskType taskType) {
                if (taskType == TaskType.GetSitesInRange) {
                    listener.onTaskStart();
                    // Cached sites reach the listener before the network result, so old markers
                    // can show at once. An empty cache or a closed helper sends nothing.
                    loadSitesFromCache(listener, QueryKey.GET_SITE_BY_ID.name());
                }
            }

            @Override
            public void onTaskFailed(TaskType taskType, ServiceError error) {
                if (taskType == TaskType.GetSitesInRange) {
                    listener.onTaskFinish();
                    listener.onCallFailed(new CallFailure(error));
                }
            }

            @Override
            public void onItemsRetrieved(List<DeviceDetails> devices) {
                listener.onTaskFinish();
                listener.onSitesRetrieved(toSitesWithDistance(devices, finalUserLocation, finalUseKilometers));
            }
            
        };
        
        // The same flag picks the unit for the server's radius and, in toSitesWithDistance,
        // whether distances are shown as metric.
        DistanceUnit distanceUnit = finalUseKilometers ? DistanceUnit.KILOMETERS : DistanceUnit.MILES;
        return new FindSitesInRangeTask(client, userLocation, radius,
                distanceUnit, taskListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Loads sites from cache.
     * @param listener SiteMarkerListener
     * @param queryName String
     */
    private void loadSitesFromCache(SiteMarkerListener listener, String queryName) {
        // Any exception from the transaction or the callable is caught and ends the load with no
        // callback.
        if (cacheDbHelper != null && cacheDbHelper.isOpen()) {
            try {
                LoadSitesCallable callable = new LoadSitesCallable(cacheDbHelper, queryName);
                List<Site> sites = TransactionManager.callInTransaction(
                        cacheDbHelper.getConnectionSource(), callable);
                
                if (!sites.isEmpty()) {
                    listener.onSitesLoaded(sites);
                }
            } catch (Exception e) {
                
            }
        }
    }
    
    /**
     * Builds one Site per non-null device, measures the straight-line distance from userLocation,
     * then sorts and numbers the list. A null list gives an empty list, and a device whose Site
     * construction or coordinate parsing throws is left out. With a null userLocation every device
     * throws inside the try, so the result is empty.
     */
    private List<Site> toSitesWithDistance(List<DeviceDetails> devices, Location userLocation, boolean useKilometers) {
        List<Site> siteList = new ArrayList<Site>();
        
        if (devices != null) {
            for (DeviceDetails device : devices) {
                if (device != null) {
                    try {
                        Site nearbySite = new Site(device);
                        
                        // distanceBetween writes meters into results[0] and the initial bearing
                        // into results[1], and only the distance is used.
                        float[] results = new float[2];
                        Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(),
                                Double.parseDouble(nearbySite.getLatitude()), Double.parseDouble(nearbySite.getLongitude()), results);

                        // Distance is returned as meters
                        nearbySite.setDistanceTo(results[0]);
                        nearbySite.getDistance().setUseMetric(useKilometers);
                        
                        siteList.add(nearbySite);
                    } catch (Exception e) {
                        
                    }
                }
            }
            
            // Example: sites at 1200 m, 300 m and 800 m sort to 300, 800 and 1200 and get indexes
            // 1, 2 and 3, so each index matches its distance rank.
            Collections.sort(siteList, distanceComparator());

            int siteIndex = 1;
            for (int k = 0; k < siteList.size(); k++) {
                siteList.get(k).setSiteIndex(siteIndex);
                siteIndex++;
            }
        }
        
        return siteList;
    }
    
    private Comparator<Site> distanceComparator() {
        return new Comparator<Site>() {

            @Override
            public int compare(Site lhs, Site rhs) {
                // Sorts ascending by meters. Float.compareTo gives a total order in which NaN
                // sorts after every number.
                return Float.valueOf(lhs.getDistance().getMeters())
                        .compareTo(Float.valueOf(rhs.getDistance().getMeters()));
            }
        };
    }
}
