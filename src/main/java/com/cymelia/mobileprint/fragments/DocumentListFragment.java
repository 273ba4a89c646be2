/*
 * Shows the user's print jobs in an expandable list, with one group per job and one child per job
 * part, and sends taps and adapter buttons to printing, details or deletion. loadContent asks a
 * fresh JobManager2 for all jobs. Results come back through onCachedResult or onCallback into
 * updateAdapter, which posts a ListLoadTask to the UI thread. Upload events from the application
 * are also posted to the UI thread as Runnables, and these update the same lazily created adapter.
 * The launching flag is set when a print job starts and cleared in onResume, so repeated taps
 * cannot start a second launch.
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
import android.widget.ExpandableListView;

import com.valmelix.FPIntent;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.DocumentDetailsActivity;
import com.cymelia.mobileprint.DocumentListAdapter;
import com.cymelia.mobileprint.ErrorDialogs;
import com.cymelia.mobileprint.JobActionListener;
import com.cymelia.mobileprint.TaskListener3;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.ResultCallback;
import com.cymelia.mobileprint.TaskCallbacks;
import com.cymelia.mobileprint.UploadListener;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.IntentLauncher;
import com.cymelia.mobileprint.manager.JobManager2;
import com.cymelia.mobileprint.models.jobs.Job;
import com.cymelia.mobileprint.models.jobs.JobExpandableListAdapter;
import com.cymelia.mobileprint.models.jobs.JobPart;
import com.cymelia.mobileprint.models.jobs.SingleJob;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocumentListFragment extends BaseDocumentFragment<Job> implements ExpandableListView.OnGroupClickListener, UploadListener,
        ExpandableListView.OnChildClickListener, TaskCallbacks, ResultCallback, JobActionListener {

    private ExpandableListView listView;
    private View emptyView;
    private JobExpandableListAdapter adapter;
    /**
     * True from submitJobParts until the next onResume; while it is set, group and child taps
     * start no print job.
     */
    private boolean launching;

    /**
     * Listener for delete calls. Start, finish and success are ignored, so deletes show no
     * progress indicator; only a failure is shown, as an error dialog.
     */
    private TaskListener3 taskListener = new TaskListener3() {

        @Override
        public void onTaskStart() {
        }

        @Override
        public void onTaskFinish() {
        }

        @Override
        public void onCallFailed(CallFailure f) {
            ErrorDialogs.showErrorDialog(getActivity(), f);
        }

        @Override
        public void onSuccess() {
        }
    };

    /**
     * Unlike onCallback, this does not call onTaskFinish, so the progress indicator keeps its
     * current state.
     */
    @Override
    public void onCachedResult(Object result) {
        onJobsRetrieved((List) result);
    }

    /**
     * Final result: refreshes the list, then hides the progress indicator through onTaskFinish.
     */
    @Override
    public void onCallback(Object result) {
        onJobsRetrievedAndFinish((List) result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the refresh item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.documents_list, container, false);
        
        
        listView = (ExpandableListView)v.findViewById(R.id.document_list);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        emptyView = v.findViewById(R.id.empty_document_list);
        
        // Paired with removeUploadListener in onDestroy. From here on, upload events reach
        // onProgressUpdated, onUploadSuccessful and onUploadFailed.
        getApp().addUploadListener(this);
        
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Reloads on every resume, so the list is current when the user returns from a print or
        // details screen.
        loadContent();
        
        // Reset launching state
        launching = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.docs_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh is handled here; any other item falls through to the superclass.
            case R.id.menu_refresh:
                handled = true;
                loadContent();
                break;
            default:
                // do nothing...
        }
        
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void loadContent() {
        // Builds a new manager on each call. This fragment implements both TaskCallbacks and
        // ResultCallback, and those are the methods JobManager2 reports back to.
        JobManager2 jobManager = new JobManager2(getApp().getRestService(), getCacheDbHelper());
        jobManager.fetchAllJobs(this);
    }

    private View getListView() {
        return listView;
    }

    private View getEmptyView() {
        return emptyView;
    }

    @Override
    public void onTaskStart() {
        // getActivity returns null once the fragment is detached; a late callback then changes
        // nothing.
        if (getActivity() != null) {
            getActivity().setProgressBarIndeterminateVisibility(true);
        }
    }

    @Override
    public void onTaskFinish() {
        if (getActivity() != null) {
            getActivity().setProgressBarIndeterminateVisibility(false);
        }
    }

    @Override
    public void onCallFailed(CallFailure f) {
        // Hides the indicator before showing the dialog. With no activity attached, the failure is
        // dropped silently.
        if (getActivity() != null) {
            getActivity().setProgressBarIndeterminateVisibility(false);

            ErrorDialogs.showErrorDialog(getActivity(), f);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        getApp().removeUploadListener(this);
    }
    
    /**
     * Returning true consumes the click; returning false lets ExpandableListView expand or
     * collapse the group. A SingleJob, a job with zero parts, or a one-part job while launching is
     * consumed with no action. Any other one-part job prints at once, and a job with more than one
     * part expands.
     */
    @Override
    public boolean onGroupClick(ExpandableListView l, View v, int pos, long id) {
        boolean processed = true;
        Job job = (Job) getAdapter().getGroup(pos);
        
        // If there is only one job part then launch it directly.
        if (job instanceof SingleJob) {
            processed = true;
        }
        else if (job.getJobPartCount() == 1 && !launching) {
            processed = true;
            ArrayList<String> parts = getPartIds(job);
            submitJobParts(job, parts);
        }
        else if (job.getJobPartCount() > 1) {
            processed = false;
        }
        
        return (processed);
    }

    /**
     * Collects the id of each part, in the job's part order.
     */
    private ArrayList<String> getPartIds(Job job) {
        ArrayList<String> parts = new ArrayList<String>();
        for (JobPart p: job.getJobParts()) {
            parts.add(p.getId());
        }
        return parts;
    }

    /**
     * Prints only the tapped part; for example, childPos 2 sends the id of the third part. The
     * click is always consumed.
     */
    @Override
    public boolean onChildClick(ExpandableListView l, View v, int grpPos, int childPos, long id) {
        if (!launching) {
            Job job = (Job) getAdapter().getGroup(grpPos);
            ArrayList<String> parts = new ArrayList<String>();
            parts.add(job.getJobParts().get(childPos).getId());
            submitJobParts(job, parts);
        }
        return (true);
    }
    
    /**
     * Order matters: the part is removed from the adapter, the empty view is shown if no jobs
     * remain, and only then is the server asked to delete it. SingleJob rows are ignored. On
     * failure, taskListener shows an error dialog and does not put the row back.
     */
    private void deleteJobPart(int grpPos, int childPos) {
        Job job = (Job) getAdapter().getGroup(grpPos);
        
        if (!(job instanceof SingleJob)) {
            String jobId = job.getJobId();
            JobPart part = job.getJobParts().get(childPos);
            String partId = part.getId();
            getAdapter().removeJobPart(job, part);
            toggleViews(getAdapter().getItems().isEmpty(), getEmptyView(), getListView());
            JobManager2 jobManager = new JobManager2(getApp().getRestService(), getCacheDbHelper());
            jobManager.deleteJobPart(jobId, partId, taskListener);
        }
    }
    
    /**
     * Same steps as deleteJobPart, but for the whole job, sent by getJobId.
     */
    private void deleteJob(int grpPos) {
        Job job = (Job) getAdapter().getGroup(grpPos);
        if (!(job instanceof SingleJob)) {
            getAdapter().removeJob(job);
            toggleViews(getAdapter().getItems().isEmpty(), getEmptyView(), getListView());
            JobManager2 jobManager = new JobManager2(getApp().getRestService(), getCacheDbHelper());
            jobManager.deleteJob(job.getJobId(), taskListener);
        }
    }
    
    /**
     * A null list is logged, and the current rows stay as they are.
     */
    public void onJobsRetrieved(List<Job> result) {
        if (result != null) {
            updateAdapter(result);
        }
        else {
            Logger.e(logTag, "onJobsRetrieved() jobs=NULL");
        }
    }
    
    /**
     * onTaskFinish runs even for a null list, so the indicator is hidden in both cases.
     */
    public void onJobsRetrievedAndFinish(List<Job> result) {
        if (result != null) {
            updateAdapter(result);
        }
        else {
            Logger.e(logTag, "onJobsRetrieved() jobs=NULL");
        }
        onTaskFinish();
    }
    
    /**
     * Each upload callback posts its work to the UI thread with runOnUiThread before it touches
     * the adapter; with no activity attached, the event is dropped.
     */
    @Override
    public void onProgressUpdated(String jobId, String response, Date dateSubmitted, double percentDone, AppServices.ProgressInfo progressInfo) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new ProgressUpdateTask(jobId, response, percentDone));
        }
    }

    @Override
    public void onUploadSuccessful(Job job, List<JobPart> jobParts, AppServices.ProgressInfo progressInfo) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new UploadSuccessTask(job));
        }
    }
    
    @Override
    public void onUploadFailed(String jobId, String response, Date dateSubmitted, AppServices.ProgressInfo progressInfo) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new UploadFailedTask(jobId, response));
        }
    }
    
    /**
     * Synchronized so that concurrent callers post their ListLoadTasks one at a time; the rows
     * themselves are replaced later, on the UI thread.
     */
    private synchronized void updateAdapter(List<Job> entries) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new ListLoadTask(entries, getEmptyView(), getListView()));
        }
    }
    
    private void submitJobParts(Job job, ArrayList<String> parts) {
        // Set before the print job starts; onResume clears it again.
        launching = true;
        // Sends the job's get_id value, not getJobId, together with the chosen part ids.
        IntentLauncher.startPrintJobWithId(getActivity(), job.get_id(), parts);
    }

    @Override
    protected DocumentListAdapter<Job> getController() {
        return getAdapter();
    }
    
    /**
     * Created lazily and bound to listView on first use, so it must not run before onCreateView
     * sets listView. Registering this fragment as action listener routes the row buttons to
     * onDeleteRequested and onPrintRequested.
     */
    private JobExpandableListAdapter getAdapter() {
        if (adapter == null) {
            adapter = new JobExpandableListAdapter(getActivity());
            adapter.setActionListener(this);
            listView.setAdapter(adapter);
        }
        return adapter;
    }

    /**
     * isJob deletes the whole group; otherwise childPos picks the part to delete.
     */
    @Override
    public void onDeleteRequested(boolean isJob, int grpPos, int childPos) {
        if (isJob) {
            deleteJob(grpPos);
        }
        else {
            deleteJobPart(grpPos, childPos);
        }
    }
    
    /**
     * Picks the part ids for the details screen. A one-part job, or a whole-job request, sends
     * every id. A child request on a multi-part job sends only that part: childPos 1 of three
     * parts gives the second part's id. SingleJob rows do nothing.
     */
    @Override
    public void onPrintRequested(boolean isJob, int grpPos, int childPos) {
        Job job = (Job) getAdapter().getGroup(grpPos);
        
        if (!(job instanceof SingleJob)) {
            ArrayList<String> parts = null;
            if (job.getJobPartCount() == 1) {
                parts = getPartIds(job);
            }
            else if (job.getJobPartCount() > 1 && isJob) {
                parts = getPartIds(job);
            }
            else {
                parts = new ArrayList<String>();
                parts.add(job.getJobParts().get(childPos).getId());
            }
            
            openDocumentDetails(job, parts);
        }
    }
    
    public void openDocumentDetails(Job job, ArrayList<String> parts){
        
        final Intent intent = new FPIntent(getActivity(), DocumentDetailsActivity.class);
        intent.putExtra("_job_id", job.get_id());
        intent.putExtra("_job_parts", parts);
        // CLEAR_TOP with SINGLE_TOP reuses a DocumentDetailsActivity already on the stack and
        // clears the activities above it, instead of starting a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        FPIntent.startActivityForResult(this, intent, 116);

    }
    
    /**
     * Runs on the UI thread. It passes the stored values to the adapter's progress update, then
     * passes false to toggleViews, where deletes pass the adapter's isEmpty result, so the list
     * view is chosen.
     */
    private class ProgressUpdateTask implements Runnable {

        private String jobId;
        private String partId;
        private double progress;

        public ProgressUpdateTask(String jobId, String partId, double progress) {
            super();
            this.jobId = jobId;
            this.partId = partId;
            this.progress = progress;
        }
        
        @Override
        public void run() {
            getAdapter().updateUploadProgress(jobId, partId, progress);
            toggleViews(false, getEmptyView(), getListView());
        }
        
    }
    
    /**
     * Removes any row with the same job id before adding the uploaded job, so a finished upload
     * shows once, then picks the list view.
     */
    private class UploadSuccessTask implements Runnable {

        private Job job;

        public UploadSuccessTask(Job job) {
            super();
            this.job = job;
        }
        
        @Override
        public void run() {
            getAdapter().removeJobById(job.getJobId());
            getAdapter().addJob(job);
            toggleViews(false, getEmptyView(), getListView());
        }
        
    }
    
    /**
     * Marks the job's row as failed, using the response text from the upload callback as the
     * message; views are not toggled.
     */
    private class UploadFailedTask implements Runnable {

        private String jobId;
        private String message;

        public UploadFailedTask(String jobId, String message) {
            super();
            this.jobId = jobId;
            this.message = message;
        }
        
        @Override
        public void run() {
            getAdapter().markUploadFailed(jobId, message);
        }
        
    }
    
}
