package com.cymelia.printingmanager.datatypes;

import com.cymelia.mobileprint.AttributeKey;
import com.cymelia.mobileprint.XcptAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * The print options of one job. They feed both the XCPT ticket and the IPP job template. Numbers
 * are decimal strings; sizes are in 1/100 mm.
 */
public class XeroxPrintSettings {

	public String mMediaColor;
	public String mMediaType;
	public String mCopies;
	public String mStapling;
	public String mDuplex;
	public String mCollate;
	public String mPrintQuality;
	public String mColorMode;
	public String mOrientation;
	public sizePair mMediaSize;

	public static class sizePair {
		public String xDim;
		public String yDim;
	}

	/**
	 * The ticket attributes of the options that are set. The list may be changed by the caller.
	 */
	public List<XcptAttribute> getAttrList() {
		List<XcptAttribute> attrList = new ArrayList<XcptAttribute>();
		addAttr(attrList, AttributeKey.Copies, mCopies);
		addAttr(attrList, AttributeKey.Duplex, mDuplex);
		addAttr(attrList, AttributeKey.PageOrientation, mOrientation);
		addAttr(attrList, AttributeKey.ColorEffectsType, mColorMode);
		addAttr(attrList, AttributeKey.PrintQualityMode, mPrintQuality);
		addAttr(attrList, AttributeKey.SheetCollate, mCollate);
		addAttr(attrList, AttributeKey.StaplingVal, mStapling);
		addAttr(attrList, AttributeKey.MediaColor, mMediaColor);
		addAttr(attrList, AttributeKey.MediaType, mMediaType);
		if (mMediaSize != null) {
			addAttr(attrList, AttributeKey.XDimension, mMediaSize.xDim);
			addAttr(attrList, AttributeKey.YDimension, mMediaSize.yDim);
		}
		return attrList;
	}

	private void addAttr(List<XcptAttribute> attrList, AttributeKey key, String value) {
		if (value != null) {
			XcptAttribute attr = new XcptAttribute();
			attr.attributeType = key;
			attr.value = value;
			attrList.add(attr);
		}
	}
}
