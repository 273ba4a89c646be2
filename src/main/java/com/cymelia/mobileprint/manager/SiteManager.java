package com.cymelia.mobileprint.manager;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.ImageView;

import cache.CacheDbHelper;
import cache.LoadSitesCallable;
import cache.Query;
import cache.QueryKey;
import com.cymelia.mobileprint.DistanceUnit;
import cache.SiteQueryRef;
import cache.StoreSitesCallable;
import cache.StoreToCacheTask;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.j256.ormlite.misc.TransactionManager;
import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.mobileprint.ProviderDetailsCallback;
import com.cymelia.mobileprint.ProviderListCallback;
import com.cymelia.mobileprint.RequestCallback;
import com.cymelia.mobileprint.PrintQuota;
import com.cymelia.mobileprint.Charge;
import com.cymelia.mobileprint.PrintProvider;
import com.cymelia.mobileprint.ProviderProfile;
import com.cymelia.mobileprint.ServiceError;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.SiteRecord;
import com.cymelia.mobileprint.AddSiteToFavoritesTask;
import com.cymelia.mobileprint.EulaAckTask;
import com.cymelia.mobileprint.GetFavoritesTask;
import com.cymelia.mobileprint.GetSiteByIdTask;
import com.cymelia.mobileprint.GetSiteByRemoteIdTask;
import com.cymelia.mobileprint.GetSitesByNameTask;
import com.cymelia.mobileprint.RemoveSiteFromFavoritesTask;
import com.cymelia.mobileprint.JobTaskType;
import com.cymelia.mobileprint.SiteSearchResult;
import com.cymelia.mobileprint.EulaAckListener;
import com.cymelia.mobileprint.SiteListingListener;
import com.cymelia.mobileprint.SiteTaskListener;
import com.cymelia.mobileprint.SiteMarkerListener;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.GetSitesInRangeTask;
import com.cymelia.mobileprint.models.site.BusinessHours;
import com.cymelia.mobileprint.models.site.Site;
import com.cymelia.mobileprint.models.site.SiteImageLoader;
import com.cymelia.mobileprint.models.site.SiteInfo;
import com.cymelia.mobileprint.models.site.SiteListing;
import com.cymelia.mobileprint.models.site.SiteTag;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Manages site searches, site details, favorites and the site cache
 */
public class SiteManager extends BaseServiceManager {
    private static final String TAG = FPReflect.getSimpleName(SiteManager.class);
    private Site currentSite;
    
    /**
     * application.getUserInfo() must be non-null because its token is read immediately.
     */
    public static SiteManager create(MobilePrintApplication application) {
        SecurityHelper securityHelper = new SecurityHelper(application);
        SiteRecord siteRecord = new SiteRecord(getServiceUrl(application), toProxySettings(application.getProxy()),
                securityHelper.getSecurityKey(), application.getUserInfo().getTokenId(), "YOUR_APP_ID");
        return new SiteManager(siteRecord);
    }
    
    public SiteManager(SiteRecord siteRecord) {
        super(siteRecord);
        // Site searches and favourites are cached and read back under the same key.
        queryKey = QueryKey.GET_SITE_BY_ID;
    }
    
