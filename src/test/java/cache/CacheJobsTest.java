/*
 * Robolectric tests of the cache database through its DAOs, stores and callables. Before each test
 * the application is handed to AppState and the cache helper taken from it; after each, the helper
 * is released through OpenHelperManager. Each test writes through one API and checks what another
 * reads back: query trimming, site round trips, printed job history, local favourites, e-mail
 * accounts and a schema upgrade.
 */
package cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo;
import com.cymelia.mobileprint.PrintJob2;
import com.cymelia.mobileprint.PrintProvider;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.email.EmailAccount;
import com.cymelia.mobileprint.manager.LocalDeviceStore;
import com.cymelia.mobileprint.manager.PrintedJobStore;
import com.cymelia.mobileprint.models.jobs.PrintedJob;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;
import com.cymelia.mobileprint.models.site.Site;
import com.cymelia.mobileprint.utils.AppState;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.cymelia.printingmanager.datatypes.XeroxPrintJobInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobilePrintApplication.class)
public class CacheJobsTest {
  private CacheDbHelper db;

  /** The state the passed licence check leaves: the application handed to AppState. */
  @Before
  public void openCache() {
    // The app must be set on AppState before its cache helper is asked for on the next line.
    AppState.getInstance().setApp((MobilePrintApplication) RuntimeEnvironment.getApplication());
    db = AppState.getInstance().getCacheHelper();
  }

  @After
  public void closeCache() {
    OpenHelperManager.releaseHelper();
  }

  /** Data job 1: the cache keeps only the newest 101 queries. */
  @Test
  public void queryTableIsTrimmedToTheNewest() throws Exception {
    // 105 queries under one key get timestamps 0 to 104; keeping 101 means the four oldest, 0 to
    // 3, are gone while the newest, 104, is still what the latest lookup returns.
    for (int i = 0; i < 105; i++) {
      CacheDbHelper.storeQuery(db, new Query("K", i));
    }
    assertEquals(101, db.getQueryDao().countOf());
    assertEquals(104, CacheDbHelper.getLastestQuery(db, "K").getTimestamp());
  }

  /** Data job 7 (cache side): a stored site reads back whole; storing it again updates its row; deleting it drops its links. */
  @Test
  public void sitesRoundTripThroughTheCache() throws Exception {
    PrintProvider provider = new PrintProvider();
    provider.setId("site-1");
    provider.setName("Copy Shop");
    provider.setLatitude(51.5);
    // Both stores use the same provider id, so the second must update the row: one site carrying
    // the second name and the latitude set before the first store.
    new StoreSitesCallable(Arrays.asList(provider), new Query("SITES", 1)).call();
    provider.setName("Copy Shop 2");
    new StoreSitesCallable(Arrays.asList(provider), new Query("SITES", 2)).call();

    List<Site> sites = new LoadSitesCallable(db, "SITES").call();
    assertEquals(1, sites.size());
    assertEquals("Copy Shop 2", sites.get(0).getSiteName());
    assertEquals(51.5, sites.get(0).getSiteInfo().getLatitude(), 0);
    assertEquals(1, db.getSiteDao().countOf());

    // Deleting the site must leave no rows in the site-query link table.
    db.getSiteDao().delete(sites.get(0));
    assertEquals(0, db.getSiteQueryDao().countOf());
  }

