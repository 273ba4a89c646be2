package com.cymelia.ippclient.coreIPP;

import com.valmelix.logger.Logger;
import com.cymelia.ippclient.IPPClient;
import com.cymelia.ippclient.IPPService;
import com.cymelia.ippclient.dataTypes.internal.IPPRequest;
import com.cymelia.ippclient.dataTypes.internal.ResponseAttribute;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class IPPResponseParser
{
	private static final String TAG = "IPPResponseParser";
	private IPPResponseProcessor mResponseProcessor = null;
	private boolean mReadFailed = false;
	
	/**
	 * Constructor.
	 */
	public IPPResponseParser()
	{
		// create a response processor to process the responses
		mResponseProcessor = new IPPResponseProcessor();
	}
	
	
	/**
	 * Parses the input response and calls a response processor
	 * to retrieve custom data by request type.
	 * 
	 * @param request - request object
	 * @param response - raw response 
	 * @param device - device the response came from
	 */
	public IPPRequest ParseResponse(IPPRequest request, InputStream response, IPPService.Device device)
	{
		try
		{
			if (response != null)
			{
				request.ParseError = false;
				mReadFailed = false;
				InputStream istream = response;
				ArrayList<ResponseAttribute> operationAttributes = new ArrayList<ResponseAttribute>();
				ArrayList<ResponseAttribute> jobAttributes = new ArrayList<ResponseAttribute>();
				ArrayList<ResponseAttribute> unsupportedAttributes = new ArrayList<ResponseAttribute>();
				// read version bytes
				GetData(istream,2);
				// read status code
				byte[] statusCode = GetData(istream,2);
				// read request id
				byte[] requestId = GetData(istream,4);
				// read initial tag in response
				byte[] tagBytes = GetData(istream, 1);
				// read attribute groups until the end tag (3) or an unknown group tag
				while (tagBytes[0] != 3 && ( tagBytes[0] == 1 || tagBytes[0] == 2 || tagBytes[0] == 4 || tagBytes[0] == 5 ))   // operation attributes, job attributes, printer attributes, unsupported attributes
				{
					if (tagBytes[0] == 1)  // operation attributes
					{
						tagBytes = ReadAttributes(istream, operationAttributes);
					}
					else if (tagBytes[0] == 2)  // job attributes
					{
						tagBytes = ReadAttributes(istream, jobAttributes);
					}
					else if (tagBytes[0] == 4)  // printer attributes
					{
						// the printer attributes go in the jobAttributes
						tagBytes = ReadAttributes(istream, jobAttributes);
					}
					else if (tagBytes[0] == 5)  // unsupported attributes
					{
						tagBytes = ReadAttributes(istream, unsupportedAttributes);
					}
				}
				// set the request attributes
				request.OperationAttributes = operationAttributes;
				request.AdditionalAttributes = jobAttributes;
				request.UnsupportedAttributes = unsupportedAttributes;
				// set the status code
				request.statusCode = convertByteArrayToInt(statusCode);
				// set the request id
				request.RequestId = convertByteArrayToInt(requestId);
				// too few operation attributes: flag the response as an error
				if (request.OperationAttributes.size() < 2)
				{
					request.statusCode = 1001;
				}
				// a failed read leaves zero-filled data: flag the response as an error
				if (mReadFailed)
				{
					request.ParseError = true;
					request.statusCode = 1001;
				}
			}
			else
			{
				request.ParseError = true;
				request.statusCode = 1001;
			}
			// after parsing the response, we call the response processor
			mResponseProcessor.processResponse(request, response, device);
		}
		catch (Exception ex)
		{
			Logger.printStackTrace(ex);
			request.ParseError = true;
			if (IPPService.GetDiscoveryAppActivity() != null)
			{
				((IPPClient.IPPClientCallbacks)IPPService.GetDiscoveryAppActivity()).DeviceInfoCallback(null, device, 1001);
			}
		}
		catch (StackOverflowError err)
		{
			// collections nested deeper than the parser can follow
			Logger.printStackTrace(err);
			request.ParseError = true;
			if (IPPService.GetDiscoveryAppActivity() != null)
			{
				((IPPClient.IPPClientCallbacks)IPPService.GetDiscoveryAppActivity()).DeviceInfoCallback(null, device, 1001);
			}
		}
		return (request);
	}

	private ResponseAttribute FindItem(String key, List<ResponseAttribute> list)
	{
		for (ResponseAttribute ent : list)
		{
			if (ent.key.equals(key))
			{
				return (ent);
			}
		}
		return (null);
	}

	private byte[] ReadAttributes(InputStream istream, List<ResponseAttribute> list)
	{
		byte[] tagBytes = null;
		String lastName = null;
		try
		{
			tagBytes = GetData(istream, 1);
			// read tags until a group tag or the collection end (0x37)
			while (tagBytes[0] >= 0x10 && tagBytes[0] != 0x37)
			{
				// member attribute of a collection
				if (tagBytes[0] == 0x4a)
				{
					// skip 2 NULL bytes representing a zero length name
					GetData(istream, 2);
				}
				String name = GetAttributeName(istream);
				if (name == null)
				{
					name = lastName;
				}
				if (tagBytes[0] == 0x4a)   // member attribute: read the member's value tag
				{
					tagBytes = GetData(istream, 1);   // read again
					// skip 2 NULL bytes representing a zero length name
					GetData(istream, 2);
				}
				// check for collection start
				if (tagBytes[0] == 0x34)   // collection attribute
				{
					// skip the 2 NULL bytes (length)
					GetData(istream, 2);
					ResponseAttribute foundItem = FindItem(name, list);
					if (foundItem == null)
					{
						List<ResponseAttribute> collection = new ArrayList<ResponseAttribute>();
						ReadAttributes(istream, collection);
						ResponseAttribute attr = new ResponseAttribute();
						attr.isCollection = true;
						attr.key = name;
						attr.subItems = collection;
						list.add(attr);
					}
					else
					{
						if (foundItem.is1SetOf)
						{
							List<ResponseAttribute> collection = new ArrayList<ResponseAttribute>();
							ReadAttributes(istream, collection);
							ResponseAttribute attr = new ResponseAttribute();
							attr.isCollection = true;
							attr.key = name;
							attr.subItems = collection;
							foundItem.subItems.add(attr);
						}
						else
						{
							ResponseAttribute oneSetOf = new ResponseAttribute();
							oneSetOf.is1SetOf = true;
							oneSetOf.isCollection = true;
							oneSetOf.key = name;
							oneSetOf.subItems = new ArrayList<ResponseAttribute>();
							oneSetOf.subItems.add(foundItem);
							list.remove(foundItem);
							List<ResponseAttribute> collection = new ArrayList<ResponseAttribute>();
							ReadAttributes(istream, collection);
							ResponseAttribute attr = new ResponseAttribute();
							attr.isCollection = true;
							attr.key = name;
							attr.subItems = collection;
							oneSetOf.subItems.add(attr);
							list.add(oneSetOf);
						}
					}
					// skip Collection 2-byte tag length after read in the inner collection
					GetData(istream, 2);
					// skip member attribute length (2 bytes) after read
					// in the inner collection
					GetData(istream, 2);
				}
				else   // plain value attribute
				{
					// read the value
					String value = GetAttributeValue(istream, tagBytes);
					ResponseAttribute foundItem = FindItem(name, list);
					if (foundItem == null)
					{
						ResponseAttribute attr = new ResponseAttribute();
						attr.key = name;
						attr.value = value;
						if (tagBytes[0] == 0x33)   // range of interegers
						{
							attr.isRangeOfInt = true;
						}
						list.add(attr);
					}
					else
					{
						if (foundItem.is1SetOf)
						{
							ResponseAttribute attr = new ResponseAttribute();
							attr.key = name;
							attr.value = value;
							if (tagBytes[0] == 0x33)   // range of interegers
							{
								attr.isRangeOfInt = true;
							}
							foundItem.subItems.add(attr);
						}
						else
						{
							ResponseAttribute oneSetOf = new ResponseAttribute();
							oneSetOf.is1SetOf = true;
							oneSetOf.key = name;
							oneSetOf.subItems = new ArrayList<ResponseAttribute>();
							oneSetOf.subItems.add(foundItem);
							list.remove(foundItem);
							ResponseAttribute attr = new ResponseAttribute();
							attr.key = name;
							attr.value = value;
							if (tagBytes[0] == 0x33)   // range of interegers
							{
								attr.isRangeOfInt = true;
							}
							oneSetOf.subItems.add(attr);
							list.add(oneSetOf);
						}
					}
				}
				tagBytes = GetData(istream, 1);
				lastName = name;
			}

		}
		catch (Exception ex)
		{
			Logger.printStackTrace(ex);
		}
		return (tagBytes);
	}
	
	private byte[] GetData(InputStream istream, int len)
	{
		byte[] data = new byte[len];
		try
		{
			int totalBytesRead = 0;
			int chunkSize =len;
			int curByteRead = 0;
			do {
				curByteRead = istream.read(data,totalBytesRead,chunkSize);
				if (curByteRead < 0)   // end of stream
				{
					break;
				}
				totalBytesRead+=curByteRead;
				
				if (totalBytesRead > -1)
				{   
					if (totalBytesRead < len)   // wait a bit, hoping the data comes in
					{
						chunkSize = len - totalBytesRead;
						Thread.sleep(50);
					}
				}
				else
				{
					break;
				}
			} while (totalBytesRead < len);
		}
		catch (Exception ex)
		{
			Logger.printStackTrace(ex);
			mReadFailed = true;
		}
		return (data);
	}

	private String GetAttributeName(InputStream istream)
	{
		String name = null;

		try
		{
			byte[] lenchar = GetData(istream, 2);
			short len = ByteUtilities.GetShort(lenchar);
			if (len > 0)
			{
				byte[] data = GetData(istream, len);
				name = new String (data);
			}
		}
		catch (Exception ex)
		{
			Logger.printStackTrace(ex);
		}
		return (name);
	}

	private String GetAttributeValue(InputStream istream, byte[] tagBytes)
	{
		String value = null;

		try
		{
			byte[] lenchar = GetData(istream, 2);
			short len = ByteUtilities.GetShort(lenchar);
			if (len > 0)
			{
				byte[] data = GetData(istream, len);
				if (tagBytes[0] == 0x33)   // rangeOfInteger  --> build string: 12,45
				{
					value = ParseTwoInts(data, ",");
				}
				else
					if (tagBytes[0] == 0x21)   // integer data type
					{
						int num = ByteUtilities.GetInt(data);
						value = String.valueOf(num);
					}
					else
						if (tagBytes[0] == 0x22)  // boolean data type
						{
							value = ParseBoolean(data);
						}
						else
							if (tagBytes[0] == 0x23)  // enum data type
							{
								int num = ByteUtilities.GetInt(data);
								value = String.valueOf(num);
							}
							else
								if (tagBytes[0] == 0x32)  // resolution
								{
									value = ParseTwoInts(data, "x");
								}
								else
									if (tagBytes[0] == 0x35)  // Text Attribute with Language
									{
										value = ParseStringWithLanguage(data);
									}
									else
										if (tagBytes[0] == 0x36)  // Name Attribute with Language
										{
											value = ParseStringWithLanguage(data);
										}
										else
											if (tagBytes[0] == 0x31)  // date/time type
											{
												value = "" + ByteUtilities.GetShort(data) + "-"
														+ data[2] + "-" + data[3] + "," + data[4] + ":" + data[5]
																+ ":" + data[6] + "." + data[7] + "," + (char) data[8]
																		+ data[9] + ":" + data[10];
											}
											else
												if (tagBytes[0] == 0x46)  // mimeType type
												{
													value = new String (data);
												}
												else   // keyword data type
												{
													value = new String (data);
												}
			}
		}
		catch (Exception ex)
		{
			Logger.printStackTrace(ex);
		}
		return (value);
	}

	private String ParseBoolean(byte[] data)
	{
		String value = null;

		if (data[0] == 0x01)   // true
		{
			value = "true";
		}
		else
		{
			value = "false";
		}
		return (value);
	}

	private String ParseTwoInts(byte[] data, String separator)
	{
		String value = null;
		// get the first int value
		byte[] twoIntData = new byte[4];
		System.arraycopy(data, 0, twoIntData, 0, 4);
		int num1 = ByteUtilities.GetInt(twoIntData);
		// get teh second int value
		System.arraycopy(data, 4, twoIntData, 0, 4);
		int num2 = ByteUtilities.GetInt(twoIntData);
		value = num1 + separator + num2;
		return (value);
	}

	private String ParseStringWithLanguage(byte[] data)
	{
		String value = null;
		byte[] langLengthByte = new byte[2];
		System.arraycopy(data, 0, langLengthByte, 0, 2);
		// get the language length
		short lang_len = ByteUtilities.GetShort(langLengthByte);
		if (lang_len < 0 || 2 + lang_len + 2 > data.length)
		{
			throw new IllegalArgumentException("invalid language length: " + lang_len);
		}
		byte[] langbyte = new byte[lang_len];
		// get the language
		System.arraycopy(data, 2, langbyte, 0, lang_len);
		value = "[" + new String (langbyte) + "]";   // lanuage in between the brakets []
		byte[] txtLengthByte = new byte[2];
		// get the text length
		System.arraycopy(data, 2 + lang_len, txtLengthByte, 0, 2);
		short txt_len = ByteUtilities.GetShort(txtLengthByte);
		if (txt_len < 0 || 2 + lang_len + 2 + txt_len > data.length)
		{
			throw new IllegalArgumentException("invalid text length: " + txt_len);
		}
		byte[] txtbyte = new byte[txt_len];
		// get the text
		System.arraycopy(data, (2 + lang_len + 2), txtbyte, 0, txt_len);
		// add text to the language
		value += new String (txtbyte); 
		return (value);
	}	

	// TODO: should be a utility for this
	private int convertByteArrayToInt(byte[] array)
	{
		int id = 0;
		for (int idx = 0; idx < array.length; idx++)
		{
			// treat each byte as unsigned
			id = (id << 8) | (array[idx] & 0xFF);
		}
		return (id);
	}
	///////////////////////////////////////////////////////
	// DEBUG 
	private String GetSpacingString(int nbOfIndent)
	{
		String str = "";

		for (int cnt = 0; cnt < nbOfIndent; cnt++)
		{
			str += "   ";
		}
		return (str);
	}

	private void WriteAttributes(List<ResponseAttribute> list, int level)
	{
		for (ResponseAttribute attr : list)
		{
			if (attr.isCollection)
			{
				Logger.i(TAG, GetSpacingString(level) + "[Collection]" + attr.key);
				WriteAttributes(attr.subItems, level+1);
			}
			else if (attr.is1SetOf)
			{
				Logger.i(TAG, GetSpacingString(level) + "[1SetOf]" + attr.key);
				WriteAttributes(attr.subItems, level+1);
			}
			else
			{
				Logger.i(TAG, GetSpacingString(level) + attr.key + " = " + attr.value);
			}
		}
	}

	private void DebugOutput(byte[] version, byte[] statusCode, byte[] requestId, List<ResponseAttribute> operationAttributes,
			List<ResponseAttribute> jobAttributes, List<ResponseAttribute> unsupportedAttributes)
	{
		Logger.i(TAG, "   Version = " + version[0] + "." + version[1]);
		Logger.i(TAG, "   StatusCode = " + convertByteArrayToInt(statusCode));
		Logger.i(TAG, "   RequestId = " + convertByteArrayToInt(requestId));
		Logger.i(TAG, "Operation Attributes:");
		WriteAttributes(operationAttributes, 1);
		Logger.i(TAG, "Job or Device Attributes:");
		WriteAttributes(jobAttributes, 1);
		Logger.i(TAG, "Unsupported Attributes:");
		WriteAttributes(unsupportedAttributes,  1);
	}
}
