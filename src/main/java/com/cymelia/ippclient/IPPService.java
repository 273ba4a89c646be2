/*
 * A bound Android service that turns each public request method into one IPP operation and runs it
 * on a new thread. Each entry point builds an IPPRequest with NewRequest, fills in the operation's
 * settings and passes it to Run. Run starts a thread that calls IPPCommunication.Exchange, which
 * encodes the request with IPPRequestBuilder, posts it through HttpManager and hands the reply to
 * IPPResponseParser. Clients are held in three static Context fields that are set by the Attach
 * methods and read through the Get methods. The public request methods return before the exchange
 * runs.
 */
package com.cymelia.ippclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.PathWrapper;
import com.cymelia.ippclient.coreIPP.IPPRequestBuilder;
import com.cymelia.ippclient.coreIPP.IPPResponseParser;
import com.cymelia.ippclient.dataTypes.external.IPPCancelRequest;
import com.cymelia.ippclient.dataTypes.external.IPPGetJobInfoSettings;
import com.cymelia.ippclient.dataTypes.external.IPPPrintSettings;
import com.cymelia.ippclient.dataTypes.external.IPPScanSettings;
import com.cymelia.ippclient.dataTypes.internal.IPPRequest;
import com.cymelia.ippclient.dataTypes.internal.Operation;
import com.cymelia.ippclient.http.HttpManager;
import com.cymelia.printercapability.supporttype.XeroxPrinterInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one IPP exchange per request on a worker thread. The results reach the attached clients
 * through IPPClient.IPPClientCallbacks.
 */
public class IPPService extends Service {

	private static final String TAG = "IPPService";

	/**
	 * Passed to the builder and the parser, and used by Exchange to choose which client reports an
	 * error.
	 */
	public enum Device { PRINTER, SCANNER, FAX }

	// the callback contexts are static, the response processor reaches them through the getters
	private static Context m_DiscoveryAppActivity = null;
	private static Context m_PrintingAppActivity = null;
	private static Context m_ScanningAppActivity = null;

	/**
	 * Returned from onBind so that a client bound in the same process can call getService and use
	 * this instance directly.
	 */
	private final IBinder mBinder = new LocalBinder();

	public IPPService()
	{
	}

