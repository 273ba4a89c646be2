/*
 * Runs as a bound, in-process service: callers reach it through LocalBinder to submit, cancel and
 * refresh jobs. It hands that work to a PrintMonitor built over a single IPP client. The client
 * answers through the callback methods here. They match each reply to a queued job, free the queue
 * for the next one and broadcast the outcome through StatusCallback.
 */
package com.cymelia.printingmanager;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.valmelix.logger.Logger;
import com.cymelia.ippclient.IPPClient;
import com.cymelia.ippclient.IPPService;
import com.cymelia.ippclient.dataTypes.external.IPPBaseAttributes;
import com.cymelia.ippclient.dataTypes.external.IPPPrintJobInfo;
import com.cymelia.printercapability.supporttype.XeroxPrinterInfo;
import com.cymelia.printingmanager.datatypes.XeroxPrintJob;
import com.cymelia.printingmanager.datatypes.XeroxPrintJobInfo;
import com.cymelia.printingmanager.datatypes.XeroxPrintSettings;

import java.util.ArrayList;

/**
 * Owns the print queue (through PrintMonitor) and the IPP client, and reports job states to
 * PrintingManager's handlers as messages 1108-1122 carrying the job under "XPSCallbackHandler".
 */
public class PrintingService extends Service implements IPPClient.IPPClientCallbacks {

	private static final String TAG = "PrintingService";

	private final IBinder mBinder = new LocalBinder();
	private IPPClient m_IppClient = null;
	private PrintMonitor m_PrintMonitor = null;

	public class LocalBinder extends Binder {
		public PrintingService getService() {
			return PrintingService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The client gets this service as its callback target and is bound before the monitor is
		// built over it.
		m_IppClient = new IPPClient(this);
		m_IppClient.AttachPrintingClient(this);
		m_IppClient.BindService(this);
		m_PrintMonitor = new PrintMonitor(this, m_IppClient);
	}

	@Override
	public void onDestroy() {
		m_IppClient.UnbindService(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public XeroxPrintJobInfo SubmitPrintJob(XeroxPrinterInfo printer, ParcelFileDescriptor fdesc, String jobName,
			String documentFormat, String userId, String documentName, XeroxPrintSettings printSettings) {
		return m_PrintMonitor.SubmitPrintJob(printer, fdesc, jobName, documentName, documentFormat, userId, printSettings);
	}

	public void CancelJob(XeroxPrintJobInfo jobInfo) {
		m_PrintMonitor.CancelPrintJob(jobInfo);
	}

	public void InitiateJobInfoUpdate(XeroxPrintJobInfo jobInfo) {
		m_PrintMonitor.InitiateJobInfoUpdate(jobInfo);
	}

	/**
	 * Sends the status to every handler of PrintingManager.
	 */
	public static void StatusCallback(XeroxPrintJobInfo jobInfo, int status) {
		// A null handler list means nothing is registered, so no message is built.
		ArrayList<Handler> handlers = PrintingManager.GetCallbackHandlers();
		if (handlers == null)
			return;
		// Iterating over a copy keeps a handler that registers or removes itself meanwhile from
		// disturbing the loop. Each handler gets its own Message, because a Message can be sent
		// only once.
		for (Handler handler : new ArrayList<Handler>(handlers)) {
			Message msg = Message.obtain(handler, status);
			Bundle bundle = new Bundle();
			bundle.putParcelable("XPSCallbackHandler", jobInfo);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Reply to a queued Print-Job (found by its tracking code) or to a Get-Job-Attributes.
	 */
	@Override
	public void PrintJobInfoCallback(IPPPrintJobInfo aJobInfo, int aOperation) {
		// The queued job is looked up by tracking code and job id, passing 5 for operation 1000
		// and 8 otherwise. A reply without a tracking code skips the lookup.
		XeroxPrintJob job = null;
		if (aJobInfo != null && aJobInfo.trackingCode != null) {
			job = m_PrintMonitor.getPrintJob(aJobInfo.trackingCode, aJobInfo.JobId, null,
					aOperation == 1000 ? 5 : 8);
		}
		// A queued job whose reply has no job status, outside operation 1000, is resent raw to
		// port 9100 and gets no status message here.
		if (job != null && aJobInfo.JobStatus == null && aOperation != 1000) {
			// the printer took no IPP job: send the job raw to port 9100
			m_PrintMonitor.sendPort9100PrintJob(job);
			// Removing the job and marking it finished lets the monitor move on to the next queued
			// job.
			m_PrintMonitor.removePrintJobFromQueue(job.JobInfo);
			m_PrintMonitor.setCurrentPrintJobFinished();
			return;
		}
		if (job != null) {
			// For a queued job, only submission success or failure is reported, chosen by the
			// operation code.
			StatusCallback(job.JobInfo, aOperation == 1000 ? PrintingManager.JOB_INFO_STATE_SUBMITION_SUCCESSFULL
					: PrintingManager.JOB_FAILED_TO_PRINT);
			m_PrintMonitor.removePrintJobFromQueue(job.JobInfo);
			m_PrintMonitor.setCurrentPrintJobFinished();
			return;
		}
		if (aJobInfo == null)
			return;
		int status = PrintingManager.JOB_FAILED_TO_PRINT;
		// A reply about a job that is not queued is mapped from its IPP job-state. For example,
		// operation 1000 with state "9" reports completed, while state "4" or any other operation
		// falls through as failed.
		if (aOperation == 1000 && aJobInfo.JobStatus != null && aJobInfo.JobStatus.JobState != null) {
			switch (Integer.parseInt(aJobInfo.JobStatus.JobState)) {
			case 3:
				status = PrintingManager.JOB_INFO_STATE_PENDING;
				break;
			case 5:
				status = PrintingManager.JOB_INFO_STATE_PROCESSING;
				break;
			case 7:
				status = PrintingManager.JOB_INFO_STATE_CANCELLED;
				break;
			case 9:
				status = PrintingManager.JOB_INFO_STATE_COMPLETED;
				break;
			}
		}
		// The job info is rebuilt from the reply, since no queued job carries it.
		StatusCallback(new XeroxPrintJobInfo(aJobInfo.trackingCode, aJobInfo.JobName,
				aJobInfo.JobPrinterURI, aJobInfo.JobId), status);
	}

	@Override
	public void CancelPrintJobCallback(int aJobID, int aOperation) {
		// Operation 1000 reports success, 1004 reports not found and anything else reports
		// failure. When the id matches no queued job, an info holding only the id is sent.
		int status = PrintingManager.JOB_CANCELLATION_FAILED;
		if (aOperation == 1000)
			status = PrintingManager.JOB_CANCELLATION_SUCCESSFUL;
		else if (aOperation == 1004)
			status = PrintingManager.JOB_CANCELLATION_NOT_FOUND;
		XeroxPrintJob job = m_PrintMonitor.getPrintJob(aJobID, null, 7);
		StatusCallback(job != null ? job.JobInfo : new XeroxPrintJobInfo(null, null, null, aJobID), status);
	}

	@Override
	public void DeviceInfoCallback(IPPBaseAttributes aAttributes, IPPService.Device aDevice, int aOperation) {
	}

	@Override
	public void ScanJobInfoCallback(IPPPrintJobInfo aJobInfo, int aOperation) {
	}

	@Override
	public void ScanImagesCallback(String aJobID, int aOperation) {
	}

	@Override
	public void CancelScanJobCallback(int aJobID, int aOperation) {
	}

	@Override
	public void ExceptionCallback(String aParams) {
		// Exceptions are only logged; no status message reaches the handlers.
		Logger.e(TAG, aParams);
	}
}
