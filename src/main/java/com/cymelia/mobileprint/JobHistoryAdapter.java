/*
 * Backs a list view of print jobs with JobCell rows that show the file name and icon, date and
 * time, upload progress or status, and any confirmation code. The job list is a static field
 * shared by every adapter instance. setItems swaps the list, addJob puts new jobs at the front,
 * and updateJob and markUploadFailed change jobs found by remote id and then refresh. Reads work
 * on an array copied while holding the list's monitor rather than on the live list.
 */
package com.cymelia.mobileprint;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;

import com.cymelia.mobileprint.manager.AppServices;

import controls.JobCell;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JobHistoryAdapter extends BaseAdapter implements DocumentListAdapter<JobItem>
{
    @Override
    public Object getItem(int position)
    {
        return getJob(position);
    }

    private static final String logTag = FPReflect.getSimpleName(JobHistoryAdapter.class);
    /**
     * Because it is static, this list outlives any single adapter; ensureJobs creates it on first
     * use.
     */
    private static List<JobItem> jobs = null;

    private Context context = null;

    public JobHistoryAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public void setItems(List<JobItem> newJobs)
    {
        if(newJobs!=null)
            jobs = newJobs;
    }

    @Override
    public List<JobItem> getItems()
    {
        return ensureJobs();
    }

    @Override
    public void refresh()
    {
        notifyDataSetChanged();
    }

    /**
     * Synchronized so that two threads cannot each create a list while jobs is still null; addJob
     * and snapshotJobs then lock the returned list itself.
     */
    private synchronized List<JobItem> ensureJobs()
    {
        if(jobs==null)
            jobs = new ArrayList<JobItem>();
        return jobs;
    }

    private JobItem[] snapshotJobs()
    {
        // The copy is taken under the list's lock, so later adds through addJob cannot change an
        // array that a caller is looping over.
        synchronized(ensureJobs())
        {
            return ensureJobs().toArray(new JobItem[ensureJobs().size()]);
        }
    }

    public void addJob(String userName, String title, String key, double progress, String statusText)
    {
        JobItem job = new JobItem(userName, key);
        job.setProgress(progress);
        job.setStatus(statusText);
        // The title, when given, becomes the remote id that updateJob and markUploadFailed later
        // search by.
        if(title!=null)
            job.setRemoteId(title);

        synchronized(ensureJobs())
        {
            ensureJobs().add(0, job);
        }

        refresh();
    }

    public JobItem getJob(int position)
    {
        JobItem job = null;

        if(position<getCount())
        {
            JobItem[] snap = snapshotJobs();
            job = snap[position];
        }

        return job;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public int getCount()
    {
        return snapshotJobs().length;
    }

    public void updateJob(String userId, String key, double progress, String statusText)
    {
        // A job not yet listed is added with the key as both its key and its remote id, so a later
        // update with the same key finds it.
        JobItem newItem = findJobByRemoteId(key);
        if(newItem!=null)
        {
            if(newItem.setProgress(progress))
                refresh();
        }
        else
            addJob(userId, key, key, progress, statusText);
    }

    private JobItem findJobByRemoteId(String remoteId)
    {
        JobItem item = null;
        for (JobItem j : snapshotJobs())
        {
            if(j.getRemoteId().equals(remoteId))
            {
                item = j;
                break;
            }
        }
        return item;
    }

    @Override
    public void markUploadFailed(String userId, String key)
    {
        JobItem newItem = findJobByRemoteId(key);
        if(newItem!=null)
        {
            // A progress of -1 marks the failure; getView shows any negative progress as an upload
            // row with its progress reset.
            newItem.setProgress(-1.0);
            refresh();
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public synchronized View getView(int i, View theView, ViewGroup parent)
    {
        if(theView==null)
            theView = new JobCell(context, null);

        JobCell cell = (JobCell)theView;

        try
        {
            JobItem item = snapshotJobs()[i];
            cell.setTopText(item.getName());

            String iconName = AppServices.getFileIconName(item.getName());
            cell.setFileIcon(iconName);
            // Locale.ENGLISH keeps the upper-casing the same in every device locale; for example,
            // an icon name of pdf gives the label PDF.
            cell.setExtension(iconName.toUpperCase(Locale.ENGLISH));
            if(item.getDate()!=null)
            {
                String date = dateFormat.format(item.getDate());
                cell.setMiddleText(item.getSubtitle());
                cell.setBottomText(String.format("%s %s", date, timeFormat.format(item.getDate())));
            }

            // Progress chooses the row mode. Below 0 resets the upload bar. From 0 up to just
            // under 1 shows a bar, so 0.42 becomes 42 of 100, with the status as progress text. 1
            // or more leaves upload mode and shows the status as a plain string.
            if(item.getProgress()<0)
            {
                cell.setUploadMode(true);
                cell.resetProgress();
            }
            else
                if(item.getProgress()<1)
                {
                    cell.setUploadMode(true);
                    cell.setProgress((int)(item.getProgress() * 100), 100);
                    cell.setProgressText(item.getStatusText());
                    cell.setStatusString(null);
                }
                else
                {
                    cell.setUploadMode(false);
                    cell.setProgressText(null);
                    cell.setStatusString(item.getStatusText());
                }

            if(item.hasConfirmationCode())
                cell.setConfirmationCode(item.getConfirmationCode());
            else
                cell.setConfirmationCode(null);

        }
        catch(Exception e)
        {
            // Any error while filling the row, such as an index past the snapshot's end, falls
            // back to an untitled row with an unknown-document icon.
            Logger.e(logTag, "Failed to parse Public History: "+ e.getMessage());
            cell.setTopText(context.getResources().getString(R.string.SDE_UNTITLED2));
            cell.setMiddleText("");
            cell.setBottomText("");
            cell.getIcon().setImageResource(R.drawable.ic_doc_unknown);
        }

        return cell;
    }

    private static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.LONG);
    private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);


    /**
     * Matches on the key given at creation rather than the remote id, and returns null when no job
     * has that key.
     */
    public JobItem findJobByKey(String key)
    {
        JobItem item = null;
        for (JobItem j : snapshotJobs())
        {
            if(j.getKey().equals(key))
            {
                item = j;
                break;
            }
        }
        return item;
    }

    public String getTitleByKey(String key)
    {
        String title = null;
        for (JobItem j : snapshotJobs())
        {
            if(j.getKey().equals(key))
            {
                title = j.getName();
                break;
            }
        }
        return title;
    }

}
