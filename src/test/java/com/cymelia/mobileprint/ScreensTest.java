/*
 * Opens the screens behind the licence check the way their callers open them, and checks what each
 * one shows and returns. Each test runs against a CloudServer started fresh with one registered
 * user. Before the server starts, each test resets the licence host's process, registers and signs
 * in, and creates the application through AppStart; the after-hook stops the server and resets the
 * process again. Asynchronous work is awaited with until, and views are matched by text through
 * the recursive shows and findButton helpers. Tests needing TLS replace the server through
 * signedInToCloud, and the web page test serves its own pages from a JDK HttpServer.
 */
package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.valmelix.host.LockSmithDevice;
import com.valmelix.host.LockSmithHost;
import com.valmelix.host.PassedLicenceCheck;
import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.XrxSecurity.XSLoginActivity;
import com.cymelia.XrxSecurity.views.DynamicItem;
import com.cymelia.mobileprint.utils.AppState;
import com.cymelia.stub.CloudServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screens behind the licence check, opened as their callers open them, against the stand-in
 * cloud server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PassedLicenceCheck.class)
public class ScreensTest {

  /**
   * Replaced by signedInToCloud in the tests that need TLS; stop() stops whichever instance is
   * current.
   */
  private CloudServer server;
  /**
   * The application returned by AppStart.createApplication; tests that need its user methods cast
   * it to MobilePrintApplication.
   */
  private Application app;

  @Before
  public void start() throws Exception {
    // Uses the same order as PrintJobTest's setup (newProcess, register, signIn) before the
    // application is created.
    LockSmithDevice.newProcess();
    Application process = RuntimeEnvironment.getApplication();
    LockSmithDevice.register(process);
    LockSmithHost.signIn(process);
    app = AppStart.createApplication();
    // false gives the non-TLS server; signedInToCloud swaps in a server built with true for the
    // cloud client.
    server = new CloudServer(false);
    server.start();
    // The account the sign-in test types in; "secret" is the password that succeeds, and any other
    // value fails.
    server.addUser("ann@example.com", "secret");
  }

  @After
  public void stop() throws Exception {
    // Stops the server the test ended with, including one swapped in by signedInToCloud, before
    // resetting the process.
    server.stop();
    LockSmithDevice.newProcess();
  }

