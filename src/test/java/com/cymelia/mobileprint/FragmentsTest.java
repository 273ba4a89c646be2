package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmelix.host.LockSmithDevice;
import com.valmelix.host.LockSmithHost;
import com.valmelix.host.PassedLicenceCheck;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.models.user.CloudPrintUser;
import com.cymelia.stub.CloudServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The fragments in their host screens, behind the licence check, for a signed-in cloud user of
 * the stand-in cloud server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PassedLicenceCheck.class)
public class FragmentsTest {

  private CloudServer server;
  private Application app;

  @Before
  public void start() throws Exception {
    LockSmithDevice.newProcess();
    Application process = RuntimeEnvironment.getApplication();
    LockSmithDevice.register(process);
    LockSmithHost.signIn(process);
    app = AppStart.createApplication();
    server = new CloudServer(true);
    server.start();
    HttpRequestExecutor.setCertValidationEnabled(false);
    CloudPrintUser user = new CloudPrintUser();
    user.setTokenId("token");
    user.setPrimaryUrl(server.getHostPort());
    user.setCloudUser();
    ((MobilePrintApplication) app).setUserQuietly(user);
    ((MobilePrintApplication) app).recordAuthentication();
  }

  @After
  public void stop() throws Exception {
    // what a test's tasks hand back reaches its own process, not the next test's
    until(() -> ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
    server.stop();
    LockSmithDevice.newProcess();
  }

  private static void until(BooleanSupplier done) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      shadowOf(Looper.getMainLooper()).idle();
      if (System.currentTimeMillis() > end) fail("timed out");
      Thread.sleep(10);
    }
  }

  /** The device's last known location, with the location permission granted. */
  private void locatedAt(double latitude, double longitude) {
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
    here.setLatitude(latitude);
    here.setLongitude(longitude);
    here.setTime(System.currentTimeMillis());
    shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
  }

  /** Public print on, with a print site near the location that locatedAt gives and one far from it. */
  private void publicPrintSites() throws Exception {
    String base = server.getBaseUrl();
    new com.cymelia.XrxSecurity.SecurityHelper(app).setPublicPrintUrl(base.substring(0, base.length() - 1));
    ((MobilePrintApplication) app).getUserInfo().setPublicPrintEnabled(true);
    server.addPrintSite(new JSONObject("{ID:'p1',SiteName:'Copy Corner',Latitude:51.52,Longitude:-0.10,Hours:[],Capabilities:[],Pricing:[]}"));
    server.addPrintSite(new JSONObject("{ID:'p2',SiteName:'Far Print',Latitude:40.7,Longitude:-74.0,Hours:[],Capabilities:[],Pricing:[]}"));
    locatedAt(51.51, -0.13);
  }

  /** Picks an entry of the action menu on the list row that shows the text, as its drop-down does. */
  private void pick(ViewGroup list, String row, int menu, int entry) {
    for (int i = 0; i < list.getChildCount(); i++) {
      android.widget.Spinner spinner = (android.widget.Spinner) list.getChildAt(i).findViewById(menu);
      if (spinner == null || !shows(list.getChildAt(i), row)) continue;
      for (int j = 0; j < spinner.getCount(); j++) if (app.getString(entry).equals(spinner.getItemAtPosition(j))) spinner.setSelection(j);
    }
  }

  static boolean shows(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
      }
    }
    return false;
  }

  /** Job 13: the code finds the printer and shows it; Unlock unlocks it. A wrong code is refused. */
  @Test
  public void unlockPrinterByCode() throws Exception {
    server.addDevice(new JSONObject("{Id:'d1',Name:'Lobby'}"), "4711");
    Activity unlock = Robolectric.buildActivity(UnlockActivity.class, new Intent(app, UnlockActivity.class)).setup().get();
    TextView code = (TextView) unlock.findViewById(R.id.canUnlockCode_search);
    code.setText("0000");
    code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    until(() -> app.getString(R.string.SDE_CODE_INVALID_PLEASE).equals(ShadowToast.getTextOfLatestToast()));

    code.setText("4711");
    code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    View button = unlock.findViewById(R.id.unlockButton);
    until(() -> button.getVisibility() == View.VISIBLE);
    assertTrue(shows(unlock.findViewById(R.id.unlockCode_printer), "Lobby"));
    button.performClick();
    until(() -> app.getString(R.string.SDE_UNLOCK_SUCCESSFUL).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(HomeAct.class.getName(), shadowOf(unlock).getNextStartedActivity().getComponent().getClassName());
  }

  /** Job 14: the preferences load into the toggles; a change is sent when the screen pauses. */
  @Test
  public void printPreferencesSavedOnPause() throws Exception {
    ActivityController<UserPrintPreferencesActivity> controller = Robolectric.buildActivity(UserPrintPreferencesActivity.class,
        new Intent(app, UserPrintPreferencesActivity.class)).setup();
    Activity prefs = controller.get();
    until(() -> prefs.findViewById(R.id.ctrl_printer_options_layout).getVisibility() == View.VISIBLE);
    controls.PrintOptionToggleCell color = (controls.PrintOptionToggleCell) prefs.findViewById(R.id.options_color);
    color.getButton().setChecked(true);
    controller.pause();
    until(() -> server.getPreferences().contains("\"ColorSetting\":true"));
  }

  /** Job 14: leaving the screen before the preferences have loaded keeps the saved ones. */
  @Test
  public void printPreferencesLeftBeforeLoadingStay() throws Exception {
    java.util.List<Runnable> held = new java.util.ArrayList<>();
    org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
    ActivityController<UserPrintPreferencesActivity> controller = Robolectric.buildActivity(UserPrintPreferencesActivity.class,
        new Intent(app, UserPrintPreferencesActivity.class)).setup();
    controller.pause();
    org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
    Thread worker = new Thread(() -> held.forEach(Runnable::run));
    worker.start();
    worker.join();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(server.getPreferences().contains("\"ColorSetting\":false"));
  }
  /** Printer d1, "Lobby", made a favourite on the server, then the Favorites tab until it shows the row. */
  private Activity favouritesShowingLobby(String device) throws Exception {
    server.addDevice(new JSONObject(device), null);
    ((java.util.Set<String>) ReflectionHelpers.getField(server, "favoriteDevices")).add("d1");
    Activity search = Robolectric.buildActivity(SearchDevicesActivity.class,
        new Intent(app, SearchDevicesActivity.class).putExtra("select_device_mode", false)).setup().get();
    until(() -> shows((ViewGroup) search.findViewById(R.id.fav_printers_list), "Lobby"));
    return search;
  }
  /** Job 1: the Favorites tab lists the user's favourite cloud printers from the server; Remove on a row removes it there. */
  @Test
  public void favoritesTabListsFavouritePrinters() throws Exception {
    Activity search = favouritesShowingLobby("{Id:'d1',Name:'Lobby'}");
    ViewGroup list = (ViewGroup) search.findViewById(R.id.fav_printers_list);
    // the empty list of local printers takes no room
    assertEquals(0, search.findViewById(R.id.fav_local_printers_list).getLayoutParams().height);
    pick(list, "Lobby", R.id.fav_device_actions, R.string.SDE_REMOVE_FROM_FAVORITES);
    until(() -> ((java.util.Set<String>) ReflectionHelpers.getField(server, "favoriteDevices")).isEmpty());
  }
  /** A favourite private printer (access type 3) opens its site's details for a user without public print. */
  @Test
  public void favoritePrivatePrinterOpensItsSiteDetails() throws Exception {
    String base = server.getBaseUrl();
    new com.cymelia.XrxSecurity.SecurityHelper(app).setPublicPrintUrl(base.substring(0, base.length() - 1));
    server.addPrintSite(new JSONObject("{ID:'p1',SiteName:'Copy Corner',Latitude:51.52,Longitude:-0.10,Hours:[],Capabilities:[],Pricing:[]}"));
    Activity search = favouritesShowingLobby("{Id:'d1',Name:'Lobby',AccessType:3,ReferenceId:'p1'}");
    ViewGroup list = (ViewGroup) search.findViewById(R.id.fav_printers_list);
    pick(list, "Lobby", R.id.fav_device_actions, R.string.SDE_PRINTER_DETAILS);
    until(() -> { Intent next = shadowOf(search).getNextStartedActivity();
      return next != null && SiteDetailsActivity.class.getName().equals(next.getComponent().getClassName()); });
  }
  /** Job 7: the user's documents are listed from the server; Delete document on a row removes the job there and from the list. */
  @Test
  public void documentDeleted() throws Exception {
    Object date = ReflectionHelpers.callInstanceMethod(server, "jsonDate", ReflectionHelpers.ClassParameter.from(long.class, System.currentTimeMillis()));
    java.util.Map<String, JSONObject> jobs = ReflectionHelpers.getField(server, "jobs");
    jobs.put("j1", new JSONObject().put("JobId", "j1").put("Name", "report.pdf").put("ConfirmationPin", "1234")
        .put("SubmissionDate", date).put("JobParts", new org.json.JSONArray()));
    Activity documents = Robolectric.buildActivity(Documents.class, new Intent(app, Documents.class)).setup().get();
    android.widget.ExpandableListView list = (android.widget.ExpandableListView) documents.findViewById(R.id.document_list);
    until(() -> shows(list, "report.pdf"));
    pick(list, "report.pdf", R.id.doc_item_actions, R.string.SDE_DELETE_DOCUMENT);
    assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    until(() -> jobs.isEmpty());
  }
  /** Delete on the details of a document the server no longer has shows the server's reason. */
  @Test
  public void documentDetailsShowWhyDeleteFailed() throws Exception {
    com.cymelia.mobileprint.models.jobs.Job job = cache.CacheDbHelper.storeJob(com.cymelia.mobileprint.utils.AppState.getInstance().getCacheHelper(),
        new com.cymelia.mobileprint.models.jobs.Job("1234", "gone", "report.pdf", new java.util.Date()));
    Activity details = Robolectric.buildActivity(DocumentDetailsActivity.class, new Intent(app, DocumentDetailsActivity.class)
        .putExtra("_job_id", job.get_id()).putExtra("_job_parts", new java.util.ArrayList<String>())).setup().get();
    details.findViewById(R.id.document_delete).performClick();
    until(() -> "No such job".equals(ShadowToast.getTextOfLatestToast()));
  }
  /** Job 3: the Workplace tab lists the printers near the current location; one is made a favourite from its row. */
  @Test
  public void workplaceTabFavouritesAPrinterNearby() throws Exception {
    server.addDevice(new JSONObject("{Id:'d1',Name:'Lobby',Site:{Id:'s1',Name:'HQ',GPSLatitude:51.5,GPSLongitude:-0.12}}"), null);
    locatedAt(51.51, -0.13);
    Activity search = Robolectric.buildActivity(SearchDevicesActivity.class,
        new Intent(app, SearchDevicesActivity.class).putExtra("select_device_mode", false)).setup().get();
    android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) search.findViewById(R.id.viewpager);
    pager.setCurrentItem(2);
    shadowOf(Looper.getMainLooper()).idle();
    com.cymelia.mobileprint.fragments.AddPrintersFragment workplace = (com.cymelia.mobileprint.fragments.AddPrintersFragment)
        search.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":2");
    android.widget.ListView list = (android.widget.ListView) workplace.getView().findViewById(R.id.search_printer_list);
    until(() -> shows(list, "Lobby"));
    pick(list, "Lobby", R.id.fav_device_actions, R.string.SDE_ADD_FAVORITES);
    until(() -> ((java.util.Set<String>) ReflectionHelpers.getField(server, "favoriteDevices")).contains("d1"));
  }
  /** Job 4: the workplace site map puts a marker on each site near the location. */
  @Test
  public void siteMapMarksSitesNearby() throws Exception {
    server.addSite(new JSONObject("{Id:'s1',Name:'HQ',GPSLatitude:51.5,GPSLongitude:-0.12}"));
    locatedAt(51.51, -0.13);
    Activity map = Robolectric.buildActivity(SiteMapActivity.class,
        new Intent(app, SiteMapActivity.class).putExtra("select_device_mode", false)).setup().get();
    com.google.android.gms.maps.GoogleMap googleMap = ((com.google.android.gms.maps.MapView) map.findViewById(R.id.map_view)).getMap();
    until(() -> googleMap.getMarkers().size() == 1);
  }
  /** A site south and west of zero (both coordinates negative) gets its marker too. */
  @Test
  public void siteMapMarksSitesSouthWestOfZero() throws Exception {
    server.addSite(new JSONObject("{Id:'s1',Name:'Centro',GPSLatitude:-34.6,GPSLongitude:-58.38}"));
    locatedAt(-34.61, -58.39);
    Activity map = Robolectric.buildActivity(SiteMapActivity.class,
        new Intent(app, SiteMapActivity.class).putExtra("select_device_mode", false)).setup().get();
    com.google.android.gms.maps.GoogleMap googleMap = ((com.google.android.gms.maps.MapView) map.findViewById(R.id.map_view)).getMap();
    until(() -> googleMap.getMarkers().size() == 1);
  }
  /** With public print on, the site map's Public tab marks the print site near the location and not the far one. */
  @Test
  public void publicSiteMapMarksPrintSitesNearby() throws Exception {
    publicPrintSites();
    Activity map = Robolectric.buildActivity(SiteMapActivity.class,
        new Intent(app, SiteMapActivity.class).putExtra("select_device_mode", false)).setup().get();
    android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) map.findViewById(R.id.viewpager);
    View tab = map.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1").getView();
    com.google.android.gms.maps.GoogleMap googleMap = ((com.google.android.gms.maps.MapView) tab.findViewById(R.id.map_view)).getMap();
    until(() -> googleMap.getMarkers().size() == 1);
  }
  /** The Public tab lists the print sites nearby; a search by part of a name then lists a far one, made a favourite from its row. */
  @Test
  public void publicTabFindsSiteByNameAfterTheNearbyList() throws Exception {
    publicPrintSites();
    Activity search = Robolectric.buildActivity(SearchDevicesActivity.class,
        new Intent(app, SearchDevicesActivity.class).putExtra("select_device_mode", false)).setup().get();
    android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) search.findViewById(R.id.viewpager);
    pager.setCurrentItem(3);
    shadowOf(Looper.getMainLooper()).idle();
    View tab = search.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":3").getView();
    android.widget.ListView list = (android.widget.ListView) tab.findViewById(R.id.search_printer_list);
    until(() -> shows(list, "Copy Corner"));
    boolean[] cached = new boolean[1]; // the nearby sites are stored in the cache behind the list
    android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> cached[0] = true);
    until(() -> cached[0]);
    shadowOf(Looper.getMainLooper()).idle();
    TextView field = (TextView) tab.findViewById(R.id.printer_search_edit);
    field.setText("far");
    field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
    until(() -> shows(list, "Far Print"));
    pick(list, "Far Print", R.id.fav_device_actions, R.string.SDE_ADD_FAVORITES);
    until(() -> ((java.util.Set<String>) ReflectionHelpers.getField(server, "favoriteSites")).contains("p2"));
  }
  /** Without the location permission the site map stays open and asks for it. */
  @Test
  public void siteMapAsksForLocationInsteadOfClosing() throws Exception {
    Activity map = Robolectric.buildActivity(SiteMapActivity.class,
        new Intent(app, SiteMapActivity.class).putExtra("select_device_mode", false)).setup().get();
    assertTrue(!map.isFinishing());
    assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
  }
  /** Job 5: the Workplace history tab lists the user's cloud prints with their status. */
  @Test
  public void workplaceHistoryListsPrintsWithStatus() throws Exception {
    Object date = ReflectionHelpers.callInstanceMethod(server, "jsonDate", ReflectionHelpers.ClassParameter.from(long.class, System.currentTimeMillis()));
    java.util.List<JSONObject> prints = ReflectionHelpers.getField(server, "prints");
    prints.add(new JSONObject().put("DeviceName", "Lobby").put("DisplayExtension", "pdf").put("Name", "report.pdf").put("StatusValue", "Printed")
        .put("Status", 1).put("SubmissionDate", date).put("SubmissionId", "print1").put("JobPartId", "p1"));
    Activity status = Robolectric.buildActivity(JobStatusActivity.class, new Intent(app, JobStatusActivity.class).putExtra("select_device_mode", false)).setup().get();
    android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) status.findViewById(R.id.viewpager);
    pager.setCurrentItem(1);
    shadowOf(Looper.getMainLooper()).idle();
    View list = status.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1").getView().findViewById(R.id.history_list);
    until(() -> shows(list, "report.pdf") && shows(list, "Printed"));
  }
  /** Job 6: the Public history tab shows a submitted job and polls its status until it is done, with its release code. */
  @Test
  public void publicHistoryPollsJobUntilDone() throws Exception {
    String base = server.getBaseUrl();
    new com.cymelia.XrxSecurity.SecurityHelper(app).setPublicPrintUrl(base.substring(0, base.length() - 1));
    ((MobilePrintApplication) app).getUserInfo().setPublicPrintEnabled(true);
    java.util.Map<String, JSONObject> jobs = ReflectionHelpers.getField(server, "publicJobs");
    jobs.put("pj1", new JSONObject().put("ID", "pj1").put("DocumentId", "doc1").put("DocumentName", "flyer.pdf").put("Status", "Processing").put("JobStatus", "Processing")
        .put("Progress", 0.0).put("ConfirmationCode", "C42").put("SubResourceUris", new JSONObject().put("JobStatus", "Job/Status?id=pj1")));
    Activity status = Robolectric.buildActivity(JobStatusActivity.class, new Intent(app, JobStatusActivity.class).putExtra("select_device_mode", false)).setup().get();
    android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) status.findViewById(R.id.viewpager);
    pager.setCurrentItem(2);
    shadowOf(Looper.getMainLooper()).idle();
    android.widget.ListView list = (android.widget.ListView) status.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":2").getView().findViewById(R.id.public_activity_list);
    until(() -> shows(list, "Ready for pickup") && shows(list, app.getString(R.string.SDE_RELEASE_CODE) + ": C42"));
    assertEquals(1, list.getAdapter().getCount());
  }
  /**
   * Job 12: the Support tab of the settings shows the version; the contact link, as the support info
   * fetched with the server's settings gives it, opens the browser; the User tab shows the company.
   */
  @Test
  public void settingsSupportOpensContactLink() throws Exception {
    Activity login = Robolectric.buildActivity(com.cymelia.XrxSecurity.XSLoginActivity.class).setup().get();
    shadowOf(login).clickMenuItem(1);
    android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    ((TextView) dialog.findViewById(R.id.XSServerTextView)).setText(server.getBaseUrl());
    dialog.findViewById(R.id.XSSaveButton).performClick();
    until(() -> !dialog.isShowing());
    Activity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("select_device_mode", false)).setup().get();
    android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) settings.findViewById(R.id.viewpager);
    pager.setCurrentItem(1);
    shadowOf(Looper.getMainLooper()).idle();
    View support = settings.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1").getView();
    assertTrue(((TextView) support.findViewById(R.id.support_versionText)).getText().toString().startsWith(app.getString(R.string.SDE_VERSION1)));
    support.findViewById(R.id.contactUsText).performClick();
    assertEquals(server.getBaseUrl() + "contact", shadowOf(settings).getNextStartedActivity().getDataString());
    assertTrue(shows(settings.findViewById(R.id.company_name), "Stand-in"));
  }
  /** The User tab's push toggle registers this device with the push service, and withdraws it. */
  @Test
  public void settingsPushToggleRegistersTheDevice() throws Exception {
    new com.cymelia.XrxSecurity.SecurityHelper(app).setPushNotificationsUrl(server.getBaseUrl() + "push");
    Activity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class).putExtra("select_device_mode", false)).setup().get();
    android.widget.CompoundButton toggle = ((controls.PrintOptionToggleCell) settings.findViewById(R.id.notifications_toggle)).getButton();
    toggle.setChecked(true);
    until(() -> PushNotificationManager.getRegistrationId(app) != null);
    assertTrue(server.getPushClients().containsKey(PushNotificationManager.getDeviceId(app)));
    toggle.setChecked(false);
    until(() -> server.getPushClients().isEmpty());
  }
  /** Job 15: a cloud user gets three getting-started pages, one dot each; a dot turns to its page. */
  @Test
  public void gettingStartedPagesFollowTheDots() throws Exception {
    Activity start = Robolectric.buildActivity(GettingStartedActivity.class, new Intent(app, GettingStartedActivity.class)).setup().get();
    ViewGroup dots = (ViewGroup) start.findViewById(R.id.page_indicator);
    android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) start.findViewById(R.id.getting_started_viewpager);
    assertEquals(3, dots.getChildCount());
    dots.getChildAt(2).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, pager.getCurrentItem());
  }
}
