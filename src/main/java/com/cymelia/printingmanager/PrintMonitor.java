/*
 * Turns print requests into queued jobs and handles their cancel and status requests.
 * SubmitPrintJob fills a XeroxPrintJob and gives it a device job id from a counter kept in shared
 * preferences. It renders the settings into an XCPT header in a StringWriter, stores that writer
 * under the job's random tracking code, and passes job and writer to PrintQueue. Cancel and status
 * calls ask the queue first and fall back to IPP requests to the printer. sendPort9100PrintJob
 * later fetches the stored header to send the job raw.
 */
package com.cymelia.printingmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.valmelix.logger.Logger;
import com.cymelia.ippclient.IPPClient;
import com.cymelia.ippclient.dataTypes.external.IPPCancelRequest;
import com.cymelia.ippclient.dataTypes.external.IPPGetJobInfoSettings;
import com.cymelia.mobileprint.AttributeKey;
import com.cymelia.mobileprint.XcptAttribute;
import com.cymelia.mobileprint.XcptGenerator;
import com.cymelia.printercapability.supporttype.PrinterFeatureSupported;
import com.cymelia.printercapability.supporttype.XeroxPrinterInfo;
import com.cymelia.printingmanager.datatypes.XeroxPrintJob;
import com.cymelia.printingmanager.datatypes.XeroxPrintJobInfo;
import com.cymelia.printingmanager.datatypes.XeroxPrintSettings;