    /**
     * Searches for sites in a specific range
     * @param userLocation The current position coordinates (optional)
     * @param radius The search radius (optional)
     * @param useKilometers Whether to use kilometers when calculating distance (default: miles)
     * @param providerName The provider name (optional)
     * @param listener Listener
     * @return AsyncTask that can be stopped at any moment by invoking task.cancel(boolean)
     */
    public AsyncTask<Void, Void, SiteSearchResult> searchSitesInRange(Location userLocation, Integer radius,
            boolean useKilometers, String providerName, SiteMarkerListener listener) {
        // Both range searches share this callback, so the cache load on start and the cache store
        // on success behave the same. The callback keeps userLocation and useKilometers for the
        // distance step.
        ProviderListCallback callback = createRangeCallback(userLocation, useKilometers, listener);
        // The same boolean picks the request unit and the display unit on each Site, so the two
        // stay in line.
        DistanceUnit distanceUnit = useKilometers
                ? DistanceUnit.KILOMETERS : DistanceUnit.MILES;
        // The thread pool lets this search run alongside other tasks. The returned task can be
        // cancelled.
        return new GetSitesInRangeTask(session, userLocation, radius, distanceUnit, providerName, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Searches for sites in a range using default provider.
     * @param userLocation The current position coordinates (optional)
     * @param radius The search radius (optional)
     * @param useKilometers Whether to use kilometers when calculating distance (default: miles)
     * @param listener Listener
     * @return AsyncTask that can be stopped at any moment by invoking task.cancel(boolean)
     */
    public AsyncTask<Void, Void, SiteSearchResult> searchSitesInRangeDefault(Location userLocation, Integer radius,
            boolean useKilometers, SiteMarkerListener listener) {
        ProviderListCallback callback = createRangeCallback(userLocation, useKilometers, listener);
        DistanceUnit distanceUnit = useKilometers
                ? DistanceUnit.KILOMETERS : DistanceUnit.MILES;
        // providerName is omitted, so the task overload without it is used.
        return new GetSitesInRangeTask(session, userLocation, radius, distanceUnit, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Creates a custom Callback for tasks with siteSearch option
     * @param userLocation The current position coordinates (optional)
     * @param useKilometers Whether to use kilometers when calculating distance (default: miles)
     * @param listener Listener
     */
    private ProviderListCallback createRangeCallback(final Location userLocation,
            final boolean useKilometers, final SiteMarkerListener listener) {
        return new ProviderListCallback() {

            @Override
            public void onTaskStart(JobTaskType taskType) {
                // Cached sites are passed to onSitesLoaded inside onTaskStart, before any network
                // result. The listener can therefore see onSitesLoaded first and onSitesRetrieved
                // later for the same search.
                if (taskType == JobTaskType.GetSitesInRange) {
                    listener.onTaskStart();
                    loadSitesFromCache(listener, QueryKey.GET_SITE_BY_ID.name());
                }
            }

            @Override
            public void onTaskFailed(JobTaskType taskType, ServiceError error) {
                if (taskType == JobTaskType.GetSitesInRange) {
                    listener.onTaskFinish();
                    listener.onCallFailed(new CallFailure(error));
                }
            }

            @Override
            public void onProvidersReceived(List<PrintProvider> providers) {
                listener.onTaskFinish();
                listener.onSitesRetrieved(toSitesWithDistance(providers, userLocation, useKilometers));
                
                // Caching is skipped when the helper is null or closed, but results are still
                // delivered. The store runs as its own task after the listener already has the
                // sites.
                if (cacheDbHelper != null && cacheDbHelper.isOpen()) {
                    // The current time in milliseconds stamps this result set when it is stored.
                    StoreSitesCallable callable = new StoreSitesCallable(providers,
                            new Query(queryKey.name(), System.currentTimeMillis()));
                    new StoreToCacheTask<>(null, callable).execute(cacheDbHelper.getConnectionSource());
                }
            }

            @Override
            public void onTaskFinish(JobTaskType taskType) {
                if (taskType == JobTaskType.GetSitesInRange) {
                    listener.onTaskFinish();
                }
            }
            
        };
    }
    
    /**
     * Retrieves specific site details
     * @param siteId The site UUID (optional)
     * @param remoteId The remote Id from the manager applications (optional)
     * @param listener Details listener
     */
    public void getSiteById(String siteId, String remoteId, final SiteListingListener listener) {
        // Either id may be null, and both are passed to the task as given.
        ProviderDetailsCallback callback = new ProviderDetailsCallback() {

            @Override
            public void onTaskStart(JobTaskType taskType) {
                if (taskType == JobTaskType.GetSiteById) {
                    listener.onTaskStart();
                }
            }

            @Override
            public void onTaskFailed(JobTaskType taskType, ServiceError error) {
                if (taskType == JobTaskType.GetSiteById) {
                    listener.onTaskFinish();
                    listener.onCallFailed(new CallFailure(error));
                }
            }

            // loadSiteDetails returns null for a null provider or a failed conversion, so
            // onSiteDetailsRetrieved can receive null.
            @Override
            public void onProviderDetailsReceived(ProviderProfile provider) {
                listener.onTaskFinish();
                listener.onSiteDetailsRetrieved(loadSiteDetails(provider));
            }

            @Override
            public void onTaskFinish(JobTaskType taskType) {
                if (taskType == JobTaskType.GetSiteById) {
                    listener.onTaskFinish();
                }
            }
        };
        
        GetSiteByIdTask task = new GetSiteByIdTask(session, siteId, remoteId, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Retrieves specific site details
     * @param remoteId The remote Id from the manager applications (optional)
     * @param listener Details listener
     */
    public void getSiteByRemoteId(String remoteId, final SiteListingListener listener) {
        ProviderDetailsCallback callback = new ProviderDetailsCallback() {

            @Override
            public void onTaskStart(JobTaskType taskType) {
                if (taskType == JobTaskType.GetSiteByRemoteId) {
                    listener.onTaskStart();
                }
            }

            @Override
            public void onTaskFailed(JobTaskType taskType, ServiceError error) {
                if (taskType == JobTaskType.GetSiteByRemoteId) {
                    listener.onTaskFinish();
                    listener.onCallFailed(new CallFailure(error));
                }
            }

            @Override
            public void onProviderDetailsReceived(ProviderProfile provider) {
                listener.onTaskFinish();
                listener.onSiteDetailsRetrieved(loadSiteDetails(provider));
            }

            @Override
            public void onTaskFinish(JobTaskType taskType) {
                if (taskType == JobTaskType.GetSiteByRemoteId) {
                    listener.onTaskFinish();
                }
            }
        };
        
        GetSiteByRemoteIdTask task = new GetSiteByRemoteIdTask(session, remoteId, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Adds a site to the favorites list.
     * @param id The site id (optional)
     * @param remoteId The remote id used by the calling app (optional)
     * @param listener Site task listener
     */
    public void addSiteToFavorites(String id, final String remoteId, final SiteTaskListener listener) {
        currentSite = findCachedSite(id);
        // The listener may be null here. Every callback checks it, and a null listener also skips
        // the cache write.
        RequestCallback callback = new RequestCallback() {

            @Override
            public void onTaskStart(JobTaskType taskType) {
                if (listener != null && taskType == JobTaskType.AddSiteToFavorites) {
                    listener.onTaskStart();
                    // This cache write runs when the task starts, before the server answers, and
                    // stores the cached copy of the site named by id. onTaskFailed does not undo
                    // it, so a failed request leaves the site in the favorites cache.
                    storeFavoriteInCache(currentSite);
                }
            }

            @Override
            public void onTaskFailed(JobTaskType taskType, ServiceError error) {
                if (listener != null && taskType == JobTaskType.AddSiteToFavorites) {
                    listener.onTaskFinish();
                    listener.onCallFailed(new CallFailure(error));
                }
            }
            
            @Override
            public void onTaskFinish(JobTaskType taskType) {
                if (listener != null && taskType == JobTaskType.AddSiteToFavorites) {
                    listener.onTaskFinish();
                    // The listener receives remoteId, not id, and remoteId may be null.
                    listener.onSiteFavoriteAdded(remoteId);
                }
            }
        };
        
        AddSiteToFavoritesTask task = new AddSiteToFavoritesTask(session, id, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Loads sites from cache.
     * @param listener Site marker listener
     * @param queryName The key of the cached query
     */
    public void loadSitesFromCache(SiteMarkerListener listener, String queryName) {
        // The cached query runs in one database transaction on the calling thread. An empty result
        // makes no listener call, and any exception ends the load with no listener call either.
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
     * Gets the user's favorite sites
     * @param listener Site listener
     * @param async Whether to run the task on the thread pool executor (true) or the serial executor
     */
    public void getFavoriteSites(final SiteMarkerListener listener, boolean async) {
        // The listener is used without a null check and must be non-null.
        ProviderListCallback callback = new ProviderListCallback() {

            @Override
            public void onTaskStart(JobTaskType taskType) {
                if (taskType == JobTaskType.GetFavorites) {
                    listener.onTaskStart();
                    
                    // The cached sites reach the listener before the network result.
                    loadSitesFromCache(listener, QueryKey.GET_SITE_BY_ID.name());
                }
            }

            @Override
            public void onTaskFailed(JobTaskType taskType, ServiceError error) {
                if (taskType == JobTaskType.GetFavorites) {
                    listener.onTaskFinish();
                    listener.onCallFailed(new CallFailure(error));
                }
            }

            @Override
            public void onProvidersReceived(List<PrintProvider> providers) {
                listener.onTaskFinish();
                // Favorites carry no location, so no distance or index is set, and the list keeps
                // server order.
                listener.onSitesRetrieved(toSites(providers));
                
                if (cacheDbHelper != null && cacheDbHelper.isOpen()) {
                    StoreSitesCallable callable = new StoreSitesCallable(providers,
                            new Query(queryKey.name(), System.currentTimeMillis()));
                    new StoreToCacheTask<>(null, callable).execute(cacheDbHelper.getConnectionSource());
                }
            }

            @Override
            public void onTaskFinish(JobTaskType taskType) {
                if (taskType == JobTaskType.GetFavorites) {
                    listener.onTaskFinish();
                }
            }
        };
        
        GetFavoritesTask task = new GetFavoritesTask(session, callback);
        // A false value uses execute(), which on current Android runs on the serial executor
        // behind earlier tasks.
        if (async) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }
    
    /**
     * A null location means no distance and no index.
     */
    private List<Site> toSites(List<PrintProvider> providers) {
        return toSitesWithDistance(providers, null, false);
    }
    
    /**
     * The display unit is always miles.
     */
    private List<Site> toSitesNearby(List<PrintProvider> providers, Location userLocation) {
        return toSitesWithDistance(providers, userLocation, false);
    }

    /**
     * The result is always a new list, never null, and null providers give an empty list. Null
     * entries, and entries whose conversion or distance calculation throws, are dropped, so the
     * output can be shorter than the input.
     */
    private List<Site> toSitesWithDistance(List<PrintProvider> providers, Location userLocation, boolean useKilometers) {
        List<Site> siteList = new ArrayList<Site>();
        
        if (providers != null) {
            for (PrintProvider provider : providers) {
                if (provider != null) {
                    try {
                        Site site = new Site(provider);
                        if (userLocation != null) {
                            // Distance is returned in meters format
                            Site nearbySite = computeDistance(site, userLocation, useKilometers);
                            siteList.add(nearbySite);
                        } else {
                            siteList.add(site);
                        }
                    } catch (Exception e) {
                        
                    }
                }
            }
            
            // Sites are sorted and numbered only when distances exist. Without a location, the
            // list keeps the server order and no index is set.
            if (userLocation != null) {
                assignSiteIndexes(siteList);                
            }
        }
        
        return siteList;
    }

    /**
     * Site coordinates are strings parsed with Double.parseDouble. A null or non-numeric value
     * throws, and the caller drops that site. Of the two result slots, results[0] holds the
     * distance in meters and results[1] the initial bearing, which is not used. The Site passed in
     * is changed and returned, not copied.
     */
    private Site computeDistance(Site site, Location userLocation, boolean useKilometers) {
        float[] results = new float[2];
        Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(),
                Double.parseDouble(site.getLatitude()), Double.parseDouble(site.getLongitude()), results);

        // Distance is returned in meters format
        site.setDistanceTo(results[0]);                        
        // The stored value stays in meters, and only the unit flag is set here.
        site.getDistance().setUseMetric(useKilometers);
        
        return site;
    }
    
    /**
     * This sorts the list in place and numbers it from 1 in ascending distance. For example,
     * distances 800, 200 and 500 m become order 200, 500, 800 with indexes 1, 2 and 3.
     */
    private void assignSiteIndexes(List<Site> siteList) {
        Collections.sort(siteList, distanceComparator());

        int siteIndex = 1;
        for (int k = 0; k < siteList.size(); k++) {
            siteList.get(k).setSiteIndex(siteIndex);
            siteIndex++;
        }
    }
    
    /**
     * Float.compareTo gives a total order, with NaN last and -0.0 before 0.0, as Collections.sort
     * requires.
     */
    private Comparator<Site> distanceComparator() {
        return new Comparator<Site>() {

            @Override
            public int compare(Site lhs, Site rhs) {
                return Float.valueOf(lhs.getDistance().getMeters())
                        .compareTo(Float.valueOf(rhs.getDistance().getMeters()));
            }
        };
    }
    
    /**
     * This returns null when the provider is null or the conversion throws, and the error is
     * logged.
     */
    private SiteListing loadSiteDetails(ProviderProfile provider) {
        SiteListing siteDetails = null;

        if (provider != null) {
            try {
                siteDetails = toSiteDetails(provider);
            } catch (Exception e) {
                Logger.e(TAG, "loadSiteDetails ", e);
            }
        }

        return siteDetails;
    }
    
    /**
     * Services must be non-null because applyFeatures iterates them directly. An exception here is
     * caught by loadSiteDetails.
     */
    private SiteListing toSiteDetails(ProviderProfile provider) {
        SiteListing site = new SiteListing();

        site.setProviderId(provider.getPostcode());
        site.setProviderName(provider.getPhone());
        site.setPhoneNumber(provider.getContactEmail());
        site.setCountry(provider.getSupportPhone());

        SiteInfo siteInfo = new SiteInfo();
        String siteName = provider.getName();
        // A null name, the literal text "null" in any letter case, or an empty name falls back to
        // provider.getSupportPhone().
        if ((siteName == null) || siteName.equalsIgnoreCase("null") || siteName.equalsIgnoreCase("")) {
            siteName = provider.getSupportPhone();
        }
        siteInfo.setName(siteName);

        siteInfo.setFavorite(provider.getEnabled());
        siteInfo.setStreetAddress1(provider.getAddress());
        siteInfo.setStateProvince(provider.getCountry());
        siteInfo.setCity(provider.getCity());
        siteInfo.setPostalCode(provider.getRegion());
        siteInfo.setLatitude(provider.getLatitude());
        siteInfo.setLongitude(provider.getLongitude());
        siteInfo.setProviderLogo(provider.getLogoUrl());
        siteInfo.setId(provider.getId());

        applyFeatures(siteInfo, provider.getServices());

        site.setSiteInfo(siteInfo);
        site.setBusinessHours(toMediaList(provider.getQuotas()));
        site.setSiteTags(toSiteOptions(provider.getCharges()));
        site.setEulaUrl(provider.getNotes());
        return site;
    }
    
    /**
     * Names match case-insensitively, and unknown names are ignored. Flags are only ever set to
     * true. A null list or a null name throws, and loadSiteDetails catches that and returns null
     * details.
     */
    private void applyFeatures(SiteInfo siteInfo, List<Charge> services) {
        for (Charge service : services) {
            if (service.getCurrency().equalsIgnoreCase("Color")) {
                siteInfo.setColorSupported(true);
            }
            if (service.getCurrency().equalsIgnoreCase("Staple")) {
                siteInfo.setStaplesSupported(true);
            }
            if (service.getCurrency().equalsIgnoreCase("Duplex")) {
                siteInfo.setDuplexSupported(true);
            }
        }
    }
    
    /**
     * A null list gives an empty list, and input order is kept. A null entry would throw.
     */
    private List<BusinessHours> toMediaList(List<PrintQuota> quotas) {
        List<BusinessHours> mediaList = new ArrayList<BusinessHours>();

        if (quotas != null) {
            for (PrintQuota quota : quotas) {
                BusinessHours business = new BusinessHours();
                business.setStartHour(quota.getPageCount());
                business.setEndHour(quota.getPageLimit());
                business.setStartDate(quota.getStartDate());
                business.setEndDate(quota.getEndDate());
                mediaList.add(business);
            }
        }

        return mediaList;
    }
    
    /**
     * A null list gives an empty list, and input order is kept. A null entry would throw.
     */
    private List<SiteTag> toSiteOptions(List<Charge> charges) {
        List<SiteTag> sitetList = new ArrayList<SiteTag>();

        if (charges != null) {
            for (Charge charge : charges) {
                SiteTag option = new SiteTag();
                option.setText(charge.getLabel());
                option.setLabel(charge.getCurrency());
                option.setValue(charge.getAmount());
                sitetList.add(option);
            }
        }
        return sitetList;
    }
    
    /**
     * Loads provider's icon
     * 
     * @param context
     *            The application context
     * @param imageView
     *            The view to hold the image
     * @param url
     *            The URL to fetch the image from
     */
    public void loadSiteIcon(Context context, ImageView imageView, URL url) {
        // Throwable is caught so that even an Error from image loading never propagates. The view
        // is then left unchanged.
        try {
            SiteImageLoader loader = new SiteImageLoader(session);
            loader.loadImage(context, imageView, url);
        } catch (Throwable t) {
            Logger.e(TAG, " Unable to fetch Site's icon: ", t);
        }
    }
    
    /**
     * Removes a site from the favorites list.
     * @param id The site id (optional)
     * @param remoteId The remote id used by the calling app (optional)
     * @param listener Site task listener
     * @param mockForOffline Whether to run the task on the thread pool executor (true) or the serial executor
     */
    public void removeSiteFromFavorites(String id, final String remoteId,
            final SiteTaskListener listener, boolean mockForOffline) {
        currentSite = findCachedSite(id);
        // Unlike addSiteToFavorites, there is no null check on the listener, so it must be
        // non-null.
        RequestCallback callback = new RequestCallback() {

            @Override
            public void onTaskStart(JobTaskType taskType) {
                if (taskType == JobTaskType.RemoveSiteFromFavorites) {
                    listener.onTaskStart();
                    // This cache delete runs when the task starts, before the server answers, and
                    // deletes the cached copy of the site named by id. onTaskFailed does not
                    // restore it.
                    removeFavoriteFromCache(currentSite);
                }
            }

            @Override
            public void onTaskFailed(JobTaskType taskType, ServiceError error) {
                if (taskType == JobTaskType.RemoveSiteFromFavorites) {
                    listener.onTaskFinish();
                    listener.onCallFailed(new CallFailure(error));
                }
            }
            
            @Override
            public void onTaskFinish(JobTaskType taskType) {
                if (taskType == JobTaskType.RemoveSiteFromFavorites) {
                    listener.onTaskFinish();
                    listener.onSiteFavoriteRemoved(remoteId);
                }
            }
        };
        
        RemoveSiteFromFavoritesTask task = new RemoveSiteFromFavoritesTask(session, id, callback);
        // A true value runs on the thread pool. A false value uses execute(), which on current
        // Android queues behind other serially executed tasks.
        if (mockForOffline) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }
    
    /**
     * Acknowledges a provider's End-User-License Agreement
     * @param eulaId
     */
    public void acknowledgeEula(String eulaId, final EulaAckListener listener) {
        // On failure the listener gets only onCallFailed, with no onTaskFinish, unlike the other
        // requests here.
        RequestCallback callback = new RequestCallback() {

            @Override
            public void onTaskFinish(JobTaskType taskType) {
                if (taskType == JobTaskType.EulaAcknowledged) {
                    listener.onAcknowledged();
                }
            }

            @Override
            public void onTaskStart(JobTaskType taskType) {
                if (taskType == JobTaskType.EulaAcknowledged) {
                    listener.onTaskStart();
                }
            }

            @Override
            public void onTaskFailed(JobTaskType taskType, ServiceError error) {
                if (taskType == JobTaskType.EulaAcknowledged) {
                    listener.onCallFailed(new CallFailure(error));
                }
            }
        };
        
        EulaAckTask task = new EulaAckTask(session, eulaId, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Searches for sites using a specific provider's name
     * @param userLocation The current position coordinates
     * @param providerName
     * @param listener
     */
    public void getSitesByName(Location userLocation, String providerName, final SiteMarkerListener listener) {
        // Distances are in miles. A null userLocation means no distances or indexes.
        ProviderListCallback callback = createNameCallback(userLocation, listener);
        
        GetSitesByNameTask task = new GetSitesByNameTask(session, userLocation, providerName, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Creates the callback for searches by provider name
     * @param userLocation The current position coordinates (optional)
     * @param listener Site marker listener
     */
    private ProviderListCallback createNameCallback(final Location userLocation,
            final SiteMarkerListener listener) {
        return new ProviderListCallback() {

            @Override
            public void onTaskStart(JobTaskType taskType) {
                if (taskType == JobTaskType.GetSitesByName) {
                    listener.onTaskStart();
                }
            }

            @Override
            public void onTaskFailed(JobTaskType taskType, ServiceError error) {
                if (taskType == JobTaskType.GetSitesByName) {
                    listener.onTaskFinish();
                    listener.onCallFailed(new CallFailure(error));
                }
            }

            @Override
            public void onProvidersReceived(List<PrintProvider> providers) {
                listener.onTaskFinish();
                // The display unit is always miles, and results of a name search are not cached.
                listener.onSitesRetrieved(toSitesNearby(providers, userLocation));
            }

            @Override
            public void onTaskFinish(JobTaskType taskType) {
                if (taskType == JobTaskType.GetSitesByName) {
                    listener.onTaskFinish();
                }
            }
        };
    }
    
    /**
     * The cached copy of the site with this id, or null when it is not cached.
     */
    private Site findCachedSite(String id) {
        Site site = null;
        if (cacheDbHelper != null && cacheDbHelper.isOpen()) {
            try {
                List<Site> sites = cacheDbHelper.getSiteDao().queryForEq(Site.SITE_ID, id);
                if (!sites.isEmpty()) {
                    site = sites.get(0);
                }
            } catch (SQLException e) {
                Logger.e(TAG, "ERROR - findCachedSite(): ", e);
            }
        }
        return site;
    }
    
    /**
     * Stores a site in the favorites list's cache table
     * @param site Site
     */
    private void storeFavoriteInCache(Site site) {
        // The site is stored before the reference so that the reference points at an existing row.
        // If no favorites query has been cached yet, the site is stored but linked to no query.
        // Only SQLException is caught and logged, so other exceptions reach the caller. A site
        // that is not cached is left out.
        if (site != null && cacheDbHelper != null && cacheDbHelper.isOpen()) {
            try {
                // Store the provided site first
                CacheDbHelper.storeSite(cacheDbHelper, site);
                
                // Retrieve the latest favorites query
                String queryKeyName = QueryKey.GET_FAVORITE_SITES.name();
                Query latestQuery = CacheDbHelper.getLastestQuery(cacheDbHelper, queryKeyName);
                if (latestQuery != null) {
                    // Store the query/site reference
                    SiteQueryRef ref = new SiteQueryRef(latestQuery, site);
                    CacheDbHelper.storeSiteQueryRef(cacheDbHelper, ref);
                }
            } catch (SQLException e) {
                Logger.e(TAG, "ERROR - updateFavoritesCache(): ", e);
            }
        }
    }
    
    /**
     * Removes a site from the favorites list's cache table
     * @param site Site
     */
    private void removeFavoriteFromCache(Site site) {
        // This deletes only the site row; the delete trigger drops its SiteQueryRef rows.
        if (site != null && cacheDbHelper != null && cacheDbHelper.isOpen()) {
            try {
                // Delete site from cache
                cacheDbHelper.getSiteDao().delete(site);
            } catch (SQLException e) {
                Logger.e(TAG, "ERROR - removeFromFavoritesCache(): ", e);
            }
        }
    }
}
