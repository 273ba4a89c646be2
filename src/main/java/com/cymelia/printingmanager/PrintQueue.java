package com.cymelia.printingmanager;

import android.text.TextUtils;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.FileDescriptorInputStream;
import com.cymelia.ippclient.IPPClient;
import com.cymelia.ippclient.dataTypes.external.IPPMedia;
import com.cymelia.ippclient.dataTypes.external.IPPMediaSize;
import com.cymelia.ippclient.dataTypes.external.IPPPrintSettings;
import com.cymelia.printercapability.supporttype.DeviceMediaSize;
import com.cymelia.printercapability.supporttype.PrinterFeatureSupported;
import com.cymelia.printingmanager.datatypes.XeroxPrintJob;
import com.cymelia.printingmanager.datatypes.XeroxPrintJobInfo;
import com.cymelia.printingmanager.datatypes.XeroxPrintSettings;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Provides a print queue with IPP Print functionality
 * 
 */
public class PrintQueue
{
    /**
     * Tag used on every log line from this class.
     */
    private static final String PRINT_QUEUE = FPReflect.getSimpleName(PrintQueue.class);

    // a print queue containing jobs that should be printed
    private List<QueuedJob> m_PrintQueue = null;
    // Runnable for sending print jobs
    private JobSender mPrintJobRunnable;
    // ipp client used to send the jobs
    private IPPClient mIppClient;
    // lock for print queue
    private Object PrintQueueLock = new Object();

    /**
     * 
     * @param ippClient
     *            IPP client used to send the queued jobs
     */
    public PrintQueue (IPPClient ippClient)
    {
        Logger.i(PRINT_QUEUE, "Constructor");
        // The queue starts empty. If mIppClient is null, sendIPPPrintJob still builds the settings
        // but sends nothing.
        m_PrintQueue = new LinkedList<QueuedJob>();
        mIppClient = ippClient;
    }

    /**
     * Submits a print job to the queue
     * 
     * @param printJob
     *            new job that should be submitted
     * @return a {@link XeroxPrintJobInfo} with info about the print job
     */
    public XeroxPrintJobInfo SubmitPrintJob (XeroxPrintJob printJob,StringWriter writer)
    {
        synchronized (PrintQueueLock)
        {
            Logger.i(PRINT_QUEUE, "SubmitPrintJob");
            // set status to pending
            printJob.JobState = 3;
            // Any reasons left on the job object are replaced by the single reason "none".
            printJob.JobStateReasons.clear();
            printJob.JobStateReasons.add("none");
            printJob.JobMessagesFromOperator = "";        
            // date time of now
            printJob.DateTimeAtCreation = Calendar.getInstance().getTime();
            // Cleared here. Only CancelPrintJob sets it again.
            printJob.DateTimeAtCompleted = null;
            // add the job to the queue
            m_PrintQueue.add(new QueuedJob(printJob, writer));

            // One JobSender serves the queue for its whole life. start() spawns a thread only when
            // none is running, so submitting while one runs just adds to the queue.
            if (mPrintJobRunnable == null)
            {
                mPrintJobRunnable = new JobSender();
            }
            mPrintJobRunnable.start();

            // Callers get the job's own JobInfo. Its m_JobId is the key that RemoveJob,
            // CancelPrintJob and GetJobInfo match on.
            return printJob.JobInfo;
        }
    }

    /**
     * Get information about a print job specified by the xerox job info
     * 
     * @param jobInfo
     *            {@link XeroxPrintJobInfo} of the print job
     * @return {@link XeroxPrintJob} with all information and meta-data of the
     *         job
     */
    public XeroxPrintJob GetJobInfo (XeroxPrintJobInfo jobInfo)
    {
        // The lookup locks PrintQueueLock again. Java monitors are reentrant, so this nesting does
        // not block.
        synchronized (PrintQueueLock)
        {
            Logger.i(PRINT_QUEUE, "GetJobStatus: jobId = " + jobInfo.toString());
            return GetJobByXeroxJobInfo(jobInfo);
        }
    }

