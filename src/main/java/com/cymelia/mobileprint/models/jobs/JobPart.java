/*
 * JobPart is one persisted document inside a Job; it is stored in job_parts and points back to its
 * Job through a foreign job_id column. Its fields hold a display file name, a preformatted size
 * string, a file type, an optional expiry date and an optional status, all of which the list
 * adapters read. ConvertFileSize formats a byte count as bytes, KB or MB text.
 */
package com.cymelia.mobileprint.models.jobs;

import com.valmelix.FPReflect;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cymelia.mobileprint.PrintItem;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;

@DatabaseTable(tableName = "job_parts")
public class JobPart implements Serializable
{
	private static final long		serialVersionUID		= 6346149329253278901L;

	/**
	 * This string id is the primary key, so it must be set before the part is saved.
	 */
	@DatabaseField(id = true, columnName = "id", unique = true)
	private String					_jobPartId				= null;

	@DatabaseField(columnName = "name")
	private String					_jobPartFileName		= null;

	@DatabaseField(columnName = "read_fsize")
	private String					_jobPartReadableFileSize	= null;

	@DatabaseField(columnName = "mimeType")
	private String					_fileExt				= null;

	/**
	 * foreignAutoRefresh makes ORMLite load the owning Job whenever this part is read.
	 */
	@DatabaseField(columnName = "job_id", foreign = true, foreignAutoRefresh = true)
	private Job					jobId;

	@DatabaseField(columnName = "expirationDate")
	private Date						_expirationDate			= null;

	@DatabaseField(columnName = "status")
	private String					_status				= null;

	// Empty constructor needed by Database
	private JobPart()
	{
	}

	public JobPart(String id, String title, String author, String mimeType)
	{
		setId(id);
		setFileName(title);
		setFileSize(author);
		setFileExtentions(mimeType);
	}

	public JobPart(String id, String title, String author, String mimeType, Date expDate)
	{
		setId(id);
		setFileName(title);
		setFileSize(author);
		setFileExtentions(mimeType);
		setExpirationDate(expDate);
	}

	public JobPart(String id, String title, String author, String mimeType, Date expDate, String status)
	{
		setId(id);
		setFileName(title);
		setFileSize(author);
		setFileExtentions(mimeType);
		setExpirationDate(expDate);
		setStatus(status);
	}

	/**
	 * Fills the id, file name, size text, file type, expiry and status from the PrintItem's title,
	 * author, description, mime type, update time and detail text, in that order; the status stays
	 * null when there is no detail.
	 */
	public JobPart(PrintItem document)
	{
		this(document.getTitle(), document.getAuthor(), document.getDescription(), document.getMimeType(),
				document.getUpdatedAt(), document.getDetail() != null
						? document.getDetail().getDetails() : null);
	}

	private void setFileExtentions(String mimeType)
	{
		_fileExt = mimeType;
	}

	public String getFileExtension()
	{
		return _fileExt;
	}

	public void setFileSize(String file_size)
	{
		_jobPartReadableFileSize = file_size;
	}

	public String getId()
	{
		return _jobPartId;
	}

	public void setId(String _docId)
	{
		this._jobPartId = _docId;
	}

	public String getReadableFileSize()
	{
		return _jobPartReadableFileSize;
	}

	/**
	 * Text that is not a number throws NumberFormatException from Double.parseDouble.
	 */
	public static String ConvertFileSize(String filesize)
	{
		return ConvertFileSize(Double.parseDouble(filesize));
	}

	public static String ConvertFileSize(double filesize)
	{
		double value;
		String fileSize = "";
		final double MB_DIV = 1024.0 * 1024.0;
		final double KB_DIV = 1024.0;

		DecimalFormat df = new DecimalFormat("#.#");

		// 1048576 or more is shown in MB with at most one decimal, so 3145728 becomes "3 MB".
		if (filesize >= MB_DIV)
		{
			value = filesize / MB_DIV;
			fileSize = df.format(value) + " MB";
		}
		else if (filesize > KB_DIV)
		{
			// Values here lie between 1024 and 1048576, so the loop divides exactly once; 1536
			// becomes "1.5 KB".
			value = filesize;
			while (value > KB_DIV)
			{
				value /= KB_DIV;
			}
			fileSize = df.format(value) + " KB";
		}
		else
		{
			// 1024 or less stays in bytes as a double, so 1024 becomes "1024.0 Bytes".
			fileSize = String.valueOf(filesize) + " Bytes";
		}

		return fileSize;
	}

	public void setJobId(Job jobId)
	{
		this.jobId = jobId;
	}

	public String getFileName()
	{
		return _jobPartFileName;
	}

	public void setFileName(String name)
	{
		this._jobPartFileName = name;
	}

	public Date getExpirationDate()
	{
		return _expirationDate;
	}

	public void setExpirationDate(Date expirationDate)
	{
		this._expirationDate = expirationDate;
	}

	public String getStatus()
	{
		return _status;
	}

	public void setStatus(String _status)
	{
		this._status = _status;
	}

	public String toString()
	{
		return FPReflect.getOriginalName(getClass()) + "@" + getFileName();
	}
}
