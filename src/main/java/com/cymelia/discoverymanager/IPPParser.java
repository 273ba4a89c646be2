/*
 * Converts IPP client media, media-size, resolution, integer and string values into the discovery
 * manager's device types. Every size, whether reported as dimensions or parsed from a media name
 * string into hundredths of a millimetre, goes through GetDeviceMediaSizeInfo, which returns the
 * matching MediaSizeCodes entry or else a new unnamed DeviceMediaSize. GetDeviceMedia,
 * GetMediaColReady and both size-list methods build on GetDeviceMediaSize, so nested sizes are
 * resolved the same way. The class keeps no state, so its methods can be called in any order, and
 * every list method returns a new list, empty for null input.
 */
package com.cymelia.discoverymanager;

import com.cymelia.discoverymanager.datatypes.DeviceMedia;
import com.cymelia.discoverymanager.datatypes.DeviceMediaSize;
import com.cymelia.discoverymanager.datatypes.DeviceResolution;
import com.cymelia.discoverymanager.typecodes.MediaSizeCodes;
import com.cymelia.ippclient.dataTypes.external.IPPMedia;
import com.cymelia.ippclient.dataTypes.external.IPPMediaSize;
import com.cymelia.ippclient.dataTypes.external.IPPResolution;

import java.util.ArrayList;
import java.util.List;

public class IPPParser {
	
	/**
	 * Returns null only for a null input; otherwise the result comes from GetDeviceMediaSizeInfo
	 * and can be a shared MediaSizeCodes constant rather than a new object.
	 */
	public DeviceMediaSize GetDeviceMediaSize(IPPMediaSize mediaSize) {
		if (mediaSize != null) {
			return GetDeviceMediaSizeInfo(mediaSize.xDimension, mediaSize.yDimension, mediaSize.xDimensionRange, mediaSize.yDimensionRange);
		} else
			return null;
	}

	/**
	 * Always returns a new DeviceMedia, never null; a null input yields one with every field left
	 * at its default, so list callers keep one entry per input.
	 */
	public DeviceMedia GetDeviceMedia(IPPMedia media) {
		DeviceMedia deviceMedia = new DeviceMedia();
		if (media != null) {
			deviceMedia.mediaType = media.mediaType;
			deviceMedia.mediaSource = media.mediaSource;
			deviceMedia.mediaColor = media.mediaColor;
			deviceMedia.mediaFrontCoating = media.mediaFrontCoating;
			deviceMedia.mediaBackCoating = media.mediaBackCoating;
			deviceMedia.mediaPrePrinted = media.mediaPrePrinted;
			deviceMedia.mediaRecycled = media.mediaRecycled;
			// The nested size goes through the named-size lookup, so a recognised size carries the
			// table entry's name and ranges instead of the source values.
			deviceMedia.mediaSize = GetDeviceMediaSize(media.mediaSize);
			deviceMedia.topMargin = media.topMargin;
			deviceMedia.bottomMargin = media.bottomMargin;
			deviceMedia.leftMargin = media.leftMargin;
			deviceMedia.rightMargin = media.rightMargin;
		}

		return deviceMedia;
	}
	
