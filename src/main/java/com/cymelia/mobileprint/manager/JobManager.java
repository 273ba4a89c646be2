/*
 * Runs print-job operations against a remote print service: each public method wraps the caller's
 * callbacks in listener adapters, builds a background task around the shared session and starts it
 * on the AsyncTask thread pool. The adapters pass on only the start and failure events whose task
 * type matches the operation. They also turn service results (PrintJob, Receipt, ServiceProfile)
 * into the app's Job, JobItem and JobDetails models. uploadAndPrint gives a submit task to an
 * upload task, while submitJob, getJobHistory and getJobById each run a single task. download is
 * the one synchronous call, and instances come only from the create factory.
 */
package com.cymelia.mobileprint.manager;

import android.content.Context;
import android.os.AsyncTask;

import cache.CacheDbHelper;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.PathWrapper;
import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.mobileprint.DocumentInfo;
import com.cymelia.mobileprint.GetJobByIdListener;
import com.cymelia.mobileprint.GetJobByIdTask;
import com.cymelia.mobileprint.GetJobHistoryTask;
import com.cymelia.mobileprint.JobCallback;
import com.cymelia.mobileprint.JobDetailsCallback;
import com.cymelia.mobileprint.JobHistoryCallback;
import com.cymelia.mobileprint.JobItem;
import com.cymelia.mobileprint.JobTaskType;
import com.cymelia.mobileprint.LoginCallback;
import com.cymelia.mobileprint.PrintJob;
import com.cymelia.mobileprint.PrintJobInfo;
import com.cymelia.mobileprint.PrintJobRequest;
import com.cymelia.mobileprint.PrinterListItem;
import com.cymelia.mobileprint.ProgressListener;
import com.cymelia.mobileprint.Receipt;
import com.cymelia.mobileprint.ReceiptListCallback;
import com.cymelia.mobileprint.RestClient;
import com.cymelia.mobileprint.ServiceError;
import com.cymelia.mobileprint.ServiceProfile;
import com.cymelia.mobileprint.SiteRecord;
import com.cymelia.mobileprint.SubmitJobTask;
import com.cymelia.mobileprint.TaskType;
import com.cymelia.mobileprint.UploadCallback;
import com.cymelia.mobileprint.UploadFileTask;
import com.cymelia.mobileprint.UploadProgressListener;
import com.cymelia.mobileprint.DeviceInfo2;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.DownloadRequest;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.jobs.Job;
import com.cymelia.mobileprint.models.jobs.JobDetails;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;

import xerox.cloudprint.RestService;

public class JobManager extends BaseServiceManager {

	private static final String tag = FPReflect.getSimpleName(JobManager.class);

	/**
	 * Builds the session from application state: the service URL from SiteManager, the application
	 * proxy converted by the base class, a key from SecurityHelper and the logged-in user's token.
	 * The constructor is private, so this factory is the only way to obtain a manager.
	 */
	public static JobManager create(MobilePrintApplication application) {
		SecurityHelper helper = new SecurityHelper(application);

		SiteRecord session = new SiteRecord(
				SiteManager.getServiceUrl((Context) application),
				BaseServiceManager.toProxySettings(application.getProxy()),
				helper.getSecurityKey(),
				application.getUserInfo().getTokenId(),
				"YOUR_APP_ID");

		return new JobManager(session);
	}

	/**
	 * Returns null when service is null, and uploadAndPrint passes that null straight to
	 * UploadFileTask. Otherwise the primary URL and converted proxy go into the constructor, and
	 * the secondary URL, token and debuggable flag are copied into display name, subtitle and
	 * selected.
	 */
	private PrinterListItem buildConfig(RestService service) {
		PrinterListItem config = null;

		if (service != null) {
			DeviceInfo2 proxy = toProxySettings(service.getProxy());

			config = new PrinterListItem(service.getPrimaryUrl(), proxy);
			config.setDisplayName(service.getSecondaryUrl());
			config.setSubtitle(service.getTokenId());
			config.setSelected(service.isDebuggable());
		}

		return config;
	}

	private JobManager(SiteRecord session) {
		super(session);
	}

