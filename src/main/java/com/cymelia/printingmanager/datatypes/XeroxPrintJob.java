package com.cymelia.printingmanager.datatypes;

import android.os.ParcelFileDescriptor;

import com.cymelia.printercapability.supporttype.XeroxPrinterInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Plain data holder for one print job. Every field is public and mutable, and no field is checked
 * or kept in step with another.
 */
public class XeroxPrintJob {

	/* ------------------------------------------------------ 
	 * PUBLIC PRIMITIVE TYPES
	 * ------------------------------------------------------ */
	
	///Contains the name of the print job.
	public String JobName;
	
	public String UserId;
	public String DocumentName;
	public String DocumentFormat;

	//Database id of the print job
	public long DatabaseId;
	public XeroxPrintJobInfo JobInfo;


	/// <summary>
	/// Returns integer value for the Job status
	/// </summary>
	public int JobState;
	/// <summary>
	/// Returns the description associated with the JobState
	/// </summary>
	public List<String> JobStateReasons;
	/// <summary>
	/// If a 'one string only' message is required this returned
	/// </summary>
	public String JobStateMessage;
	/// <summary>
	/// Messages from the operator for this job
	/// </summary>
	public String JobMessagesFromOperator;
	

	/// <summary>
	/// Contains the date and time that the object was created
	/// </summary>
	public Date DateTimeAtCreation;
	/// <summary>
	/// Contains the date and time that the job was completed (failed or otherwise)
	/// </summary>
	public Date DateTimeAtCompleted;

	public XeroxPrinterInfo printerInfo;			// Printer that this Print Job is assigned to

	//This holds a reference to the doc to print
	public ParcelFileDescriptor documentToPrint;

	//This hold a reference to the print-job-attributes set
	public XeroxPrintSettings printSettings;
	
	//Tracking code of print job
	public String trackingCode;
	
	//Numeric job id on the printer
	public int deviceJobId;

	/* ------------------------------------------------------ 
	 *	CONSTRUCTOR
	 * ------------------------------------------------------ */

	//Constructor
	public XeroxPrintJob() {
		super();

		// The reasons list starts empty, never null, so a job built here can be passed to the copy
		// constructor, which calls size() on it.
		JobStateReasons	= new ArrayList<String>();
	}


	//Copy Constructor (only the first job state reason is copied)
	public XeroxPrintJob(XeroxPrintJob job) {

		//Attributes
		this.JobName				= job.JobName;
		this.UserId					= job.UserId;
		this.DocumentName			= job.DocumentName;
		this.DocumentFormat			= job.DocumentFormat;
		this.DatabaseId				= job.DatabaseId;
		// JobInfo, the dates, printerInfo, documentToPrint and printSettings are shared
		// references, not duplicates. Changing one of those objects through the copy also changes
		// it for the source job.
		this.JobInfo				= job.JobInfo;
		this.JobState				= job.JobState;

		// The copy gets its own list holding at most the first reason, so adding reasons later
		// never touches the source. A source with a null list throws NullPointerException here.
		this.JobStateReasons = new ArrayList<String>();
		if (job.JobStateReasons.size() > 0) {
			this.JobStateReasons.add(job.JobStateReasons.get(0));
		}
		this.JobStateMessage		= job.JobStateMessage;
		this.JobMessagesFromOperator= job.JobMessagesFromOperator;
		this.DateTimeAtCreation		= job.DateTimeAtCreation;
		this.DateTimeAtCompleted	= job.DateTimeAtCompleted;
		this.printerInfo			= job.printerInfo;
		this.documentToPrint		= job.documentToPrint;
		this.printSettings			= job.printSettings;
		this.trackingCode			= job.trackingCode;		
		this.deviceJobId			= job.deviceJobId;
	}
}
