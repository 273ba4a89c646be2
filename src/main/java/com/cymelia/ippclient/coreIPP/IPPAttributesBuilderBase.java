package com.cymelia.ippclient.coreIPP;

import com.valmelix.logger.Logger;
import com.cymelia.ippclient.dataTypes.external.IPPMedia;
import com.cymelia.ippclient.dataTypes.external.IPPResolution;
import com.cymelia.ippclient.dataTypes.external.IPPScanSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Writes IPP attributes in the binary form: value tag, name length, name, value length, value. The
 * helpers append to the given stream and never flush or close it. Encoding and I/O errors are
 * logged and swallowed, so a failure can leave a partly written attribute in the stream with
 * nothing reported to the caller. A null name or value throws NullPointerException, which is not
 * caught.
 */
public class IPPAttributesBuilderBase {

	public void WriteOperationAttributes(OutputStream aOutStream)
	{
		// empty implementation
	}
	
	public void WriteJobTemplateAttributes(OutputStream aOutStream)
	{
		
	}
	
	/**
	 * Returns false to match the empty WriteJobTemplateAttributes. A subclass that overrides one
	 * should override the other so the two stay consistent.
	 */
	public boolean HasJobTemplateAttributes()
	{
		return false;
	}
	
	/**
	 * 	The string returned are just spaces based on how many levels of nesting. This function
	 * 	was created to help output the string attributes into a nice format so when debug forms are output, it looks nice
	 * 
	 * @param aNumberOfLevels - how many levels of nesting for which the ouput values are to be formated
	 * @return string - the total whitespace for the total nested levels
	 */
	protected String GetSpacingString(int aNumberOfLevels)
	{
		// Zero or a negative count gives an empty string; 2 levels give 6 spaces.
		String levelSpacing = "";
		for(int spacing = 0; spacing < aNumberOfLevels; spacing++)
		{
				levelSpacing += "   ";  // 3 spaces per level
		}

		return levelSpacing;
	}
	
/** PRINT ATTRIBUTES **/
	
	public void WriteURIAttribute(String aName, String aValue, OutputStream aOutStream)
	{
		// The single-value string writers differ only in the value tag passed to
		// WriteStringAttribute, so each method's tag must match its value type.
		WriteStringAttribute(aName, aValue, aOutStream, (byte) 69);
	}
	
	/**
	 * Every value of a 1setOf attribute is written with this same tag.
	 */
	public void Write1SetOfURIAttribute(String aName, List<String> aValue, OutputStream aOutStream)
	{
		Write1SetOfStringAttribute(aName, aValue, aOutStream, (byte) 69);
	}

	public void WriteCharsetAttribute(String aName, String aValue, OutputStream aOutStream)
	{
		WriteStringAttribute(aName, aValue, aOutStream, (byte) 71);
	}
	
	public void Write1SetOfCharsetAttribute(String aName, List<String> aValue, OutputStream aOutStream)
	{
		Write1SetOfStringAttribute(aName, aValue, aOutStream, (byte) 71);
	}
	
	public void WriteNaturalLanguageAttribute(String aName, String aValue, OutputStream aOutStream)
	{
		WriteStringAttribute(aName, aValue, aOutStream, (byte) 72);
	}
	
	public void Write1SetOfNaturalLanguageAttribute(String aName, List<String> aValue, OutputStream aOutStream)
	{
		Write1SetOfStringAttribute(aName, aValue, aOutStream, (byte) 72);
	}
	
	public void WriteTextWithLanguageAttribute(String aName, String aText, String aContentLang, OutputStream aOutStream)
	{
		// The with-language forms nest a language and a text inside one value. See
		// WriteStringWithLanguageAttribute.
		WriteStringWithLanguageAttribute(aName, aText, aContentLang, aOutStream, (byte) 53);
	}
	
	public void WriteTextWithoutLanguageAttribute(String aName, String aText, OutputStream aOutStream)
	{
		WriteStringAttribute(aName, aText, aOutStream, (byte) 65);
	}
	
	public void Write1SetOfTextWithougLanguageAttribute(String aName, List<String> aValue, OutputStream aOutStream)
	{
		Write1SetOfStringAttribute(aName, aValue, aOutStream, (byte) 65);
	}
	
	public void WriteNameWithLanguageAttribute(String aName, String aText,  String aContentLang, OutputStream aOutStream)
	{
		WriteStringWithLanguageAttribute(aName, aText, aContentLang, aOutStream, (byte) 54);
	}
	
