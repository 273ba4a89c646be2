/*
 * Exercises the cloud-side managers (favourite printers, print sites, workplace sites, cloud jobs
 * and public print history) against the server field that CloudTestBase supplies. Each test seeds
 * the server, builds a manager over a RestService or a SiteRecord pointing at it, and passes
 * proxies from a Calls object as listeners; each step awaits the named callback before the next
 * call. Several steps repeat a call to check that the cache answers first, through
 * onCachedPrintersRetrieved, onSitesLoaded or onCachedResult, before the network result. openCache
 * puts the application in AppState before the shared cache helper is read, and closeCache releases
 * the ORMLite helper after each test.
 */
package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import cache.CacheDbHelper;

import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.CachedSiteManager;
import com.cymelia.mobileprint.manager.FavoritesDeviceManager;
import com.cymelia.mobileprint.manager.JobManager;
import com.cymelia.mobileprint.manager.JobManager2;
import com.cymelia.mobileprint.manager.SiteManager;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.jobs.Job;
import com.cymelia.mobileprint.models.jobs.JobDetails;
import com.cymelia.mobileprint.models.jobs.PrintedJob;
import com.cymelia.mobileprint.models.site.Site;
import com.cymelia.mobileprint.models.site.SiteListing;
import com.cymelia.mobileprint.models.user.CloudPrintUser;
import com.cymelia.mobileprint.utils.AppState;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.valmelix.transformer.wrapper.PathWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import xerox.cloudprint.RestService;