	/**
	 * Upload-stage events and byte progress are reported to callback, while submit-stage events
	 * and login prompts are reported to jobCallback. Both tasks read the same session held by the
	 * base class.
	 */
	public void uploadAndPrint(RestService service, PathWrapper file, String path, List items, String author, Date createdDate, boolean printable, String title, final UploadCallback callback, final JobCallback jobCallback, final CacheDbHelper dbHelper) {

		// intermediate progress listener
		ProgressListener progressListener = new ProgressListener() {

			@Override
			public void onProgress(PrintJob printJob, Long bytesUploaded, Long totalBytes) {
				// Progress is a fraction, not a percentage: 512 of 2048 bytes gives 0.25. With
				// totalBytes of zero, double division yields NaN or Infinity instead of throwing.
				double percent = (double)bytesUploaded / (double)totalBytes;
				// Every progress report is tagged PublicPrintSite and UploadAndPrint, so the
				// caller can tell these events apart from other transfers.
				callback.onUploadProgress(
							printJob.getId(),
							printJob.getOwner(),
							printJob.getCreatedAt(),
							percent,
							DisplayableDevice.DeviceType.PublicPrintSite,
							AppServices.ProgressInfo.UploadAndPrint);
			}

		};

		// task progress listener
		UploadProgressListener uploadListener = new UploadProgressListener() {

			@Override
			public void onTaskStart(TaskType type) {
				// Only the UploadFile stage is forwarded, so start events of any other task type
				// reported to this listener are dropped.
				if (type == TaskType.UploadFile) {
					callback.onTaskStart();
				}
			}

			@Override
			public void onTaskFailed(TaskType type, ServiceError error) {
				if (type == TaskType.UploadFile) {
					// The service error is wrapped in a CallFailure so the caller gets the same
					// failure type as from the other operations here.
					CallFailure failure = new CallFailure(error);
					callback.onCallFailed(failure);
				}
			}

			@Override
			public void onJobFinished(String jobId, String title, Date createdAt) {
				callback.onJobFinished(
							jobId,
							title,
							createdAt,
							AppServices.ProgressInfo.UploadAndPrint);
			}

			@Override
			public void onJobUpdated(PrintJob job) {
				// The updated job is saved through toJob before the caller is told, so the caller
				// receives the stored Job model rather than the raw PrintJob.
				Job j = toJob(job, dbHelper);

				callback.onJobUpdated(
							j,
							DisplayableDevice.DeviceType.PublicPrintSite,
							AppServices.ProgressInfo.UploadAndPrint);
			}

			@Override
			public void onJobStarted(String jobId, String title, Date createdAt) {
				callback.onJobStarted(
								jobId,
								title,
								createdAt,
								DisplayableDevice.DeviceType.PublicPrintSite,
								AppServices.ProgressInfo.UploadAndPrint);
			}
		};


		UploadFileTask task = new UploadFileTask(buildConfig(service), file, path, progressListener, uploadListener);

		LoginCallback loginCallback = new LoginCallback() {

			@Override
			public void onTaskStart(JobTaskType type) {
				if (type == JobTaskType.SubmitJob) {
					jobCallback.onTaskStart();
				}
			}

			@Override
			public void onTaskFailed(JobTaskType type, ServiceError error) {
				if (type == JobTaskType.SubmitJob) {
					// onTaskFinish is sent before onCallFailed, so the caller can end its busy
					// state before it handles the error.
					jobCallback.onTaskFinish();

					CallFailure failure = new CallFailure(error);
					jobCallback.onCallFailed(failure);
				}
			}

			@Override
			public void onTaskFinish(JobTaskType type) {
				// ignore
			}

			@Override
			public void onLoginSubmitted(String username, String password, String mfaToken, String phone) {
				// In this flow a login request first closes the submit stage with onTaskFinish and
				// then forwards the credentials fields, including the MFA token and phone.
				jobCallback.onTaskFinish();
				jobCallback.onSubmitJob(username, password, mfaToken, phone);
			}

		};

		PrintJobRequest request = null;

		try {
			request = new PrintJobRequest();
			// The document is added with an empty first argument. If building the request throws,
			// the exception is logged and request stays null, and that null is still given to
			// SubmitJobTask.
			request.putDocument("", path, author, items, printable);
		}
		catch (Exception e) {
			Logger.printStackTrace(e);
		}

		SubmitJobTask submitter = new SubmitJobTask(session, request, loginCallback);

		// The submit task is handed to the upload task instead of being started here. Only the
		// upload task runs, and THREAD_POOL_EXECUTOR lets it run alongside other tasks rather than
		// on AsyncTask's serial default.
		task.setTask(submitter);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private Job toJob(PrintJob job, CacheDbHelper dbHelper) {
		// The second argument to saveJob is always null on this path.
		return JobManager2.saveJob(job, null, dbHelper);
	}

	/**
	 * The username and password travel inside the job request built by buildJobRequest, not
	 * through a separate login call.
	 */
	public void submitJob(String username, String password, List<DocumentInfo> items, String author, Date createdAt, boolean printable, String title, final JobCallback callback) {

		LoginCallback loginCallback = new LoginCallback() {

			@Override
			public void onTaskStart(JobTaskType type) {
				if (type == JobTaskType.SubmitJob) {
					callback.onTaskStart();
				}
			}

			@Override
			public void onTaskFailed(JobTaskType type, ServiceError error) {
				if (type == JobTaskType.SubmitJob) {
					callback.onTaskFinish();

					CallFailure failure = new CallFailure(error);
					callback.onCallFailed(failure);
				}
			}

			@Override
			public void onTaskFinish(JobTaskType type) {
				// ignore
			}

			@Override
			public void onLoginSubmitted(String username, String password, String mfaToken, String phone) {
				// Unlike uploadAndPrint, a login request here does not send onTaskFinish before
				// forwarding the credentials.
				callback.onSubmitJob(username, password, mfaToken, phone);
			}

		};

		PrintJobRequest request = null;

		try {
			request = new PrintJobRequest();
			// Any exception is swallowed without logging, which leaves request null for
			// SubmitJobTask.
			request.putPrintJob(buildJobRequest(username, password, items, author, createdAt, printable, title));
		}
		catch (Exception e) {
			// ignore
		}

		SubmitJobTask task = new SubmitJobTask(session, request, loginCallback);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void getJobHistory(final JobHistoryCallback callback) {
		ReceiptListCallback historyCallback = new ReceiptListCallback() {

			@Override
			public void onTaskStart(JobTaskType type) {
				if (type == JobTaskType.GetJobHistory) {
					callback.onTaskStart();
				}
			}

			@Override
			public void onTaskFailed(JobTaskType type, ServiceError error) {
				if (type == JobTaskType.GetJobHistory) {
					CallFailure failure = new CallFailure(error);
					callback.onCallFailed(failure);
				}
			}

			@Override
			public void onReceiptsReceived(List<Receipt> receipts) {
				// Results arriving means the task is over, so onTaskFinish is sent before the
				// converted list is delivered.
				callback.onTaskFinish();

				// toJobSummaries returns null for a null receipt list, so the caller can receive
				// null here.
				List<JobItem> items = toJobSummaries(receipts);
				callback.onJobHistoryRetrieved(items);
			}

			@Override
			public void onTaskFinish(JobTaskType type) {
				if (type == JobTaskType.GetJobHistory) {
					callback.onTaskFinish();
				}
			}

		};

		GetJobHistoryTask task = new GetJobHistoryTask(session, historyCallback);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void getJobById(String jobId, final JobDetailsCallback callback) {
		GetJobByIdListener jobCallback = new GetJobByIdListener() {

			@Override
			public void onTaskStart(JobTaskType type) {
				if (type == JobTaskType.GetJobById) {
					callback.onTaskStart();
				}
			}

			@Override
			public void onTaskFailed(JobTaskType type, ServiceError error) {
				if (type == JobTaskType.GetJobById) {
					callback.onTaskFinish();

					CallFailure failure = new CallFailure(error);
					callback.onCallFailed(failure);
				}
			}

			@Override
			public void onJobReceived(ServiceProfile profile) {
				callback.onTaskFinish();

				// toJobDetails copes with a null profile by returning null, and that null is
				// delivered to the caller.
				JobDetails details = toJobDetails(profile);

				callback.onPublicJobDetailsRetrieved(details);
			}

			@Override
			public void onTaskFinish(JobTaskType type) {
				if (type == JobTaskType.GetJobById) {
					callback.onTaskFinish();
				}
			}

		};

		GetJobByIdTask task = new GetJobByIdTask(session, jobId, jobCallback);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * A null receipt list gives null, and an empty list gives an empty list. A receipt whose
	 * JobItem constructor throws is skipped, so three receipts with one failure give two items.
	 */
	private List<JobItem> toJobSummaries(List<Receipt> receipts) {
		List<JobItem> items = null;

		if (receipts != null) {
			items = new ArrayList<JobItem>();

			for (Receipt receipt : receipts) {
				if (receipts != null) {
					try {
						JobItem item = new JobItem(receipt);
						items.add(item);
					}
					catch (Exception e) {
						// ignore
					}
				}
			}

		}

		return items;
	}

	/**
	 * Each JobDetails field is copied from one ServiceProfile getter, following the pairings below
	 * exactly. Keep them as they are, because the details screen reads these fields.
	 */
	private JobDetails toJobDetails(ServiceProfile profile) {
		JobDetails details = null;

		if (profile != null) {
			details = new JobDetails();
			details.setId(profile.getName());
			details.setImageUrl(profile.getLogoUrl());
			details.setLocation(profile.getRegion());
			details.setOwner(profile.getPhone());
			details.setPrinter(profile.getEmail());
			details.setSubmitted(profile.getExpiryDate());
			details.setPaid(profile.getEnabled());
			details.setUrgent(profile.getVisible());
			details.setDueDate(profile.getCreatedDate());
			details.setTitle(profile.getDescription());
			details.setFormat(profile.getWebsite());
			details.setCompleted(profile.getLastSync());
			details.setNote(profile.getAddress());
			details.setColorMode(profile.getLogoName());
			details.setDuplex(profile.getActive());
			details.setCollated(profile.getPrimary());
			details.setPaperSize(profile.getToken());
			details.setSides(profile.getSecret());
		}

		return details;
	}

	/**
	 * username is stored as author, password as subject, and the author argument as owner. Items,
	 * date, printable flag and title are copied as given.
	 */
	private PrintJobInfo buildJobRequest(String username, String password, List<DocumentInfo> items, String author, Date createdAt, boolean printable, String title) {
		PrintJobInfo request = new PrintJobInfo();
		request.setAuthor(username);
		request.setSubject(password);
		request.setItems(items);
		request.setCreatedDate(createdAt);
		request.setPrintable(printable);
		request.setOwner(author);
		request.setTitle(title);
		return request;
	}

	/**
	 * This runs on the calling thread rather than through an AsyncTask, so it blocks until
	 * RestClient.getJob returns. It uses a fresh client built on the shared session for each call.
	 */
	public HttpResponse download(String title, URI uri, DownloadRequest request) {
		RestClient client = new RestClient(session);
		return client.getJob(uri);
	}

}
