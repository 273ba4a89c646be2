/*
 * Shows the public print job history in a list and keeps it current while jobs upload and process.
 * onCreateView loads the history through JobManager and registers for upload and job callbacks.
 * History, progress, status and details results are each posted to the UI thread as a Runnable
 * that edits the JobHistoryAdapter and refreshes it. Unfinished jobs are polled by JobStatusPoller
 * tasks on a lazily built scheduler, keyed by a job key whose remaining poll count is held in
 * pendingCounts. StatusUpdater either reschedules a poll by that key or, once progress reaches
 * 1.0, requests the job's details; the shared JobStatusActivity.calls counter drives the
 * activity's progress spinner.
 */
package com.cymelia.mobileprint.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valmelix.FPIntent;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.DocumentListAdapter;
import com.cymelia.mobileprint.DownloadRequest;
import com.cymelia.mobileprint.ErrorDialogs;
import com.cymelia.mobileprint.JobCallback;
import com.cymelia.mobileprint.JobDetailsCallback;
import com.cymelia.mobileprint.JobHistoryAdapter;
import com.cymelia.mobileprint.JobHistoryCallback;
import com.cymelia.mobileprint.JobItem;
import com.cymelia.mobileprint.JobStatusActivity;
import com.cymelia.mobileprint.JobStatusPoller;
import com.cymelia.mobileprint.PublicJobDetailsActivity;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.ScheduledTaskExecutor;
import com.cymelia.mobileprint.UploadListener;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.JobManager;
import com.cymelia.mobileprint.manager.JobManager2;
import com.cymelia.mobileprint.models.jobs.Job;
import com.cymelia.mobileprint.models.jobs.JobDetails;
import com.cymelia.mobileprint.models.jobs.JobPart;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for every interface it implements, so the manager and poller calls
 * below pass this and get their results back through the overrides in this class.
 */