	public class LocalBinder extends Binder
	{
		public IPPService getService()
		{
			return IPPService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	public static Context GetDiscoveryAppActivity()
	{
		return m_DiscoveryAppActivity;
	}

	public static Context GetPrintingAppActivity()
	{
		return m_PrintingAppActivity;
	}

	public static Context GetScanningAppActivity()
	{
		return m_ScanningAppActivity;
	}

	/**
	 * Each Attach overwrites a static field, so the last client attached of each kind gets the
	 * callbacks, and passing null detaches it. Because the fields are static, they outlive this
	 * service instance.
	 */
	public void AttachDiscoveryClient(Context aClient)
	{
		m_DiscoveryAppActivity = aClient;
	}

	public void AttachPrintingClient(Context aClient)
	{
		m_PrintingAppActivity = aClient;
	}

	public void AttachScanningClient(Context aClient)
	{
		m_ScanningAppActivity = aClient;
	}

	/**
	 * One IPP exchange: builds the request, posts it to the host and parses the reply, which fires
	 * the callbacks.
	 */
	public class IPPCommunication
	{
		public class IPPComInfo
		{
			public int request;
			public Device deviceType;
			public String ipAddr;
		}

		/**
		 * Unlike the public service methods, this runs the exchange on the caller's thread and
		 * returns only after the parser has handled the reply.
		 */
		public IPPRequest DoIPPRequest(short aOperation, IPPComInfo aInfo) throws Exception
		{
			IPPRequest request = NewRequest(aOperation, aInfo.ipAddr, null);
			Exchange(request, aInfo.deviceType, null);
			return request;
		}

		/**
		 * Sends the request; for Print-Job the header and ticket are followed by the document.
		 * A transport error goes to ExceptionCallback and then through the parser as a failed reply.
		 */
		void Exchange(IPPRequest aRequest, Device aDevice, StringWriter aTicket)
		{
			// A new manager for each exchange, so the close below acts on the connection of this
			// request only.
			HttpManager httpManager = new HttpManager();
			// Stays null when sending throws, and the parser is then handed null. Null also stops
			// the finally block from closing a connection.
			InputStream response = null;
			try
			{
				// Encoding into memory first means a builder failure throws before anything is
				// sent.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				new IPPRequestBuilder().buildResquest(aRequest, baos, aDevice, aTicket);

				Map<String, String> headers = new HashMap<String, String>();
				headers.put("DEST_HOST", aRequest.HostName);
				headers.put("HTTP_METHOD", "POST");
				headers.put("Uri", aRequest.resourcePath);
				// Only a Print-Job that has a document appends it; a Print-Job with a null
				// docToPrint sends the attributes alone.
				if (aRequest.Operation == Operation.PrintJob && aRequest.docToPrint != null)
				{
					// SequenceInputStream reads the encoded bytes to the end and then the
					// document, so the body is the IPP message followed directly by the file data.
					response = httpManager.httpRequest(headers, new SequenceInputStream(
							new ByteArrayInputStream(baos.toByteArray()), aRequest.docToPrint));
				}
				else
				{
					response = httpManager.httpRequest(headers, baos);
				}
			}
			catch (Exception e)
			{
				Logger.e(TAG, "IPP request failed", e);
				// Any scanner request reports to the scanning client, a printer
				// Get-Printer-Attributes to the discovery client, and any other printer request to
				// the printing client. For example, a failed Cancel-Job on Device.PRINTER reports
				// to the printing client. The context must implement IPPClientCallbacks, or the
				// cast throws.
				Context client = (aDevice == Device.SCANNER) ? m_ScanningAppActivity
						: (aRequest.Operation == Operation.GetPrinterAttributes ? m_DiscoveryAppActivity : m_PrintingAppActivity);
				if (client != null)
				{
					((IPPClient.IPPClientCallbacks) client).ExceptionCallback(e.toString());
				}
			}
			// Reached on success and on failure alike, so the parser sees every exchange exactly
			// once.
			try
			{
				new IPPResponseParser().ParseResponse(aRequest, response, aDevice);
			}
			finally
			{
				if (response != null)
				{
					// Runs after parsing, so the reply stays open while the parser reads it; it
					// also runs if the parser throws.
					httpManager.CloseRequestConnection();
				}
			}
		}
	}

	/**
	 * Fills the request from a printer URI (ipp://host:port/path) or a plain host name or address.
	 */
	private static IPPRequest NewRequest(short aOperation, String aAddress, String aResourcePath)
	{
		IPPRequest request = new IPPRequest();
		request.Operation = aOperation;
		String host = aAddress;
		// A scheme separator marks a full URI. A bare host name or address is used unchanged, with
		// the default port and path.
		if (aAddress != null && aAddress.contains("://"))
		{
			// URI.create throws IllegalArgumentException on a malformed URI. The public callers
			// call this before Run, so the exception reaches them and no thread starts.
			URI uri = URI.create(aAddress);
			host = uri.getHost();
			// getPort is -1 when the URI names no port, which leaves the default in place.
			if (uri.getPort() > 0)
			{
				request.port = uri.getPort();
			}
			if (uri.getRawPath() != null && uri.getRawPath().length() > 0)
			{
				request.resourcePath = uri.getRawPath();
			}
		}
		// An explicit path wins over the URI's path; SendPrintJob passes the printer info's path
		// here.
		if (aResourcePath != null && aResourcePath.length() > 0)
		{
			request.resourcePath = aResourcePath;
		}
		request.HostName = host;
		request.PrinterUri = "ipp://" + host + ":" + request.port + request.resourcePath;
		return request;
	}

	/**
	 * Each call starts a new thread and does not wait for it. Exchanges can run at the same time,
	 * and their replies are parsed on those threads.
	 */
	private void Run(final IPPRequest aRequest, final Device aDevice, final StringWriter aTicket)
	{
		final IPPCommunication ipp = new IPPCommunication();
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				ipp.Exchange(aRequest, aDevice, aTicket);
			}
		}).start();
	}

	/**
	 * Shares its operation with GetScannerDeviceInformation; only the Device value differs, and it
	 * decides which client is told of an error.
	 */
	public void GetPrinterDeviceInformation(String aPrinterURI)
	{
		Run(NewRequest(Operation.GetPrinterAttributes, aPrinterURI, null), Device.PRINTER, null);
	}

	public void GetScannerDeviceInformation(String aScannerURI)
	{
		Run(NewRequest(Operation.GetPrinterAttributes, aScannerURI, null), Device.SCANNER, null);
	}

	public void SendPrintJob(XeroxPrinterInfo aPrinterInfo, IPPPrintSettings aPrintSettings,
							 PathWrapper aPath, StringWriter aStringWriter) throws FileNotFoundException
	{
		// The file is opened here, so a missing file throws FileNotFoundException to the caller
		// before any thread starts.
		SendPrintJob(aPrinterInfo, aPrintSettings, new FileInputStream(aPath.getAbsolutePath()), aStringWriter);
	}

	/**
	 * The stream is read on the worker thread after this returns, so the caller must not close it
	 * early.
	 */
	public void SendPrintJob(XeroxPrinterInfo aPrinterInfo, IPPPrintSettings aPrintSettings,
							 InputStream aFileStream, StringWriter aStringWriter)
	{
		IPPRequest request = NewRequest(Operation.PrintJob, aPrinterInfo.PrinterAddress, aPrinterInfo.ResourcePath);
		request.ippPrintSettings = aPrintSettings;
		request.docToPrint = aFileStream;
		Run(request, Device.PRINTER, aStringWriter);
	}

	public void GetPrintJobInfo(String aPrinterAddress, IPPGetJobInfoSettings aGetJobInfoSettings)
	{
		IPPRequest request = NewRequest(Operation.GetJobAttributes, aPrinterAddress, null);
		request.ippGetJobInfoSettings = aGetJobInfoSettings;
		Run(request, Device.PRINTER, null);
	}

	public void CancelPrintJob(String aPrinterAddress, IPPCancelRequest aCancelRequest)
	{
		IPPRequest request = NewRequest(Operation.CancelJob, aPrinterAddress, null);
		request.ippCancelRequest = aCancelRequest;
		Run(request, Device.PRINTER, null);
	}

	/**
	 * @param aJobURI the scan job's URI; Get-Next-Document-Images names the job by printer-uri
	 */
	public void GetScanImages(String aJobURI, PathWrapper aOutputDirectory, IPPScanSettings aScanSettings)
	{
		IPPRequest request = NewRequest(Operation.GetNextDocumentImages, aJobURI, null);
		// Replaces the printer-uri that NewRequest rebuilt, keeping the job URI exactly as it was
		// passed.
		request.PrinterUri = aJobURI;
		request.outputDestDirectory = aOutputDirectory;
		request.ippScanSettings = aScanSettings;
		Run(request, Device.SCANNER, null);
	}

	/**
	 * Create-Job on the scanner, carrying the destination URI list to the request builder.
	 */
	public void StartWorkflowScan(String aSourceURI, List<String> aDestinationUris, IPPScanSettings aScanSettings)
	{
		IPPRequest request = NewRequest(Operation.CreateJob, aSourceURI, null);
		request.WorkflowUris = aDestinationUris;
		request.ippScanSettings = aScanSettings;
		Run(request, Device.SCANNER, null);
	}

	/**
	 * Same as CancelPrintJob but on Device.SCANNER, so a failure reports to the scanning client.
	 */
	public void CancelScanJob(String aScannerAddress, IPPCancelRequest aCancelRequest)
	{
		IPPRequest request = NewRequest(Operation.CancelJob, aScannerAddress, null);
		request.ippCancelRequest = aCancelRequest;
		Run(request, Device.SCANNER, null);
	}
}
