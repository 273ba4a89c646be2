package com.cymelia.ippclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valmelix.FPIntent;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.PathWrapper;
import com.cymelia.ippclient.dataTypes.external.IPPBaseAttributes;
import com.cymelia.ippclient.dataTypes.external.IPPCancelRequest;
import com.cymelia.ippclient.dataTypes.external.IPPGetJobInfoSettings;
import com.cymelia.ippclient.dataTypes.external.IPPPrintJobInfo;
import com.cymelia.ippclient.dataTypes.external.IPPPrintSettings;
import com.cymelia.ippclient.dataTypes.external.IPPScanSettings;
import com.cymelia.printercapability.supporttype.XeroxPrinterInfo;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.InvalidParameterException;
import java.util.List;

/**
 * Client-side handle to IPPService. Requests are forwarded only while m_Service is set. Before
 * onServiceConnected runs, and after a disconnect, every request method drops the call without
 * error or callback.
 */
public class IPPClient {
	
	// this is the handle to the IPPService
	private IPPService m_Service = null;
	
	// saved copy of the printer info; it is updated whenever a print job is sent with non-null printer info
	private XeroxPrinterInfo mPrinterInfo = null;
	
	public IPPClient(Context aParent)
	{		
		// start the IPPService so that it is running before any client binds to it
		FPIntent ippServiceIntent = new FPIntent(aParent, IPPService.class);
		FPIntent.startService(aParent, ippServiceIntent);
	}

	/**
	 * Result callbacks for discovery, printing and scanning. All but ExceptionCallback also
	 * receive the operation code that produced the result.
	 */
	public interface IPPClientCallbacks
	{
		public void DeviceInfoCallback(IPPBaseAttributes aAttributes, IPPService.Device aDevice, int aOperation);
		public void PrintJobInfoCallback(IPPPrintJobInfo aJobInfo, int aOperation);
		public void CancelPrintJobCallback(int aJobID, int aOperation);
		public void ScanJobInfoCallback(IPPPrintJobInfo aJobInfo, int aOperation);
		public void ScanImagesCallback(String aJobID, int aOperation);
		public void CancelScanJobCallback(int aJobID, int aOperation);
		public void ExceptionCallback(String aParams);
	}
	
	private ServiceConnection mConnection = new ServiceConnection() 
	{

		// Runs asynchronously after BindService returns, so a request made right after binding is
		// dropped while m_Service is still null. The cast holds only for a binder handed back in
		// the same process.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// This is called when the connection with the service has been
			// established, giving us the local service object and attaching
			// the callback clients to it.
			IPPService.LocalBinder binder = (IPPService.LocalBinder) service;
			m_Service = binder.getService();
			if(m_Service != null)
			{
				// Only the contexts attached before this point are passed on. A context attached
				// later is stored but does not reach the service until the next connection.
				if(m_DiscoveryCallbackClassInstance != null)
					m_Service.AttachDiscoveryClient(m_DiscoveryCallbackClassInstance);
				
				if(m_PrintingCallbackClassInstance != null)
					m_Service.AttachPrintingClient(m_PrintingCallbackClassInstance);
				
				if(m_ScanningCallbackClassInstance != null)
					m_Service.AttachScanningClient(m_ScanningCallbackClassInstance);	
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// This is called when the connection with the 
			// service is killed unexpectedly (crash or kill)
			
			m_Service = null;
		}
	};
	 
	// callback contexts for discovery, printing and scanning
	private Context m_DiscoveryCallbackClassInstance = null;
	private Context m_PrintingCallbackClassInstance = null;
	private Context m_ScanningCallbackClassInstance = null;
	
	/**
	 * Only stores the context; the service receives it in onServiceConnected. So the discovery,
	 * printing and scanning contexts must be attached before BindService.
	 */
	public void AttachDiscoveryClient(Context aCallbackClassInstance)
	{
		m_DiscoveryCallbackClassInstance = aCallbackClassInstance;
	}
	
	public void AttachPrintingClient(Context aCallbackClassInstance)
	{
		m_PrintingCallbackClassInstance = aCallbackClassInstance;
	}
	
	public void AttachScanningClient(Context aCallbackClassInstance)
	{
		m_ScanningCallbackClassInstance = aCallbackClassInstance;
	}
	