public class PublicHistoryFragment extends BaseDocumentFragment<JobItem>
    implements JobDetailsCallback, UploadListener, AdapterView.OnItemClickListener, JobHistoryCallback, DownloadRequest, JobCallback
{
  private ListView listView = null;
  private JobHistoryAdapter adapter = null;
  private View emptyView = null;
  /**
   * Created on first use by getScheduler and shut down in onDestroy; holds the polling tasks by
   * job key.
   */
  private ScheduledTaskExecutor scheduler = null;
  /**
   * Polls left per job key, set by newStatusTask and counted down by decrementPending; created on
   * first use.
   */
  private Map<String, Integer> pendingCounts = null;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // allow menu item
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    // Clearing first drops any items already added, so only the docs_menu_more entries, including
    // menu_refresh handled below, are shown.
    menu.clear();
    inflater.inflate(R.menu.docs_menu_more, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View root = inflater.inflate(R.layout.public_activity, container, false);
    listView = (ListView)root.findViewById(R.id.public_activity_list);
    listView.setClickable(true);
    listView.setOnItemClickListener(this);
    // The upload listener and the job callback are removed again in onDestroy.
    getApp().addUploadListener((UploadListener)this);
    getApp().addJobCallback((JobCallback)this);

    // empty view
    emptyView = setupEmptyView(root);

    // load job history
    loadJobs();

    return root;
  }

  /**
   * Base-class reload hook; it runs the same history fetch as the refresh menu item.
   */
  @Override
  protected void loadContent()
  {
    loadJobs();
  }

  private View setupEmptyView(View root)
  {
    View emptyView = root.findViewById(R.id.empty_list);
    TextView emptyTextView = (TextView)emptyView.findViewById(R.id.empty_text_view);
    emptyTextView.setText(R.string.SDE_CURRENTLY_NO_STATUSES);
    return emptyView;
  }

  /**
   * Builds the adapter lazily and attaches it to listView, so listView must already be set by
   * onCreateView before the first call; later calls return the same adapter.
   */
  @Override
  protected DocumentListAdapter<JobItem> getController()
  {
    if (adapter == null) {
      adapter = new JobHistoryAdapter(getActivity());
      listView.setAdapter(adapter);
    }
    return adapter;
  }

  private JobHistoryAdapter getHistoryAdapter()
  {
    return (JobHistoryAdapter)getController();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      // Refetches the whole history; the list changes only when onJobHistoryRetrieved fires.
      case R.id.menu_refresh: {
        loadJobs();
        result = true;
        break;
      }

      default: {
        result = super.onOptionsItemSelected(item);
        break;
      }
    }
    return result;
  }

  /**
   * The result comes back asynchronously through onJobHistoryRetrieved on this fragment.
   */
  private void loadJobs()
  {
    // fetch job history
    JobManager.create(getApp()).getJobHistory(this);
  }

  /**
   * Synchronized so that overlapping history results post their list loads and schedule their
   * polls one call at a time.
   */
  private synchronized void showJobs(List<JobItem> jobItems)
  {
    // update list
    getActivity().runOnUiThread(new ListLoadTask(jobItems, emptyView, listView));

    // any jobs still processing, get details
    fetchPendingDetails(jobItems);
  }

  /**
   * Two passes: every item below progress 1.0 that has a status URI gets a poll scheduled, then
   * only the first item in the list is checked for missing details. Example: for items at 0.5, 1.0
   * and 1.0, the first is polled and no details are fetched, because the first item is not
   * complete. Items without a status URI are not polled here.
   */
  private void fetchPendingDetails(List<JobItem> jobItems)
  {
    if (jobItems != null) {
      // jobs still pending
      for (JobItem item : jobItems) {
        if (item.getProgress() < 1.0 && item.getStatusUri() != null) {
          // schedule status checking for pending jobs
          scheduleStatusTask(item.getJobId(), item.getStatusUri());
        }
      }

      // only need to fetch the top job
      if (jobItems.iterator().hasNext()) {
        JobItem item = jobItems.iterator().next();
        if (item.getProgress() == 1.0 && !item.isDetailsLoaded()) {
          // request job details
          requestJobDetails(item.getJobId());
        }
      }
    }
  }

  /**
   * Registers the poller under jobId, the same key the pending counter and StatusUpdater's
   * rescheduleTask use, so later reschedules find it by that key.
   */
  private void scheduleStatusTask(String jobId, URI statusURI)
  {
    getScheduler().scheduleTask(newStatusTask(jobId, statusURI), jobId, 5L);
  }


  /** create new job status poller and set pending counter */
  private JobStatusPoller newStatusTask(String jobId, URI statusURI)
  {
    // Each new poller resets the budget to 6; decrementPending shows how many reschedules that
    // allows.
    setPendingCount(jobId, 6);
    return new JobStatusPoller(getApp(), jobId, statusURI, this);
  }

  //
  // *** status pending counter ***
  //

  private void setPendingCount(String jobId, int count)
  {
    getPendingCounts().put(jobId, count);
  }

  private Map<String, Integer> getPendingCounts()
  {
    if (pendingCounts == null) {
      pendingCounts = new HashMap<String, Integer>();
    }
    return pendingCounts;
  }

  /**
   * Counts one status update down and reports whether polling should stop. From 6 the count goes
   * 5, 4, 3, 2, 1, 0, so the first six unfinished updates return false and reschedule; the seventh
   * drops it to -1 and returns true. A key with no entry returns true at once, so an untracked job
   * is not rescheduled.
   */
  private boolean decrementPending(String jobId)
  {
    boolean done = true;
    Integer count = getPendingCounts().get(jobId);
    if (count != null) {
      count = count - 1;
      done = count < 0;
      getPendingCounts().put(jobId, count);
    }
    return done;
  }

  /**
   * Built on first use, so no executor exists until some job needs polling.
   */
  private ScheduledTaskExecutor getScheduler()
  {
    if (scheduler == null) {
      scheduler = new ScheduledTaskExecutor(5);
    }
    return scheduler;
  }

  /**
   * JobStatusActivity.calls is a static count shared with other screens; the spinner is switched
   * on only for the first call in flight, while the count is still 0.
   */
  @Override
  public void onTaskStart()
  {
    // start progress indicator
    if (getActivity() != null && JobStatusActivity.calls == 0) {
      getActivity().setProgressBarIndeterminateVisibility(true);
    }

    // inc calls in progress
    JobStatusActivity.calls++;
  }

  /**
   * The spinner goes off only when the last outstanding call ends and the count is back to 0.
   */
  @Override
  public void onTaskFinish()
  {
    // dec calls in progress
    JobStatusActivity.calls--;

    // stop progress indicator
    if (getActivity() != null && JobStatusActivity.calls == 0) {
      getActivity().setProgressBarIndeterminateVisibility(false);
    }
  }

  /**
   * A failure also ends a call, so it decrements the same counter; the error dialog appears only
   * when this was the last call in flight and the activity still exists.
   */
  @Override
  public void onCallFailed(CallFailure callFailure)
  {
    // dec calls in progress
    JobStatusActivity.calls--;

    // stop progress indicator
    if (getActivity() != null && JobStatusActivity.calls == 0) {
      getActivity().setProgressBarIndeterminateVisibility(false);

      // show error dialog
      ErrorDialogs.showErrorDialog(getActivity(), callFailure);
    }
  }

  /**
   * History may arrive after the fragment has left its activity; getActivity() is null then and
   * the result is dropped.
   */
  @Override
  public void onJobHistoryRetrieved(List<JobItem> jobItems)
  {
    // ignore if activity is gone
    if (getActivity() != null) {
      showJobs(jobItems);
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Shuts down the polling executor, if one was ever created.
    if (scheduler != null) {
      scheduler.shutdownNow();
    }

    // remove listeners
    getApp().removeUploadListener(this);
    getApp().removeJobCallback(this);
  }

  /**
   * Upload progress reported by the app, forwarded to the UI thread as a ProgressUpdater.
   */
  @Override
  public void onProgressUpdated(String jobId, String jobName, Date jobDate, double progress, AppServices.ProgressInfo progressInfo)
  {
    // update ui
    if (getActivity() != null) {
      getActivity().runOnUiThread(new ProgressUpdater(jobId, jobName, progress));
    }
  }

  /**
   * Called by the nested updaters to leave the loading state once the list has content; posts a
   * ViewVisibilityTask for emptyView and listView.
   */
  public void setListLoading(boolean isVisible)
  {
    if (getActivity() != null) {
      getActivity().runOnUiThread(new ViewVisibilityTask(isVisible, emptyView, listView));
    }
  }

  @Override
  public void onUploadSuccessful(Job job, List<JobPart> parts, AppServices.ProgressInfo progressInfo)
  {
    // update ui
    if (getActivity() != null) {
      getActivity().runOnUiThread(new CompletionChecker(job, parts));
    }
  }

  @Override
  public void onUploadFailed(String jobId, String jobName, Date jobDate, AppServices.ProgressInfo progressInfo)
  {
    getActivity().runOnUiThread(new StringPairTask(jobId, jobName));
  }

  /**
   * The job first appears in the list as processing at progress 0.0; a malformed jobURI is only
   * logged and no poll is scheduled for it.
   */
  @Override
  public void onSubmitJob(String jobName, String jobURI, String jobId, String localId)
  {
    // ignore if activity is gone
    if (getActivity() != null) {
      // ui update
      getActivity().runOnUiThread(new StatusUpdater(new DownloadRequest.ParsedResult(jobName, jobId, 0.0, getString(R.string.SDE_PROCESSING1), null)));

      // schedule status polling (using jobName as id)
      try {
        URI uri = new URI(jobURI);
        // jobName becomes the key for both the poller and its pending count, matching the jobName
        // key StatusUpdater uses when it decrements and reschedules.
        scheduleStatusTask(jobName, uri);
      }
      catch (URISyntaxException e) {
        Logger.e(logTag, "onSubmitJob", e);
      }
    }
  }

  @Override
  public void onStatusUpdate(DownloadRequest.ParsedResult parsedStatus)
  {
    // ignore if activity is gone
    if (getActivity() != null) {
      getActivity().runOnUiThread(new StatusUpdater(parsedStatus));
    }
  }

  /**
   * The details come back through onPublicJobDetailsRetrieved.
   */
  private void requestJobDetails(String jobId)
  {
    JobManager.create(getApp()).getJobById(jobId,this);
  }

  @Override
  public void onPublicJobDetailsRetrieved(JobDetails jobDetails)
  {
    // ignore if activity is gone
    if (getActivity() != null) {
      // update ui
      getActivity().runOnUiThread(new DetailsUpdater(jobDetails));
    }
  }

  /**
   * Finds JobItem by key, trying the first key and then the second.
   *
   * @return JobItem
   */
  private static JobItem findJob(JobHistoryAdapter adapter, String jobId, String localId)
  {
    JobItem item = adapter.findJobByKey(jobId);
    if (item == null) {
      item = adapter.findJobByKey(localId);
    }
    return item;
  }


  //
  // *** public details ui updater ***
  //

  private class DetailsUpdater implements Runnable
  {
    private JobDetails details;

    public DetailsUpdater(JobDetails details) {
      this.details = details;
    }

    /**
     * Looks the row up by the details id, falling back to the owner value as a key; if no row
     * matches, the details are dropped and nothing is refreshed.
     */
    @Override
    public void run() {
      JobHistoryAdapter adapter = getHistoryAdapter();
      JobItem job = findJob(adapter, details.getId(), details.getOwner());
      if (job != null) {
        job.setTitle(details.getTitle());
        job.setOwner(details.getOwner());
        job.setPrinter(details.getPrinter());
        job.setPaperSize(details.getPaperSize());
        job.setSubmitted(details.getSubmitted());
        job.setCompleted(details.getCompleted());
        job.setLocation(details.getLocation());
        adapter.refresh();
      }
    }
  } // end DetailsUpdater

  //
  // *** upload progress ui updater ***
  //

  private class ProgressUpdater implements Runnable
  {
    private String jobId;
    private String jobName;
    private double progress;

    public ProgressUpdater(String jobId, String jobName, double progress)
    {
      this.jobId = jobId;
      this.jobName = jobName;
      this.progress = progress;
    }

    /**
     * The detail label depends on progress: 0.4 shows the uploading string, while 1.0 shows the
     * processing string.
     */
    @Override
    public void run()
    {
      // ignore if activity is gone
      if (getActivity() != null) {
        // update ui
        String jobDetail = progress < 1.0 ? getString(R.string.SDE_UPLOADING) : getString(R.string.SDE_PROCESSING1);
        getHistoryAdapter().updateJob(jobId, jobName, progress, jobDetail);
        setListLoading(false);
        getHistoryAdapter().refresh();
      }
    }
  } // end ProgressUpdater

  //
  // *** job upload completion checker ***
  //

  private class CompletionChecker implements Runnable
  {
    private Job job;
    private List<JobPart> parts;

    public CompletionChecker(Job job, List<JobPart> parts)
    {
      this.job = job;
      this.parts = parts;
    }

    /**
     * Only an upload that reported at least one part leaves the loading state and refreshes; the
     * job rows themselves are not changed here.
     */
    @Override
    public void run()
    {
      if (parts.size() > 0) {
        JobHistoryAdapter adapter = (JobHistoryAdapter)getController();
        setListLoading(false);
        adapter.refresh();
      }
    }
  } // end CompletionChecker

  //
  // *** status ui updater ***
  //

  private class StatusUpdater implements Runnable
  {
    private DownloadRequest.ParsedResult status;

    public StatusUpdater(DownloadRequest.ParsedResult status)
    {
      this.status = status;
    }

    /**
     * Merges a polled or newly submitted status into the list, records it, then decides whether to
     * keep polling.
     */
    @Override
    public void run()
    {
      // update ui
      if (status != null) {
        JobHistoryAdapter adapter = getHistoryAdapter();
        JobItem job = findJob(adapter, status.jobName, status.jobId);
        if (job != null) {
          // Using |= rather than || keeps every update call running, so name, status, detail and
          // progress are all applied, and the list refreshes only if at least one reported a
          // change.
          boolean changed = false;
          changed |= job.updateJobName(status.jobName);
          changed |= job.updateStatus(status.status);
          changed |= job.updateDetail(status.detail);
          changed |= job.updateProgress(status.progress);
          if (changed) {
            adapter.refresh();
          }
        }
        else {
          // A job not yet in the list is added as a new row, with its file name looked up from the
          // cache database by jobId.
          adapter.addJob(JobManager2.getJobPartFileName(getCacheDbHelper(), status.jobId),
              status.jobId, status.jobName, status.progress, status.status);
          setListLoading(false);
          adapter.refresh();
        }

        // always write update to database
        String path = getHistoryAdapter().getTitleByKey(status.jobName);
        getApp().recordPrintJob(path, status.jobId, status.progress, "", status.status, "_public");

        // Below 1.0 the job is rescheduled under the jobName key until decrementPending runs out;
        // at 1.0 or more polling stops and details are requested with the same key.
        if (status.progress < 1.0) {
          boolean done = decrementPending(status.jobName);
          if (!done) {
            getScheduler().rescheduleTask(status.jobName, 5L);
          }
          adapter.refresh();
        }
        else {
          // request job details for completed job
          requestJobDetails(status.jobName);
        }
      }
    }

  } // end StatusUpdater

  /**
   * Only completed jobs that have a status URI open the details screen; a job at progress 0.8, for
   * example, shows the unavailable message instead.
   */
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
  {
    JobItem item = getHistoryAdapter().getJob(position);

    // if no status uri or job not complete, show message
    if (item.getStatusUri() == null || item.getProgress() < 1) {
      AppServices.showMessage(getActivity(), R.string.SDE_STATUS_UNAVAILABLE);
      return;
    }

    Intent intent = new FPIntent(getActivity(), PublicJobDetailsActivity.class);
    intent.putExtra("public_details_id", item.getJobId());
    intent.putExtra("public_site_id", item.getSiteId());
    FPIntent.startActivityForResult(this, intent, 134);

  }
}
