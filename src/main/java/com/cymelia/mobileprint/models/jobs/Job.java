/*
 * Job is a persisted print job that groups one or more JobPart rows through a foreign collection,
 * which is loaded eagerly with the job. getJobParts copies that collection into a plain list and
 * closes the underlying iterator, and the lookup and clearing methods build on that copy. The
 * progress value has no database annotation, so ORMLite never stores it; it exists only in memory
 * to drive upload display in the list adapter.
 */
package com.cymelia.mobileprint.models.jobs;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cymelia.mobileprint.PrintJob;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A job is a container to group all parts for a single print job - makes sense
 * for multiple parts. It also can be used as a single document
 */
@DatabaseTable(tableName = "jobs")
public class Job implements Serializable
{
	private static final long		serialVersionUID	= -8239932716042513208L;
	private static final String		TAG					= FPReflect.getSimpleName(Job.class);

	/**
	 * The confirmation pin, job id, name and submission date are each stored in their own column,
	 * and every one of them starts out null.
	 */
	@DatabaseField(columnName = "pin")
	private String				_jobConfirmationPin	= null;
	/**
	 * This is the server-side job identifier, which is unique across rows; it is separate from the
	 * generated integer id below.
	 */
	@DatabaseField(columnName = "job_id", unique = true)
	private String				_jobId				= null;

	@DatabaseField(columnName = "name")
	private String				_jobName			= null;

	@DatabaseField(columnName = "date")
	private Date				_jobSubmissionDate	= null;

	/**
	 * The collection is filled from job_parts rows whose job_id points at this job, and it is null
	 * only if the ORM never populated it.
	 */
	@ForeignCollectionField(columnName = "parts", eager = true)
	private ForeignCollection<JobPart>	_jobParts;

	@DatabaseField(columnName = "id", generatedId = true)
	private int					id;

	/**
	 * 1.0 means nothing is uploading, values from 0 up to just below 1 are upload fractions, and a
	 * negative value marks a failed upload.
	 */
	private double progress = 1.0;

	public static final String ID = "id";
	public static final String JOB_ID = "job_id";

	// Empty constructor needed by Database
	private Job()
	{
	}

	public Job(String pin, String jobId, String jobName, Date d)
	{
		setConfirmationPin(pin);
		setId(jobId);
		setName(jobName);
		setSubmissionDate(d);
	}

	/**
	 * Copies the PrintJob's status, id, owner and creation date into the pin, job id, name and
	 * submission date, in that order.
	 */
	public Job(PrintJob p)
	{
		this(p.getStatus(), p.getId(), p.getOwner(), p.getCreatedAt());
	}

	public String getJobId()
	{
		return _jobId;
	}

	public void setId(String id)
	{
		_jobId = id;
	}

	public String getConfirmationPin()
	{
		return _jobConfirmationPin;
	}

	public void setConfirmationPin(String pin)
	{
		this._jobConfirmationPin = pin;
	}

	public String getName()
	{
		return _jobName;
	}

	public void setName(String name)
	{
		_jobName = name;
	}

	public Date getSubmissionDate()
	{
		return _jobSubmissionDate;
	}

	public void setSubmissionDate(Date date)
	{
		_jobSubmissionDate = date;
	}

	/**
	 * This is the null-tolerant emptiness check; getJobPartCount and getJobParts read the
	 * collection directly.
	 */
	public boolean hasJobParts()
	{
		return _jobParts != null && _jobParts.size() > 0;
	}

	public List<JobPart> getJobParts()
	{
		List<JobPart> docs = new ArrayList<JobPart>();

		// The wrapped iterable holds a database cursor, so it must be closed once iteration ends,
		// even if iteration throws.
		CloseableWrappedIterable<JobPart> wrapper = _jobParts.getWrappedIterable();

		try
		{
			for (JobPart part : wrapper)
			{
				docs.add(part);
			}
		}
		finally
		{
			try
			{
				wrapper.close();
			}
			catch (SQLException e)
			{
				// A failed close is only logged, so the parts already copied are still returned.
				Logger.d(TAG, "getJobParts() - Exception " + e.getLocalizedMessage());
			}
		}

		return docs;
	}

	public int getJobPartCount()
	{
		return _jobParts.size();
	}

	public int get_id()
	{
		return id;
	}

	public void set_id(int id)
	{
		this.id = id;
	}

	public JobPart getJobPart(String partId)
	{
		JobPart value = null;

		for(JobPart part : getJobParts())
		{
			// The match ignores case, so "ABC" finds a part whose id is "abc"; if nothing matches,
			// the method returns null.
			if(partId.equalsIgnoreCase(part.getId()))
			{
				value = part;
				break;
			}
		}

		return value;
	}

	public void clearJobParts()
	{
		// Removing works from a copied list, so the loop never iterates the foreign collection it
		// is changing.
		List<JobPart> parts = getJobParts();

		for(JobPart part : parts)
			_jobParts.remove(part);

	}

	public void deleteJobPart(JobPart part)
	{
		_jobParts.remove(part);
	}

	public String toString()
	{
		return "Job@" + getName();
	}

	public double getProgress()
	{
		return progress;
	}

	/**
	 * Returns whether the stored value actually changed, so callers can skip a redraw when the
	 * same progress is reported again.
	 */
	public boolean setProgress(double progress)
	{
		boolean changed = this.progress != progress;
		this.progress = progress;

		return changed;
	}
}
