/*
 * Listener that takes one ParsedResult for each status of a public-print job. ParsedResult is a
 * holder with public fields.
 */
package com.cymelia.mobileprint;

/**
 * Receives the status updates of a public-print job.
 */
public interface DownloadRequest {

	void onStatusUpdate(ParsedResult result);

	/**
	 * One status of a public-print job.
	 */
	public static class ParsedResult {
		public String jobName;
		public String jobId;
		public String remoteId;
		public String status;
		public String detail;
		public double progress;
		public boolean finished;

		/**
		 * With this constructor remoteId stays null and finished stays false.
		 */
		public ParsedResult(String jobName, String jobId, double progress, String status, String detail) {
			this.jobName = jobName;
			this.jobId = jobId;
			this.progress = progress;
			this.status = status;
			this.detail = detail;
		}

		/**
		 * Maps the options field by field: the printer name goes to jobName, the orientation to
		 * both jobId and remoteId, the scale to progress, the media to status, paperSize to detail
		 * and duplex to finished.
		 */
		public ParsedResult(PrintOptions options) {
			this(options.getPrinterName(), options.getOrientation(), options.getScale(), options.getMedia(), options.paperSize);
			this.remoteId = options.getOrientation();
			this.finished = options.duplex;
		}
	}
}
