/*
 * Drives the print screen, the printer picker and the job history through Robolectric to check
 * that shared files and e-mail jobs reach a printer on a loopback address, over IPP or over a raw
 * port-9100 socket. Each test begins with start(), which signs in, builds the app, registers a
 * viewer for PDF and e-mail views and reports Wi-Fi as connected. Print tests first call
 * untilPrinterIdle and then printTo, which caches a local device and hands its id back as the
 * picker's result before tapping Print. The static until helper runs the main looper between
 * polls, so callbacks posted there can run while a test waits.
 */
package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valmelix.host.LockSmithDevice;
import com.valmelix.host.LockSmithHost;
import com.valmelix.host.PassedLicenceCheck;
import com.cymelia.discoverymanager.DiscoveryManager;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo;
import com.cymelia.mobileprint.email.EmailHelper;
import com.cymelia.mobileprint.manager.LocalDeviceStore;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;
import com.cymelia.mobileprint.utils.AppState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A file another app shares, printed from the print screen to a local printer: the IPP stand-in
 * and a port-9100 listener. Run by PrinterNetworkJobsTest inside the printer namespace.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PassedLicenceCheck.class)
public class LocalPrintJobs {

  /**
   * Smallest PDF body used for jobs; the port-9100 test compares the bytes that arrive against
   * this exact text with endsWith.
   */
  private static final String PDF = "%PDF-1.4\n%%EOF\n";
  /**
   * Application from AppStart.createApplication; the activities and preferences under test are
   * built against it, not against the Robolectric process application that sign-in uses.
   */
  private Application app;

  @Before
  public void start() throws Exception {
    LockSmithDevice.newProcess();
    Application process = RuntimeEnvironment.getApplication();
    LockSmithDevice.register(process);
    LockSmithHost.signIn(process);
    app = AppStart.createApplication();
    // A viewer activity with filters for application/pdf and message/rfc822 lets ACTION_VIEW
    // intents of those types resolve in the shadow package manager.
    ComponentName viewer = new ComponentName("viewer", "viewer.View");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("application/pdf");
    filter.addDataType("message/rfc822");
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Wi-Fi is marked connected through both contexts, so a connectivity check passes whichever of
    // the two it is made through.
    for (Context context : new Context[] {process, app}) {
      shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
          ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
              ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
  }

  @After
  public void stop() throws Exception {
    // The same call that start begins with, made again after every test.
    LockSmithDevice.newProcess();
  }

  /**
   * Checks done, and while it is false runs all queued main-looper tasks, then sleeps 10 ms. It
   * throws on the pass where i reaches 2001, after 2001 sleeps of 10 ms, so about 20 s plus looper
   * time; a condition already true returns without running the looper.
   */
  private static void until(BooleanSupplier done) throws Exception {
    for (int i = 0; !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (i > 2000) throw new AssertionError("timed out");
      Thread.sleep(10);
    }
  }

  /**
   * Writes the text with the platform default charset into a new file in java.io.tmpdir, the
   * folder SharedFiles resolves names in.
   */
  private static File file(String suffix, String text) throws IOException {
    File file = File.createTempFile("report", suffix);
    Files.write(file.toPath(), text.getBytes());
    return file;
  }

  /** What another app shares with the print screen. */
  private static Intent share(Uri pdf) {
    // ACTION_SEND typed application/pdf with the file's Uri in EXTRA_STREAM, the shape of a share
    // from another app.
    return new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf);
  }

  /** Stands in for another app's file provider: content://viewer.files/NAME is NAME in the temp folder. */
  public static class SharedFiles extends ContentProvider {
    private static File file(Uri uri) {
      return new File(System.getProperty("java.io.tmpdir"), uri.getLastPathSegment());
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Returns one row with the OpenableColumns names _display_name and _size, whatever projection
     * or selection is asked; File.length gives 0 for a missing file.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_size"});
      cursor.addRow(new Object[] {uri.getLastPathSegment(), file(uri).length()});
      return cursor;
    }
    /**
     * Opens read-only whatever mode is requested; a missing file makes ParcelFileDescriptor.open
     * throw FileNotFoundException.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * Every Uri reports application/pdf; insert, delete and update change nothing.
     */
    @Override public String getType(Uri uri) { return "application/pdf"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  /** The IPP printer takes one job at a time: waits until it has finished the last one. */
  private static void untilPrinterIdle() throws Exception {
    // One-element array so the anonymous Handler can write the state that the loop below reads.
    int[] state = {0};
    Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        // Only messages with what 2003 are read; their printer_capability parcelable is cast to
        // the printer-info type to get its device state.
        if (msg.what == 2003) state[0] = ((XeroxPrinterInfo) msg.getData().getParcelable("printer_capability")).DeviceStatus.DeviceState;
      }
    };
    DiscoveryManager discovery = AppState.getInstance().getApp().getDiscoveryManager();
    discovery.AddCallbackHandler(handler);
    shadowOf(Looper.getMainLooper()).idle(); // the service connects
    while (state[0] != 3) {
      state[0] = 0;
      discovery.getPrinterInfo("127.0.0.1");
      until(() -> state[0] != 0);
    }
    // Removing the handler keeps later printer-info replies from writing into this call's array.
    discovery.RemoveCallbackHandler(handler);
  }