	public void WriteNameWithoutLanguageAttribute(String aName, String aText, OutputStream aOutStream)
	{
		WriteStringAttribute(aName, aText, aOutStream, (byte) 66);
	}
	
	public void Write1SetOfNameWithoutLanguageAttribute(String aName, List<String> aValue, OutputStream aOutStream)
	{
		Write1SetOfStringAttribute(aName, aValue, aOutStream, (byte) 66);
	}
	
	public void WriteEnumAttribute(String aName, int aValue, OutputStream aOutStream)
	{
		WriteIntAttribute(aName, aValue, aOutStream, (byte) 35);
	}
	
	public void Write1SetOfEnumAttribute(String aName, List<Integer> aValue, OutputStream aOutStream)
	{
		Write1SetofIntAttribute(aName, aValue, aOutStream, (byte) 35);
	}
	
	public void WriteMediaTypeAttribute(String aName, String aText, OutputStream aOutStream)
	{
		WriteStringAttribute(aName, aText, aOutStream, (byte) 73);
	}
	
	public void Write1SetOfMediaTypeAttribute(String aName, List<String> aValue, OutputStream aOutStream)
	{
		Write1SetOfStringAttribute(aName, aValue, aOutStream, (byte) 73);
	}
	
	public void WriteKeywordAttribute(String aName, String aText, OutputStream aOutStream)
	{
		WriteStringAttribute(aName, aText, aOutStream, (byte) 68);
	}
	
	public void Write1SetOfKeywordAttribute(String aName, List<String> aValue, OutputStream aOutStream)
	{
		Write1SetOfStringAttribute(aName, aValue, aOutStream, (byte) 68);
	}
	