import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PrintMonitor {
    /**
     * getDeviceJobId hands out ids from 1 up to one below this limit, 9999.
     */
    private static int DEVICE_JOB_ID_LIMIT = 10000;
    private Context m_context = null;
    private PrintQueue m_PrintQueue= null;
    private IPPClient m_IppClient = null;
    /**
     * Writer of the most recent submission; sendPort9100PrintJob uses it only when no writer is
     * stored for a job's tracking code.
     */
    private StringWriter m_writer = null;
    /**
     * Wrapped with Collections.synchronizedMap, so each single get, put, remove or clear is
     * synchronized; keys are tracking codes (m_JobId).
     */
    private final Map<String, StringWriter> m_jobWriters = Collections.synchronizedMap(new HashMap<String, StringWriter>());

    public PrintMonitor(Context context,IPPClient ippClient)
    {
        m_context = context;
        m_PrintQueue = new PrintQueue(ippClient);
        m_IppClient = ippClient;
    }
    public XeroxPrintJob getPrintJob(int deviceJobID,String printerAddress,int JobState)
    {
        return m_PrintQueue.getPrintJob(JobState,printerAddress,deviceJobID);
    }
    public XeroxPrintJob getPrintJob(String trackingCode,int deviceJobID,String printerAddress,int JobState)
    {
        return m_PrintQueue.getPrintJob(trackingCode, JobState,printerAddress,deviceJobID);
    }

    public XeroxPrintJobInfo SubmitPrintJob(XeroxPrinterInfo printerInfo, ParcelFileDescriptor documentToPrint, String jobName, String documentName, String documentFormat, String user, XeroxPrintSettings printSettings)
    {
        XeroxPrintJob printJob = new XeroxPrintJob();
        printJob.JobName = jobName;
        printJob.DocumentName = documentName;
        printJob.UserId = user;
        printJob.printerInfo = printerInfo;
        printJob.documentToPrint = documentToPrint;
        printJob.printSettings = printSettings;
        printJob.DocumentFormat = documentFormat;
        printJob.deviceJobId = getDeviceJobId();

        List<XcptAttribute> attrList = printSettings.getAttrList();
        PrinterFeatureSupported featureSupported = new PrinterFeatureSupported();
        //Remove page oreintation attribute, if printer does not support page orientation.
        if(!featureSupported.xcptOrientationSupported(printerInfo.ModelNumber)){
	        removeXCPTAttribute(attrList,AttributeKey.PageOrientation);
        }

        // A new writer is made for each submission and kept by tracking code, so
        // sendPort9100PrintJob sends the header of the job being sent.
        m_writer = new StringWriter();
        XcptGenerator gen = new XcptGenerator(m_writer);
        gen.generate(attrList);
        
        if(m_writer != null)
        {
            Logger.i("XeroxPrintService", m_writer.toString());

        }

        //get a GUID
        XeroxPrintJobInfo printJobInfo = new XeroxPrintJobInfo();
        printJobInfo.m_JobName = printJob.JobName;
        // The random UUID is both the job id reported to callers and the tracking code that keys
        // the stored writer.
        printJobInfo.m_JobId = UUID.randomUUID().toString();
        printJobInfo.mPrinterAddress = printerInfo.PrinterAddress;
        printJobInfo.mDeviceJobId = printJob.deviceJobId;
        printJob.JobInfo = printJobInfo;
        printJob.trackingCode = printJobInfo.m_JobId;
        m_jobWriters.put(printJob.trackingCode, m_writer);

        return m_PrintQueue.SubmitPrintJob(printJob,m_writer);
    }

	public void removePrintJobFromQueue(XeroxPrintJobInfo JobInfo)
	{
		// Removes the job from the queue and forgets its header writer; the writer is dropped even
		// when there is no queue.
		if(m_PrintQueue != null)
		{
			this.m_PrintQueue.RemoveJob(JobInfo);
		}
		if(JobInfo != null)
		{
			m_jobWriters.remove(JobInfo.m_JobId);
		}
	}

    /**
     * Removes only the first attribute of the given type; if none matches, i ends equal to the
     * size and the list is unchanged.
     */
    private void removeXCPTAttribute(List<XcptAttribute> attrList,AttributeKey attributeKey){
        int i;
        for(i = 0;i<attrList.size();i++){
            if( attrList.get(i).attributeType== attributeKey ) break;
        }
        if(i < attrList.size()){
            attrList.remove(i);
        }
    }

    /**
     * Reads the stored counter (1 if absent), resets it to 1 once it reaches the limit, stores the
     * next value and returns the current one. A stored 9999 returns 9999 and stores 10000; the
     * next call finds 10000, returns 1 and stores 2. commit writes synchronously.
     */
    private int getDeviceJobId() {
        int deviceJobId = 1;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
        deviceJobId = prefs.getInt("deviceJobId", 1);
        if (deviceJobId >= DEVICE_JOB_ID_LIMIT) {
            deviceJobId = 1;
        }

        prefs.edit().putInt("deviceJobId", deviceJobId+1).commit();

        return deviceJobId;
    }

	public void CancelPrintJob(XeroxPrintJobInfo JobInfo) {
		XeroxPrintJob queued = this.m_PrintQueue.GetJobInfo(JobInfo);
		// the state before the queue marks the job cancelled
		int state = (queued != null) ? queued.JobState : 0;
		// If the queue does not return the job, an IPP cancel goes to the printer with the id and
		// address in JobInfo. Otherwise the saved state decides: 5 sends an IPP cancel for the
		// queued job's device id, 3 removes the job and its writer and reports status 1120, and
		// any other state does nothing more.
		XeroxPrintJob printjob = this.m_PrintQueue.CancelPrintJob(JobInfo);

		if (printjob == null) 
		{
			// send the cancel request to the printer
			IPPCancelRequest cancelReq = new IPPCancelRequest();
			cancelReq.JobId = JobInfo.mDeviceJobId;
			cancelReq.RequestingUserName = null;

			// Without an IPP client the cancel request is skipped.
			if(this.m_IppClient != null)
			{
				this.m_IppClient.CancelPrintJob(JobInfo.mPrinterAddress,cancelReq);
			}
		} 
		else if (state == 5) // processing
		{
			// send the cancel request to the printer
			IPPCancelRequest cancelReq = new IPPCancelRequest();
			cancelReq.JobId = printjob.deviceJobId;
			cancelReq.RequestingUserName = null;

			if(this.m_IppClient != null)
			{
				this.m_IppClient.CancelPrintJob(
						printjob.printerInfo.PrinterAddress, cancelReq);
			}
		} 
		else if (state == 3) // pending
		{
			removePrintJobFromQueue(JobInfo);
			PrintingService.StatusCallback(JobInfo,1120);
		}
	}

	public void InitiateJobInfoUpdate(XeroxPrintJobInfo JobInfo)
	{
		XeroxPrintJob printjob = this.m_PrintQueue.GetJobInfo(JobInfo);
		// Known jobs are answered at once with the queue's state; unknown ones trigger a printer
		// query whose settings carry JobInfo's m_JobId as trackingCode. A null JobInfo does
		// nothing beyond the queue lookup.
		if(printjob != null)
		{
			//
			// This state query is comming from our internal queue
			//
			PrintingService.StatusCallback(JobInfo, printjob.JobState);
		}
		else if(JobInfo != null)
		{
			//
			// This job state query is comming from someone else 
			// that wants information for jobs we do not know about
			// Therefore we must go off and get that information 
			// from the printer.
			//
			
			// request the job status from the printer
			IPPGetJobInfoSettings infoSettings = new IPPGetJobInfoSettings();
			infoSettings.JobId = JobInfo.mDeviceJobId;
			infoSettings.RequestingUserName = null;
			infoSettings.trackingCode = JobInfo.m_JobId;

			this.m_IppClient.GetPrintJobInfo(JobInfo.mPrinterAddress, infoSettings);
		}
	}
	
	public XeroxPrintJob GetJobInfo(XeroxPrintJobInfo JobInfo)
	{
		return this.m_PrintQueue.GetJobInfo(JobInfo);
	}
	
	protected void sendPort9100PrintJob(XeroxPrintJob printJob) {
		// The writer stored at submission supplies this job's header; the fallback to m_writer
		// gives the header of the latest submission instead.
		StringWriter writer = m_jobWriters.get(printJob.trackingCode);
		if (writer == null) {
			writer = m_writer;
		}
		new PrintJobPort9100(m_context, printJob.printerInfo.PrinterAddress,
				printJob, writer, new PrintJobPort9100.Callback() {
					@Override
					public void setPrintStatus(XeroxPrintJob printJob,
							boolean status) {
						// The outcome is reported through PrintingService.StatusCallback as 1111
						// on success and 1114 on failure.
						if (status == true) {
							PrintingService.StatusCallback(printJob.JobInfo,
									1111);
						} else {
							PrintingService.StatusCallback(printJob.JobInfo,
									1114);
						}
					}

				}).execute();

	}
    
    public void setCurrentPrintJobFinished()
    {
    	if(m_PrintQueue != null)
    	{
    		m_PrintQueue.setCurrentJobFinished();
    	}
    }
    
    /**
     * Empties the queue and drops every stored header writer; m_writer itself is kept.
     */
    public void clearPrintQueue()
    {
    	if(m_PrintQueue != null)
    	{
    		m_PrintQueue.clearPrintQueue();
    	}
    	m_jobWriters.clear();
    }
    
}
