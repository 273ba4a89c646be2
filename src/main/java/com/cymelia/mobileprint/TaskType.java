/*
 * Names the kind of each background task. Tasks pass it to their listeners in start and failure
 * calls, as PrintJobTask does with PrintJob.
 */
package com.cymelia.mobileprint;

public enum TaskType {
	Acknowledged, AddPrinterToFavorites, CanUnlockPrinterTask, DeleteJob, DeleteJobPart, DownloadJobPart,
	GeneratePreview, GetFavoritePrinters, GetJobHistory, GetPreviewImage, GetPrinterByPrinterId,
	GetPrintersAtSite, GetPrintersInRange, GetSitesInRange, GetUserPreferences, PrintJob,
	RemovePrinterFromFavorites, RetrieveAllJobs, SearchPrinters, UnlockPrinterTask, UploadFile,
	UploadMultipleFiles, GetConfiguration, LoadUserPreferences, RetrieveJob
}
