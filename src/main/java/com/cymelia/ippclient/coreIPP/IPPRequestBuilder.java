package com.cymelia.ippclient.coreIPP;

import com.valmelix.logger.Logger;
import com.cymelia.ippclient.IPPService;
import com.cymelia.ippclient.dataTypes.internal.IPPRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

/**
 * Encodes one IPP request: the header, then the attribute groups, then the document body for
 * operation 2.
 */
public class IPPRequestBuilder {

	private static final String TAG = "IPPRequestBuilder";

	private String GetSpacingString (int size) {
		String spacingString = "";
		for (int i = 0; i < size; ++i) {
			spacingString += "   ";
		}
		return spacingString;
	}

	/**
	 * Shared by every builder in the process. Each header takes the next value, so the first
	 * request gets 1 and the second gets 2.
	 */
	public static int m_nextRequestId = 1;

	public void buildResquest(IPPRequest ipprequest, OutputStream ostream, IPPService.Device device,
			StringWriter documentData) {

		// Find out and instantiate the effective Attribute Builder
		// depending on the Operation
		IPPAttributesBuilderBase attributesBuilder = new IPPEmptyAttributesBuilder();

		// Operation 11 picks its builder by device. FAX, other devices and operation codes not
		// listed here keep the empty builder, which writes only the charset and language.
		if (ipprequest.Operation == 11) {
			switch (device) {
			case PRINTER:
				attributesBuilder = new IPPPrintCapabilityAttributeBuilder(
						ipprequest);
				break;
			case SCANNER:
				attributesBuilder = new IPPScanServiceElementsAttributesBuilder(
						ipprequest);
				break;
			case FAX:
				// TODO: implement Fax capabilities
				break;
			default:
				break;
			}
		} else if (ipprequest.Operation == 5) {
			attributesBuilder = new IPPCreateScanJobAttributesBuilder(ipprequest);
		} else if (ipprequest.Operation == 74) {
			attributesBuilder = new IPPGetNextDocumentImagesAttributesBuilder(
					ipprequest);
		} else if (ipprequest.Operation == 8) {
			attributesBuilder = new IPPCancelScanJobAttributesBuilder(
					ipprequest);
		} else if (ipprequest.Operation == 2) {
			attributesBuilder = new IPPPrintJobAttributesBuilder(ipprequest);
		} else if (ipprequest.Operation == 9) {
			attributesBuilder = new IPPGetJobAttributesBuilder(ipprequest);
		}

		// Write the request data
		writeIPPHeader(ipprequest, ostream, device);
		// The header must come before the attribute groups, matching the IPP message layout.
		writeIPPMessage(ipprequest, attributesBuilder, ostream, documentData);
	}

	/**
	 * Writes the IPP version, operation id and request id to the given stream.
	 */
	private void writeIPPHeader (IPPRequest ipprequest, OutputStream stream, IPPService.Device device ) {
		// An IOException is logged and swallowed, so callers never see a failed write.
		try {

			// Write Major version number
			stream.write(1);

			// Write Minor version number: 1 for print, 0 otherwise
			switch (device) {
			// Printer requests go out as version 1.1 and all others as 1.0.
			case PRINTER:
			  stream.write(1);
			  break;
			case SCANNER:
			  stream.write(0);
			  break;
			case FAX:
			  stream.write(0);
			  break;
			default:
			  stream.write(0);
			  break;
			}

			// Write Operation ID
			stream.write(ByteUtilities.GetShort(ipprequest.Operation));

			// Write Request ID
			ipprequest.RequestId = m_nextRequestId++;
			// The counter advances before the write, so an ID is used up even if writing fails.
			stream.write(ByteUtilities.GetInt(ipprequest.RequestId));
		} catch (IOException ioe) {
			Logger.printStackTrace(ioe);
		}
	}
	
	private void writeIPPMessage(IPPRequest ipprequest,
			IPPAttributesBuilderBase attributesBuilder, OutputStream stream,
			StringWriter documentData) {
		try {
			// Start Attributes/ Groups off with operation attr tag (0x01)
			stream.write(1);
			
			// Get attributes-charset and attributes-natural-language from
			// request and print the encoded attributes for IPP
			attributesBuilder.WriteCharsetAttribute("attributes-charset",
					ipprequest.Charset, stream);
			// attributes-charset and then attributes-natural-language must be the first operation
			// attributes, so request-specific attributes follow them.
			attributesBuilder.WriteNaturalLanguageAttribute(
					"attributes-natural-language", ipprequest.NaturalLanguage,
					stream);

			// Request-specific attributes
			attributesBuilder.WriteOperationAttributes(stream);
			
			// Write the JobTemplate Records
			if( attributesBuilder.HasJobTemplateAttributes())
			{
				stream.write(2); //write job start tag 2
				attributesBuilder.WriteJobTemplateAttributes(stream);
			}

			// End of Attributes/ Groups with end-of-attributes tag (0x03)
			stream.write(3);

			// Write out the document data (if applicable)
			if (ipprequest.Operation == 2
					&& ipprequest.docToPrint != null) {
				if (documentData != null) {
					// getBytes() encodes the document text with the platform default charset.
					byte[] body = documentData.toString().getBytes();
					stream.write(body, 0, body.length);
				}
				// Only operation 2 with docToPrint set flushes and closes the stream. In every
				// other case the stream is left open for the caller.
				stream.flush();
				stream.close();
			}

		} catch (IOException ioe) {
			Logger.printStackTrace(ioe);
		}
	}
}