	/**
	 * Each string must split on "_" into at least three parts, with the size in the third part,
	 * e.g. "na_letter_8.5x11in". Fewer parts, or a size without "x", throws
	 * ArrayIndexOutOfBoundsException. An "mm" size with a fraction is rounded to the nearest
	 * hundredth of a millimetre. Unlike GetListOfDeviceMediaSize, this does not remove duplicates.
	 */
	public List<DeviceMediaSize> GetListOfDeviceMediaSizeFromMediaSupported(List<String> mediaSizeStrings)
	{
		// Entries keep the order of the input strings; a null list gives an empty list.
		List<DeviceMediaSize> deviceMediaValues = new ArrayList<DeviceMediaSize>();

		// Declared outside the loop, but every branch below assigns both, so no value carries over
		// from the previous entry.
		int xDimValue=0;
		int yDimValue=0;		
		if(mediaSizeStrings!=null)
		{
			for (String mediaSizeVal:mediaSizeStrings)
			{
				// Only index 2 is read, so for "iso_a4_210x297mm" the size part is "210x297mm" and
				// any parts after it are ignored.
				String mediaNameStr[] = mediaSizeVal.split("_");			
				String mediaSizVal = mediaNameStr[2]; //8.5x11in				
				// The unit is always the last two characters; a size part shorter than two
				// characters throws StringIndexOutOfBoundsException.
				String ipStr =mediaSizVal.substring(mediaSizVal.length()-2); //in
				String dimension = mediaSizVal.substring(0,mediaSizVal.length()-2);//8.5x11
				// Splits on lowercase "x" only; a third "x"-separated value would be ignored.
				String[] dimensionVals = dimension.split("x");
				String xDim = dimensionVals[0]; //8.5
				String yDim = dimensionVals[1];//11

				if(ipStr.equals("in"))
				{					
					// One inch is 2540 hundredths of a millimetre; Math.round(v - 0.5f) acts as
					// floor(v), so fractions are truncated, and 8.5 by 11 gives exactly 21590 by
					// 27940.
					xDimValue = Math.round((Float.parseFloat(xDim)*2540)-0.5f);
					yDimValue = Math.round((Float.parseFloat(yDim)*2540)-0.5f);
				}					
				else if(ipStr.equals("mm"))
				{
					// Millimetres times 100, rounded half up, e.g. 210 by 297 gives 21000 by
					// 29700.
					xDimValue = Math.round(Float.parseFloat(xDim)*100);
					yDimValue = Math.round(Float.parseFloat(yDim)*100);
				}
				else
				{
					// Any other unit still produces an entry, with both dimensions 0.
					yDimValue = 0;
					xDimValue = 0;
				}
				// Converted through the same lookup as device-reported sizes, so
				// "na_letter_8.5x11in" resolves to whichever table entry, if any, accepts 21590 by
				// 27940.
				DeviceMediaSize mediaSize = GetDeviceMediaSize(new IPPMediaSize(xDimValue,yDimValue,null));
				if(mediaSize != null ) 
					deviceMediaValues.add(mediaSize);
			}
		}
		return deviceMediaValues;
	}	

	/**
	 * Drops null inputs and any size already present according to DeviceMediaSize.equals, keeping
	 * the first occurrence and the input order; each contains check scans the whole result, so
	 * cost grows with the square of the list length.
	 */
	public List<DeviceMediaSize> GetListOfDeviceMediaSize(List<IPPMediaSize> ippMediaSizeVals) {
		List<DeviceMediaSize> deviceMediaValues = new ArrayList<DeviceMediaSize>();
		if(ippMediaSizeVals!=null)
		{
			for (IPPMediaSize ippMediaSize:ippMediaSizeVals) {
				DeviceMediaSize mediaSize = GetDeviceMediaSize(ippMediaSize);
				if(mediaSize != null && !deviceMediaValues.contains(mediaSize))
					deviceMediaValues.add(mediaSize);				
			}
		}
		return deviceMediaValues;
	}

	/**
	 * Unlike the size lists, nothing is dropped: a null element becomes a default DeviceMedia, so
	 * the output always has one entry per input element.
	 */
	public List<DeviceMedia> GetMediaColReady(List<IPPMedia> ippMedia) {
		List<DeviceMedia> deviceMediaValues = new ArrayList<DeviceMedia>();
		if(ippMedia!=null)
		{
			for (IPPMedia ippMediaVal:ippMedia)
			{
				DeviceMedia mediaVal = GetDeviceMedia(ippMediaVal);
				deviceMediaValues.add(mediaVal);				
			}
		}
		return deviceMediaValues;
	}