    /**
     * Get the next print job in the queue
     * 
     * @return next print job in the queue
     */
    public QueuedJob GetNextPrintJob ()
    {
        synchronized (PrintQueueLock)
        {
            Logger.i(PRINT_QUEUE, "GetNextPrintJob");
            QueuedJob job = null;
            if ((m_PrintQueue != null) && (m_PrintQueue.size() > 0))
            {
                // The head is read, not removed. It stays queued until RemoveJob or
                // clearPrintQueue takes it out, so after each finished signal JobSender sends
                // whatever is at the head.
                job = m_PrintQueue.get(0);
            }
            return job;
        }
    }

    /**
     * Remove specified print job from queue
     * 
     * @param printJobInfo
     *            the {@link XeroxPrintJobInfo} of the job that should be
     *            removed
     */
    public void RemoveJob (XeroxPrintJobInfo printJobInfo)
    {
        synchronized (PrintQueueLock)
        {
            Logger.i(PRINT_QUEUE, "RemovePrintJob");
            Iterator<QueuedJob> iter = m_PrintQueue.iterator();
            while (iter.hasNext())
            {
                QueuedJob job = iter.next();
                // Only the first job with a matching id is removed.
                if (job.job.JobInfo.m_JobId.equals(printJobInfo.m_JobId))
                {
                    iter.remove();
                    break;
                }
            }
        }
    }

    /**
     * Cancels a print job
     * 
     * @param jobInfo
     *            {@link XeroxPrintJobInfo} of the job that should be canceled
     * @return status of the job
     */
    public XeroxPrintJob CancelPrintJob (XeroxPrintJobInfo jobInfo)
    {
        synchronized (PrintQueueLock)
        {
            Logger.i(PRINT_QUEUE, "CancelPrintJob: jobId = " + jobInfo.toString());
            for (QueuedJob j : m_PrintQueue)
            {
                if (j.job.JobInfo.m_JobId.equals(jobInfo.m_JobId))
                {
                    Logger.i(PRINT_QUEUE, "CancelPrintJob: Job Canceled!");
                    // Cancelling only marks the job. It stays in the queue, and no IPP request is
                    // made here.
                    j.job.JobState = 7;
                    j.job.JobStateReasons.clear();
                    j.job.JobStateReasons.add("job-canceled-by-user");
                    j.job.DateTimeAtCompleted = Calendar.getInstance().getTime();
                    return j.job;
                }
            }
            // Returns null when no queued job has that id.
            return null;
        }
    }

    /**
     * Gets the print job from the job list.
     * 
     * @param trackingCode
     * @param status
     * @param state_reason
     * @param deviceJobId
     */
    public XeroxPrintJob getPrintJob (String trackingCode, int status, String state_reason, int deviceJobId)
    {
        synchronized (PrintQueueLock)
        {
            Logger.i(PRINT_QUEUE, "setStatus: set status for job:=" + trackingCode + " to " + status);
            // status and state_reason only go to the log. The lookup records the device job id on
            // both the job and its JobInfo, and GetJobByDeviceJobId later matches on that id.
            XeroxPrintJob job = GetJobByTrackingCode(trackingCode);
            if (job != null)
            {
                job.deviceJobId = deviceJobId;
                job.JobInfo.mDeviceJobId = deviceJobId;
            }
            return job;
        }
    }

    /**
     * Gets a print job from the job list, using the device job ID.
     * 
     * @param jobStateReason
     * @param jobMessageAndReason
     * @param deviceJobId
     */
    public XeroxPrintJob getPrintJob (int jobStateReason, String jobMessageAndReason, int deviceJobId)
    {
        synchronized (PrintQueueLock)
        {
            Logger.i(PRINT_QUEUE, "setStatus: set status for job:=" + deviceJobId + " to " + jobStateReason);
            // Matches the first queued job with this deviceJobId and returns null if none matches.
            XeroxPrintJob job = GetJobByDeviceJobId(deviceJobId);
            if (job != null)
            {
                job.deviceJobId = deviceJobId;
            }
            return job;
        }
    }

