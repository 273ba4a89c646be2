/*
 * Collects a document and a printer, then routes the print by the printer's type. onCreate and
 * onNewIntent call readJob, which fills either files with paths or job and jobParts, and sets
 * jobName. loadPrinter sets printerId, printerType and printer from the local store or the
 * favorites cache; on a cache miss it starts a service fetch that answers in onPrinterRetrieved.
 * Printing runs through askPasscodeThenPrint and then print, which picks printLocal,
 * JobManager.uploadAndPrint or JobManager2 by type. Upload callbacks and local queue messages
 * update the status view through showStatus.
 */
package com.cymelia.mobileprint;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valmelix.FPIntent;
import com.valmelix.FPReflect;
import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.PathWrapper;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.FavoritesDeviceManager;
import com.cymelia.mobileprint.manager.JobManager;
import com.cymelia.mobileprint.manager.JobManager2;
import com.cymelia.mobileprint.manager.LocalDeviceStore;
import com.cymelia.mobileprint.manager.PrintActions;
import com.cymelia.mobileprint.manager.PrintedJobStore;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.jobs.Job;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;
import com.cymelia.mobileprint.models.user.CloudPrintUser;
import com.cymelia.printercapability.supporttype.XeroxPrinterInfo;
import com.cymelia.printingmanager.PrintingManager;
import com.cymelia.printingmanager.datatypes.XeroxPrintJobInfo;
import com.cymelia.printingmanager.datatypes.XeroxPrintSettings;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import controls.SecurePrintDialog;

/**
 * The print screen, and the target of files other apps share or view. Shows the document(s) and
 * the printer (another one is chosen through SearchDevicesActivity in select mode), the options
 * the printer allows, a preview where the cloud offers it, and prints: to a local printer through
 * PrintingManager, to a cloud printer through JobManager2, to a public print site through
 * JobManager.
 * Extras: "_new_job" (path), "_new_job_name", "_new_job_size"; "_new_multipart_job" (paths);
 * "_job_id" + "_job_parts" (an uploaded job and its parts).
 */
