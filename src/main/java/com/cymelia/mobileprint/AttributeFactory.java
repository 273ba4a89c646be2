/*
 * Maps each AttributeKey to a new IppAttribute subclass and can fill in its value. createByType
 * holds the key-to-class table. createAttribute uses that table and then stores the XcptAttribute
 * value; for passcodes it calls JobPasswordAttribute.encodePasscode, so the stored value is
 * hex-encoded instead of the text as given. The passcode constructor itself calls back into this
 * factory to build its encryption-keyword sibling.
 */
package com.cymelia.mobileprint;

public class AttributeFactory {
	public IppAttribute createAttribute(XcptAttribute attribute){
		IppAttribute ppa = createByType(attribute.attributeType);
		
		// The cast holds because createByType returns a JobPasswordAttribute for this key. Plain
		// setValue would store the passcode without encoding it.
		switch (attribute.attributeType) {
		case SecurePrintPasscode:
			JobPasswordAttribute temp = (JobPasswordAttribute)ppa;
			temp.encodePasscode(attribute.value);
			break;
		default:
			ppa.setValue(attribute.value);
			break;
		}
		
		return ppa;
	}
	
	/**
	 * Returns an attribute with no value set, or null when the key has no case in createByType.
	 */
	public IppAttribute createAttributeOfType(AttributeKey key) {
		return createByType(key);
	}
	
	/**
	 * Any key without a case falls to default and yields null, so createAttribute works only for
	 * the keys listed here.
	 */
	private IppAttribute createByType(AttributeKey key) {
		IppAttribute ppa = null;
		
		switch (key) {
		case SecurePrintPasscode:
			ppa = new JobPasswordAttribute();
			break;
		case SecurePrintPasscodeEncryption:
			ppa = new JobPasswordEncryptionAttribute();
			break;
		case DocumentName:
			ppa = new JobNameAttribute();
			break;
		case JObAccountingId:
			ppa = new JobAccountingIdAttribute();
			break;
		case JobAccountingUserId:
			ppa = new JobAccountingUserIdAttribute();
			break;
		case JobOriginatingUserName:
			ppa = new JobOriginatingUserNameAttribute();
			break;
		case UserId:
			ppa = new RequestingUserNameAttribute();
			break;
		case Duplex:
			ppa = new DuplexAttribute();
			break;
		case PageOrientation:
			ppa = new PageOrientationAttribute();
			break;
		case Copies:
			ppa = new CopiesAttribute();
			break;
		case ColorEffectsType:
			ppa = new ColorEffectsAttribute();
			break;
		case PrintQualityMode:
			ppa = new PrintQualityAttribute();
			break;
		case MediaSize:
			ppa = new MediaSizeAttribute();
			break;
		case MediaColor:
			ppa = new MediaColorAttribute();
			break;
		case MediaType:
			ppa = new MediaTypeAttribute();
			break;
		// Both axes share one class, told apart by the axis passed to its constructor.
		case XDimension:
			ppa = new DimensionAttribute(DimensionAttribute.DimensionAxis.X);
			break;
		case YDimension:
			ppa = new DimensionAttribute(DimensionAttribute.DimensionAxis.Y);
			break;
		case SheetCollate:
			ppa = new SheetCollateAttribute();
			break;
		case Stapling:
			ppa = new FinishingsAttribute();
			break;
		case StaplingVal:
			ppa = new StaplingValueAttribute();
			break;
		case MediaCol:
			ppa = new MediaColAttribute();
			break;
		case EmbedJobId:
			ppa = new EmbedJobIdAttribute();
			break;
		case ClientDefault:
			ppa = new ClientDefaultAttributes();
			break;
		case XpifOperation:
			ppa = new XpifOperationAttributes();
			break;
		case JobTemplate:
			ppa = new JobTemplateAttributes();
			break;
		case XPIF:
			ppa = new XpifDocumentAttribute();
			break;
		default:
			break;
		}
		
		return ppa;
	}

}
