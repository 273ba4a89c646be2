package com.cymelia.mobileprint;

/**
 * Keys of the job-ticket attributes: one per attribute class and one per group of the XPIF tree.
 */
public enum AttributeKey
{
    nullAttr, SecurePrintPasscode, SecurePrintPasscodeEncryption, DocumentName, JObAccountingId, JobAccountingUserId,
    JobOriginatingUserName, UserId, Duplex, PageOrientation, Copies, ColorEffectsType, PrintQualityMode, MediaSize,
    MediaColor, MediaType, XDimension, YDimension, SheetCollate, Stapling, StaplingVal, MediaCol, EmbedJobId,
    ClientDefault, XpifOperation, JobTemplate, XPIF
}
