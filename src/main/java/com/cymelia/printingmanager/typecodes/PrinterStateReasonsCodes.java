/*
 * Reason keywords live here as public string constants, one per lowercase hyphenated value, with
 * no methods or state; other code compares received reason strings against them. A short first
 * group, from none to printer-stopped-partly, is set apart by a blank line from a longer group of
 * job-related reasons covering format and access errors, cancellation, completion, holds,
 * processing stages, suspension and resource problems. Values arriving from outside are separate
 * String objects, so matching needs equals rather than ==.
 */
package com.cymelia.printingmanager.typecodes;

public class PrinterStateReasonsCodes {

	/**
	 * none is an ordinary keyword meaning no reason is present, not null or an empty string, so a
	 * test for absence must look for this value explicitly.
	 */
	public static final String PRINTER_STATE_REASONS_NONE = "none";
	public static final String PRINTER_STATE_REASONS_PRINTER_STOPPED = "printer-stopped";
	/**
	 * These two constant names say PRINTER while their values are job-suspended and
	 * job-suspending; any match depends only on the value strings.
	 */
	public static final String PRINTER_STATE_REASONS_PRINTER_SUSPENDED = "job-suspended";
	public static final String PRINTER_STATE_REASONS_PRINTER_SUSPENDING = "job-suspending";
	public static final String PRINTER_STATE_REASONS_PROCESSNIG_TO_STOP_POINT = "processing-to-stop-point";
	public static final String PRINTER_STATE_REASONS_SERVICE_OFF_LINE = "service-off-line";
	public static final String PRINTER_STATE_REASONS_PRINTER_STOPPED_PARTLY = "printer-stopped-partly";
	
