/*
 * Serializable job record gathering who prints and where the job goes, the document and its
 * preview locations, and the chosen print options. Nearly all members are plain accessors over
 * private fields. The exceptions are setLayout and setJobPreferences, which build fresh PageLayout
 * and JobPreferences objects from raw values instead of taking ready-made objects. Lists and
 * option objects are stored by reference, so a caller that later changes a list it passed in
 * changes this job too.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;
import java.util.List;

public class PrintJob2 implements Serializable {

	/**
	 * Fixed stream identifier, so stored jobs remain readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 7234127317372519735L;
	private String userName;
	private String accountId;
	private String accountName;
	private String printerId;
	private String deviceName;
	private String queueName;
	private String documentName;
	private String subject;
	private String description;
	private String mimeType;
	private String fileName;
	private String thumbnailUrl;
	private String previewUrl;
	private String jobName;
	/**
	 * Primitive, so a job whose priority is never set has priority 0.
	 */
	private int jobPriority;
	/**
	 * Page media specs kept in the order given; the list is stored as passed and not copied.
	 */
	private List<MediaSpec> pages;
	private boolean collated;
	private PageLayout layout;
	private JobPreferences jobPreferences;
	/**
	 * Primitive, so an unset copy count reads as 0, not 1.
	 */
	private int copies;
	/**
	 * Held as plain text and returned exactly as set; null when no code was given.
	 */
	private String securePrintCode;
	private String owner;
	
	/**
	 * Exposed through getSettings and setSettings; it reads null until a DeviceLockType is set.
	 */
	private DeviceLockType settings;

	private UiParameterSet uiParams;

	/**
	 * setMediaSizeId names its parameter defaultMediaSize, but it simply overwrites this id on
	 * every call.
	 */
	private String mediaSizeId;
	
	public DeviceLockType getSettings() {
		return settings;
	}
	public void setSettings(DeviceLockType settings) {
		this.settings = settings;
	}
	public String getDocumentName() {
		return documentName;
	}
	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}
	public String getSubject() {
		return subject;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileName() {
		return fileName;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}
	public String getPreviewUrl() {
		return previewUrl;
	}
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	public String getQueueName() {
		return queueName;
	}
	public void setPrinterId(String printerId) {
		this.printerId = printerId;
	}
	public String getPrinterId() {
		return printerId;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserName() {
		return userName;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public String getAccountId() {
		return accountId;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public String getAccountName() {
		return accountName;
	}
	/**
	 * Page dimensions are plain doubles with no unit conversion or validation; when unset they
	 * read 0.0.
	 */
	public void setPageWidth(double width) {
		pageWidth = width;
	}
	public double getPageWidth() {
		return pageWidth;
	}
	public void setPageHeight(double height) {
		pageHeight = height;
	}
	public double getPageHeight() {
		return pageHeight;
	}
	public int getTotalPages() {
		return totalPages;
	}
	public boolean isColorPrint() {
		return colorPrint;
	}
	public void setColorPrint(boolean colorPrint) {
		this.colorPrint = colorPrint;
	}
	public boolean isDuplexPrint() {
		return duplexPrint;
	}
	public void setDuplexPrint(boolean duplexPrint) {
		this.duplexPrint = duplexPrint;
	}
	public boolean isStaplePrint() {
		return staplePrint;
	}
	public void setStaplePrint(boolean staplePrint) {
		this.staplePrint = staplePrint;
	}
	public boolean isPunchPrint() {
		return punchPrint;
	}
	public void setPunchPrint(boolean punchPrint) {
		this.punchPrint = punchPrint;
	}
	public boolean isFoldPrint() {
		return foldPrint;
	}
	public void setFoldPrint(boolean foldPrint) {
		this.foldPrint = foldPrint;
	}
	public boolean isBookletPrint() {
		return bookletPrint;
	}
	public void setBookletPrint(boolean bookletPrint) {
		this.bookletPrint = bookletPrint;
	}
	public boolean hasPreview() {
		return hasPreview;
	}
	public String getPreviewType() {
		return previewType;
	}
	public String getPreviewPath() {
		return previewPath;
	}

	/**
	 * Declared after the accessors that use them; in Java, field position does not affect access,
	 * so these behave like the fields above.
	 */
	private double pageWidth;
	private double pageHeight;
	private int totalPages;
	private boolean colorPrint;
	private boolean duplexPrint;
	private boolean staplePrint;
	private boolean punchPrint;
	private boolean foldPrint;
	private boolean bookletPrint;
	private boolean hasPreview;
	private String previewType;
	private String previewPath;
	
	public UiParameterSet getUiParams() {
		return uiParams;
	}
	public void setUiParams(UiParameterSet uiParams) {
		this.uiParams = uiParams;
	}
	public int getCopies() {
		return copies;
	}
	public void setCopies(int copies) {
		this.copies = copies;
	}
	public String getMediaSizeId() {
		return mediaSizeId;
	}
	public void setMediaSizeId(String defaultMediaSize) {
		this.mediaSizeId = defaultMediaSize;
	}
	public void setSecurePrintCode(String code) {
		this.securePrintCode = code;
		
	}
	public String getSecurePrintCode() {
		return securePrintCode;
	}
	public void setPages(List<MediaSpec> pages) {
		this.pages = pages;
	}
	public List<MediaSpec> getPages() {
		return pages;
	}
	/**
	 * Collation reads false until it is set.
	 */
	public void setCollated(boolean b) {
		collated = b;
	}
	public boolean isCollated() {
		return collated;
	}
	/**
	 * Each call replaces the layout with a new PageLayout built from the three ints, so a
	 * PageLayout a caller fetched earlier no longer reflects this job.
	 */
	public void setLayout(int layoutType, int layoutOption, int layoutSides) {
		this.layout = new PageLayout(layoutType, layoutOption, layoutSides);
	}
	public PageLayout getLayout() {
		return layout;
	}
	/**
	 * Builds a new JobPreferences on each call; for (true, 2, false) the job's preferences read
	 * colorSetting true, duplexSetting 2 and stapleSetting false.
	 */
	public void setJobPreferences(boolean colorSetting, int duplexSetting, boolean stapleSetting) {
		this.jobPreferences = new JobPreferences(colorSetting, duplexSetting, stapleSetting);
	}
	public JobPreferences getJobPreferences() {
		return jobPreferences;
	}
	public int getJobPriority() {
		return jobPriority;
	}
	public void setJobPriority(int i) {
		this.jobPriority = i;
	}
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

}
