package com.cymelia.mobileprint;

public class AttributeFactory {
	public IppAttribute createAttribute(XcptAttribute attribute){
		IppAttribute ppa = createByType(attribute.attributeType);
		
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
	
	public IppAttribute createAttributeOfType(AttributeKey key) {
		return createByType(key);
	}
	
	private IppAttribute createByType(AttributeKey key) {
		IppAttribute ppa = null;
		
		switch (key) {
		case SecurePrintPasscode:
			ppa = (JobPasswordAttribute) new JobPasswordAttribute();
			break;
		case SecurePrintPasscodeEncryption:
			ppa = (JobPasswordEncryptionAttribute) new JobPasswordEncryptionAttribute();
			break;
		case DocumentName:
			ppa = (JobNameAttribute) new JobNameAttribute();
			break;
		case JObAccountingId:
			ppa = (JobAccountingIdAttribute) new JobAccountingIdAttribute();
			break;
		case JobAccountingUserId:
			ppa = (JobAccountingUserIdAttribute) new JobAccountingUserIdAttribute();
			break;
		case JobOriginatingUserName:
			ppa = (JobOriginatingUserNameAttribute) new JobOriginatingUserNameAttribute();
			break;
		case UserId:
			ppa = (RequestingUserNameAttribute) new RequestingUserNameAttribute();
			break;
		case Duplex:
			ppa = (DuplexAttribute) new DuplexAttribute();
			break;
		case PageOrientation:
			ppa = (PageOrientationAttribute) new PageOrientationAttribute();
			break;
		case Copies:
			ppa = (CopiesAttribute) new CopiesAttribute();
			break;
		case ColorEffectsType:
			ppa = (ColorEffectsAttribute) new ColorEffectsAttribute();
			break;
		case PrintQualityMode:
			ppa = (PrintQualityAttribute) new PrintQualityAttribute();
			break;
		case MediaSize:
			ppa = (MediaSizeAttribute) new MediaSizeAttribute();
			break;
		case MediaColor:
			ppa = (MediaColorAttribute) new MediaColorAttribute();
			break;
		case MediaType:
			ppa = (MediaTypeAttribute) new MediaTypeAttribute();
			break;
		case XDimension:
			ppa = (DimensionAttribute) new DimensionAttribute(DimensionAttribute.DimensionAxis.X);
			break;
		case YDimension:
			ppa = (DimensionAttribute) new DimensionAttribute(DimensionAttribute.DimensionAxis.Y);
			break;
		case SheetCollate:
			ppa = (SheetCollateAttribute) new SheetCollateAttribute();
			break;
		case Stapling:
			ppa = (FinishingsAttribute) new FinishingsAttribute();
			break;
		case StaplingVal:
			ppa = (StaplingValueAttribute) new StaplingValueAttribute();
			break;
		case MediaCol:
			ppa = (MediaColAttribute) new MediaColAttribute();
			break;
		case EmbedJobId:
			ppa = (EmbedJobIdAttribute) new EmbedJobIdAttribute();
			break;
		case ClientDefault:
			ppa = (ClientDefaultAttributes) new ClientDefaultAttributes();
			break;
		case XpifOperation:
			ppa = (XpifOperationAttributes) new XpifOperationAttributes();
			break;
		case JobTemplate:
			ppa = (JobTemplateAttributes) new JobTemplateAttributes();
			break;
		case XPIF:
			ppa = (XpifDocumentAttribute) new XpifDocumentAttribute();
			break;
		default:
			break;
		}
		
		return ppa;
	}

}
