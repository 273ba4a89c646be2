/*
 * JobExpandableListAdapter feeds an expandable list with one group per Job and one child per
 * JobPart. Every read goes through snapshotJobs, which copies the shared list to an array while
 * holding the list's lock. A group with one part is drawn as that single document; a group with
 * several parts shows the job name with a zip or multi-document icon. Upload calls
 * (updateUploadProgress, markUploadFailed) locate jobs by id and change their progress, which
 * getGroupView turns into a progress bar or failure state. Menu choices on rows go to an optional
 * JobActionListener.
 */
package com.cymelia.mobileprint.models.jobs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.DocumentListAdapter;
import com.cymelia.mobileprint.JobActionListener;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.manager.AppServices;

import controls.ActionSpinner;
import controls.ActionSpinnerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Complicated affair here:
 * Some jobs only have one part, these are just displayed as single documents.
 * Jobs with multiple parts get the special treatment (the expandable list)
 * Note that SingleJob is a special case used to denote a job being initialized, mainly
 * for uploading to show progress - these look like single documents 
 */
@SuppressLint("DefaultLocale")
public class JobExpandableListAdapter extends BaseExpandableListAdapter implements DocumentListAdapter<Job>
{
	private static final String TAG = FPReflect.getSimpleName(JobExpandableListAdapter.class);
	
	private Context				context;
	private LayoutInflater		inflater;

	/**
	 * The list is created lazily by jobs(), and setJobs replaces it by reference rather than
	 * copying it.
	 */
	private List<Job>				jobs;

	private JobActionListener		listener;

	public JobExpandableListAdapter(Context context)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	private Context getContext()
	{
		return context;
	}

	/**
	 * A null argument is ignored, so the current list stays in place.
	 */
	public void setJobs(List<Job> document)
	{
		if (document != null)
		{
			jobs = document;
		}
	}

	/**
	 * Synchronized so that two first callers cannot each create a separate empty list.
	 */
	private synchronized List<Job> jobs()
	{
		if (jobs == null)
		{
			jobs = new ArrayList<Job>();
		}
		return jobs;
	}
	
