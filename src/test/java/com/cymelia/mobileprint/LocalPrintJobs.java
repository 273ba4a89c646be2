package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.valmelix.host.LockSmithDevice;
import com.valmelix.host.LockSmithHost;
import com.valmelix.host.PassedLicenceCheck;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo;
import com.cymelia.mobileprint.manager.LocalDeviceStore;
import com.cymelia.mobileprint.manager.PrintedJobStore;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.jobs.PrintedJob;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;
import com.cymelia.mobileprint.utils.AppState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * A file another app shares, printed from the print screen to a local printer: the IPP stand-in
 * and a port-9100 listener. Run by PrinterNetworkJobsTest inside the printer namespace.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PassedLicenceCheck.class)
public class LocalPrintJobs {

  private Application app;

  @Before
  public void start() throws Exception {
    LockSmithDevice.newProcess();
    ReflectionHelpers.setStaticField(AppState.class, "instance", null);
    Application process = RuntimeEnvironment.getApplication();
    LockSmithDevice.register(process);
    LockSmithHost.signIn(process);
    app = AppStart.createApplication();
    ComponentName viewer = new ComponentName("viewer", "viewer.View");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("application/pdf");
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    for (Context context : new Context[] {process, app}) {
      shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
          ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
              ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
  }

  @After
  public void stop() throws Exception {
    LockSmithDevice.newProcess();
  }

  private static void until(BooleanSupplier done) throws Exception {
    for (int i = 0; !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (i > 2000) throw new AssertionError("timed out");
      Thread.sleep(10);
    }
  }

  /** Shares a PDF to the screen, picks the local printer at the address, and prints. */
  private Activity printTo(String address) throws Exception {
    XeroxPrinterInfo info = new XeroxPrinterInfo();
    info.PrinterName = "Lab printer";
    info.PrinterAddress = address;
    info.ResourcePath = "/ipp/print";
    LocalDevice device = new LocalDevice(info);
    new LocalDeviceStore(AppState.getInstance().getCacheHelper()).storeCachedDevice(device);
    File file = File.createTempFile("report", ".pdf");
    Files.write(file.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
    Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).setClass(app, PrintJobActivity.class);
    Activity screen = Robolectric.buildActivity(PrintJobActivity.class, send).setup().get();
    screen.findViewById(R.id.job_printer).performClick();
    ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
    shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
        .putExtra("selected_device_id", device.getDeviceId()).putExtra("_printer_type", DisplayableDevice.DeviceType.Local.ordinal()));
    assertEquals("Lab printer", ((TextView) screen.findViewById(R.id.job_printer)).getText().toString());
    screen.findViewById(R.id.job_print).performClick();
    return screen;
  }

  @Test
  public void ippJobReachesThePrinterAndTheLocalHistoryShowsItsState() throws Exception {
    Activity screen = printTo("127.0.0.1");
    TextView status = (TextView) screen.findViewById(R.id.job_status);
    until(() -> "1113".equals(status.getText().toString())); // accepted by the printer
    String name = ((TextView) screen.findViewById(R.id.job_document)).getText().toString();
    String recorded = null;
    for (PrintedJob job : new PrintedJobStore(AppState.getInstance().getCacheHelper()).loadAllPrintedJobs()) {
      if (name.equals(job.getName())) recorded = job.getStatus();
    }
    assertEquals("1113", recorded);
  }

  @Test
  public void rawJobReachesPort9100() throws Exception {
    try (ServerSocket port9100 = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.3"))) {
      printTo("127.0.0.3");
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      try (Socket socket = port9100.accept(); InputStream in = socket.getInputStream()) {
        in.transferTo(received);
      }
      String data = received.toString();
      assertTrue(data, data.startsWith("\u001b%-12345X@PJL JOB") && data.endsWith("%PDF-1.4\n%%EOF\n"));
    }
  }

  /** Job 2: the Local tab lists the printer mDNS finds; one added by host name becomes the default and a favourite. */
  @Test
  public void localTabFindsThePrinterAndAddsOneByName() throws Exception {
    Activity search = Robolectric.buildActivity(SearchDevicesActivity.class,
        new Intent(app, SearchDevicesActivity.class).putExtra("select_device_mode", false)).setup().get();
    android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) search.findViewById(R.id.viewpager);
    pager.setCurrentItem(1);
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // discovery starts 500 ms after the tab's view
    android.widget.ListView list = (android.widget.ListView) search.getFragmentManager()
        .findFragmentByTag("android:switcher:" + pager.getId() + ":1").getView().findViewById(R.id.printer);
    until(() -> list.getAdapter().getCount() == 1);
    LocalDevice found = (LocalDevice) list.getAdapter().getItem(0);
    assertEquals("Xerox Test Printer", found.getName());
    shadowOf(search).clickMenuItem(R.id.add_local_printer);
    android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    ((android.widget.EditText) dialog.findViewById(R.id.searchIPAddress)).setText("localhost");
    dialog.findViewById(R.id.add_printer_add_button).performClick();
    until(() -> found.getDeviceId().equals(AppState.getInstance().getUser().getDefaultPrinterId()));
    assertTrue(new LocalDeviceStore(AppState.getInstance().getCacheHelper()).loadCachedDevices2().contains(found));
  }
}