  /** Opens the print screen with the job and taps Select printer. */
  private Activity selectPrinter(Intent job) {
    // setClass points the share intent at PrintJobActivity; setup() takes the activity through
    // create, start and resume before the printer field is clicked.
    Activity screen = Robolectric.buildActivity(PrintJobActivity.class, job.setClass(app, PrintJobActivity.class)).setup().get();
    screen.findViewById(R.id.job_printer).performClick();
    return screen;
  }

  /** Opens the print screen with the job, picks the local printer at the address, and prints. */
  private Activity printTo(String address, Intent job) throws Exception {
    // A device record with a fixed name and the /ipp/print resource path, stored in the local
    // device cache so the print screen can look it up by id.
    XeroxPrinterInfo info = new XeroxPrinterInfo();
    info.PrinterName = "Lab printer";
    info.PrinterAddress = address;
    info.ResourcePath = "/ipp/print";
    LocalDevice device = new LocalDevice(info);
    new LocalDeviceStore(AppState.getInstance().getCacheHelper()).storeCachedDevice(device);
    Activity screen = selectPrinter(job);
    // The picker is not run; its started intent is answered directly with the cached device's id
    // and the Local type ordinal.
    ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
    shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
        .putExtra("selected_device_id", device.getDeviceId()).putExtra("_printer_type", DisplayableDevice.DeviceType.Local.ordinal()));
    // The printer field must show the stored name before Print is tapped, which confirms the
    // result was applied.
    assertEquals("Lab printer", ((TextView) screen.findViewById(R.id.job_printer)).getText().toString());
    screen.findViewById(R.id.job_print).performClick();
    return screen;
  }

  /** The printer has taken the job the screen sent. */
  private static void untilAccepted(Activity screen) throws Exception {
    TextView status = (TextView) screen.findViewById(R.id.job_status);
    // Waits until the status text is exactly 1113; until throws after about 20 s otherwise.
    until(() -> "1113".equals(status.getText().toString()));
  }

  /** The Local history shows the job's end state on the printer and the printer. */
  @Test
  public void ippJobReachesThePrinterAndTheLocalHistoryShowsItsState() throws Exception {
    // the app has numbered jobs before: its own count is not the printer's
    android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("deviceJobId", 500).commit();
    untilPrinterIdle();
    untilAccepted(printTo("127.0.0.1", share(Uri.fromFile(file(".pdf", PDF)))));
    Activity history = Robolectric.buildActivity(JobStatusActivity.class, new Intent(app, JobStatusActivity.class)).setup().get();
    android.app.Fragment local = history.getFragmentManager().findFragmentByTag("_workplace"); // a local user's: the Local history
    View list = local.getView().findViewById(R.id.history_list);
    // Time of the next allowed refresh; starting at 0 makes the first poll refresh at once, then
    // at most once every 500 ms.
    long[] next = {0};
    until(() -> { // the printer prints for 4 s: the user refreshes the list until the job is done
      if (System.currentTimeMillis() > next[0]) {
        local.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        next[0] = System.currentTimeMillis() + 500;
      }
      // Done when the list shows the completed-status string.
      return FragmentsTest.shows(list, app.getString(R.string.SDE_COMPLETED));
    });
    // The same list must also show the printer-name label and the address joined by one space.
    assertTrue(FragmentsTest.shows(list, app.getString(R.string.SDE_PRINTER_NAME) + " 127.0.0.1"));
  }

  /** A PDF another app shares as content, through its provider, reaches the printer's spool whole. */
  @Test
  public void sharedContentReachesThePrinterWhole() throws Exception {
    Robolectric.buildContentProvider(SharedFiles.class).create("viewer.files");
    // The random UUID makes this run's body unique, so only the job sent here can match a spool
    // file.
    String pdf = "%PDF-1.4\n%" + UUID.randomUUID() + "\n" + "0".repeat(3000) + "\n%%EOF\n"; // more than a buffer
    untilPrinterIdle();
    untilAccepted(printTo("127.0.0.1", share(Uri.parse("content://viewer.files/" + file(".pdf", pdf).getName()))));
    boolean whole = false;
    // Every file in the folder named by PRINTER_SPOOL is checked; one whose content ends with the
    // whole body passes, so bytes the printer adds in front do not matter.
    for (File spooled : new File(System.getenv("PRINTER_SPOOL")).listFiles()) {
      whole |= new String(Files.readAllBytes(spooled.toPath())).endsWith(pdf);
    }
    assertTrue(whole);
  }

  /**
   * Accepts one connection and reads until the sender closes it; accept throws
   * SocketTimeoutException once the caller's 20 s timeout runs out.
   */
  private static String receive(ServerSocket port) throws IOException {
    try (Socket socket = port.accept(); InputStream in = socket.getInputStream()) {
      return new String(in.readAllBytes());
    }
  }

  /** E-mail's "All" (the message and its attachment) to a printer without IPP: both reach port 9100. */
  @Test
  public void everyFileOfAnEmailJobReachesPort9100() throws Exception {
    try (ServerSocket port9100 = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.3"))) {
      port9100.setSoTimeout(20000);
      String message = "Subject: Quarterly report\n\nAttached.\n";
      // The .eml file is listed first and the PDF second, the order the two receive calls expect.
      Intent all = new EmailHelper(app).createMultipartPrintIntent(new ArrayList<String>(Arrays.asList(
          file(".eml", message).getPath(), file(".pdf", PDF).getPath())), "ann@example.com");
      printTo("127.0.0.3", all);
      // Each file arrives on its own connection, read one after the other.
      String first = receive(port9100), second = receive(port9100);
      // Each connection must start with the same PJL job header and end with the file's unchanged
      // bytes; the received text is the failure message.
      assertTrue(first, first.startsWith("\u001b%-12345X@PJL JOB") && first.endsWith(message));
      assertTrue(second, second.startsWith("\u001b%-12345X@PJL JOB") && second.endsWith(PDF));
    }
  }

  /** With no default printer, a local printer tapped in the picker becomes the print screen's printer. */
  @Test
  public void localPrinterPickedBecomesThePrinter() throws Exception {
    Activity screen = selectPrinter(share(Uri.fromFile(file(".pdf", PDF))));
    ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
    // The picker is built from the intent the screen started, so its result answers that request.
    Activity picker = Robolectric.buildActivity(SearchDevicesActivity.class, asked.intent).setup().get();
    ListView list = localTab(picker);
    // Waits until discovery lists exactly one printer.
    until(() -> list.getAdapter().getCount() == 1);
    shadowOf(list).performItemClick(0);
    // Forwards the picker's own result code and intent, where printTo builds the result by hand.
    shadowOf(screen).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    assertEquals("Xerox Test Printer", ((TextView) screen.findViewById(R.id.job_printer)).getText().toString());
  }

  /** The printers screen's Local tab: its list of printers. */
  private static ListView localTab(Activity search) {
    android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) search.findViewById(R.id.viewpager);
    // Page 1 of the pager is the Local tab.
    pager.setCurrentItem(1);
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // discovery starts 500 ms after the tab's view
    // FragmentPagerAdapter tags page fragments as android:switcher:<pager id>:<position>, which is
    // how page 1's fragment is found.
    return (ListView) search.getFragmentManager()
        .findFragmentByTag("android:switcher:" + pager.getId() + ":1").getView().findViewById(R.id.printer);
  }

  /** Job 2: the Local tab lists the printer mDNS finds; one added by host name becomes the default and a favourite. */
  @Test
  public void localTabFindsThePrinterAndAddsOneByName() throws Exception {
    Activity search = Robolectric.buildActivity(SearchDevicesActivity.class,
        new Intent(app, SearchDevicesActivity.class).putExtra("select_device_mode", false)).setup().get();
    ListView list = localTab(search);
    until(() -> list.getAdapter().getCount() == 1);
    LocalDevice found = (LocalDevice) list.getAdapter().getItem(0);
    assertEquals("Xerox Test Printer", found.getName());
    // Opens the add-printer dialog from the options menu and reads it back as the latest dialog.
    shadowOf(search).clickMenuItem(R.id.add_local_printer);
    android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    ((android.widget.EditText) dialog.findViewById(R.id.searchIPAddress)).setText("localhost");
    dialog.findViewById(R.id.add_printer_add_button).performClick();
    // The wait ends only when the default printer id equals the discovered device's id, so the
    // printer added as localhost must get that same id.
    until(() -> found.getDeviceId().equals(AppState.getInstance().getUser().getDefaultPrinterId()));
    // The discovered device must also be among the cached local devices.
    assertTrue(new LocalDeviceStore(AppState.getInstance().getCacheHelper()).loadCachedDevices().contains(found));
  }
}