	/**
	 * Builds a new list so later changes to either list do not affect the other; a null element
	 * throws NullPointerException on intValue().
	 */
	public List<Integer> GetListOfInts(List<Integer> ippInts){
		List<Integer> deviceIntValues = new ArrayList<Integer>();
		if(ippInts!=null)
		{
			for (Integer ipinVal:ippInts)
				deviceIntValues.add(Integer.valueOf(ipinVal.intValue()));
		}
		return deviceIntValues;
	}

	/**
	 * Shallow copy into a new list; null elements are kept as they are.
	 */
	public List<String> GetListOfStrings(List<String> ippStrings){
		List<String> deviceStringValues = new ArrayList<String>();
		if(ippStrings!=null)
		{
			for (String ipStringVal:ippStrings)
				deviceStringValues.add(ipStringVal);
		}
		return deviceStringValues;
	}

	/**
	 * Elements must be non-null, since each one's xRes and yRes are read directly; the resolution
	 * values pass through unchanged.
	 */
	public List<DeviceResolution> GetListOfResolution(List<IPPResolution> ippResolutions) {
		List<DeviceResolution> deviceResolutions = new ArrayList<DeviceResolution>();
		
		if (ippResolutions != null) {
			for (IPPResolution ippResolution : ippResolutions) {
				DeviceResolution deviceResolution = new DeviceResolution(ippResolution.xRes, ippResolution.yRes);
				deviceResolutions .add(deviceResolution);
			}
		}

		return deviceResolutions;
	}
	
