/*
 * Holds one IPP exchange: fields every operation uses, slots only particular operations fill, and
 * the response's attribute lists and status. The constructor sets protocol defaults and leaves
 * every optional slot null, so callers fill only what their operation needs.
 */
package com.cymelia.ippclient.dataTypes.internal;

import com.valmelix.transformer.wrapper.PathWrapper;
import com.cymelia.ippclient.dataTypes.external.IPPCancelRequest;
import com.cymelia.ippclient.dataTypes.external.IPPGetJobInfoSettings;
import com.cymelia.ippclient.dataTypes.external.IPPPrintSettings;
import com.cymelia.ippclient.dataTypes.external.IPPScanSettings;
import com.cymelia.printercapability.supporttype.XeroxPrinterCapabilities;

import java.io.InputStream;
import java.util.List;

public class IPPRequest
{
	//Members common to all operations
	public int RequestId;
	public boolean ParseError;
	/**
	 * Holds one of the Operation constants. The constructor leaves it at 0, which matches none of
	 * them, so it must be set before sending.
	 */
	public short Operation;
	public String Charset;
	public String NaturalLanguage;
	public String PrinterUri;
	public int statusCode;
	public XeroxPrinterCapabilities mDefaultCapability;
	public XeroxPrinterCapabilities mDeviceCapability;
	public String resourcePath;
	public int port;
	public String serviceName;

	/**
	 * The three attribute lists start null rather than empty, so any reader has to check for null
	 * before iterating.
	 */
	public List<ResponseAttribute> OperationAttributes;
	public List<ResponseAttribute> AdditionalAttributes;
	public List<ResponseAttribute> UnsupportedAttributes;

	//Members specific to specific operations
	public String HostName;
	public IPPCancelRequest ippCancelRequest; //Cancel Job
	public List<String> WorkflowUris; //Workflow creation
	public PathWrapper outputDestDirectory; //To get the scanned image
	public IPPScanSettings ippScanSettings;
	public InputStream docToPrint; //Bulk of the data passed onto the server
	public IPPPrintSettings ippPrintSettings; //Print job settings
	public IPPGetJobInfoSettings ippGetJobInfoSettings; //Get Job Attributes


	//Constructor
	public IPPRequest()
	{
		this.ParseError = false;
		this.Charset = "utf-8";
		this.NaturalLanguage = "en-us";
		this.PrinterUri = null;
		this.mDefaultCapability = null;
		this.mDeviceCapability = null;
		// Defaults point at port 631 and path /ipp/print; a discovered printer's own port and path
		// must be copied over these when they differ.
		this.resourcePath = "/ipp/print";
		this.port = 631;
		this.serviceName = null;

		this.OperationAttributes = null;
		this.AdditionalAttributes = null;
		this.UnsupportedAttributes = null;
		this.HostName = null;
		this.ippCancelRequest = null;
		this.WorkflowUris = null;
		this.outputDestDirectory = null;
		this.ippScanSettings = null;
		this.docToPrint = null;
		this.ippPrintSettings = null;
		this.ippGetJobInfoSettings = null;
	}
}