  /**
   * Checks the condition and, while it is false, runs pending main-looper tasks so posted
   * callbacks can complete. It sleeps 10 ms between rounds and fails the test with "timed out"
   * once 20 seconds have passed.
   */
  private static void until(BooleanSupplier done) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      shadowOf(Looper.getMainLooper()).idle();
      if (System.currentTimeMillis() > end) fail("timed out");
      Thread.sleep(10);
    }
  }

  /** Sign-in, as HomeAct starts it (request 108): e-mail lookup, the credential form, the token. */
  @Test
  public void signInReturnsTheSession() throws Exception {
    // The extras are given as the home screen passes them. The "data" value under
    // _login_intent_data must come back unchanged in the result intent.
    Intent intent = new Intent(app, XSLoginActivity.class)
        .putExtra("app_id", "YOUR_APP_ID").putExtra("app_name", "Print")
        .putExtra("xs_server_url", server.getBaseUrl()).putExtra("_login_intent_data", "data");
    Activity login = Robolectric.buildActivity(XSLoginActivity.class, intent).setup().get();
    ((EditText) login.findViewById(R.id.XSEmailTextView)).setText("ann@example.com");
    // Next looks up the e-mail on the server. The credential form is added as the flipper's second
    // child, which is what until waits for.
    login.findViewById(R.id.XSNextButton).performClick();
    ViewFlipper flipper = (ViewFlipper) login.findViewById(R.id.XSLoginFlipper);
    until(() -> flipper.getChildCount() == 2);

    ViewGroup form = (ViewGroup) flipper.getCurrentView();
    ((DynamicItem) form.findViewWithTag("Password")).setDictionaryValue("wrong");
    // The button is found by its visible label through a depth-first search of the form; the same
    // button is clicked again after the failed attempt.
    Button signIn = findButton(form, app.getString(R.string.SDE_LOGIN));
    signIn.performClick();
    until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Invalid"));

    ((DynamicItem) form.findViewWithTag("Password")).setDictionaryValue("secret");
    signIn.performClick();
    until(login::isFinishing);
    // On success, the screen finishes with RESULT_OK and the account under "account_info". The
    // account's primary URL must equal the server's host and port, and its return token must equal
    // the user id SecurityHelper stores.
    assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    Intent result = shadowOf(login).getResultIntent();
    AccountInfo account = (AccountInfo) result.getSerializableExtra("account_info");
    assertEquals(server.getHostPort(), account.getPrimaryUrl());
    assertEquals("data", result.getStringExtra("_login_intent_data"));
    assertEquals(account.getReturnToken(), new SecurityHelper(app).getUserId());
  }

  /** Server settings from the sign-in menu: the URL is stored and the configuration's URLs with it. */
  @Test
  public void proxySettingsStoreTheServerAndItsUrls() throws Exception {
    Activity login = Robolectric.buildActivity(XSLoginActivity.class, new Intent(app, XSLoginActivity.class)).setup().get();
    // Menu item 1 opens the server settings dialog, which the test reads as the latest dialog.
    shadowOf(login).clickMenuItem(1);
    android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.XSServerTextView)).setText(server.getBaseUrl());
    // Saving is expected to store the base URL and the push URL from that server's configuration,
    // which is the base URL plus "push". The wait on isShowing ensures the dialog has closed
    // before the stored values are read.
    dialog.findViewById(R.id.XSSaveButton).performClick();
    until(() -> !dialog.isShowing());
    SecurityHelper security = new SecurityHelper(app);
    assertEquals(server.getBaseUrl(), security.getServerUrl());
    assertEquals(server.getBaseUrl() + "push", security.getPushServiceUrl());
  }

  /** Support info from the sign-in menu: the server's rows; the FAQ row opens the browser. */
  @Test
  public void supportInfoRowsLaunchTheirApps() throws Exception {
    // The support dialog loads its rows from the stored server URL, so the URL must be set before
    // the screen opens.
    new SecurityHelper(app).setServerUrl(server.getBaseUrl());
    Activity login = Robolectric.buildActivity(XSLoginActivity.class, new Intent(app, XSLoginActivity.class)).setup().get();
    shadowOf(login).clickMenuItem(2);
    android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    android.widget.TextView company = (android.widget.TextView) dialog.findViewById(R.id.company_name);
    // The company name arrives asynchronously; once it matches the server's value, the rows have
    // been bound and the FAQ row can be clicked.
    until(() -> "Stand-in".equals(company.getText().toString()));
    Intent browser = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(server.getBaseUrl() + "faq"));
    android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
    info.activityInfo = new android.content.pm.ActivityInfo();
    info.activityInfo.packageName = "browser";
    info.activityInfo.name = "Browser";
    // A browser activity is registered for the FAQ URL so the VIEW intent resolves. The row is
    // expected to start an intent with exactly that URI.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(browser, info);
    dialog.findViewById(R.id.faq_layout).performClick();
    assertEquals(browser.getData(), shadowOf(login).getNextStartedActivity().getData());
  }

  /** The device-management client sends no capture policy, so a screen stays open to screen capture. */
  @Test
  public void screenCaptureStaysAllowedWithoutAPolicy() throws Exception {
    Activity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    // FLAG_SECURE is masked out of the window flags; a result of 0 means screen capture is
    // allowed.
    assertEquals(0, settings.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE);
  }

  /** Terms from the settings menu: shown with the caller's title and button; OK closes them. */
  @Test
  public void termsOpenFromSettingsAndAreAgreed() throws Exception {
    Activity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    // menu_action_settings is the item that starts EulaActivity, and the started intent is reused
    // to build that screen with its extras.
    shadowOf(settings).clickMenuItem(R.id.menu_action_settings);
    Intent started = shadowOf(settings).getNextStartedActivity();
    assertEquals(EulaActivity.class.getName(), started.getComponent().getClassName());
    Activity eula = Robolectric.buildActivity(EulaActivity.class, started).setup().get();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.SDE_XEROX_TERMS_USE), shadowOf(dialog).getTitle().toString());
    // The positive button closes the terms. Idling the looper lets the screen finish with
    // RESULT_OK before the assertions.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(eula.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
  }

  /** Job details as the history lists open them: a local job's status code is shown as its text. */
  @Test
  public void jobDetailsShowTheJob() throws Exception {
    com.cymelia.mobileprint.models.jobs.PrintedJob job = new com.cymelia.mobileprint.models.jobs.PrintedJob();
    // The name is set directly on the private field through reflection.
    ReflectionHelpers.setField(job, "name", "report.pdf");
    job.setDeviceName("Lobby");
    // For a Local job, the test expects the status code given here to be shown as the Completed
    // string.
    job.setStatus("1111");
    job.setSubmissionDate(new java.util.Date());
    Intent intent = new Intent(app, PrintedJobDetailsActivity.class).putExtra("printed_job", job)
        .putExtra("job_type", com.cymelia.mobileprint.manager.AppServices.ListFilter.Local);
    Activity details = Robolectric.buildActivity(PrintedJobDetailsActivity.class, intent).setup().get();
    controls.JobCell cell = (controls.JobCell) details.findViewById(R.id.job_information);
    assertEquals("report.pdf", cell.getTopText().getText().toString());
    assertEquals(app.getString(R.string.SDE_COMPLETED),
        ((android.widget.TextView) cell.findViewById(R.id.text_status)).getText().toString());
  }

  /** Local printer details as the printer lists open them: the printer shown; a favourite becomes the default. */
  @Test
  public void localPrinterDetailsMakeTheFavourite() throws Exception {
    com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo info = new com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo();
    info.PrinterName = "Lab printer";
    // This address is expected to become the user's default printer id once the printer is marked
    // as favourite.
    info.PrinterAddress = "127.0.0.1";
    Intent intent = new Intent(app, LocalPrinterDetailsActivity.class)
        .putExtra("localdevice", new com.cymelia.mobileprint.models.localdevices.LocalDevice(info));
    Activity details = Robolectric.buildActivity(LocalPrinterDetailsActivity.class, intent).setup().get();
    assertTrue(shows(details.findViewById(R.id.printer_cell), "Lab printer"));
    // The favourite item toggles: the first click makes the address the default, and the second
    // clears it to null.
    shadowOf(details).clickMenuItem(R.id.favorite);
    assertEquals("127.0.0.1", AppState.getInstance().getUser().getDefaultPrinterId());
    // unmarked again, it is no longer the default; the user is still stored whole (as HomeAct writes it)
    shadowOf(details).clickMenuItem(R.id.favorite);
    assertEquals(null, AppState.getInstance().getUser().getDefaultPrinterId());
    // The user's string form must still contain the "token" entry, showing that clearing the
    // favourite wrote the whole user back and not only the printer field.
    assertTrue(AppState.getInstance().getUser().toString().contains("\"token\""));
  }

  /** Public job details as the public history opens them: the job and its site. */
  @Test
  public void publicJobDetailsShowTheJobAndSite() throws Exception {
    // The public-print URL is the server's base URL minus its last character.
    String base = server.getBaseUrl().substring(0, server.getBaseUrl().length() - 1);
    new SecurityHelper(app).setPublicPrintUrl(base);
    server.addPrintSite(new org.json.JSONObject("{ID:'p1',SiteName:'Copy Corner',ProviderId:'prov',PhoneNumber:'5551234',Latitude:51.52,Longitude:-0.10,Hours:[],Capabilities:[],Pricing:[]}"));
    PrintJobRequest request = new PrintJobRequest();
    request.putDocument(null, "report.pdf", "p1", new java.util.ArrayList<DocumentInfo>(), true);
    // Single-element arrays let the proxy lambdas hand results back to the test thread; null means
    // the callback has not fired yet.
    final Object[] done = new Object[1];
    // A dynamic proxy implements LoginCallback. Only onLoginSubmitted records anything, storing
    // its first argument or "" when it has none, so any completion ends the wait.
    new SubmitJobTask(new SiteRecord(base, null, "ann@example.com", "token", "app"), request,
        (LoginCallback) java.lang.reflect.Proxy.newProxyInstance(LoginCallback.class.getClassLoader(), new Class<?>[] {LoginCallback.class},
            (p, m, a) -> { if (m.getName().equals("onLoginSubmitted")) done[0] = a == null ? "" : a[0]; return null; }))
        .execute("report.pdf", "doc9");
    until(() -> done[0] != null);
    final String[] id = new String[1];
    // The job history lists the submitted job, and the id of its first receipt is what the details
    // screen is opened with.
    new GetJobHistoryTask(new SiteRecord(base, null, "ann@example.com", "token", "app"),
        (ReceiptListCallback) java.lang.reflect.Proxy.newProxyInstance(ReceiptListCallback.class.getClassLoader(), new Class<?>[] {ReceiptListCallback.class},
            (p, m, a) -> { if (m.getName().equals("onReceiptsReceived")) id[0] = ((java.util.List<Receipt>) a[0]).get(0).getId(); return null; }))
        .execute();
    until(() -> id[0] != null);

    Intent intent = new Intent(app, PublicJobDetailsActivity.class).putExtra("public_details_id", id[0]).putExtra("public_site_id", "p1");
    Activity details = Robolectric.buildActivity(PublicJobDetailsActivity.class, intent).setup().get();
    until(() -> shows(details.findViewById(R.id.siteName), "Copy Corner"));
    until(() -> shows(details.findViewById(R.id.job_information), "report.pdf"));
    // with only the call permission granted, the phone icon shows the site's number
    shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
    shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
    details.findViewById(R.id.phoneSite).performClick();
    // Only that some dialog is showing is checked; its contents are not inspected.
    assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
  }

  /** The clipboard screen shows the clipboard's text; Print hands the saved capture to the print screen. */
  @Test
  public void clipboardPrintedThroughThePrintScreen() throws Exception {
    ((android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
        .setPrimaryClip(android.content.ClipData.newPlainText("note", "Meet at <10>"));
    Activity clipboard = Robolectric.buildActivity(ClipboardActivity.class, new Intent(app, ClipboardActivity.class)).setup().get();
    android.webkit.WebView page = (android.webkit.WebView) clipboard.findViewById(R.id.clip_board_webView);
    // The clip's "<" and ">" must arrive HTML-escaped in the data loaded into the WebView.
    assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Meet at &lt;10&gt;"));
    shadowOf(clipboard).clickMenuItem(R.id.menu_print);
    // Waits for either a started activity or the screen finishing. A finish without starting the
    // print screen then fails at the assertion instead of timing out.
    until(() -> shadowOf(clipboard).peekNextStartedActivity() != null || clipboard.isFinishing());
    Intent print = shadowOf(clipboard).getNextStartedActivity();
    assertEquals(PrintJobActivity.class.getName(), print.getComponent().getClassName());
    java.io.File file = new java.io.File(print.getStringExtra("_new_job"));
    // The file name starts with the clip text with "<" and ">" replaced by "_", so "Meet at <10>"
    // becomes "Meet at _10_". The size extra must equal the file's length on disk.
    assertTrue(file.getName().startsWith("Meet at _10_") && file.length() > 0);
    assertEquals(file.length(), print.getLongExtra("_new_job_size", -1));
  }

  /** A page that fails before the screen has made its menu ends loading, and the screen stays. */
  @Test
  public void webPageFailingBeforeTheMenuExistsEndsLoading() throws Exception {
    // Unlike setup(), this build skips postCreate and visible; the failing page is loaded in that
    // state.
    Activity web = Robolectric.buildActivity(WebCaptureActivity.class, new Intent(app, WebCaptureActivity.class)).create().start().resume().get();
    ((EditText) web.findViewById(R.id.enter_url)).setText("http://127.0.0.1:1/");
    web.findViewById(R.id.imageGo).performClick();
    // webPageLoaded is a private field read through reflection; its becoming true shows that
    // loading ended despite the failure.
    until(() -> ReflectionHelpers.<Boolean>getField(web, "webPageLoaded"));
    assertFalse(web.isFinishing());
  }

  /**
   * The web page screen from the home screen's entry: a page served here loads; it and a second
   * page are bookmarked, one renamed, one deleted, the other picked from the list loads; Print
   * hands the print screen a PDF of the page drawn.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void webPageBookmarkedAndPrinted() throws Exception {
    // Port 0 lets the system pick a free port. Each request path becomes the page title, so /two
    // is served as "Page two".
    HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    pages.createContext("/", x -> {
      byte[] page = ("<html><head><title>Page " + x.getRequestURI().getPath().substring(1) + "</title></head>"
          + "<body><p>The text of this page, wider than the screen it shows on</p></body></html>").getBytes("UTF-8");
      x.sendResponseHeaders(200, page.length);
      x.getResponseBody().write(page);
      x.close();
    });
    pages.start();
    String site = "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
    try {
      // The preference is set before the launcher starts, so the home screen opens as it does for
      // a returning user.
      com.cymelia.mobileprint.manager.PreferencesManager.getPreferences(app).edit().putBoolean("RanBefore", true).commit();
      Activity home = AppStart.startLauncher(app);
      ((ListView) ((ViewGroup) home.findViewById(R.id.content_frame)).getChildAt(0)).performItemClick(null, 2, 0);
      Activity web = Robolectric.buildActivity(WebCaptureActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
      WebView page = (WebView) web.findViewById(R.id.webView1);
      EditText address = (EditText) web.findViewById(R.id.enter_url);
      // An invalid address goes first and must leave the "web address not" toast. The valid
      // address that follows must load page one.
      for (String typed : new String[] {"not an address", site + "one"}) {
        address.setText(typed);
        web.findViewById(R.id.imageGo).performClick();
      }
      assertEquals(app.getString(R.string.SDE_WEB_ADDRESS_NOT), ShadowToast.getTextOfLatestToast());
      until(() -> "Page one".equals(page.getTitle()));

      // Each pass opens the add dialog through the menu and saves one address, giving two
      // bookmarks.
      for (String link : new String[] {site + "one", site + "two"}) {
        shadowOf(web).clickMenuItem(R.id.menu_add_bookmark);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.bookmark_url_dialog)).setText(link);
        add.findViewById(R.id.bookmark_add_button).performClick();
      }
      shadowOf(web).clickMenuItem(R.id.menu_show_bookmarks);
      Intent bookmarks = shadowOf(web).getNextStartedActivity();
      Activity list = Robolectric.buildActivity(BookmarkListActivity.class, bookmarks).setup().get();
      ListView rows = ((ListFragment) list.getFragmentManager().findFragmentById(R.id.content_frame)).getListView();
      // Rows are handled from 1 down to 0: row 1 is renamed "Second" and saved, then row 0 is
      // deleted. Going in this order means the deletion cannot shift the row still to be edited.
      for (int row = 1; row >= 0; row--) {
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        if (row == 1) {
          ((EditText) edit.findViewById(R.id.bookmark_title)).setText("Second");
        }
        edit.findViewById(row == 1 ? R.id.bookmark_save_button : R.id.bookmark_delete_button).performClick();
      }
      assertEquals(1, rows.getAdapter().getCount());
      // The one remaining row, read through the cursor, must carry the new title, confirming that
      // the rename was saved and the other row deleted.
      assertEquals("Second", BookmarkDatabase.cursorToBookmark((Cursor) rows.getAdapter().getItem(0)).getFirst());
      rows.performItemClick(null, 0, 0);
      // The list's result is delivered to the web screen by hand, because activities built
      // separately in Robolectric do not pass results to each other.
      shadowOf(web).receiveResult(bookmarks, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
      until(() -> "Page two".equals(page.getTitle()));

      shadowOf(web).clickMenuItem(R.id.menu_print);
      until(() -> shadowOf(web).peekNextStartedActivity() != null);
      Intent print = shadowOf(web).getNextStartedActivity();
      assertEquals(PrintJobActivity.class.getName(), print.getComponent().getClassName());
      // Decoding the PDF as ISO-8859-1 maps each byte to one char, so string indexes equal byte
      // offsets into the file.
      byte[] pdf = java.nio.file.Files.readAllBytes(new java.io.File(print.getStringExtra("_new_job")).toPath());
      String text = new String(pdf, "ISO-8859-1");
      // Locates the first JPEG image stream. Its data starts after "stream\n", which is 7
      // characters, and ends before "\nendstream"; those offsets bound the bytes given to the
      // decoder.
      int image = text.indexOf("stream\n", text.indexOf("/DCTDecode")) + 7;
      Bitmap shown = BitmapFactory.decodeByteArray(pdf, image, text.indexOf("\nendstream", image) - image);
      // Counts dark pixels, those with a red channel below 128. The image must have some ink but
      // less than half coverage, so the capture is neither blank nor solid.
      int ink = 0;
      for (int y = 0; y < shown.getHeight(); y++) {
        for (int x = 0; x < shown.getWidth(); x++) {
          ink += Color.red(shown.getPixel(x, y)) < 128 ? 1 : 0;
        }
      }
      // The output file is named after the page title, "Page two.pdf".
      assertTrue(print.getStringExtra("_new_job").endsWith("/Page two.pdf") && ink > 0 && ink < shown.getWidth() * shown.getHeight() / 2);
    } finally {
      // Stopped in finally so the port is released even when an assertion fails.
      pages.stop(0);
    }
  }

  /** Cloud job details as the workplace history opens them: the job's status as given, its printer's address from the server. */
  @Test
  public void cloudJobDetailsShowThePrinterAddress() throws Exception {
    signedInToCloud();
    // The device's site carries an address. The second address line is expected to join city,
    // state and postal code with spaces: "Leeds WY LS1".
    server.addDevice(new org.json.JSONObject("{Id:'d1',Name:'Lobby',Site:{Id:'s1',StreetAddress1:'1 Main St',City:'Leeds',StateProvince:'WY',PostalCode:'LS1'}}"), null);
    com.cymelia.mobileprint.models.jobs.PrintedJob job = new com.cymelia.mobileprint.models.jobs.PrintedJob();
    ReflectionHelpers.setField(job, "name", "report.pdf");
    job.setDeviceName("Lobby");
    job.setStatus("Printed");
    job.setSubmissionDate(new java.util.Date());
    Intent intent = new Intent(app, PrintedJobDetailsActivity.class).putExtra("printed_job", job)
        .putExtra("job_type", com.cymelia.mobileprint.manager.AppServices.ListFilter.Private);
    Activity details = Robolectric.buildActivity(PrintedJobDetailsActivity.class, intent).setup().get();
    // For a Private job, the status string is shown exactly as given, with no code-to-text
    // mapping.
    assertTrue(shows(details.findViewById(R.id.job_information), "Printed"));
    until(() -> shows(details.findViewById(R.id.printerAddress1), "1 Main St"));
    assertTrue(shows(details.findViewById(R.id.printerAddress2), "Leeds WY LS1"));
  }

  /** A signed-in cloud user of a stand-in cloud server over TLS (the cloud client speaks https only). */
  private void signedInToCloud() throws Exception {
    // The plain server is stopped and the field replaced, so the after-hook stops the TLS server
    // instead.
    server.stop();
    server = new CloudServer(true);
    server.start();
    // Certificate validation is turned off so the client accepts the TLS server's own certificate.
    HttpRequestExecutor.setCertValidationEnabled(false);
    com.cymelia.mobileprint.models.user.CloudPrintUser user = new com.cymelia.mobileprint.models.user.CloudPrintUser();
    user.setTokenId("token");
    user.setPrimaryUrl(server.getHostPort());
    user.setCloudUser();
    ((com.cymelia.mobileprint.app.MobilePrintApplication) app).setUserQuietly(user);
  }

  /** Site screens as the printer lists open them: a public site's details, priced in its currency; a workplace site's printers. */
  @Test
  public void siteDetailsAndPrintersShowTheSite() throws Exception {
    signedInToCloud();
    new SecurityHelper(app).setPublicPrintUrl(server.getBaseUrl().substring(0, server.getBaseUrl().length() - 1));
    // The pricing entry is expected to be shown with the site's CurrencySymbol in front of the
    // price: 0.25 with € gives "€0.25".
    server.addPrintSite(new org.json.JSONObject("{ID:'p1',SiteName:'Copy Corner',Latitude:51.52,Longitude:-0.10,CurrencySymbol:'€',"
        + "Hours:[],Capabilities:[],Pricing:[{Name:'A4',DisplayName:'A4 page',Price:0.25}]}"));
    com.cymelia.mobileprint.models.site.SiteInfo site = new com.cymelia.mobileprint.models.site.SiteInfo();
    site.setId("p1");
    site.setName("Copy Corner");
    Activity details = Robolectric.buildActivity(SiteDetailsActivity.class, new Intent(app, SiteDetailsActivity.class)
        .putExtra("public_site", site).putExtra("select_device_mode", true)).setup().get();
    assertTrue(shows(details.findViewById(R.id.siteName), "Copy Corner"));
    until(() -> shows(details.findViewById(R.id.pricing_content), "A4 page") && shows(details.findViewById(R.id.pricing_content), "€0.25"));

    server.addDevice(new org.json.JSONObject("{Id:'d1',Name:'Lobby',Site:{Id:'s1',Name:'HQ'}}"), null);
    // The workplace site is built from DeviceDetails named HQ with model s1, which equals the Site
    // Id of device d1 added above.
    DeviceDetails hq = new DeviceDetails();
    hq.setName("HQ");
    hq.setModel("s1");
    com.cymelia.mobileprint.models.site.Site nearby = new com.cymelia.mobileprint.models.site.Site(hq);
    nearby.setDistanceTo(300f);
    Activity printers = Robolectric.buildActivity(SiteDeviceListActivity.class, new Intent(app, SiteDeviceListActivity.class)
        .putExtra("printers_site", nearby).putExtra("select_device_mode", true)).setup().get();
    // The printer list fills asynchronously from the server; Lobby is the device whose Site Id is
    // s1.
    until(() -> shows(printers.findViewById(R.id.plist), "Lobby"));
  }

  /**
   * Depth-first search returning true if the view, or any descendant, is a TextView whose text
   * equals the given string exactly. TextView subclasses such as Button and EditText also match.
   */
  private static boolean shows(View view, String text) {
    if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
      return true;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
      }
    }
    return false;
  }

  /**
   * Uses the same depth-first walk as shows, returning the first Button whose label equals the
   * text exactly, or null if none does.
   */
  private static Button findButton(View view, String text) {
    if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
      return (Button) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        Button found = findButton(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