	/**
	 * Ranges play no part in the match: only the dimension pair is passed to each constant's
	 * equals(int, int).
	 */
	public DeviceMediaSize GetDeviceMediaSizeInfo(int xDimension, int yDimension, int xDimensionRange, int yDimensionRange)
	{
		DeviceMediaSize mediaSizeInfo;
		// Constants are tried in this order and the first match wins, so if two entries accept the
		// same dimensions the earlier one is returned; a match returns the shared constant itself,
		// so changing its fields would change that entry for every later lookup.
		if (MediaSizeCodes.MEDIA_SIZE_NA_LETTER.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_LETTER;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_LEGAL.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_LEGAL;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_GOVT_LETTER.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_GOVT_LETTER;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_FOOLSCAP.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_FOOLSCAP;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_TABLOID.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_TABLOID;
		else if (MediaSizeCodes.MEDIA_SIZE_LEDGER.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_LEDGER;
		else if (MediaSizeCodes.MEDIA_SIZE_EXECUTIVE.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_EXECUTIVE;
		else if (MediaSizeCodes.MEDIA_SIZE_FOLIO.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_FOLIO;
		else if (MediaSizeCodes.MEDIA_SIZE_QUARTO.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_QUARTO;
		else if (MediaSizeCodes.MEDIA_SIZE_INVOICE.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_INVOICE;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_ARCH_B.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_ARCH_B;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_5x7.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_5x7;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_9x11.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_9x11;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_12x19.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_12x19;
		else if (MediaSizeCodes.MEDIA_SIZE_INDEX_3x5.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_INDEX_3x5;
		else if (MediaSizeCodes.MEDIA_SIZE_INDEX_3_5x5.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_INDEX_3_5x5;
		else if (MediaSizeCodes.MEDIA_SIZE_POSTCARD_SMALL_3_5x5_5.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_POSTCARD_SMALL_3_5x5_5;
		else if (MediaSizeCodes.MEDIA_SIZE_INDEX_4x6.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_INDEX_4x6;
		else if (MediaSizeCodes.MEDIA_SIZE_INDEX_5x8.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_INDEX_5x8;
		else if (MediaSizeCodes.MEDIA_SIZE_POSTCARD_4_25x5_5.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_POSTCARD_4_25x5_5;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_MONARCH_ENVELOPE.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_MONARCH_ENVELOPE;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_NUMBER_9_ENVELOPE.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_NUMBER_9_ENVELOPE;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_NUMBER_10_ENVELOPE.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_NUMBER_10_ENVELOPE;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_6x9_ENVELOPE.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_6x9_ENVELOPE;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_9x12_ENVELOPE.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_9x12_ENVELOPE;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_A2_ENVELOPE.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_A2_ENVELOPE;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_A7_ENVELOPE.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_A7_ENVELOPE;
		else if (MediaSizeCodes.MEDIA_SIZE_NA_PERSONAL_ENVELOPE.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_NA_PERSONAL_ENVELOPE;
		else if (MediaSizeCodes.MEDIA_SIZE_ISO_A3.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_ISO_A3;
		else if (MediaSizeCodes.MEDIA_SIZE_ISO_A4.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_ISO_A4;
		else if (MediaSizeCodes.MEDIA_SIZE_ISO_A4_COVER.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_ISO_A4_COVER;
		else if (MediaSizeCodes.MEDIA_SIZE_ISO_A5.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_ISO_A5;
		else if (MediaSizeCodes.MEDIA_SIZE_ISO_A6.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_ISO_A6;
		else if (MediaSizeCodes.MEDIA_SIZE_ISO_B4.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_ISO_B4;
		else if (MediaSizeCodes.MEDIA_SIZE_ISO_B5.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_ISO_B5;
		else if (MediaSizeCodes.MEDIA_SIZE_ISO_B6.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_ISO_B6;
		else if (MediaSizeCodes.MEDIA_SIZE_ISO_C4.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_ISO_C4;
		else if (MediaSizeCodes.MEDIA_SIZE_ISO_C5.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_ISO_C5;
		else if (MediaSizeCodes.MEDIA_SIZE_ISO_C6.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_ISO_C6;
		else if (MediaSizeCodes.MEDIA_SIZE_ISO_DL.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_ISO_DL;
		else if (MediaSizeCodes.MEDIA_SIZE_ISO_SRA3.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_ISO_SRA3;
		else if (MediaSizeCodes.MEDIA_SIZE_JIS_B4.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_JIS_B4;
		else if (MediaSizeCodes.MEDIA_SIZE_JIS_B5.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_JIS_B5;
		else if (MediaSizeCodes.MEDIA_SIZE_JIS_B6.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_JIS_B6;
		else if (MediaSizeCodes.MEDIA_SIZE_JPN_HAGAKI.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_JPN_HAGAKI;
		else if (MediaSizeCodes.MEDIA_SIZE_JPN_OUFUKU.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_JPN_OUFUKU;
		else if (MediaSizeCodes.MEDIA_SIZE_JPN_CHOU3.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_JPN_CHOU3;
		else if (MediaSizeCodes.MEDIA_SIZE_JPN_CHOU4.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_JPN_CHOU4;
		else if (MediaSizeCodes.MEDIA_SIZE_JPN_KAKU2.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_JPN_KAKU2;
		else if (MediaSizeCodes.MEDIA_SIZE_ROC_16K.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_ROC_16K;
		else if (MediaSizeCodes.MEDIA_SIZE_ROC_8K.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_ROC_8K;
		else if (MediaSizeCodes.MEDIA_SIZE_OM_FOLIO_SP.equals(xDimension, yDimension))
			mediaSizeInfo = MediaSizeCodes.MEDIA_SIZE_OM_FOLIO_SP;
		else {
			// No entry matched: a fresh unnamed size keeps the given dimensions and ranges, so
			// this method never returns null.
			mediaSizeInfo = new DeviceMediaSize();
			mediaSizeInfo.xDimension = xDimension;
			mediaSizeInfo.yDimension = yDimension;
			mediaSizeInfo.xDimensionRange = xDimensionRange;
			mediaSizeInfo.yDimensionRange = yDimensionRange;
			mediaSizeInfo.mediaName = null;
		}

		return mediaSizeInfo;
	}

}