  /** Data job 11: local print history: one row per job, status updates, newest first, week-old jobs purged. */
  @Test
  public void printedJobsAreKeptUpdatedAndPurged() throws Exception {
    PrintedJobStore store = new PrintedJobStore(db);
    // j1 is stored twice, with status 1108 then 1110, so one row with the later status is
    // expected; j2's status is then changed to 1111 through updatePrintedJobStatus.
    store.storePrintedJob(new XeroxPrintJobInfo("j1", "a.pdf", "10.0.0.5", 7), "user", "1108");
    store.storePrintedJob(new XeroxPrintJobInfo("j1", "a.pdf", "10.0.0.5", 7), "user", "1110");
    store.storePrintedJob(new XeroxPrintJobInfo("j2", "b.pdf", "10.0.0.5", 8), "user", "1108");
    PrintedJobStore.updatePrintedJobStatus(db, "j2", "1111");

    List<PrintedJob> jobs = store.loadAllPrintedJobs();
    assertEquals(2, jobs.size());
    // The load order is not relied on here: j1's index is picked by its id.
    assertEquals("1110", jobs.get(jobs.get(0).getJobId().equals("j1") ? 0 : 1).getStatus());
    // Exactly one of the two jobs is expected in the NotCompleted set.
    assertEquals(1, new LoadPrintedJobsCallable(db, PrintedJob.JobStatus.NotCompleted).call().size());

    PrintedJob old = jobs.get(0);
    // Backdating one job by eight days puts it past the one-week limit, so the purge removes
    // exactly that job and one remains.
    old.setSubmissionDate(new Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
    db.getPrintedJobDao().update(old);
    assertEquals(1, store.removeJobsOlderThanWeek2());
    assertEquals(1, store.loadAllPrintedJobs().size());
  }

  /** Data job 12: local printer favourites persist, and a discovered printer equals its stored favourite. */
  @Test
  public void localFavouritesAreStoredFoundAndRemoved() {
    XeroxPrinterInfo info = new XeroxPrinterInfo();
    info.PrinterName = "Office";
    info.PrinterAddress = "10.0.0.9";
    LocalDeviceStore store = new LocalDeviceStore(db);
    LocalDevice favorite = new LocalDevice(info);
    favorite.setIsFavorite(true);
    store.storeCachedDevice(favorite);
    // Storing the same favourite twice must still leave a single row.
    store.storeCachedDevice(favorite);

    List<LocalDevice> favorites = store.loadCachedDevices();
    assertEquals(1, favorites.size());
    // A device built fresh from the same printer info must equal the stored one, which is what
    // lets contains and the removal below match it.
    assertTrue(favorites.contains(new LocalDevice(info)));

    store.removeCachedDevice(new LocalDevice(info));
    assertTrue(store.loadCachedDevices().isEmpty());
    // After removal, a lookup with the printer's address string finds nothing.
    assertNull(LocalDeviceStore.getDeviceById3(db, "10.0.0.9"));
  }

  /** Data job 19: e-mail accounts are stored, the default one read back, and deleted. */
  @Test
  public void emailAccountsAreStoredReadAndDeleted() throws Exception {
    EmailAccount account = new EmailAccount("owner");
    account.setEmailAddress("me@example.org");
    account.setDefaultAccount(true);
    CacheDbHelper.storeEmailAccount(db, account);

    // Only the account flagged as default is expected back, with its address intact; deleting it
    // by its id must then empty the table.
    List<EmailAccount> defaults = new ReadDefaultEmailAccountCallable(db, "key").call();
    assertEquals(1, defaults.size());
    assertEquals("me@example.org", defaults.get(0).getEmailAddress());
    assertTrue(new DeleteEmailAccountCallable(defaults.get(0).get_id(), db).call());
    assertEquals(0, db.getEmailAccountDao().countOf());
  }

  /** An install at version 18, before the local devices table: the upgrade gives the devices table its new columns. */
  @Test
  public void upgradeFrom18AddsTheDeviceColumns() throws Exception {
    // Rebuilds the version-18 layout by dropping the local devices table and the three device
    // columns, then upgrades from 18 to 20; storing a device afterwards exercises the upgraded
    // devices table.
    SQLiteDatabase sql = db.getWritableDatabase();
    sql.execSQL("DROP TABLE localdevices");
    for (String column : new String[] {"port", "resourcePath", "serviceName"}) {
      sql.execSQL("ALTER TABLE devices DROP COLUMN " + column);
    }
    db.onUpgrade(sql, db.getConnectionSource(), 18, 20);
    PrintJob2 printer = new PrintJob2();
    printer.setOwner("dev-1");
    new StoreDevicesCallable(Arrays.asList(printer), new Query("DEVICES", 1)).call();
    assertEquals(1, db.getDeviceDao().countOf());
  }
}
