package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.valmelix.host.LockSmithDevice;
import com.valmelix.host.LockSmithHost;
import com.valmelix.host.PassedLicenceCheck;
import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.XrxSecurity.XSLoginActivity;
import com.cymelia.XrxSecurity.views.DynamicItem;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.PreferencesManager;
import com.cymelia.mobileprint.models.jobs.Job;
import com.cymelia.mobileprint.models.jobs.JobPart;
import com.cymelia.mobileprint.utils.AppState;
import com.cymelia.stub.CloudServer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app from behind the licence check, started as Android starts it (AppStart): the Application
 * named in the manifest, then the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PassedLicenceCheck.class)
public class HomeActTest {

  private static final String CLOUD_USER =
      "{\"token\":{\"token_id\":\"%s\"},\"printers\":{},"
      + "\"server\":{\"primary_url\":\"127.0.0.1:1\",\"secondary_url\":\"127.0.0.1:2\"}}";

  private Application app;

  /** Each test is a process of its own: the wrapper's and the app's statics start over. */
  @Before
  @After
  public void newProcess() throws Exception {
    LockSmithDevice.newProcess();
  }

  /** A device with the user signed in to the device-management client; ranBefore: not the first run. */
  private Activity start(boolean ranBefore, String userStore) throws Exception {
    Application process = RuntimeEnvironment.getApplication();
    LockSmithDevice.register(process);
    LockSmithHost.signIn(process);
    PreferencesManager.getPreferences(process).edit().putBoolean("RanBefore", ranBefore).commit();
    if (userStore != null) {
      try (FileOutputStream out = process.openFileOutput("cloudprint_store", 0)) {
        out.write(userStore.getBytes("UTF-8"));
      }
    }
    app = AppStart.createApplication();
    return AppStart.startLauncher(app);
  }

