package com.cymelia.printingmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.valmelix.FPIntent;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;
import com.valmelix.transformer.wrapper.PathWrapper;
import com.cymelia.printercapability.supporttype.XeroxPrinterInfo;
import com.cymelia.printingmanager.datatypes.XeroxPrintJobInfo;
import com.cymelia.printingmanager.datatypes.XeroxPrintSettings;

import java.io.FileNotFoundException;
import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * PrintingManager is used to manage interaction with the printer. These
 * includes submitting and canceling print jobs.
 * 
 */
public class PrintingManager {

	/**
	 * These are status codes. PrintQueue.clearPrintQueue passes JOB_FAILED_TO_PRINT to
	 * PrintingService.StatusCallback.
	 */
	public static final int JOB_INFO_STATE_PENDING = 1109;
	public static final int JOB_INFO_STATE_PROCESSING = 1110;
	public static final int JOB_INFO_STATE_COMPLETED = 1111;
	public static final int JOB_INFO_STATE_CANCELLED = 1112;
	public static final int JOB_INFO_STATE_SUBMITION_SUCCESSFULL = 1113;
	public static final int JOB_FAILED_TO_PRINT = 1108;
	public static final int JOB_CANCELLATION_SUCCESSFUL = 1120;
	public static final int JOB_CANCELLATION_FAILED = 1121;
	public static final int JOB_CANCELLATION_NOT_FOUND = 1122;
	public static final int JOB_INFO_STATE_PRINTER_NOT_RESPONDING = 1114;

	// The endpoint used for communicating with the service
	private PrintingService m_Service = null;

	// a list with handlers that handle the callbacks from the service
	private static ArrayList<Handler> m_CallbackHandlerList = null;

	/**
	 * Returns the live static list, not a copy. It is null until the first PrintingManager is
	 * constructed.
	 */
	public static ArrayList<Handler> GetCallbackHandlers() {
		return m_CallbackHandlerList;
	}

	/**
	 * Constructor throws an exception if the service cannot be bound. The
	 * context is used to bind to the printing service.
	 * 
	 * @param context
	 *            Application Context
	 */
	public PrintingManager(Context context) throws Exception {
		// in case of some parameter is null
		if ((null == context)) {
			throw new InvalidParameterException("parameter(s) are null");
		}
		// Each new instance replaces the static list, which drops handlers added through earlier
		// instances.
		m_CallbackHandlerList = new ArrayList<Handler>();
		// if can't bind to Service, throw exception to the application
		if (!BindService(context)) {
			// Only a false result from the bind call is reported here. The service reference
			// arrives later, in onServiceConnected.
			throw new Exception("Printing Service is not started.");
		}
	}