	/**
	 * Binds this client to the service.  This method will cause the ServiceConnection object
	 * to be called with the service, where the client object will store and use the local service.  
	 * 
	 * It is worth noting that defining the handlers/observers for discovery, printing and scanning 
	 * must be done prior to this step.
	 * 
	 * @param aParent - the parent class where service must be bound.  This is usually the Activity but could be a Service or any Context.  However
	 * which ever is passed here must be passed into the Unbind call.
	 * @return false if the bind service failed, otherwise true
	 */
	public boolean BindService(Context aParent) throws InvalidParameterException
	{
		if(aParent == null)
		{
			throw new InvalidParameterException("parameter(s) are null");
		}
	    FPIntent ippServiceIntent = new FPIntent(aParent, IPPService.class);
		// A true result does not mean m_Service is ready. That happens later, in
		// onServiceConnected.
		return FPIntent.bindService(aParent, ippServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Takes a bound client and unbinds the client from its connection with the IPP Service.
	 * 
	 * @param aParent - the parent class where service must be unbound and was bound to.  This is usually the Activity but could be a Service 
	 * or any Context.  However which ever was used in the bind call must be used here.
	 */
	public void UnbindService(Context aParent) throws InvalidParameterException
	{
		if(aParent == null)
		{
			throw new InvalidParameterException("parameter(s) are null");
		}

		// Pass the same Context used in BindService, since mConnection was bound through it.
		FPIntent.unbindService(aParent, mConnection);
	}
	
/* Printer Functions */
	/**
	 * Requests the device information of a specific printer.
	 * 
	 * @param aPrinterURI - the URI of the specific printer
	 */
	public void GetPrinterDeviceInformation(String aPrinterURI)
	{
		if(m_Service != null)
			m_Service.GetPrinterDeviceInformation(aPrinterURI);
	}

    /**
     * Pass the file path to the service.
     *
     * @param aPrinterInfo        printer info of printer to print on
     * @param aPrintSettings      print settings
     * @param aPathwayWrapper 	  pathway wrapper including the file path to the content to print
     * @param aStringWriter		  where client will receive messages
     * */
	public void SendPrintJob(XeroxPrinterInfo aPrinterInfo, IPPPrintSettings aPrintSettings,
							 PathWrapper aPathwayWrapper, StringWriter aStringWriter) {
        if (m_Service != null) {
            try {
                // A null printer info leaves the saved copy unchanged but is still passed on to
                // the service.
                if (aPrinterInfo != null) {
                    mPrinterInfo = aPrinterInfo;
                }
                m_Service.SendPrintJob(aPrinterInfo, aPrintSettings, aPathwayWrapper, aStringWriter);
            } catch (FileNotFoundException e) {
                Logger.printStackTrace(e);
                if (m_PrintingCallbackClassInstance instanceof IPPClientCallbacks) {
                    ((IPPClientCallbacks) m_PrintingCallbackClassInstance).ExceptionCallback(e.getMessage());
                }
            }
        }
    }

    /**
     * Pass the file stream to the service.
     *
     * @param aPrinterInfo          printer info of printer to print on
     * @param aPrintSettings        print settings
     * @param aFileStream	 	  stream of the content to print
     * @param aStringWriter		  where client will receive messages
     * */
    public void SendPrintJob(XeroxPrinterInfo aPrinterInfo, IPPPrintSettings aPrintSettings,
                             InputStream aFileStream, StringWriter aStringWriter) {
        // This overload declares no checked exception, so nothing is caught here and unchecked
        // exceptions from the service reach the caller.
        if (m_Service != null) {
            if (aPrinterInfo != null) {
                mPrinterInfo = aPrinterInfo;
            }
            m_Service.SendPrintJob(aPrinterInfo, aPrintSettings, aFileStream, aStringWriter);
        }
    }

    /**
     * Get the job status of a print job.
     *
     * @param aJobId              printer print job id-string
     * @param aGetJobInfoSettings settings for getting the print job info
     * */
	public void GetPrintJobInfo(String aJobId, IPPGetJobInfoSettings aGetJobInfoSettings)
	{
        if (m_Service != null) {
            m_Service.GetPrintJobInfo(aJobId, aGetJobInfoSettings);
        }
	}

    /**
     * Cancel a print job.
     *
     * @param aJobId              printer print job id-string
     * @param aCancelPrintRequest printer cancel print request
     * */
    public void CancelPrintJob(String aJobId, IPPCancelRequest aCancelPrintRequest) {
        if (m_Service != null) {
            m_Service.CancelPrintJob(aJobId, aCancelPrintRequest);
        }
    }

/* Scanner Functions */
	/**
	 * Requests the device information of a specific scanner.
	 * 
	 * @param aPrinterURI - the URI of the specific scanner
	 */
	public void GetScannerDeviceInformation(String aPrinterURI) 
	{
		if(m_Service != null)
			m_Service.GetScannerDeviceInformation(aPrinterURI);
	}

    /**
     * Get scanned images from scanner.
     *
     * @param aJobId              printer scan job id-string
     * @param aPathwayWrapper     The address or path to place the scanned images
     * @param aGetJobInfoSettings The scan settings
     * */
	public void GetScanImages(String aJobId, PathWrapper aPathwayWrapper, IPPScanSettings aGetJobInfoSettings)
	{
        if (m_Service != null) {
            m_Service.GetScanImages(aJobId, aPathwayWrapper, aGetJobInfoSettings);
        }
	}

    /**
     * Start a scan job.
     *
     * @param aSourceURI SourceURI is the pathway to where to get images
     * @param aDestinationUris    The destination URIs for the scanned images
     * @param aStartWorkflowSettings  The scan settings
     *
     * */
    public void StartWorkflowScan(String aSourceURI, List<String> aDestinationUris, IPPScanSettings aStartWorkflowSettings)
    {
        if (m_Service != null) {
            m_Service.StartWorkflowScan(aSourceURI, aDestinationUris, aStartWorkflowSettings);
        }
    }

    /**
     * Cancel a scan job.
     *
     * @param aJobId               printer scan job id-string
     * @param aCancelScanJobRequest printer cancel scan request
     * */
    public void CancelScanJob(String aJobId, IPPCancelRequest aCancelScanJobRequest) {
        if (m_Service != null) {
            m_Service.CancelScanJob(aJobId, aCancelScanJobRequest);
        }
    }
}