	public void WriteBooleanAttribute(String aName, boolean aValue, OutputStream aOutStream)
	{
		try
		{
			byte[] name = aName.getBytes("UTF-8");  // set up 
			aOutStream.write(34);  // boolean tag
			aOutStream.write(ByteUtilities.GetShort(name.length));
			aOutStream.write(name);
			aOutStream.write(ByteUtilities.GetShort(1));  // value length of one byte
			aOutStream.write((aValue == true) ? 0x1 : 0x0);  // 01 true 00 false
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);		
		} catch (IOException e) {
			Logger.printStackTrace(e);		
		}
	}
	
	public void WriteIntegerAttribute(String aName, int aValue, OutputStream aOutStream)
	{
		WriteIntAttribute(aName, aValue, aOutStream, (byte) 33);
	}
	
	public void Write1SetOfIntegerAttribute(String aName, List<Integer> aValue, OutputStream aOutStream)
	{
		Write1SetofIntAttribute(aName, aValue, aOutStream, (byte) 33);
	}
	
	public void WriteRangeOfIntegerAttribute(String aName, int lower, int upper, OutputStream aOutStream)
	{
		try
		{
			byte[] name = aName.getBytes("UTF-8");  // set up 
	
			aOutStream.write(51);  // rangeOfInteger tag
			
			// The name was already encoded above, so a null name never reaches this check. An
			// empty name writes a zero length in either branch.
			if(aName != null && aName.length() > 0)
			{
				aOutStream.write(ByteUtilities.GetShort(name.length));  
				aOutStream.write(name);
			}
			else
			{
				aOutStream.write(ByteUtilities.GetShort(0)); // zero out name length
			}
	
			aOutStream.write(ByteUtilities.GetShort(8));  // range of 2 ints
			// Lower is written before upper. Nothing checks that lower is not above upper.
			aOutStream.write(ByteUtilities.GetInt(lower));  // output to byte array
			aOutStream.write(ByteUtilities.GetInt(upper));  // output to byte array
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);		
		} catch (IOException e) {
			Logger.printStackTrace(e);		
		}
	}
	
	public void WriteResolutionAttribute(String aName, IPPResolution aValue, OutputStream aOutStream)
	{
		try
		{
			byte[] name = aName.getBytes("UTF-8");  // set up 
			aOutStream.write(50);  // resolution tag
			aOutStream.write(ByteUtilities.GetShort(name.length));
			aOutStream.write(name);
			aOutStream.write(ByteUtilities.GetShort(9));  // two ints and the units byte
			
			aOutStream.write(ByteUtilities.GetInt(aValue.xRes));
			aOutStream.write(ByteUtilities.GetInt(aValue.yRes));
			// The units byte is fixed at 0x3 whatever aValue holds. It is the ninth byte counted
			// in the value length above.
			aOutStream.write(0x3);
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);		
		} catch (IOException e) {
			Logger.printStackTrace(e);		
		}
	}
	
	public void WriteMediaCollection(String aName, IPPMedia aValue, OutputStream aOutStream)
	{
		try
		{
			byte[] name = aName.getBytes("UTF-8");  // set up 
			// aValue must not be null. WriteMediaCollectionData dereferences it after the begin
			// tag is written, and the exception would skip the end tag, leaving the collection
			// unclosed.
			aOutStream.write(52);  // begin collection tag
			aOutStream.write(ByteUtilities.GetShort(name.length));  
			aOutStream.write(name);
			aOutStream.write(ByteUtilities.GetShort(0));  // output to byte array (no value length)

			// Members go between the begin and end tags. The end tag below has both name and value
			// empty.
			WriteMediaCollectionData(aValue, aOutStream);
			
			aOutStream.write(55);  // end collection tag
			aOutStream.write(ByteUtilities.GetShort(0));  // output to byte array
			aOutStream.write(ByteUtilities.GetShort(0));  // output to byte array
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);		
		} catch (IOException e) {
			Logger.printStackTrace(e);		
		}
	}
	
	public void WriteInputAttributesCollection(String aName, IPPScanSettings aValue, OutputStream aOutStream)
	{
		try
		{
			byte[] name = aName.getBytes("UTF-8");  // set up
			// Same begin, members, end framing as WriteMediaCollection, and aValue must likewise
			// not be null.
			aOutStream.write(52);  // begin collection tag
			aOutStream.write(ByteUtilities.GetShort(name.length));
			aOutStream.write(name);
			aOutStream.write(ByteUtilities.GetShort(0));  // output to byte array (no value length)

			// With no settings present, the collection is still written with only its begin and
			// end tags.
			WriteInputAttributesColData(aValue, aOutStream);

			aOutStream.write(55);  // end collection tag
			aOutStream.write(ByteUtilities.GetShort(0));  // output to byte array
			aOutStream.write(ByteUtilities.GetShort(0));  // output to byte array
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);
		} catch (IOException e) {
			Logger.printStackTrace(e);
		}
	}



	/**
	 * 	Writes a string attribute with the given value tag to the output stream.
	 * 	 
	 * @param aName - name of this attribute
	 * @param aValue - value of this attribute
	 * @param aOutStream - the stream in which all this data will be written to
	 * @param aValueTag - the tag we use to output tagged string
	 */
	private void WriteStringAttribute(String aName, String aValue, OutputStream aOutStream, byte aValueTag) 
	{
		try
		{
			byte[] name = aName.getBytes("UTF-8");  // set up 
			byte[] value = aValue.getBytes("UTF-8");
			
			aOutStream.write(aValueTag);
			aOutStream.write(ByteUtilities.GetShort(name.length));
			aOutStream.write(name);
			aOutStream.write(ByteUtilities.GetShort(value.length));
			aOutStream.write(value);
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);		
		} catch (IOException e) {
			Logger.printStackTrace(e);		
		}
	}
	
	/**
	 * 	Writes a string attribute with a content language and the given value tag to the output stream.
	 * 	 
	 * @param aName - name of this attribute
	 * @param aValue - value of this attribute
	 * @param aContentLanguage - language of the value
	 * @param aOutStream - the stream in which all this data will be written to
	 * @param aValueTag - the tag we use to output tagged string
	 */
	private void WriteStringWithLanguageAttribute(String aName, String aValue, String aContentLanguage, OutputStream aOutStream, byte aValueTag) 
	{
		try
		{
			byte[] name = aName.getBytes("UTF-8");  // set up 
			byte[] value = aValue.getBytes("UTF-8");
			byte[] language = aContentLanguage.getBytes("UTF-8");
			
			// the value holds the language part followed by the text part, each with its own length
			aOutStream.write(aValueTag);
			aOutStream.write(ByteUtilities.GetShort(name.length));
			aOutStream.write(name);
			// The value length covers both inner length fields. For example, language "en" and
			// text "Hello" give 2 + 5 + 4 = 11.
			aOutStream.write(ByteUtilities.GetShort(language.length + value.length + 4));  
			aOutStream.write(ByteUtilities.GetShort(language.length));   // language length 
			aOutStream.write(language);
			aOutStream.write(ByteUtilities.GetShort(value.length)); 	 // text length
			aOutStream.write(value);
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);		
		} catch (IOException e) {
			Logger.printStackTrace(e);		
		}
	}
	
	/**
	 * 	Writes a 1setOf string attribute with the given value tag to the output stream.
	 * 	 
	 * @param aName - name of this attribute
	 * @param aValues - values of this attribute
	 * @param aOutStream - the stream in which all this data will be written to
	 * @param aValueTag - the tag we use to output tagged string
	 */
	private void Write1SetOfStringAttribute(String aName, List<String> aValues, OutputStream aOutStream, byte aValueTag) 
	{
		try
		{
			byte[] name = aName.getBytes("UTF-8");  // set up 
			
			aOutStream.write(aValueTag);
			aOutStream.write(ByteUtilities.GetShort(name.length));
			aOutStream.write(name);
			
			// aValues must hold at least one value, since the first value length is written only
			// inside this loop. Each further value repeats the tag with a zero name length, which
			// marks it as another value of the same attribute.
			for(int i = 0; i < aValues.size(); i++)
			{
				if(i > 0)
				{
					aOutStream.write(aValueTag);  // add same attribute tag
					aOutStream.write(ByteUtilities.GetShort(0));
				}
				byte[] value = aValues.get(i).getBytes("UTF-8");
				aOutStream.write(ByteUtilities.GetShort(value.length));
				aOutStream.write(value);
			}
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);		
		} catch (IOException e) {
			Logger.printStackTrace(e);		
		}
	}
	
	/**
	 * 	Writes an int attribute with the given value tag to the output stream.
	 * 	 
	 * @param aName - name of this attribute
	 * @param aValue - value of this attribute
	 * @param aOutStream - the stream in which all this data will be written to
	 * @param aValueTag - the tag we use to output the value
	 */
	private void WriteIntAttribute(String aName, int aValue, OutputStream aOutStream, byte aValueTag) 
	{
		try
		{
			byte[] name = aName.getBytes("UTF-8");  // set up 
			
			aOutStream.write(aValueTag);
			aOutStream.write(ByteUtilities.GetShort(name.length));
			aOutStream.write(name);
			aOutStream.write(ByteUtilities.GetShort(4));  // size of the int
			aOutStream.write(ByteUtilities.GetInt(aValue));  // output to byte array
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);		
		} catch (IOException e) {
			Logger.printStackTrace(e);		
		}
	}
	
	/**
	 * 	Writes a 1setOf int attribute with the given value tag to the output stream.
	 * 	 
	 * @param aName - name of this attribute
	 * @param aValues - values of this attribute
	 * @param aOutStream - the stream in which all this data will be written to
	 * @param aValueTag - the tag we use to output the values
	 */
	private void Write1SetofIntAttribute(String aName, List<Integer> aValues, OutputStream aOutStream, byte aValueTag)
	{
		try
		{
			byte[] name = aName.getBytes("UTF-8");  // set up 
			
			aOutStream.write(aValueTag);
			aOutStream.write(ByteUtilities.GetShort(name.length));
			aOutStream.write(name);
			
			// Same layout as the string form. For example, three values write the name once, then
			// two extra headers each with the tag and a zero name length.
			for(int i = 0; i < aValues.size(); i++)
			{
				if(i > 0)
				{
					aOutStream.write(aValueTag);  // add same attribute tag
					aOutStream.write(ByteUtilities.GetShort(0));
				}
				
				aOutStream.write(ByteUtilities.GetShort(4));  // size of the int
				aOutStream.write(ByteUtilities.GetInt(aValues.get(i)));  // output to byte array
			}
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);		
		} catch (IOException e) {
			Logger.printStackTrace(e);		
		}
	}
	
	/**
	 * Writes one collection member: a member-name tag with an empty name whose value is the member
	 * name, then the keyword value with an empty name.
	 */
	private void WriteKeywordMember(String aName, String aValue, OutputStream aOutStream)
	{
		try
		{
			byte[] name = aName.getBytes("UTF-8");  // set up 
			
			aOutStream.write(74);  // member attribute name tag
			aOutStream.write(ByteUtilities.GetShort(0));  // name length is 0, the member name goes in the value
			aOutStream.write(ByteUtilities.GetShort(name.length));
			aOutStream.write(name);

			byte[] value = aValue.getBytes("UTF-8");
			aOutStream.write(68);  // keyword tag
			aOutStream.write(ByteUtilities.GetShort(0));  // name length is 0
			aOutStream.write(ByteUtilities.GetShort(value.length));
			aOutStream.write(value);
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);		
		} catch (IOException e) {
			Logger.printStackTrace(e);		
		}
	}
		
	/**
	 * Same member layout as WriteKeywordMember, with a 4-byte integer value.
	 */
	private void WriteIntegerMember(String aName, int aValue, OutputStream aOutStream)
	{
		try
		{
			byte[] name = aName.getBytes("UTF-8");  // set up 
			
			aOutStream.write(74);  // member attribute name tag
			aOutStream.write(ByteUtilities.GetShort(0));  // name length is 0, the member name goes in the value
			aOutStream.write(ByteUtilities.GetShort(name.length));
			aOutStream.write(name);

			aOutStream.write(33);  // integer tag
			aOutStream.write(ByteUtilities.GetShort(0));  // name length is 0
			aOutStream.write(ByteUtilities.GetShort(4));  // size of the int
			aOutStream.write(ByteUtilities.GetInt(aValue));  // output to byte array
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);		
		} catch (IOException e) {
			Logger.printStackTrace(e);		
		}
	}
	
	/**
	 * Writes media-size as a nested collection. Its begin tag has no name because the member name
	 * was written just before it. WriteMediaCollectionData calls this only when both dimensions
	 * are above 0.
	 */
	private void WriteMediaSizeMember(IPPMedia aValue, OutputStream aOutStream)
	{
		try
		{
			byte[] name = "media-size".getBytes("UTF-8");  // set up 
			
			aOutStream.write(74);  // member attribute name tag
			aOutStream.write(ByteUtilities.GetShort(0));  // name length is 0, the member name goes in the value
			aOutStream.write(ByteUtilities.GetShort(name.length));
			aOutStream.write(name);

			aOutStream.write(52);  // begin collection tag
			aOutStream.write(ByteUtilities.GetShort(0));  // output to byte array (no name length)
			aOutStream.write(ByteUtilities.GetShort(0));  // output to byte array (no value length)

			// x-dimension is written before y-dimension.
			WriteIntegerMember("x-dimension", aValue.mediaSize.xDimension, aOutStream);
			WriteIntegerMember("y-dimension", aValue.mediaSize.yDimension, aOutStream);
			
			aOutStream.write(55);  // end collection tag
			aOutStream.write(ByteUtilities.GetShort(0));  // output to byte array
			aOutStream.write(ByteUtilities.GetShort(0));  // output to byte array
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);		
		} catch (IOException e) {
			Logger.printStackTrace(e);		
		}
	}
	
	/**
	 * Optional members are written only when set: strings when non-null, margins when above 0,
	 * media-size when it is non-null and both dimensions are above 0. A margin of 0 therefore
	 * cannot be sent explicitly. Members appear on the stream in the order below.
	 */
	private void WriteMediaCollectionData(IPPMedia aValue, OutputStream aOutStream)
	{
		if(aValue.mediaColor != null)
		{
			WriteKeywordMember("media-color", aValue.mediaColor, aOutStream);
		}
		if(aValue.mediaSource != null)
		{
			WriteKeywordMember("media-source", aValue.mediaSource, aOutStream);
		}
		if(aValue.mediaType != null)
		{
			WriteKeywordMember("media-type", aValue.mediaType, aOutStream);
		}
		if(aValue.mediaSize != null && aValue.mediaSize.xDimension > 0 && aValue.mediaSize.yDimension > 0)
		{
			WriteMediaSizeMember(aValue, aOutStream);
		}
		if(aValue.mediaPrePrinted != null)
		{
			WriteKeywordMember("media-pre-printed", aValue.mediaPrePrinted, aOutStream);
		}
		if(aValue.mediaFrontCoating != null)
		{
			WriteKeywordMember("media-front-coating", aValue.mediaFrontCoating, aOutStream);
		}
		if(aValue.mediaBackCoating != null)
		{
			WriteKeywordMember("media-back-coating", aValue.mediaBackCoating, aOutStream);
		}
		if(aValue.mediaRecycled != null)
		{
			WriteKeywordMember("media-recycled", aValue.mediaRecycled, aOutStream);
		}
		if(aValue.bottomMargin > 0)
		{
			WriteIntegerMember("media-bottom-margin", aValue.bottomMargin, aOutStream);
		}
		if(aValue.topMargin > 0)
		{
			WriteIntegerMember("media-top-margin", aValue.topMargin, aOutStream);
		}
		if(aValue.leftMargin > 0)
		{
			WriteIntegerMember("media-left-margin", aValue.leftMargin, aOutStream);
		}
		if(aValue.rightMargin > 0)
		{
			WriteIntegerMember("media-right-margin", aValue.rightMargin, aOutStream);
		}
	}

	/**
	 * Same layout as WriteKeywordMember with a fixed member name.
	 */
	private void WriteInputColorModeMember(String aValue, OutputStream aOutStream)
	{
		try
		{
			byte[] name = "input-color-mode".getBytes("UTF-8");  // set up

			aOutStream.write(74);  // member attribute name tag
			aOutStream.write(ByteUtilities.GetShort(0));  // name length is 0, the member name goes in the value
			aOutStream.write(ByteUtilities.GetShort(name.length));
			aOutStream.write(name);

			byte[] value = aValue.getBytes("UTF-8");
			aOutStream.write(68);  // keyword tag
			aOutStream.write(ByteUtilities.GetShort(0));  // name length is 0
			aOutStream.write(ByteUtilities.GetShort(value.length));
			aOutStream.write(value);
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);
		} catch (IOException e) {
			Logger.printStackTrace(e);
		}
	}

	/**
	 * Same 9-byte value as WriteResolutionAttribute, with an empty name because it sits inside a
	 * collection. The units byte is again fixed at 0x3.
	 */
	private void WriteInputResolutionMember(IPPResolution aValue, OutputStream aOutStream)
	{
		try
		{
			byte[] name = "input-resolution".getBytes("UTF-8");  // set up

			aOutStream.write(74);  // member attribute name tag
			aOutStream.write(ByteUtilities.GetShort(0));  // name length is 0, the member name goes in the value
			aOutStream.write(ByteUtilities.GetShort(name.length));
			aOutStream.write(name);

			aOutStream.write(50);  // resolution tag
			aOutStream.write(ByteUtilities.GetShort(0));  // name length is 0
			aOutStream.write(ByteUtilities.GetShort(9));  // size of ints and resolution unit

			aOutStream.write(ByteUtilities.GetInt(aValue.xRes));
			aOutStream.write(ByteUtilities.GetInt(aValue.yRes));
			aOutStream.write(0x3);
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);
		} catch (IOException e) {
			Logger.printStackTrace(e);
		}
	}

	/**
	 * Same keyword member layout as WriteInputColorModeMember, with its own fixed member name.
	 */
	private void WriteInputSidesMember(String aValue, OutputStream aOutStream)
	{
		try
		{
			byte[] name = "input-sides".getBytes("UTF-8");  // set up

			aOutStream.write(74);  // member attribute name tag
			aOutStream.write(ByteUtilities.GetShort(0));  // name length is 0, the member name goes in the value
			aOutStream.write(ByteUtilities.GetShort(name.length));
			aOutStream.write(name);

			byte[] value = aValue.getBytes("UTF-8");
			aOutStream.write(68);  // keyword tag
			aOutStream.write(ByteUtilities.GetShort(0));  // name length is 0
			aOutStream.write(ByteUtilities.GetShort(value.length));
			aOutStream.write(value);
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);
		} catch (IOException e) {
			Logger.printStackTrace(e);
		}
	}

	private void WriteInputSourceMember(String aValue, OutputStream aOutStream)
	{
		try
		{
			byte[] name = "input-source".getBytes("UTF-8");  // set up

			aOutStream.write(74);  // member attribute name tag
			aOutStream.write(ByteUtilities.GetShort(0));  // name length is 0, the member name goes in the value
			aOutStream.write(ByteUtilities.GetShort(name.length));
			aOutStream.write(name);

			byte[] value = aValue.getBytes("UTF-8");
			aOutStream.write(68);  // keyword tag
			aOutStream.write(ByteUtilities.GetShort(0));  // name length is 0
			aOutStream.write(ByteUtilities.GetShort(value.length));
			aOutStream.write(value);
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);
		} catch (IOException e) {
			Logger.printStackTrace(e);
		}
	}

	/**
	 * Members are written only when non-null, in the order color mode, resolution, sides, source.
	 */
	private void WriteInputAttributesColData(IPPScanSettings aValue, OutputStream aOutStream)
	{
		if(aValue.inputColorMode != null)
		{
			WriteInputColorModeMember(aValue.inputColorMode, aOutStream);
		}
		if(aValue.inputResolution != null)
		{
			WriteInputResolutionMember(aValue.inputResolution, aOutStream);
		}
		if(aValue.inputSides != null)
		{
			WriteInputSidesMember(aValue.inputSides, aOutStream);
		}
		if(aValue.inputSource != null)
		{
			WriteInputSourceMember(aValue.inputSource, aOutStream);
		}
	}
}