public class PrintJobActivity extends BasicActivity implements View.OnClickListener, UploadCallback,
		PrintJobListener, JobCallback, PrinterRetrievalListener {

	/** SimplyPrint prints here; OpenInNativeApplication hands the file to the app that opens it. */
	public enum PrintJobMode {
		SimplyPrint, OpenInNativeApplication
	}

	public static String TAG = FPReflect.getSimpleName(PrintJobActivity.class);

	/**
	 * Paths of a new document; readJob clears the list for each intent, and it stays empty when
	 * the screen shows an uploaded job.
	 */
	private ArrayList<String> files = new ArrayList<String>();
	private String jobName;
	/**
	 * Set by readJob from the _job_id extra; job is null when no stored job has that id.
	 */
	private Job job;
	private ArrayList<String> jobParts;
	/**
	 * printer can stay null while printerId and printerType are set, for example while a device is
	 * still being fetched; showPrinter then shows the raw id.
	 */
	private DisplayableDevice printer;
	private DisplayableDevice.DeviceType printerType;
	private String printerId;
	/**
	 * Passed to every PrintActions.handlePrintRequest call; no code here changes it from
	 * SimplyPrint.
	 */
	private PrintJobMode printJobMode = PrintJobMode.SimplyPrint;
	/**
	 * Queue job ids returned by SubmitPrintJob; localHandler ignores any message whose job id is
	 * not in this list.
	 */
	private List<String> localJobIds = new ArrayList<String>();
	/**
	 * The last upload id reported by onUploadProgress, passed on by onCallFailed; it is null when
	 * a failure comes before any progress.
	 */
	private String uploadId;

	/** Status messages of the local print queue for the jobs this screen sent. */
	private final Handler localHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The job info travels in the message data under this key; a message without it, or
			// one for an unlisted job, is dropped.
			XeroxPrintJobInfo info = msg.getData().getParcelable("XPSCallbackHandler");
			if (info == null || !localJobIds.contains(info.m_JobId)) {
				return;
			}
			// msg.what is the queue state: a successful submission stores the job, and every other
			// state only updates the stored row's status.
			if (msg.what == PrintingManager.JOB_INFO_STATE_SUBMITION_SUCCESSFULL) {
				// the printer took the job: keep its own job id, which the history asks it about
				new PrintedJobStore(getDbHelper()).storePrintedJob(info, _appState.getUserName(), String.valueOf(msg.what));
			} else {
				PrintedJobStore.updatePrintedJobStatus(getDbHelper(), info.m_JobId, String.valueOf(msg.what));
			}
			// The status view shows the numeric state code as text.
			showStatus(String.valueOf(msg.what));
		}
	};

	@Override
	protected int getChildLayout() {
		return R.layout.print_job;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Without a key, the activity is created with no saved state and finishes at once, so
		// nothing below runs.
		boolean allowed = LockSmithWrapper.ensureKeyOrBlock(this);
		super.onCreate(allowed ? savedInstanceState : null);
		if (!allowed) {
			finish();
			return;
		}
		try {
			// exitScope runs in the finally block on every path, including when the scope is
			// refused and the activity finishes.
			if (KeyManager.enterScope(this, true)) {
				LockSmithWrapper.invokeApplicationOnCreate();
				getActionBar().setTitle(R.string.SDE_PRINT_JOB1);
				findViewById(R.id.job_printer).setOnClickListener(this);
				findViewById(R.id.job_print).setOnClickListener(this);
				findViewById(R.id.job_preview).setOnClickListener(this);
				CloudPrintUser user = _appState.getUserInfo();
				// The default printer is loaded before readJob, so the printer row is filled even
				// when the intent names no printer.
				if (user != null && user.getDefaultPrinterId() != null) {
					loadPrinter(user.getDefaultPrinterId(), user.getLastPrinterType());
				}
				readJob(getIntent());
			} else {
				finish();
			}
		} finally {
			KeyManager.exitScope();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the intent just read.
		setIntent(intent);
		readJob(intent);
	}

	@Override
	protected void onDestroy() {
		// The handler was registered in printLocal; removing it stops queue messages from reaching
		// a destroyed screen.
		PrintingManager printing = _appState.getPrintingManager();
		if (printing != null) {
			printing.RemoveCallbackHandler(localHandler);
		}
		super.onDestroy();
	}

	/** The document(s) from the intent: a shared or viewed file, a new job, or an uploaded job. */
	private void readJob(Intent intent) {
		// Every source is reset first, so one intent never keeps files or a job from the previous
		// one; at most one branch below applies, in this order.
		files.clear();
		job = null;
		jobParts = null;
		jobName = intent.getStringExtra("_new_job_name");
		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
			// If no file can be built from the intent, files stays empty.
			PathWrapper file = new IntentFileReader(this, intent).buildTransformer();
			if (file != null) {
				files.add(file.getAbsolutePath());
			}
		} else if (intent.hasExtra("_new_job")) {
			files.add(intent.getStringExtra("_new_job"));
		} else if (intent.hasExtra("_new_multipart_job")) {
			files.addAll((ArrayList<String>) intent.getSerializableExtra("_new_multipart_job"));
		} else if (intent.hasExtra("_job_id")) {
			// job is null when no stored job matches the id, and then no name is taken from it.
			job = JobManager2.getJobById(getDbHelper(), intent.getIntExtra("_job_id", -1));
			jobParts = (ArrayList<String>) intent.getSerializableExtra("_job_parts");
			if (job != null && jobName == null) {
				jobName = job.getName();
			}
		}
		// The fallback name is the first file's name, so /sdcard/a/report.pdf gives report.pdf;
		// with neither an extra nor a file, jobName stays null.
		if (jobName == null && !files.isEmpty()) {
			jobName = new PathWrapper(files.get(0)).getName();
		}
		((TextView) findViewById(R.id.job_document)).setText(jobName);
		// Preview is offered only for an uploaded job whose user has preview enabled.
		CloudPrintUser user = _appState.getUserInfo();
		findViewById(R.id.job_preview).setVisibility(
				job != null && user != null && user.isPreviewEnabled() ? View.VISIBLE : View.GONE);
	}

	/** The printer of the given id and type: a cached cloud or local printer, or a print site. */
	private void loadPrinter(String id, DisplayableDevice.DeviceType type) {
		// printer is reset, so a lookup miss never leaves the previous device shown under the new
		// id.
		printerId = id;
		printerType = type;
		printer = null;
		// Local printers come only from the local store, and a miss there is not fetched again.
		if (type == DisplayableDevice.DeviceType.Local) {
			printer = LocalDeviceStore.getDeviceById3(getDbHelper(), id);
		} else if (type == DisplayableDevice.DeviceType.Device || type == DisplayableDevice.DeviceType.XPRSite) {
			// A cache miss starts a fetch that calls onPrinterRetrieved later. Any other type,
			// such as a public print site, keeps printer null and is shown by its id.
			printer = FavoritesDeviceManager.getDeviceById2(getDbHelper(), id);
			if (printer == null) {
				new FavoritesDeviceManager(_appState.getRestService(), getDbHelper()).getPrinterById(id, this);
			}
		}
		showPrinter();
	}

	/** The printer's name and the options its capabilities allow. */
	private void showPrinter() {
		TextView name = (TextView) findViewById(R.id.job_printer);
		if (printer != null) {
			name.setText(printer.getDeviceName());
		} else if (printerId != null) {
			name.setText(printerId);
		}
		// With printer null, every option and the media list are hidden, which also makes
		// checked() return false for each option.
		boolean device = printer != null;
		findViewById(R.id.job_color).setVisibility(device && printer.isColor() ? View.VISIBLE : View.GONE);
		findViewById(R.id.job_duplex).setVisibility(device && printer.isDuplexSupport() ? View.VISIBLE : View.GONE);
		findViewById(R.id.job_staple).setVisibility(device && printer.isStapleSupport() ? View.VISIBLE : View.GONE);
		List<String> media = new ArrayList<String>();
		if (device && printer.getMediaList() != null) {
			// The spinner lists MediaEntry names, and mediaSize later sends the selected name.
			for (MediaEntry entry : printer.getMediaList()) {
				media.add(entry.getName());
			}
		}
		Spinner mediaSpinner = (Spinner) findViewById(R.id.job_media);
		mediaSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, media));
		mediaSpinner.setVisibility(media.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.job_printer) {
			// select_device_mode opens the search screen as a picker, and its result arrives in
			// onActivityResult under request code 114.
			Intent intent = new FPIntent().setClassName(this, getPackageName() + ".SearchDevicesActivity");
			intent.putExtra("select_device_mode", true);
			// the picker shows the job it picks a printer for
			if (job != null) {
				intent.putExtra("_job_id", job.get_id());
				intent.putExtra("_job_parts", jobParts);
			} else if (!files.isEmpty()) {
				intent.putExtra("_new_job", files.get(0));
				intent.putExtra("_new_job_name", jobName);
			}
			LockSmithWrapper.startActivityForResultCompat(this, intent, 114);
		} else if (v.getId() == R.id.job_preview) {
			// The button is visible only when readJob found a job; the first part is previewed.
			String part = jobParts.get(0);
			PrintActions.handlePrintRequest(this, JobManager2.getJobPartFileName(getDbHelper(), part), part, true,
					printJobMode);
		} else if (v.getId() == R.id.job_print) {
			// The path is the uploaded job's first part or the first new file, and it is null when
			// there is neither.
			String path = job != null ? JobManager2.getJobPartFileName(getDbHelper(), jobParts.get(0))
					: (files.isEmpty() ? null : files.get(0));
			// A printer id is required first, and printing goes on only when handlePrintRequest
			// returns true.
			if (printerId == null) {
				AppServices.showMessage(this, R.string.SDE_SELECT_PRINTER);
			} else if (PrintActions.handlePrintRequest(this, path, jobName, false, printJobMode)) {
				askPasscodeThenPrint();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with code 114 or 131 carry the device id and a type ordinal; _printer_type 0
		// maps to the first DeviceType constant, which is also the default when the extra is
		// missing.
		if ((requestCode == 114 || requestCode == 131) && resultCode == RESULT_OK && data != null
				&& data.hasExtra("selected_device_id")) {
			loadPrinter(data.getStringExtra("selected_device_id"),
					DisplayableDevice.DeviceType.values()[data.getIntExtra("_printer_type", 0)]);
		} else if (requestCode == 135 && resultCode == RESULT_OK) {
			askPasscodeThenPrint();
		}
	}

	/** A printer that requires secure print asks for the code first. */
	private void askPasscodeThenPrint() {
		// With printer null no capabilities are known, so the job is sent without a code.
		if (printer == null || !printer.isSecurePrintRequired()) {
			print(null);
			return;
		}
		final SecurePrintDialog dialog = new SecurePrintDialog(this, printer.getSecurePrintMode(),
				printer.getSecurePrintMinLength(), printer.getSecurePrintMaxLength(), false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// The dialog uses the device's mode and length limits; a dismissal that leaves
				// getPasscode null sends nothing.
				if (dialog.getPasscode() != null) {
					print(dialog.getPasscode());
				}
			}
		});
		dialog.show();
	}

	private boolean checked(int id) {
		View view = findViewById(id);
		// A hidden option counts as off even if its box is still checked from an earlier printer.
		return view.getVisibility() == View.VISIBLE && ((CheckBox) view).isChecked();
	}

	private int copies() {
		String text = ((EditText) findViewById(R.id.job_copies)).getText().toString();
		// Empty text means 1 copy; any other text is parsed as an integer, so "3" gives 3, and
		// non-digit text throws NumberFormatException.
		return text.length() == 0 ? 1 : Integer.parseInt(text);
	}

	private List<PageRange2> pages() {
		List<PageRange2> pages = new ArrayList<PageRange2>();
		String from = ((EditText) findViewById(R.id.job_page_from)).getText().toString();
		String to = ((EditText) findViewById(R.id.job_page_to)).getText().toString();
		// At most one range is built: an empty "from" gives no range, "from" 5 with an empty "to"
		// gives 5 to 5, and 5 and 9 give 5 to 9.
		if (from.length() > 0) {
			PageRange2 range = new PageRange2();
			range.setFromPage(from);
			range.setToPage(to.length() > 0 ? to : from);
			pages.add(range);
		}
		return pages;
	}

	private String mediaSize() {
		Object media = ((Spinner) findViewById(R.id.job_media)).getSelectedItem();
		// The selection is null when the spinner has no items, that is, when the printer has no
		// media list.
		return media == null ? null : media.toString();
	}

	private void print(String securePin) {
		Logger.i(TAG, "print " + jobName + " to " + printerType + " " + printerId);
		// Any type other than Local or PublicPrintSite goes to the cloud service.
		if (printerType == DisplayableDevice.DeviceType.Local) {
			printLocal((LocalDevice) printer);
		} else if (printerType == DisplayableDevice.DeviceType.PublicPrintSite) {
			List<DocumentInfo> items = new ArrayList<DocumentInfo>();
			// A print site receives only the copy count as a document property.
			items.add(new DocumentInfo("Copies", String.valueOf(copies())));
			String path = job != null ? JobManager2.getJobPartFileName(getDbHelper(), jobParts.get(0)) : files.get(0);
			JobManager.create(_appState).uploadAndPrint(_appState.getRestService(),
					new PathWrapper(path), jobName, items, printerId, new Date(), true, jobName, this,
					this, getDbHelper());
		} else {
			// The cloud takes duplex as a number: 2 when the box is checked, 1 otherwise.
			int duplex = checked(R.id.job_duplex) ? 2 : 1;
			JobManager2 jobs = new JobManager2(_appState.getRestService(), getDbHelper());
			// An uploaded job is printed by its id and parts, while new files are all uploaded
			// first. Secure print is requested exactly when a PIN was entered.
			if (job != null) {
				jobs.printJob(job.getJobId(), jobParts, printer, duplex, pages(), checked(R.id.job_staple),
						securePin != null, copies(), mediaSize(), securePin, this);
			} else {
				List<File> parts = new ArrayList<File>();
				for (String path : files) {
					parts.add(new PathWrapper(path));
				}
				jobs.printMultipleFiles(parts, jobName, printer, duplex, pages(), checked(R.id.job_staple),
						securePin != null, copies(), mediaSize(), securePin, printerType, this, this,
						AppServices.ProgressInfo.UploadAndPrint);
			}
		}
	}

	/** IPP, or port 9100 with the XCPT ticket when the printer has no IPP: PrintQueue decides. */
	private void printLocal(LocalDevice device) {
		// The settings are fixed except for copies, duplex and colour, and each file becomes its
		// own queue job.
		XeroxPrinterInfo info = new XeroxPrinterInfo();
		info.PrinterName = device.getDeviceName();
		info.PrinterAddress = device.getIpAddress();
		info.ResourcePath = device.getResourcePath();
		info.port = device.getPort();
		info.ModelNumber = device.getModelName();
		XeroxPrintSettings settings = new XeroxPrintSettings();
		settings.mCopies = String.valueOf(copies());
		settings.mDuplex = checked(R.id.job_duplex) ? "two-sided-long-edge" : "one-sided";
		settings.mColorMode = checked(R.id.job_color) ? "color" : "monochrome-grayscale";
		settings.mMediaType = "stationery";
		settings.mOrientation = "portrait";
		PrintingManager printing = _appState.getPrintingManager();
		try {
			// The handler is added before submitting, so state messages for the new jobs reach it.
			printing.AddCallbackHandler(localHandler);
			String status = String.valueOf(PrintingManager.JOB_INFO_STATE_PENDING);
			PrintedJobStore store = new PrintedJobStore(getDbHelper());
			for (String path : files) {
				// Each file is opened read-only and submitted with the same name and settings; its
				// queue id is recorded and the job is stored as pending.
				XeroxPrintJobInfo localJob = printing.SubmitPrintJob(info,
						ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY), jobName,
						AppServices.getMimeType(path), _appState.getUserName(), jobName, settings);
				localJobIds.add(localJob.m_JobId);
				store.storePrintedJob(localJob, _appState.getUserName(), status);
			}
			showStatus(status);
		} catch (Exception e) {
			Logger.e(TAG, "local print failed", e);
			AppServices.showMessage(this, R.string.SDE_PRINT_FAILED);
		}
	}

	/** Upload callbacks come from the upload's own thread: views are changed on the UI thread. */
	private void showStatus(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.job_status)).setText(text);
			}
		});
	}

	// cloud and print-site callbacks
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onTaskStart() {
		showPleaseWaitDialog();
	}

	@Override
	public void onTaskFinish() {
		hidePleaseWaitDialog();
	}

	@Override
	public void onCallFailed(CallFailure failure) {
		hidePleaseWaitDialog();
		// The failure is recorded under the last upload id seen, with the current time.
		_appState.onUploadFailed(jobName, uploadId, new Date(), AppServices.ProgressInfo.UploadAndPrint);
		AppServices.showMessage(this, R.string.SDE_PRINT_FAILED);
	}

	@Override
	public void onUploadProgress(String id, String owner, Date created, double progress,
			DisplayableDevice.DeviceType deviceType, AppServices.ProgressInfo progressInfo) {
		// The id is kept for onCallFailed.
		uploadId = id;
		_appState.onProgressUpdated(jobName, id, created, progress, progressInfo);
		final ProgressBar bar = (ProgressBar) findViewById(R.id.job_progress);
		// Progress is a fraction, so 0.42 shows as 42; the cast drops the remainder, so 0.999
		// shows as 99.
		final int percent = (int) (progress * 100);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bar.setVisibility(View.VISIBLE);
				bar.setProgress(percent);
			}
		});
	}

	@Override
	public void onJobStarted(String id, String owner, Date created, DisplayableDevice.DeviceType deviceType,
			AppServices.ProgressInfo progressInfo) {
		showStatus(getString(R.string.SDE_UPLOADING));
	}

	@Override
	public void onJobUpdated(Job job, DisplayableDevice.DeviceType deviceType, AppServices.ProgressInfo progressInfo) {
		// A null job is not passed on.
		if (job != null) {
			_appState.onUploadSuccessful(job, job.getJobParts(), progressInfo);
		}
	}

	@Override
	public void onJobFinished(String id, String owner, Date created, AppServices.ProgressInfo progressInfo) {
		showStatus(getString(R.string.SDE_UPLOAD_SUCCESSFUL));
	}

	@Override
	public void onPrintJobSubmitted(String location) {
		hidePleaseWaitDialog();
		showStatus(location);
		// RESULT_OK tells the caller that the print was submitted; the screen stays open.
		setResult(RESULT_OK);
	}

	/** A print site took the job: JobStatusPoller follows its status. */
	@Override
	public void onSubmitJob(String jobName, String jobUri, final String jobId, String localId) {
		// The result and the app state are updated before polling starts. A jobUri that is not a
		// valid URI is only logged, and no poller starts.
		setResult(RESULT_OK);
		_appState.onSubmitJob(jobName, jobUri, jobId, localId);
		try {
			// The poller runs on its own thread and reports each status through showStatus.
			new Thread(new JobStatusPoller(_appState, jobId, new URI(jobUri),
					new DownloadRequest() {
						@Override
						public void onStatusUpdate(final DownloadRequest.ParsedResult result) {
							showStatus(result.status);
						}
					})).start();
		} catch (Exception e) {
			Logger.e(TAG, "job status", e);
		}
	}

	@Override
	public void onPrinterRetrieved(Device device) {
		// The fetched device replaces printer, and the options are redrawn from its capabilities.
		printer = device;
		showPrinter();
	}
}