/**
 * MobilePrintApplication is the application, so the casts to it in openCache and in the
 * public-print test hold.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MobilePrintApplication.class)
public class ManagerJobsTest extends CloudTestBase {
  /**
   * Cache helper shared with the managers built in each test and queried directly to check what
   * they stored.
   */
  private CacheDbHelper db;

  /** The state the passed licence check leaves: the application handed to AppState. */
  @Before
  public void openCache() {
    // The application must be in AppState before getCacheHelper is called on the next line.
    AppState.getInstance().setApp((MobilePrintApplication) RuntimeEnvironment.getApplication());
    db = AppState.getInstance().getCacheHelper();
  }

  @After
  public void closeCache() {
    // Releases the helper held through ORMLite's OpenHelperManager after every test.
    OpenHelperManager.releaseHelper();
  }

  /**
   * Joins names with single spaces in list order and trims; an empty list gives an empty string.
   * [HQ, Annex] gives "HQ Annex", so one assertion checks both contents and order.
   */
  private static String names(List<? extends DisplayableDevice> list) {
    StringBuilder b = new StringBuilder();
    for (DisplayableDevice d : list) b.append(d.getName()).append(' ');
    return b.toString().trim();
  }

  /** Data jobs 2, 3, 5: search a printer, make it a favourite; favourites come from the cache first; printers near a place; status. */
  @Test
  public void favouritePrintersComeFromTheCacheFirst() throws Exception {
    // The device's site is at 51.5, -0.12 and its status type is 2; the range and status checks
    // below rely on both.
    server.addDevice(json("{Id:'d1',Name:'Lobby',Site:{Id:'s1',Name:'HQ',GPSLatitude:51.5,GPSLongitude:-0.12},Status:{StatusType:2,StatusValue:'Out of paper'}}"), null);
    FavoritesDeviceManager manager = new FavoritesDeviceManager(new RestService(server.getHostPort(), null, null, "token", false, false), db);
    Calls c = new Calls();
    manager.searchPrinters("lobby", c.as(TaskCallback.class));
    List<Device> found = c.await("onCallback");
    assertEquals("Lobby", names(found));

    manager.addFavorite(found.get(0), c.as(PrinterEventListener.class));
    assertEquals("Lobby", c.await("onFavoriteAdded"));
    // The first list after adding comes from the server; the repeat below must answer from the
    // cache first, and its later onCallback is awaited so no callback is left over for the next
    // step.
    manager.getFavoritePrinters(c.as(TaskCallback.class), true);
    assertEquals("Lobby", names(c.<List<Device>>await("onCallback")));
    manager.getFavoritePrinters(c.as(TaskCallback.class), true);
    assertEquals("Lobby", names(c.<List<Device>>await("onCachedPrintersRetrieved")));
    c.await("onCallback");

    Location here = new Location("test");
    here.setLatitude(51.51);
    here.setLongitude(-0.13);
    // 51.51, -0.13 is about 1.3 km from the site (0.01° of latitude is about 1.11 km, 0.01° of
    // longitude about 0.69 km here), inside the radius of 10.
    manager.getPrintersInRange(here, 10, true, c.as(TaskCallback.class));
    assertEquals("Lobby", names(c.<List<Device>>await("onCallback")));

    manager.getPrinterStatusById("d1", c.as(PrinterStatusListener.class));
    // onPrinterStatus must deliver the seeded status type, 2.
    assertEquals(2, (int) c.<Integer>await("onPrinterStatus"));
  }

  /** Data job 7: sites in range with distance, read back from the cache on the next search; favourite on and off; details. */
  @Test
  public void printSitesInRangeAreCachedAndDetailed() throws Exception {
    server.addPrintSite(json("{ID:'p1',SiteName:'Copy Corner',ProviderId:'prov',Latitude:51.52,Longitude:-0.10,CurrencySymbol:'€',"
        + "Hours:[{DayStart:1,DayEnd:5,Open:'08:00:00',Close:'18:00:00'}],Capabilities:[{Price:0.5,Name:'Color',DisplayName:'Colour'}],"
        + "Pricing:[{Price:0.1,Name:'EUR',DisplayName:'Per page'}]}"));
    String base = server.getBaseUrl();
    // The SiteRecord gets the base URL minus its last character as its sites address.
    SiteManager manager = new SiteManager(new SiteRecord(base.substring(0, base.length() - 1), null, "ann@example.com", "token", "app"));
    Location here = new Location("test");
    here.setLatitude(51.5);
    here.setLongitude(-0.12);
    Calls c = new Calls();
    manager.searchSitesInRangeDefault(here, 10, true, c.as(SiteMarkerListener.class));
    List<Site> sites = c.await("onSitesRetrieved");
    assertEquals("Copy Corner", names(sites));
    // From 51.5, -0.12 to 51.52, -0.10 is about 2.2 km north and 1.4 km east, roughly 2.6 km, so
    // over 1000 m.
    assertTrue(sites.get(0).getDistance().getMeters() > 1000);
    while (db.getSiteQueryDao().countOf() == 0) Thread.sleep(10);
    manager.searchSitesInRangeDefault(here, 10, true, c.as(SiteMarkerListener.class));
    assertEquals("Copy Corner", names(c.<List<Site>>await("onSitesLoaded")));

    manager.addSiteToFavorites("p1", "Copy Corner", c.as(SiteTaskListener.class));
    assertEquals("Copy Corner", c.await("onSiteFavoriteAdded"));
    manager.getFavoriteSites(c.as(SiteMarkerListener.class), true);
    assertEquals("Copy Corner", names(c.<List<Site>>await("onSitesRetrieved")));
    manager.removeSiteFromFavorites("p1", "Copy Corner", c.as(SiteTaskListener.class), true);
    assertEquals("Copy Corner", c.await("onSiteFavoriteRemoved"));

    manager.getSiteById("p1", null, c.as(SiteListingListener.class));
    SiteListing details = c.await("onSiteDetailsRetrieved");
    // The seed has one Hours entry, currency symbol € and a Color capability, matching these three
    // checks.
    assertEquals(1, details.getBusinessHours().size());
    assertEquals("€", details.getCurrency());
    assertTrue(details.getSiteInfo().isColorSupported());
  }

  /** Data jobs 9, 10: cloud documents listed (cache first on the next call) and deleted; cloud print history. */
  @Test
  public void cloudDocumentsAndHistory() throws Exception {
    server.addDevice(json("{Id:'d1',Name:'Lobby'}"), null);
    File file = File.createTempFile("report", ".pdf");
    Files.write(file.toPath(), "%PDF-1.4 test".getBytes(StandardCharsets.UTF_8));
    Calls c = new Calls();
    UploadFileTask upload = new UploadFileTask(cloud, new PathWrapper(file.getPath()), "report.pdf",
        c.as(ProgressListener.class), c.as(UploadProgressListener.class));
    // The print task for device d1 is attached to the upload before execute, and the chain reports
    // through onStringResult.
    upload.setTask(new PrintJobTask(cloud, null, "d1", new PrintJobOptions(true, 1, false, 2, new ArrayList<PageRange2>(), null, null, null),
        c.as(StringListener.class)));
    upload.execute();
    c.await("onStringResult");

    JobManager2 manager = new JobManager2(new RestService(server.getHostPort(), null, null, "token", false, false), db);
    manager.fetchAllJobs(c.as(TaskCallbacks.class));
    List<Job> jobs = c.await("onCallback");
    assertEquals(1, jobs.size());
    // The repeat must answer from the cache first with the same job id; its later onCallback is
    // then awaited.
    manager.fetchAllJobs(c.as(TaskCallbacks.class));
    assertEquals(jobs.get(0).getJobId(), c.<List<Job>>await("onCachedResult").get(0).getJobId());
    c.await("onCallback");

    manager.getJobHistory(c.as(TaskCallbacks.class));
    List<PrintedJob> history = c.await("onCallback");
    // The history entry pairs the uploaded file name with the seeded device name.
    assertEquals("report.pdf Lobby", history.get(0).getName() + " " + history.get(0).getDeviceName());

    manager.deleteJob(jobs.get(0).getJobId(), c.as(TaskListener3.class));
    c.await("onSuccess");
    // Deleting must also remove the job from the local cache table.
    assertEquals(0, db.getJobDao().countOf());
  }

  /** Data job 4: a locked printer is unlocked with its code. */
  @Test
  public void printerIsUnlockedByCode() throws Exception {
    // The second argument is the device's unlock code.
    server.addDevice(json("{Id:'d1',Name:'Lobby'}"), "4711");
    FavoritesDeviceManager manager = new FavoritesDeviceManager(new RestService(server.getHostPort(), null, null, "token", false, false), db);
    Calls c = new Calls();
    // The code alone finds the device; unlocking then takes the code and the id together.
    manager.canUnlockPrinter("4711", c.as(PrinterRetrievalListener.class));
    assertEquals("Lobby", c.<Device>await("onPrinterRetrieved").getName());
    manager.unlockPrinter("4711", "d1", c.as(PrinterRetrievalListener.class));
    assertEquals("Lobby", c.<Device>await("onPrinterRetrieved").getName());
  }

  /** Data job 8: workplace sites in range, sorted by distance. */
  @Test
  public void workplaceSitesInRangeByDistance() throws Exception {
    server.addSite(json("{Id:'s2',Name:'Annex',GPSLatitude:51.55,GPSLongitude:-0.12}"));
    // Annex is added first; HQ at 51.51 is about 1.1 km away and Annex at 51.55 about 5.6 km, so
    // "HQ Annex" shows sorting by distance, not insertion order, with both inside 20.
    server.addSite(json("{Id:'s1',Name:'HQ',GPSLatitude:51.51,GPSLongitude:-0.12}"));
    CachedSiteManager manager = new CachedSiteManager(new RestService(server.getHostPort(), null, null, "token", false, false), db);
    Location here = new Location("test");
    here.setLatitude(51.5);
    here.setLongitude(-0.12);
    Calls c = new Calls();
    manager.searchSitesInRangeAsync(here, 20, true, c.as(SiteMarkerListener.class));
    assertEquals("HQ Annex", names(c.<List<Site>>await("onSitesRetrieved")));
  }

  /** Data job 13: a public print job shows in the history and its details load. */
  @Test
  public void publicPrintHistoryAndDetails() throws Exception {
    server.addPrintSite(json("{ID:'p1',SiteName:'Copy Corner',ProviderId:'prov',Latitude:51.52,Longitude:-0.10,Hours:[],Capabilities:[],Pricing:[]}"));
    String base = server.getBaseUrl();
    // The public print URL is the base URL minus its last character, the same address given to the
    // SiteRecord below.
    new SecurityHelper(RuntimeEnvironment.getApplication()).setPublicPrintUrl(base.substring(0, base.length() - 1));
    CloudPrintUser user = new CloudPrintUser();
    user.setTokenId("token");
    ((MobilePrintApplication) RuntimeEnvironment.getApplication()).setUserQuietly(user);
    PrintJobRequest request = new PrintJobRequest();
    request.putDocument(null, "report.pdf", "p1", new ArrayList<DocumentInfo>(), true);
    Calls c = new Calls();
    String sites = base.substring(0, base.length() - 1);
    // Submits report.pdf as document doc9 to site p1, then waits for onLoginSubmitted.
    new SubmitJobTask(new SiteRecord(sites, null, "ann@example.com", "token", "app"), request, c.as(LoginCallback.class)).execute("report.pdf", "doc9");
    c.await("onLoginSubmitted");

    JobManager manager = JobManager.create((MobilePrintApplication) RuntimeEnvironment.getApplication());
    manager.getJobHistory(c.as(JobHistoryCallback.class));
    List<JobItem> history = c.await("onJobHistoryRetrieved");
    assertEquals("report.pdf", history.get(0).getName());
    // Details are fetched by the id the history reported and must carry that same id.
    manager.getJobById(history.get(0).getJobId(), c.as(JobDetailsCallback.class));
    assertEquals(history.get(0).getJobId(), c.<JobDetails>await("onPublicJobDetailsRetrieved").getId());
  }
}
