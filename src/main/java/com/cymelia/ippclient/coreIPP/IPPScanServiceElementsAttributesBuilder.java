package com.cymelia.ippclient.coreIPP;

import com.cymelia.ippclient.dataTypes.internal.IPPRequest;

import java.io.OutputStream;

public class IPPScanServiceElementsAttributesBuilder extends IPPAttributesBuilderBase
{
	private static final String TAG = "ScanServiceElementsAttributesBuilder";
	private IPPRequest m_IPPRequest = null;

	/**
	 * Constructor
	 */
	public IPPScanServiceElementsAttributesBuilder(IPPRequest request)
	{
		// assign the IPP request
		m_IPPRequest = request;
	}

	/**
	 * Builds the operation attributes for the scan service elements request.
	 * 
	 * @param ostream - output stream of data, OutputStream type
	 */
	@Override
	public void WriteOperationAttributes(OutputStream ostream)
	{
		// printer-uri attribute
		WriteURIAttribute("printer-uri", m_IPPRequest.PrinterUri, ostream);
	}
}