	/**
	 * The array copy lets callers index and iterate without holding the lock, even if another
	 * thread adds or removes jobs afterwards.
	 */
	private Job[] snapshotJobs()
	{
		synchronized (jobs())
		{
			List<Job> j = jobs();
			return j.toArray(new Job[j.size()]);
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return snapshotJobs()[groupPosition].getJobParts().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// Children have no stable ids; every child reports 0, which matches hasStableIds returning
		// false.
		return 0;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		View child = convertView;

		// A recycled view already holds its ViewHolder in its tag, so the findViewById lookups run
		// only when a row is first inflated.
		if (child != null)
		{
			holder = (ViewHolder) child.getTag();
		}
		else
		{
			child = inflater.inflate(R.layout.job_child_item, null);

			holder = new ViewHolder();
			holder.nameView = (TextView) child.findViewById(R.id.txtFilename);
			holder.dateView = (TextView) child.findViewById(R.id.txtFileDateTime);
			holder.icon = (ImageView) child.findViewById(R.id.ivIcon);
			holder.expirationView = (TextView) child.findViewById(R.id.expDate);
			holder.statusView = (TextView) child.findViewById(R.id.text_status);

			child.setTag(holder);
		}

		try
		{
			String name = snapshotJobs()[groupPosition].getJobParts().get(childPosition).getFileName();

			// Keeps only the text after the last backslash, so "C:\docs\a.pdf" is shown as
			// "a.pdf".
			if (name.contains("\\"))
			{
				name = name.substring(name.lastIndexOf("\\") + 1);
			}
			holder.nameView.setText(name);

			String icon = snapshotJobs()[groupPosition].getJobParts().get(childPosition).getFileExtension();
			holder.icon.setImageResource(AppServices.getFileIcon(icon));
			setExpirationText(jobs().get(groupPosition).getJobParts().get(childPosition).getExpirationDate(), holder.dateView);
			// Child rows show the expiry text in dateView, so the separate expiration view is
			// always hidden here.
			holder.expirationView.setVisibility(View.INVISIBLE);
			String status = snapshotJobs()[groupPosition].getJobParts().get(childPosition).getStatus();
			if (status != null)
			{
				holder.statusView.setText(status);
				holder.statusView.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.statusView.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			// Any failure while reading the part, such as a null file name or a stale index,
			// leaves the row showing a placeholder name and the unknown-file icon.
			Logger.e("DocumentList", "Failed to parse JobParts: " + e.getMessage());
			holder.nameView.setText(R.string.SDE_UNTITLED2);
			holder.dateView.setText("");
			holder.expirationView.setText("");
			holder.icon.setImageResource(R.drawable.ic_doc_unknown);
		}

		// Set up the job menu
		setupActionSpinner((ActionSpinner) child.findViewById(R.id.doc_child_item_actions), groupPosition, childPosition, false);

		return child;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		int size = 0;
		Job[] jobs = snapshotJobs();

		// Returns 0 for a position beyond the current snapshot, instead of indexing past the end
		// of the array.
		if (jobs.length > groupPosition)
		{
			size = jobs[groupPosition].getJobPartCount();
		}

		return size;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		synchronized (jobs)
		{
			return snapshotJobs()[groupPosition];
		}
	}

	@Override
	public int getGroupCount()
	{
		return snapshotJobs().length;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public synchronized View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		View cell = convertView;

		if (cell != null)
		{
			holder = (ViewHolder) cell.getTag();
		}
		else
		{
			cell = inflater.inflate(R.layout.job_group_item, null);

			holder = new ViewHolder();
			holder.nameView = (TextView) cell.findViewById(R.id.txtFilename);
			holder.dateView = (TextView) cell.findViewById(R.id.txtFileDateTime);
			holder.expirationView = (TextView) cell.findViewById(R.id.expDate);
			holder.icon = (ImageView) cell.findViewById(R.id.ivIcon);
			holder.progressBar = (ProgressBar) cell.findViewById(R.id.upload_progress);
			holder.statusView = (TextView) cell.findViewById(R.id.text_status);
			cell.setTag(holder);
		}

		String name = null;
		Job job = snapshotJobs()[groupPosition];

		// add in the progress data
		if (job.getProgress() < 0)
		{
			Logger.i(TAG, "getView fail id=" + job.getJobId() + " name=" + job.getName());

			setUploadState(cell, true);
			holder.progressBar.setMax(100);
			holder.progressBar.setProgress(0);
			holder.progressBar.setSecondaryProgress(100);

		}
		else
		{
			if (job.getProgress() < 1.0)
			{
				setUploadState(cell, true);

				holder.progressBar.setMax(100);
				holder.progressBar.setSecondaryProgress(0);
				// Converts the fraction to a percentage, so a progress of 0.42 fills 42 of 100.
				holder.progressBar.setProgress((int) (job.getProgress() * 100));
			}
			else
			{
				setUploadState(cell, false);
			}
		}

		holder.statusView.setVisibility(View.GONE);
		// A one-part job is drawn as that part, taking its icon, status, expiry and file name.
		if (job.getJobPartCount() == 1)
		{
			String icon = job.getJobParts().get(0).getFileExtension();
			holder.icon.setImageResource(AppServices.getFileIcon(icon));
			String status = job.getJobParts().get(0).getStatus();
			if (status != null)
			{
				holder.statusView.setText(status);
				holder.statusView.setVisibility(View.VISIBLE);
			}
			// A job with this id has its expiry view hidden instead of filled in.
			if (job.getJobId().equals("-proto-job-id-"))
			{
				holder.expirationView.setVisibility(View.INVISIBLE);
			}
			else
			{
				setExpirationText(job.getJobParts().get(0).getExpirationDate(), holder.expirationView);
			}
			name = job.getJobParts().get(0).getFileName();
		}
		else
		{
			// The check is case-insensitive because the name is lowercased first, so "Photos.ZIP"
			// gets the zip icon.
			if(job.getName().toLowerCase().contains("zip"))
				holder.icon.setImageResource(R.drawable.ic_doc_zip);
			else
				holder.icon.setImageResource(R.drawable.ic_doc_mlt);
			holder.expirationView.setVisibility(View.INVISIBLE);
			name = job.getName();
		}

		// When the name has no backslash it is used unchanged; a null name throws here, because
		// this path has no catch.
		if (name.contains("\\"))
		{
			name = name.substring(name.lastIndexOf("\\") + 1);
		}

		holder.nameView.setText(name);
		holder.dateView.setText(AppServices.formatDate(job.getSubmissionDate()));
		setupActionSpinner((ActionSpinner) cell.findViewById(R.id.doc_item_actions), groupPosition, 0, true);

		return cell;
	}

	/**
	 * Rebuilds the two-item menu on every bind, so a recycled view carries the positions of its
	 * current row rather than those of its old one.
	 */
	private void setupActionSpinner(ActionSpinner actionSpinner, int groupPosition, int childPosition, final boolean isGroup)
	{
		final int groupPosition_ = groupPosition;
		final int childPosition_ = childPosition;

		// Set up the menu
		ActionSpinnerAdapter menuAdapter = new ActionSpinnerAdapter(getContext(), R.layout.spinner_action_item);
		menuAdapter.add(getContext().getString(R.string.SDE_PRINT_JOB1));
		menuAdapter.add(getContext().getString(R.string.SDE_DELETE_DOCUMENT));

		actionSpinner.setItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				String str = (String) parent.getAdapter().getItem(position);
				Logger.i(TAG, " item click: " + str);
				if (str != null)
				{
					// The chosen item is identified by comparing its text with the same string
					// resources used to build the menu.
					if (str.equals(getContext().getString(R.string.SDE_PRINT_JOB1)))
					{
						onPrintRequested(isGroup, groupPosition_, childPosition_);
					}
					else if (str.equals(getContext().getString(R.string.SDE_DELETE_DOCUMENT)))
					{
						onDeleteRequested(isGroup, groupPosition_, childPosition_);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		actionSpinner.setVisibility(View.VISIBLE);
		actionSpinner.setAdapter(menuAdapter);
	}

	/**
	 * Shows the upload area and hides the file details together, so at most one of them is visible
	 * at a time.
	 */
	private void setUploadState(View cell, boolean show)
	{
		// show the progress bar if cell is uploading
		cell.findViewById(R.id.file_upload).setVisibility(show ? View.VISIBLE : View.GONE);
		// hide job detail while uploading
		cell.findViewById(R.id.file_details).setVisibility(show ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// SingleJob groups are upload placeholders, so their children cannot be selected.
		return !(snapshotJobs()[groupPosition] instanceof SingleJob);
	}

	/**
	 * An unknown id finds no job, and removeJob then ignores the null.
	 */
	public void removeJobById(String jobId)
	{
		Job job = findJobById(jobId);
		removeJob(job);
	}

	public void removeJob(Job job)
	{
		if (job != null)
		{
			jobs().remove(job);
			notifyDataSetChanged();
		}
	}

	public void removeJobPart(Job job, JobPart jobPart)
	{
		job.deleteJobPart(jobPart);
		notifyDataSetChanged();
	}

	private class ViewHolder
	{
		ImageView	icon;
		TextView	nameView;
		TextView	dateView;
		TextView	expirationView;
		ProgressBar	progressBar;
		TextView	statusView;
	}

	////////////////////////////
	// Add document
	////////////////////////////

	public void updateUploadProgress(String fileName, String jobId, double progress)
	{
		Job job = findJobById(jobId);

		if (job != null)
		{
			if (job.setProgress(progress))
			{
				notifyDataSetChanged();
			}

		}
		else
		{
			Logger.i(TAG, "updateUploadProgress added job id=" + jobId);
			addUploadingJob(fileName, jobId);
		}
	}

	private Job findJobById(String jobId)
	{
		Job job = null;

		for (Job j : snapshotJobs())
		{
			// Unlike Job.getJobPart, this match is exact and case-sensitive.
			if (j.getJobId().equals(jobId))
			{
				job = j;
				break;
			}
		}
		return job;
	}

	private void addUploadingJob(String fileName, String jobId)
	{
		String title = AppServices.getFileTitle(fileName);

		SingleJob uploadingJob = new SingleJob(fileName, jobId, title);
		// Starting at 0 puts the row straight into the progress-bar branch of getGroupView.
		uploadingJob.setProgress(0);
		addJob(uploadingJob);
	}

	@Override
	public void markUploadFailed(String fileName, String jobId)
	{
		Job job = findJobById(jobId);
		if (job != null)
		{
			// -1 sends getGroupView into its failure branch on the next redraw.
			job.setProgress(-1);
			notifyDataSetChanged();
		}
		else 
		{
			Logger.i(TAG, " Non existing Job Failed : " + fileName);
		}
	}

	public void setExpirationText(Date expiredDate, TextView expirationTV)
	{
		if (expiredDate != null)
		{
			if (expiredDate.getTime() < Calendar.getInstance().getTimeInMillis())
			{
				expirationTV.setText(context.getString(R.string.SDE_EXPIRED));
				expirationTV.setVisibility(View.VISIBLE);
				expirationTV.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
			}
			else
			{
				String expDate;
				// Whole days, hours and minutes are each computed by integer division of the
				// remaining milliseconds. For example, 26 hours left gives diffDays 1, which is
				// shown in grey as "1 day", while 90 minutes gives 0 days and 1 hour, which is
				// shown in red.
				long diff = expiredDate.getTime() - Calendar.getInstance().getTimeInMillis();
				long diffMinutes = diff / (60 * 1000);
				long difHours = diff / (60 * 60 * 1000);
				long diffDays = diff / (1000 * 60 * 60 * 24);
				if (diffDays >= 1)
				{
					if (diffDays == 1)
					{
						expDate = String.format(context.getString(R.string.SDE_EXPIRES_1_DAY));
					}
					else
					{
						expDate = String.format(context.getString(R.string.SDE_EXPIRES_PCTDAYS), diffDays);
					}
					expirationTV.setTextColor(context.getResources().getColor(R.color.model_grey));
				}
				else if (difHours >= 1)
				{
					if (difHours == 1)
					{
						expDate = String.format(context.getString(R.string.SDE_EXPIRES_1_HOUR));
					}
					else
					{
						expDate = String.format(context.getString(R.string.SDE_EXPIRES_PCTHOURS), difHours);
					}
					expirationTV.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
				}
				else
				{
					// Less than a full minute left gives diffMinutes 0, which uses the plural
					// minutes text.
					if (diffMinutes == 1)
					{
						expDate = String.format(context.getString(R.string.SDE_EXPIRES_1_MINUTE));
					}
					else
					{
						expDate = String.format(context.getString(R.string.SDE_EXPIRES_PCTMINUTES), diffMinutes);
					}
					expirationTV.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
				}
				expirationTV.setText(expDate);
				expirationTV.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// A part with no expiry date keeps its layout space but shows nothing.
			expirationTV.setVisibility(View.INVISIBLE);
		}
	}

	public void addJob(Job part)
	{
		Logger.i(TAG, String.format("Name=%s id=%s %s %f.2 %d", part.getName(), part.getJobId(), "", 0.0, android.os.Process.myTid()));
		// Inserting at index 0 puts the newest job, usually an upload that has just started, at
		// the top of the list.
		jobs().add(0, part);
		notifyDataSetChanged();
	}

	////////////////////////////////////////////////			EVENT CALLBACKS
	private void onDeleteRequested(boolean isGroup, int groupPosition, int childPosition)
	{
		// With no listener set, menu choices are dropped without any effect.
		if(listener != null)
			listener.onDeleteRequested(isGroup, groupPosition, childPosition);
	}

	private void onPrintRequested(boolean isGroup, int groupPosition, int childPosition)
	{
		if(listener != null)
			listener.onPrintRequested(isGroup, groupPosition, childPosition);
	}

	public void setActionListener(JobActionListener mListener)
	{
		this.listener = mListener;
	}

	@Override
	public void setItems(List<Job> items)
	{
		setJobs(items);
	}

	@Override
	public List<Job> getItems()
	{
		return jobs();
	}

	@Override
	public void refresh()
	{
		notifyDataSetChanged();
	}
}
