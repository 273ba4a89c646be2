package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.valmelix.host.LockSmithDevice;
import com.valmelix.host.LockSmithHost;
import com.valmelix.host.PassedLicenceCheck;
import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.JobManager;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.user.CloudPrintUser;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** A file another app shares is printed from the print screen, to each kind of printer it offers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PassedLicenceCheck.class)
public class PrintJobTest extends CloudTestBase {

  private MobilePrintApplication app;

  @Before
  public void start() throws Exception {
    LockSmithDevice.newProcess();
    Application process = RuntimeEnvironment.getApplication();
    LockSmithDevice.register(process);
    LockSmithHost.signIn(process);
    app = (MobilePrintApplication) AppStart.createApplication();
    HttpRequestExecutor.setCertValidationEnabled(false); // the stand-in's own certificate
    CloudPrintUser user = new CloudPrintUser();
    user.setPrimaryUrl(server.getHostPort());
    user.setTokenId("token");
    app.setUserQuietly(user);
    // a viewer app: the screen prints what another app can open
    ComponentName viewer = new ComponentName("viewer", "viewer.View");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("application/pdf");
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
  }

  @After
  public void stop() throws Exception {
    LockSmithDevice.newProcess();
  }

  /** The screen as a share of a PDF from another app opens it; Select printer is tapped. */
  private Activity shareAndSelectPrinter() throws Exception {
    File file = File.createTempFile("report", ".pdf");
    Files.write(file.toPath(), "%PDF-1.4 test".getBytes());
    Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).setClass(app, PrintJobActivity.class);
    Activity screen = Robolectric.buildActivity(PrintJobActivity.class, send).setup().get();
    screen.findViewById(R.id.job_printer).performClick();
    return screen;
  }

  /** The screen as a share from another app opens it, with the printer chosen in the picker. */
  private Activity share(String printerId, DisplayableDevice.DeviceType type, String printerName) throws Exception {
    return printOn(shareAndSelectPrinter(), printerId, type, printerName);
  }

  /** On the open screen, after Select printer: the printer chosen in the picker, 3 copies, Print. */
  private Activity printOn(Activity screen, String printerId, DisplayableDevice.DeviceType type, String printerName) throws Exception {
    ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(getClass().getPackage().getName() + ".SearchDevicesActivity", picker.intent.getComponent().getClassName());
    shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
        new Intent().putExtra("selected_device_id", printerId).putExtra("_printer_type", type.ordinal()));
    android.widget.TextView printer = (android.widget.TextView) screen.findViewById(R.id.job_printer);
    until(() -> printerName.equals(printer.getText().toString()));
    ((android.widget.EditText) screen.findViewById(R.id.job_copies)).setText("3");
    screen.findViewById(R.id.job_print).performClick();
    return screen;
  }

  /** With no default printer, Select printer opens the picker, which shows the shared file. */
  @Test
  public void selectPrinterOpensThePickerWithTheJob() throws Exception {
    Activity screen = shareAndSelectPrinter();
    Activity picker = Robolectric.buildActivity(SearchDevicesActivity.class,
        shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
    String name = ((android.widget.TextView) screen.findViewById(R.id.job_document)).getText().toString();
    assertEquals(name, ((controls.JobCell) picker.findViewById(R.id.job_info)).getTopText().getText().toString());
  }

  @Test
  public void sharedFileIsUploadedAndPrintedOnTheCloudPrinter() throws Exception {
    server.addDevice(json("{Id:'d1',Name:'Lobby'}"), null);
    Activity screen = share("d1", DisplayableDevice.DeviceType.Device, "Lobby");
    android.widget.TextView status = (android.widget.TextView) screen.findViewById(R.id.job_status);
    until(() -> status.getText().toString().startsWith("Job/prints/"));
    // the upload's notification: Uploading, then Upload successful in its place
    android.app.Notification upload = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0);
    assertEquals(app.getString(R.string.SDE_UPLOAD_SUCCESSFUL), upload.extras.getString(android.app.Notification.EXTRA_TITLE));
    Calls c = new Calls();
    new RetrieveAllJobsTask(cloud, c.as(JobsListener.class)).execute();
    PrintJob job = c.<List<PrintJob>>await("onJobsRetrieved").get(0);
    assertEquals(1, job.getItems().size());
    // the screen's options reach the server in their places; the cloud path has no colour
    JSONObject options = ReflectionHelpers.<List<JSONObject>>getField(server, "prints").get(0).getJSONObject("JobOption");
    assertEquals(3, options.getInt("CopiesPrinted"));
    assertEquals("1", options.getString("DuplexSetting"));
    assertFalse(options.has("ColorSetting"));
  }

  /** A file that fails to upload ends its job: the job made for it is deleted on the server. */
  @Test
  public void jobOfAFileThatFailsToUploadIsDeleted() throws Exception {
    server.addDevice(json("{Id:'d1',Name:'Lobby'}"), null);
    File gone = File.createTempFile("report", ".pdf");
    gone.delete();
    Intent open = new Intent(app, PrintJobActivity.class).putExtra("_new_job_name", "report")
        .putExtra("_new_multipart_job", new java.util.ArrayList<String>(java.util.Arrays.asList(gone.getPath())));
    Activity screen = Robolectric.buildActivity(PrintJobActivity.class, open).setup().get();
    screen.findViewById(R.id.job_printer).performClick();
    printOn(screen, "d1", DisplayableDevice.DeviceType.Device, "Lobby");
    until(() -> app.getString(R.string.SDE_PRINT_FAILED).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    assertTrue(ReflectionHelpers.<java.util.Map<?, ?>>getField(server, "jobs").isEmpty());
  }

  /** Print site p1 on the stand-in, and a cloud user with public print on. */
  private void publicPrintSite() throws Exception {
    server.addPrintSite(json("{ID:'p1',SiteName:'Copy Corner',ProviderId:'prov',Latitude:51.52,Longitude:-0.10,Hours:[],Capabilities:[],Pricing:[]}"));
    String base = server.getBaseUrl();
    new SecurityHelper(app).setPublicPrintUrl(base.substring(0, base.length() - 1));
    app.getUserInfo().setCloudUser();
    app.getUserInfo().setPublicPrintEnabled(true);
  }

  /** The open Public history shows the job sent to a print site and follows it to its end. */
  @Test
  public void sharedFileIsSubmittedToThePrintSite() throws Exception {
    publicPrintSite();
    Activity status = Robolectric.buildActivity(JobStatusActivity.class, new Intent(app, JobStatusActivity.class).putExtra("select_device_mode", false)).setup().get();
    android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) status.findViewById(R.id.viewpager);
    pager.setCurrentItem(2);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    android.widget.ListView list = (android.widget.ListView) status.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":2").getView().findViewById(R.id.public_activity_list);
    Activity screen = share("p1", DisplayableDevice.DeviceType.PublicPrintSite, "p1");
    until(() -> shadowOf(screen).getResultCode() == Activity.RESULT_OK);
    until(() -> java.util.stream.IntStream.range(0, list.getCount())
        .anyMatch(i -> "Ready for pickup".equals(((JobItem) list.getItemAtPosition(i)).getStatusText())));
    Calls c = new Calls();
    JobManager.create(app).getJobHistory(c.as(JobHistoryCallback.class));
    List<JobItem> history = c.await("onJobHistoryRetrieved");
    assertEquals(1, history.size());
    // one row holds the site's job (by its id or its document), polled to its end with its release code
    List<String> ids = java.util.Arrays.asList(history.get(0).getKey(), history.get(0).getRemoteId());
    List<JobItem> rows = java.util.stream.IntStream.range(0, list.getCount()).mapToObj(i -> (JobItem) list.getItemAtPosition(i))
        .filter(j -> ids.contains(j.getKey())).collect(java.util.stream.Collectors.toList());
    assertEquals(1, rows.size());
    assertEquals("Ready for pickup", rows.get(0).getStatusText());
    assertTrue(rows.get(0).hasConfirmationCode());
  }

  /** An uploaded job opened on the print screen and sent to a print site: the screen tells the outcome, no crash. */
  @Test
  public void uploadedJobSentToThePrintSiteDoesNotCrash() throws Exception {
    publicPrintSite();
    cache.CacheDbHelper db = com.cymelia.mobileprint.utils.AppState.getInstance().getCacheHelper();
    com.cymelia.mobileprint.models.jobs.Job job = cache.CacheDbHelper.storeJob(db, new com.cymelia.mobileprint.models.jobs.Job("1234", "job1", "report.pdf", new java.util.Date()));
    com.cymelia.mobileprint.models.jobs.JobPart part = new com.cymelia.mobileprint.models.jobs.JobPart("part1", "report.pdf", "13 Bytes", "pdf");
    part.setJobId(job);
    cache.CacheDbHelper.storeJobPart(db, part);
    Intent open = new Intent(app, PrintJobActivity.class).putExtra("_job_id", job.get_id())
        .putExtra("_job_parts", new java.util.ArrayList<String>(java.util.Arrays.asList("part1")));
    Activity screen = Robolectric.buildActivity(PrintJobActivity.class, open).setup().get();
    screen.findViewById(R.id.job_printer).performClick();
    printOn(screen, "p1", DisplayableDevice.DeviceType.PublicPrintSite, "p1");
    until(() -> app.getString(R.string.SDE_PRINT_FAILED).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
  }
}