    /**
     * Get Queued print job by its job info
     * 
     * @param jobInfo
     *            job info whose job id identifies the print job in the queue
     * @return the queued print job
     */
    private XeroxPrintJob GetJobByXeroxJobInfo (XeroxPrintJobInfo jobInfo)
    {
        synchronized (PrintQueueLock)
        {
            Logger.i(PRINT_QUEUE, "getPrintJob: " + jobInfo.toString());
            for (QueuedJob qJob : m_PrintQueue)
            {
                // Jobs without an id are skipped, so equals is never called on null. A null
                // jobInfo.m_JobId matches nothing.
                if (qJob.job.JobInfo.m_JobId != null)
                {
                    if (qJob.job.JobInfo.m_JobId.equals(jobInfo.m_JobId))
                    {
                        return qJob.job;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Gets a Queued print job by the tracking code string.
     * 
     * @param trackingCode
     *            unique tracking code that identifies the print job in queue
     */
    private XeroxPrintJob GetJobByTrackingCode (String trackingCode)
    {
        synchronized (PrintQueueLock)
        {
            Logger.i(PRINT_QUEUE, "GetJobByXeroxJobInfo: (UUID) " + trackingCode);
            for (QueuedJob qJob : m_PrintQueue)
            {
                // A null trackingCode argument matches nothing, because equals(null) is false.
                if ((qJob.job.trackingCode != null) && (qJob.job.trackingCode.equals(trackingCode)))
                {
                    return qJob.job;
                }
            }
            return null;
        }
    }

    /**
     * Gets a Queued print job from the job list by using the device job id
     * 
     * @param deviceJobId
     *            unique device job ID that identifies the print job in queue
     */
    private XeroxPrintJob GetJobByDeviceJobId (int deviceJobId)
    {
        synchronized (PrintQueueLock)
        {
            Logger.i(PRINT_QUEUE, "GetJobByDeviceJobId: " + deviceJobId);
            for (QueuedJob qJob : m_PrintQueue)
            {
                if (qJob.job.deviceJobId == deviceJobId)
                {
                    return qJob.job;
                }
            }
            return null;
        }
    }

    /**
     * Tells the job Queue that the current job is finished and another one can
     * be started
     */
    public void setCurrentJobFinished ()
    {
        // Does nothing before the first submission, because the sender is created lazily.
        if (mPrintJobRunnable != null)
        {
            mPrintJobRunnable.notifyJobFinished();
        }
    }

    /**
     * Sends a print job using the IPP client
     * 
     * @param queuedJob
     */
    private void sendIPPPrintJob (QueuedJob queuedJob)
    {
    	XeroxPrintJob job = queuedJob.job;
        XeroxPrintSettings printerInfo = job.printSettings;
        IPPPrintSettings settings = new IPPPrintSettings();

        // A missing or empty job name, user or document name becomes the empty string. A missing
        // document format defaults to PDF.
        if ((job.JobName != null) && (job.JobName.length() > 0))
            settings.jobName = job.JobName;
        else
            settings.jobName = "";

        if ((job.DocumentFormat != null) && (job.DocumentFormat.length() > 0))
            settings.documentFormat = job.DocumentFormat;
        else
            settings.documentFormat = "application/pdf";

        if ((job.UserId != null) && (job.UserId.length() > 0))
            settings.requestingUserName = job.UserId;
        else
            settings.requestingUserName = "";

        if ((job.DocumentName != null) && (job.DocumentName.length() > 0))
            settings.documentName = job.DocumentName;
        else
            settings.documentName = "";
        
        PrinterFeatureSupported features = new PrinterFeatureSupported();
        
        /** MediaCol standard attribute IF supported OW MediaSupported */
        if(!TextUtils.isEmpty(job.printerInfo.ModelNumber) && features.xcptMediaColSupported(job.printerInfo.ModelNumber))
        {
        	// media-col is used only when the model supports it. Otherwise the else branch looks
        	// up a plain media name from the device's size list.
        	settings.mediaCol = new IPPMedia();
        	
             if(printerInfo.mMediaSize!=null)
             {
            	 settings.mediaCol.mediaSize  = new IPPMediaSize();
            	 // Integer.parseInt throws NumberFormatException on a non-numeric dimension. The
            	 // same holds for copies and stapling below.
            	 settings.mediaCol.mediaSize.xDimension = Integer
                         .parseInt(printerInfo.mMediaSize.xDim);
            	 settings.mediaCol.mediaSize.yDimension = Integer
                         .parseInt(printerInfo.mMediaSize.yDim);
             }
             
            
        	if(!TextUtils.isEmpty(job.printerInfo.ModelNumber) && features.xcptMediaColorSupported(job.printerInfo.ModelNumber))
        	{
        		settings.mediaCol.mediaColor = printerInfo.mMediaColor;
        	}
        	// "system-default" is sent as "auto". Any other type passes through unchanged.
        	if(printerInfo.mMediaType.equals("system-default"))
        		settings.mediaCol.mediaType = "auto";
        	else
        		settings.mediaCol.mediaType = printerInfo.mMediaType;
        }
        else if(job.printerInfo !=null && job.printerInfo.DeviceCapabilities!=null)
        {
        	// settings.media stays null when no supported size has the same dimensions.
        	settings.media = getMediaColName(job.printerInfo.DeviceCapabilities.DeviceMediaSizeSupported, printerInfo.mMediaSize);
        }
        
       
         

        /** number of copies */
        if (printerInfo.mCopies != null)
            settings.copies = Integer
                    .parseInt(printerInfo.mCopies);
        
        
        /** stapling */
        if(printerInfo.mStapling!=null)
        {
        	 settings.stapling = Integer.parseInt(printerInfo.mStapling);
        }
        
        // The duplex value is passed through as is, including null.
        settings.sides = printerInfo.mDuplex;

        // collate, not set for Citara models
        if(!TextUtils.isEmpty(job.printerInfo.ModelNumber) && !features.isCitara(job.printerInfo.ModelNumber))
        {
        	// An empty model number also leaves collate unset.
        	settings.collate = printerInfo.mCollate;
        }

        // print quality
        if (printerInfo.mPrintQuality != null)
        {
            // Quality names fall into three levels, 3, 4 and 5. An unrecognised name leaves
            // printQuality unset.
            if(printerInfo.mPrintQuality.equals("fast-draft") ||
            		printerInfo.mPrintQuality.equals("fast-color") ||
            		printerInfo.mPrintQuality.equals("toner-saver") ||
            		printerInfo.mPrintQuality.equals("high-speed"))
            {
            	settings.printQuality =  3;
            } 
            else  if(printerInfo.mPrintQuality.equals("automatic") ||
            		printerInfo.mPrintQuality.equals("standard") ||
            		printerInfo.mPrintQuality.equals("enhanced"))
            {
            	settings.printQuality =  4;
            }
            else if(printerInfo.mPrintQuality.equals("highest-resolution") ||
            		printerInfo.mPrintQuality.equals("photographic"))
            {
            	settings.printQuality =  5;
            }
        }
        
       

        // color mode
        if (printerInfo.mColorMode != null)
        {
            // The grayscale name is shortened to "monochrome". Any other mode leaves colorMode
            // unset.
            if (printerInfo.mColorMode.equals("color"))
            {
                settings.colorMode = "color";
            }
            else if (printerInfo.mColorMode.equals("monochrome-grayscale"))
            {
                settings.colorMode = "monochrome";
            }
        }

        // orientation
        // "reverse-landscape" and "reverse-portrait" are not handled
        if (printerInfo.mOrientation != null)
        {
            // portrait maps to 3 and landscape to 4. Any other value leaves orientation unset.
            if (printerInfo.mOrientation.equals("portrait"))
                settings.orientation = 3;
            else if (printerInfo.mOrientation.equals("landscape"))
                settings.orientation = 4;
        }

        FileDescriptorInputStream.Stream documentStream = new FileDescriptorInputStream.Stream(job.documentToPrint.getFileDescriptor());
        // getPrintJob(trackingCode, ...) finds jobs by this same code.
        settings.trackingCode = job.trackingCode;

        if (mIppClient != null)
        {
            // The state is set just before the send call, and only when a client exists. Without a
            // client, the job keeps its submitted state and nothing is sent.
            job.JobState = 5;
            mIppClient.SendPrintJob(job.printerInfo, settings, documentStream, queuedJob.writer);
        }

    }

    /**
     * searches from the list of available DeviceMediaSize object
     * based on the given sizePair object
     * @param availableSize
     * @param mediaSize
     * @return the media name of the matching size, or null if none matches
     */
    private String getMediaColName(List<DeviceMediaSize> availableSize, XeroxPrintSettings.sizePair mediaSize)
    {
    	if(availableSize!=null && mediaSize!=null)
    	{
	    	for(DeviceMediaSize deviceMedia :availableSize)
	    	{
	    		// Both dimensions must match exactly. For example, xDim "100" and yDim "200" match
	    		// only an entry with xDimension 100 and yDimension 200. The Integer is unboxed for
	    		// ==, so the comparison is numeric.
	    		if(Integer.valueOf(mediaSize.xDim) == deviceMedia.xDimension && Integer.valueOf(mediaSize.yDim) == deviceMedia.yDimension)
	    		{
	    			return deviceMedia.mediaName;
	    		}
	    	}
    	}
		return null;
    }
    
    /**
     * Clears the print queue and notifies the print queue cleaned
     */
    public void clearPrintQueue ()
    {
        // iterate over a copy, RemoveJob modifies the queue
        List<QueuedJob> queueCopy;
        synchronized (PrintQueueLock)
        {
            queueCopy = new ArrayList<QueuedJob>(m_PrintQueue);
        }
        for (QueuedJob qJob : queueCopy)
        {
            // A job without JobInfo cannot be removed by id and stays queued.
            if(qJob.job.JobInfo !=null)
            {
                RemoveJob(qJob.job.JobInfo);
                // Each removed job reports JOB_FAILED_TO_PRINT with a null job.
                PrintingService.StatusCallback(null, PrintingManager.JOB_FAILED_TO_PRINT);
            }
        }
    }

    /**
     * Runnable for sending print jobs to the device
     * 
     * 
     */
    private class JobSender implements Runnable
    {

        private Semaphore jobSemaphore;

        private boolean running;

        public JobSender ()
        {
            // The semaphore starts with zero permits and is fair. acquire blocks until
            // notifyJobFinished releases, and a release that comes before acquire is kept, so an
            // early finished signal is not lost.
            jobSemaphore = new Semaphore(0, true);
        }

        public void start ()
        {
            // running is reset only when run() finds the queue empty. Until then, start() never
            // spawns a second thread.
            if (!running)
            {
                running = true;
                new Thread(this).start();
            }
        }

        public void notifyJobFinished ()
        {
            jobSemaphore.release();
        }

        private QueuedJob nextJobOrStop ()
        {
            synchronized (PrintQueueLock)
            {
                QueuedJob next = GetNextPrintJob();
                if (next == null)
                {
                    running = false;
                }
                return next;
            }
        }

        @Override
        public void run ()
        {
            QueuedJob job;
            // The loop ends as soon as the head is null, which means the queue is empty.
            while ((job = nextJobOrStop()) != null)
            {
                sendIPPPrintJob(job);
                try
                {
                    // wait until the current job is reported finished
                    jobSemaphore.acquire();
                }
                catch (InterruptedException e)
                {
                    // An interrupt is logged, and the loop re-reads the head without a finished
                    // signal.
                    Logger.printStackTrace(e);
                }
            }
        }

    }

    /**
     * Pairs a job with the writer given to SubmitPrintJob. The writer is handed unchanged to
     * IPPClient.SendPrintJob.
     */
    private class QueuedJob
    {

        XeroxPrintJob job;
        StringWriter writer;

        QueuedJob ( XeroxPrintJob job, StringWriter writer )
        {
            this.job = job;
            this.writer = writer;
        }

    }

}