  /** Job 1: behind the check the Application takes the key and initialises the app. */
  @Test
  public void applicationStartLoadsTheUserAndRegistersTheReceiver() throws Exception {
    start(true, String.format(CLOUD_USER, "tok"));
    assertTrue(app instanceof MobilePrintApplication);
    assertSame(app, AppState.getInstance().getApp());
    assertEquals("tok", ((MobilePrintApplication) app).getUserInfo().getTokenId());
    assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(app.getString(R.string.notification_cleared))));
    // a signed-in user from before the setting existed keeps certificate validation off
    assertFalse(app.getSharedPreferences(app.getString(R.string.permission_prefs), 0)
        .getBoolean(app.getString(R.string.is_cert_validation_enabled), true));
  }

  /** A saved proxy is left out on a mobile network and used again once the device is on Wi-Fi. */
  @Test
  public void savedProxyIsUsedAgainOnWifi() throws Exception {
    start(true, String.format(CLOUD_USER, "tok"));
    MobilePrintApplication print = (MobilePrintApplication) app;
    print.saveProxy(new xerox.cloudprint.Proxy("proxy.example", 3128, true));
    org.robolectric.shadows.ShadowConnectivityManager network = shadowOf(app.getSystemService(android.net.ConnectivityManager.class));
    for (int type : new int[] {android.net.ConnectivityManager.TYPE_MOBILE, android.net.ConnectivityManager.TYPE_WIFI}) {
      network.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
          type, 0, true, android.net.NetworkInfo.State.CONNECTED));
      assertEquals(type == android.net.ConnectivityManager.TYPE_WIFI, print.getProxy().isUseProxy());
    }
  }

  /** Job 2: the home screen lists the screens nothing else opens; a local user is not sent to sign in. */
  @Test
  public void homeShowsTheNavigationList() throws Exception {
    Activity home = start(true, null);
    assertTrue(home instanceof HomeAct);
    assertFalse(home.isFinishing());
    ListView list = (ListView) ((ViewGroup) home.findViewById(R.id.content_frame)).getChildAt(0);
    assertEquals(13, list.getAdapter().getCount());
    assertNull(shadowOf(home).getNextStartedActivity());
  }

  /** Job 6: the first run opens the getting-started pages. */
  @Test
  public void firstRunOpensGettingStarted() throws Exception {
    Activity home = start(false, null);
    ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
    assertEquals("com.cymelia.mobileprint.GettingStartedActivity", started.intent.getComponent().getClassName());
  }

  @Test
  public void signedOutCloudUserIsSentToSignIn() throws Exception {
    Activity home = start(true, String.format(CLOUD_USER, ""));
    ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
    assertEquals("com.cymelia.XrxSecurity.XSLoginActivity", started.intent.getComponent().getClassName());
    assertEquals(108, started.requestCode);
  }

  /** Sign-in lasts: the returned account is the app's user, and a new process starts signed in. */
  @Test
  public void signInLastsIntoTheNextProcess() throws Exception {
    CloudServer server = new CloudServer(false);
    server.start();
    try {
      server.addUser("ann@example.com", "secret");
      Activity home = start(true, String.format(CLOUD_USER, ""));
      new SecurityHelper(app).setServerUrl(server.getBaseUrl());
      ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
      Activity screen = Robolectric.buildActivity(XSLoginActivity.class, login.intent).setup().get();
      ((EditText) screen.findViewById(R.id.XSEmailTextView)).setText("ann@example.com");
      screen.findViewById(R.id.XSNextButton).performClick();
      ViewFlipper flipper = (ViewFlipper) screen.findViewById(R.id.XSLoginFlipper);
      CloudTestBase.until(() -> flipper.getChildCount() == 2);
      ((DynamicItem) flipper.getCurrentView().findViewWithTag("Password")).setDictionaryValue("secret");
      ArrayList<View> signIn = new ArrayList<>();
      flipper.getCurrentView().findViewsWithText(signIn, app.getString(R.string.SDE_LOGIN), View.FIND_VIEWS_WITH_TEXT);
      signIn.get(0).performClick();
      CloudTestBase.until(screen::isFinishing);
      shadowOf(home).receiveResult(login.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
      String token = new SecurityHelper(app).getUserId();
      assertEquals(token, ((MobilePrintApplication) app).getUserInfo().getTokenId());

      newProcess();
      home = start(true, null);
      assertEquals(token, ((MobilePrintApplication) app).getUserInfo().getTokenId());
      assertNull(shadowOf(home).getNextStartedActivityForResult());
    } finally {
      server.stop();
    }
  }

  /**
   * Each navigation entry opens its screen with the extras the screen reads, and the screen shows
   * its own layout (a view of it, or of the fragment it holds), for a cloud user of the stand-in
   * server.
   */
  @Test
  public void eachEntryOpensItsScreen() throws Exception {
    List<Class<? extends Activity>> screens = Arrays.asList(SearchDevicesActivity.class, Documents.class,
        WebCaptureActivity.class, ClipboardActivity.class, EmailActivity.class, EmailActivity.class,
        ForwardEmailActivity.class, JobStatusActivity.class, UnlockActivity.class,
        UserPrintPreferencesActivity.class, SettingsActivity.class, GettingStartedActivity.class, EmailHelpActivity.class);
    int[] views = { R.id.fav_printers_list, R.id.document_list, R.id.webView1, R.id.clip_board_webView,
        R.id.email_address, R.id.email_address, R.id.content_frame, R.id.history_list, R.id.unlockButton,
        R.id.ctrl_printer_options_layout, R.id.support_versionText, R.id.getting_started_viewpager, android.R.id.content };
    CloudServer server = new CloudServer(true);
    server.start();
    try {
      Activity home = start(true, String.format(CLOUD_USER, "tok").replace("127.0.0.1:1", server.getHostPort()));
      ListView list = (ListView) ((ViewGroup) home.findViewById(R.id.content_frame)).getChildAt(0);
      Intent[] opened = new Intent[screens.size()];
      for (int i = 0; i < opened.length; i++) {
        list.performItemClick(null, i, 0);
        opened[i] = shadowOf(home).getNextStartedActivity();
        assertEquals(screens.get(i).getName(), opened[i].getComponent().getClassName());
      }
      assertFalse(opened[0].getBooleanExtra("select_device_mode", true));
      assertTrue(opened[5].hasExtra("_show_eml_settigns"));
      assertNotNull(opened[7].getExtras());

      Activity[] shown = new Activity[opened.length];
      for (int i = 0; i < opened.length; i++) {
        shown[i] = Robolectric.buildActivity(screens.get(i), opened[i]).setup().get();
      }
      for (int i = 0; i < opened.length; i++) {
        assertNotNull(screens.get(i).getName(), shown[i].findViewById(views[i]));
      }
      // these two show layouts without ids of their own
      assertEquals(1, ((ViewGroup) shown[6].findViewById(R.id.content_frame)).getChildCount());
      assertEquals(1, ((ViewGroup) shown[12].findViewById(android.R.id.content)).getChildCount());
    } finally {
      server.stop();
    }
  }

  /** A session that fails (onError) brings the user back home, who is then asked to sign in. */
  @Test
  public void errorLogsOutToHomeAndSignIn() throws Exception {
    start(true, String.format(CLOUD_USER, "tok"));
    ((MobilePrintApplication) app).onError(new Exception("session ended"));
    Intent logout = shadowOf(app).getNextStartedActivity();
    assertEquals(HomeAct.class.getName(), logout.getComponent().getClassName());
    Activity home = Robolectric.buildActivity(HomeAct.class, logout).setup().get();
    assertEquals(108, shadowOf(home).getNextStartedActivityForResult().requestCode);
  }

  /** Print-job progress reaches the registered listeners and the notification. */
  @Test
  public void printJobProgressIsRecorded() throws Exception {
    start(true, null);
    final List<String> seen = new ArrayList<>();
    ((MobilePrintApplication) app).addUploadListener(new UploadListener() {
      @Override
      public void onProgressUpdated(String name, String id, Date date, double percent, AppServices.ProgressInfo info) {
        seen.add(id + " " + percent);
      }

      @Override
      public void onUploadSuccessful(Job doc, List<JobPart> pages, AppServices.ProgressInfo info) {}

      @Override
      public void onUploadFailed(String name, String id, Date date, AppServices.ProgressInfo info) {}
    });
    ((MobilePrintApplication) app).recordPrintJob("doc.pdf", "42", 0.5, "", "Printing", "_public");
    assertEquals(Arrays.asList("42 0.5"), seen);
    assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
  }

  /** A server answer without an error body (-2) reads as an unexpected server error. */
  @Test
  public void serverErrorsShowTheUnexpectedErrorText() throws Exception {
    Activity home = start(true, null);
    ErrorDialogs.showErrorDialog(home, new CallFailure(new ServiceError(-2, "trace", null)));
    assertEquals(home.getString(R.string.SDE_UNEXPECTED_SERVER_ERROR),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }
}