	public boolean BindService(Context context) throws InvalidParameterException {
		// in case of some parameter is null
		if ((null == context)) {
			throw new InvalidParameterException("parameter(s) are null");
		}
		// BIND_AUTO_CREATE creates the service if it is not running. Binding is asynchronous, so
		// m_Service is still null right after this returns true.
		return FPIntent.bindService(context, new FPIntent(context, PrintingService.class),
				mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds from service if it is bound now.
	 * 
	 * @throws InvalidParameterException
	 *             if the context is null
	 */
	public void UnbindService(Context context) throws InvalidParameterException {
		if ((null == context)) {
			throw new InvalidParameterException("parameter(s) are null");
		}
		// Unbind errors are logged and swallowed. m_Service is not cleared here.
		try {
			if (mConnection != null)
				FPIntent.unbindService(context, mConnection);
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
	}

	/**
	 * Adds a handler to the list of handlers
	 * 
	 * @param newHandler
	 *            Handler that should be added to the list of handlers
	 */
	public void AddCallbackHandler(Handler newHandler)
			throws InvalidParameterException {
		if (null == newHandler) {
			throw new InvalidParameterException("parameter(s) are null");
		}

		if (m_CallbackHandlerList != null) {
			// Duplicates are ignored. When no list exists, the handler is dropped silently.
			if (!m_CallbackHandlerList.contains(newHandler))
				m_CallbackHandlerList.add(newHandler);
		}
	}

	/**
	 * Removes a handler from the list of handlers
	 * 
	 * @param rmHandler
	 *            Handler that should be removed from the list of handlers
	 */
	public void RemoveCallbackHandler(Handler rmHandler)
			throws InvalidParameterException {
		if (null == rmHandler) {
			throw new InvalidParameterException("parameter(s) are null");
		}
		if (m_CallbackHandlerList.contains(rmHandler))
			m_CallbackHandlerList.remove(rmHandler);
	}

	/**
	 * Method to initiate a new print job
	 * 
	 * @param printer
	 *            Information about the printer that should print the job
	 * @param fdesc
	 *            PFD (ParcelFileDescriptor) of the file that should be printed
	 * @param jobName
	 *            name of the print job
	 * @param documentFormat
	 *            mime type of the document that will be submitted
	 * @param userId
	 *            user identifier
	 * @param documentName
	 *            document name
	 * @param printSettings
	 *            settings that are applied to this specific job
	 * @return PrintJob information about the new print job that can be used to
	 *         identify the job on that printer
	 */
	public XeroxPrintJobInfo SubmitPrintJob(XeroxPrinterInfo printer,
			ParcelFileDescriptor fdesc, String jobName, String documentFormat,
			String userId, String documentName, XeroxPrintSettings printSettings)
			throws InvalidParameterException {
		XeroxPrintJobInfo jobInfo = null;
		// in case of some parameter is null
		if ((null == printer) || (null == fdesc)) {
			throw new InvalidParameterException(
					"some parameters are not valid!");
		}
		// Before the service connects, this returns null without submitting.
		if (null != m_Service) {
			jobInfo = m_Service.SubmitPrintJob(printer, fdesc, jobName,
					documentFormat, userId, documentName, printSettings);
		}

		return jobInfo;
	}

	/**
	 * Method to initiate a new print job
	 * 
	 * @param printer
	 *            Information about the printer that should print the job
	 * @param uri
	 *            URI of the file that should be printed
	 * @param jobName
	 *            name of the print job
	 * @param documentFormat
	 *            mime type of the document that will be submitted
	 * @param userId
	 *            user identifier
	 * @param documentName
	 *            document name
	 * @param printSettings
	 *            settings that are applied to this specific job
	 * @return PrintJob information about the new print job that can be used to
	 *         identify the job on that printer
	 */
	public XeroxPrintJobInfo SubmitPrintJob(XeroxPrinterInfo printer, Uri uri,
			String jobName, String documentFormat, String userId,
			String documentName, XeroxPrintSettings printSettings)
			throws FileNotFoundException, InvalidParameterException {
		XeroxPrintJobInfo jobInfo = null;
		// in case of some parameter is null
		if ((null == printer) || (null == uri)) {
			throw new InvalidParameterException(
					"some parameters are not valid!");
		}
		// The file checks run only when connected. Otherwise null is returned, even for a missing
		// file.
		if (m_Service != null) {
			// The path component of the URI is used as the file path.
			String path = uri.getPath();
			PathWrapper file = new PathWrapper(path);
			if (!file.exists()) {
				throw new FileNotFoundException("File does not exists!");
			}
			// The file is opened read-only, and the descriptor is handed to the service.
			ParcelFileDescriptor pfd = AppStorage.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			jobInfo = m_Service.SubmitPrintJob(printer, pfd, jobName,
					documentFormat, userId, documentName, printSettings);
		}

		return jobInfo;
	}

	/**
	 * Method to cancel a print job
	 * 
	 * @param jobInfo
	 *            unique identifier information about the print job that should
	 *            be canceled
	 */
	public void CancelJob(XeroxPrintJobInfo jobInfo)
			throws InvalidParameterException {
		// in case of some parameter is null
		if ((null == jobInfo)) {
			throw new InvalidParameterException(
					"parameter is not valid!");
		}
		// Before the service connects, the cancel is dropped.
		if (null != m_Service) {
			m_Service.CancelJob(jobInfo);
		}
	}

	/**
	 * Asks the service to update the info of the given job
	 */
	public void InitiateJobInfoUpdate(XeroxPrintJobInfo jobInfo) {
		// Ignored while the service is not connected.
		if (null != m_Service) {
			m_Service.InitiateJobInfoUpdate(jobInfo);
		}
	}

	/**
	 * Connection used to bind to the printing service
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		// The cast holds only for the service's own LocalBinder, that is, an in-process bind.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Get the binary object
			PrintingService.LocalBinder binder = (PrintingService.LocalBinder) service;
			// Get the reference (a PrintingService object) of the service
			m_Service = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After the connection is lost, the calls above return null or do nothing until the
			// service reconnects.
			m_Service = null;
		}
	};

}