	/**
	 * From here to the end each value describes one job, yet the names keep the
	 * PRINTER_STATE_REASONS_ prefix of the first group.
	 */
	public static final String PRINTER_STATE_REASONS_DOCUMENT_FORMAT_ERROR = "document-format-error";
	public static final String PRINTER_STATE_REASONS_DOCUMENT_ACCESS_ERROR = "document-access-error";
	public static final String PRINTER_STATE_REASONS_ABORTED_BY_SYSTEM = "aborted-by-system";
	public static final String PRINTER_STATE_REASONS_CONTEXT_BASED_RESTRICTIONS_VIOLATED = "context-based-restrictions-violated";
	public static final String PRINTER_STATE_REASONS_COMPRESSION_ERROR = "compression-error";
	public static final String PRINTER_STATE_REASONS_DIGITAL_SIGNATURE_DID_NOT_VERIFY = "digital-signature-did-not-verify";
	public static final String PRINTER_STATE_REASONS_DIGITAL_SIGNATURE_TYPE_NOT_SUPPORTED = "digital-signature-type-not-supported";
	/**
	 * The three cancellation reasons differ only by who cancelled: the device, an operator or the
	 * user.
	 */
	public static final String PRINTER_STATE_REASONS_JOB_CANCELED_AT_DEVICE = "job-canceled-at-device";
	public static final String PRINTER_STATE_REASONS_JOB_CANCELED_BY_OPERATOR = "job-canceled-by-operator";
	public static final String PRINTER_STATE_REASONS_JOB_CANCELED_BY_USER = "job-canceled-by-user";
	/**
	 * Completion comes as three separate keywords, so a check for a finished job must accept any
	 * of successfully, with-errors or with-warnings.
	 */
	public static final String PRINTER_STATE_REASONS_JOB_COMPLETED_SUCCESSFULLY = "job-completed-successfully";
	public static final String PRINTER_STATE_REASONS_JOB_COMPLETED_WITH_ERRORS = "job-completed-with-errors";
	public static final String PRINTER_STATE_REASONS_JOB_COMPLETED_WITH_WARNINGS = "job-completed-with-warnings";
	public static final String PRINTER_STATE_REASONS_JOB_DATA_INSUFFICIENT = "job-data-insufficient";
	public static final String PRINTER_STATE_REASONS_JOB_DIGITAL_SIGNATURE_WAIT = "job-digital-signature-wait";
	/**
	 * held-on-create and hold-until-specified both mark a job waiting before processing, as do the
	 * password, signature and proof-print waits below.
	 */
	public static final String PRINTER_STATE_REASONS_JOB_HELD_ON_CREATE = "job-held-on-create";
	public static final String PRINTER_STATE_REASONS_JOB_HOLD_UNTIL_SPECIFIED = "job-hold-until-specified";
	public static final String PRINTER_STATE_REASONS_JOB_INCOMING = "job-incoming";
	public static final String PRINTER_STATE_REASONS_JOB_INTERPRETING = "job-interpreting";
	public static final String PRINTER_STATE_REASONS_JOB_OUTGOING = "job-outgoing";
	public static final String PRINTER_STATE_REASONS_JOB_PASSWORD_WAIT = "job-password-wait";
	public static final String PRINTER_STATE_REASONS_JOB_PRINTING = "job-printing";
	public static final String PRINTER_STATE_REASONS_JOB_QUEUED = "job-queued";
	public static final String PRINTER_STATE_REASONS_JOB_QUEUED_FOR_MARKER = "job-queued-for-marker";
	public static final String PRINTER_STATE_REASONS_JOB_RESTARTABLE = "job-restartable";
	public static final String PRINTER_STATE_REASONS_JOB_RESUMING = "job-resuming";
	public static final String PRINTER_STATE_REASONS_JOB_SAVE_ERROR = "job-save-error";
	public static final String PRINTER_STATE_REASONS_JOB_SAVING = "job-saving";
	public static final String PRINTER_STATE_REASONS_JOB_SCHEDULING = "job-scheduling";
	public static final String PRINTER_STATE_REASONS_JOB_SPOOLING = "job-spooling";
	public static final String PRINTER_STATE_REASONS_JOB_STREAMING = "job-streaming";
	/**
	 * Suspension likewise splits by source into operator, system and user.
	 */
	public static final String PRINTER_STATE_REASONS_JOB_SUSPENDED_BY_OPERATOR = "job-suspended-by-operator";
	public static final String PRINTER_STATE_REASONS_JOB_SUSPENDED_BY_SYSTEM = "job-suspended-by-system";
	public static final String PRINTER_STATE_REASONS_JOB_SUSPENDED_BY_USER = "job-suspended-by-user";
	public static final String PRINTER_STATE_REASONS_JOB_TRANSFORMING = "job-transforming";
	public static final String PRINTER_STATE_REASONS_MANUAL_CHECK_REQUESTED = "manual-check-requested";
	public static final String PRINTER_STATE_REASONS_PROOF_PRINT_WAIT = "proof-print-wait";
	public static final String PRINTER_STATE_REASONS_QUEUED_IN_DEVICE = "queued-in-device";
	/**
	 * Resource reasons separate resources not yet ready from resources that are not supported.
	 */
	public static final String PRINTER_STATE_REASONS_RESOURCES_ARE_NOT_READY = "resources-are-not-ready";
	public static final String PRINTER_STATE_REASONS_RESOURCES_ARE_NOT_SUPPORTED = "resources-are-not-supported";
	public static final String PRINTER_STATE_REASONS_SAVE_PASSWORD_MISMATCH = "save-password-mismatch";
	public static final String PRINTER_STATE_REASONS_SAVE_PASSWROD_NOT_SUPPLIED = "save-password-not-supplied";
	public static final String PRINTER_STATE_REASONS_SUBMISSION_INTERRUPTED = "submission-interrupted";
	public static final String PRINTER_STATE_REASONS_UNSUPPORTED_COMPRESSION = "unsupported-compression";
	public static final String PRINTER_STATE_REASONS_UNSUPPORTED_DOCUMENT_FORMAT = "unsupported-document-format";
	/**
	 * warnings-detected is a distinct value from job-completed-with-warnings, so the two are never
	 * equal.
	 */
	public static final String PRINTER_STATE_REASONS_WARNINGS_DETECTED = "warnings-detected";
	
}
