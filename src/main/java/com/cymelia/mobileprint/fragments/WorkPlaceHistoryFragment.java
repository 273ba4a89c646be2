/*
 * Shows print job history either from a remote history request or from a local job store, chosen
 * by the "list_filter" argument. For remote history, JobManager2 returns results through this
 * fragment's callback methods, and updateJobs hands the list to ListLoadTask on the UI thread. For
 * local jobs, the store is pruned and loaded, and the jobs list is then used as a queue. The head
 * job's status is requested from the printing manager, and callbackHandler stores the reply and
 * requests the next job, one job at a time. onStop detaches the handler and clears
 * printingManager, and onStart restarts the chain from the current head. The progress indicator is
 * driven by the static JobStatusActivity.calls counter, which is shared with other task users.
 */
package com.cymelia.mobileprint.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.DocumentListAdapter;
import com.cymelia.mobileprint.ErrorDialogs;
import com.cymelia.mobileprint.JobStatusActivity;
import com.cymelia.mobileprint.LocalPrintJobDetailsActivity;
import com.cymelia.mobileprint.PrintedJobDetailsActivity;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.TaskCallbacks;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.AppServices.ListFilter;
import com.cymelia.mobileprint.manager.JobManager2;
import com.cymelia.mobileprint.manager.PrintedJobStore;
import com.cymelia.mobileprint.models.jobs.PrintHistoryAdapter;
import com.cymelia.mobileprint.models.jobs.PrintedJob;
import com.cymelia.printingmanager.PrintingManager;
import com.cymelia.printingmanager.datatypes.XeroxPrintJobInfo;

import java.util.List;

public class WorkPlaceHistoryFragment extends BaseDocumentFragment<PrintedJob> implements AdapterView.OnItemClickListener, TaskCallbacks {
	private ListView listView;
	private View emptyView;
	private PrintHistoryAdapter adapter;
	private PrintingManager printingManager;
	/**
	 * Set from the "list_filter" argument; stays false when there are no arguments, so local mode
	 * is the default.
	 */
	private boolean isPrivate;
	/**
	 * Queue of local jobs still waiting for a status request; its head is the job whose reply is
	 * expected, and pollNextJob consumes it.
	 */
	private List<PrintedJob> jobs;

	@Override
	public void onCachedResult(Object items) {
		// onJobsLoaded is empty here, so cached results leave the list unchanged.
		onJobsLoaded((List<PrintedJob>)items);
	}

	@Override
	public void onCallback(Object result) {
		updateJobs((List<PrintedJob>) result);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first leaves only the items from docs_menu_more.
		menu.clear();
		inflater.inflate(R.menu.docs_menu_more, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.history_list, container, false);

		listView = (ListView)view.findViewById(R.id.history_list);
		listView.setOnItemClickListener(this);
		emptyView = setupEmptyView(view);

		if (getArguments() != null) {
			isPrivate = (getArguments().getSerializable("list_filter") == ListFilter.Private);
		}
		
		// Must follow the isPrivate assignment, since loadContent branches on it.
		loadContent();
		
		return view;
	}
	
	private View setupEmptyView(View view) {
		View emptyView = view.findViewById(R.id.empty_list);
		TextView emptyTextView = (TextView)emptyView.findViewById(R.id.empty_text_view);
		emptyTextView.setText(R.string.SDE_CURRENTLY_NO_STATUSES);
		return emptyView;
	}

	@Override
	protected void loadContent() {
		if (isPrivate) {
			loadPrivateJobs();
		} else {
			loadLocalJobs();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			loadContent();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void loadPrivateJobs() {
		// The fragment passes itself as the TaskCallbacks, so progress, result and failure come
		// back through its own callback methods.
		JobManager2 jobManager = new JobManager2(getApp().getRestService(), null);
		jobManager.getJobHistory(this);
	}

	private void loadLocalJobs() {
		getActivity().setProgressBarIndeterminateVisibility(true);
		PrintedJobStore store = new PrintedJobStore(getCacheDbHelper());
		// Pruning runs before loading, so removed jobs are neither shown nor queued for a status
		// request.
		store.removeJobsOlderThanWeek2();
		showJobs(store.loadAllPrintedJobs());
		jobs = store.loadAllPrintedJobs();
		requestJobInfoUpdate(peekFirstJob());
		// Hides the indicator when no request could be sent, because the queue is empty or no
		// printing manager is available; otherwise callbackHandler hides it after the first reply.
		if (peekFirstJob() == null || printingManager == null) {
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	protected DocumentListAdapter<PrintedJob> getController() {
		if (adapter == null) {
			adapter = new PrintHistoryAdapter(getActivity());
			if (! isPrivate) {
				adapter.setScope(ListFilter.Local);
			}
			listView.setAdapter(adapter);
		}
		return adapter;
	}

	private void showJobs(List<PrintedJob> jobs) {
		getActivity().runOnUiThread(new ListLoadTask(jobs, emptyView, listView));
	}

	public void updateJobs(List<PrintedJob> jobs) {
		// Results arriving after the fragment is detached have no activity and are dropped.
		if (getActivity() != null) {
			showJobs(jobs);
		}
	}

	@Override
	public void onTaskStart() {
		// Counts outstanding tasks across users of JobStatusActivity.calls: with two tasks, the
		// indicator shows at 0→1 and stays on at 1→2; on finish it stays on at 2→1 and hides at
		// 1→0.
		if (getActivity() != null && JobStatusActivity.calls == 0) {
			getActivity().setProgressBarIndeterminateVisibility(true);
		}
		++JobStatusActivity.calls;
	}

	@Override
	public void onTaskFinish() {
		--JobStatusActivity.calls;
		if (getActivity() != null && JobStatusActivity.calls == 0) {
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public void onCallFailed(CallFailure error) {
		// A failure also ends a task, but the error dialog appears only once no other call is
		// outstanding.
		--JobStatusActivity.calls;
		if (getActivity() != null && JobStatusActivity.calls == 0) {
			getActivity().setProgressBarIndeterminateVisibility(false);
			ErrorDialogs.showErrorDialog(getActivity(), error);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both branches pass the job under "printed_job" with request code 142; only the private
		// details screen also gets "job_type".
		PrintedJob job = (PrintedJob)listView.getAdapter().getItem(position);
		if (isPrivate) {
		    Intent intent = new FPIntent(getActivity(), PrintedJobDetailsActivity.class);
		    intent.putExtra("printed_job", job);
		    intent.putExtra("job_type", ListFilter.Private);
		    FPIntent.startActivityForResult(this, intent, 142);
		} else {
			Intent intent = new FPIntent(getActivity(), LocalPrintJobDetailsActivity.class);
		    intent.putExtra("printed_job", job);
		    FPIntent.startActivityForResult(this, intent, 142);
		}
	}

	public void onJobsLoaded(List<PrintedJob> jobs) {}

	/**
	 * Lazily obtains the printing manager and registers the status callback handler.
	 */
	private PrintingManager getPrintingManager() {
		// Registers callbackHandler each time the manager is fetched again after onStop has
		// cleared it, so there is one registration per fetch.
		if (printingManager == null) {
			printingManager = AppServices.getApplication(getActivity()).getPrintingManager();
			if (printingManager != null) {
				printingManager.AddCallbackHandler(callbackHandler);
			}
		}
		return printingManager;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Resumes the status chain that onStop interrupted, from the job still at the head.
		if (! isPrivate && printingManager == null) {
			requestJobInfoUpdate(peekFirstJob());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (printingManager != null) {
			// Once printingManager is null, handleMessage drops any replies that are still in
			// flight.
			printingManager.RemoveCallbackHandler(callbackHandler);
			printingManager = null;
		}
	}
	
	/*
	 * Device status updates for local print jobs. The printingManager calls back here with status info
	 * as it obtains it from the devices...
	 */
	private Handler callbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages delivered after onStop are ignored; onStart requests the head job again.
			if (printingManager == null) {
				return;
			}
			XeroxPrintJobInfo jobInfo = (XeroxPrintJobInfo) FPIntent.getExtra(msg.getData(), "XPSCallbackHandler");
			// The message code becomes the stored status string, for example 1110 becomes "1110";
			// any unlisted code turns into null, so nothing is stored.
			String status = String.valueOf(msg.what);
			// Only these status codes are stored on the job
			switch (msg.what) {
			case 1108:
			case 1109:
			case 1110:
			case 1111:
			case 1112:
			case 1120:
			case 1121:
			case 1122:
				break;
			default:
				status = null;
				break;
			}
			updateJobStatus(jobInfo, status);
			// The queue advances whatever the status: with [A, B], A is removed and B is
			// requested; with [A], the queue empties and the chain ends.
			requestJobInfoUpdate(pollNextJob());
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	};

	public PrintedJob peekFirstJob() {
		// Returns null for a null or empty queue and never removes anything.
		return (jobs == null || jobs.isEmpty()) ? null : jobs.get(0);
	}

	public PrintedJob pollNextJob() {
		PrintedJob job = null;
		if (! (jobs == null || jobs.isEmpty())) {
			// Drops the head, which is the job just answered, and returns the new head without
			// removing it.
			jobs.remove(0);
			if (! jobs.isEmpty()) {
				job = jobs.get(0);
			}
		}
		return job;
	}

	private void updateJobStatus(XeroxPrintJobInfo jobInfo, String status) {
		if (jobInfo != null && status != null) {
			// Persists the status by job id first, then updates the matching displayed item in
			// memory and refreshes the list.
			PrintedJobStore.updatePrintedJobStatus(getCacheDbHelper(), jobInfo.m_JobId, status);
			PrintedJob job = findJobById(jobInfo.m_JobId);
			if (job != null) {
				job.setStatus(status);
			}
			getController().refresh();
		}
	}

	private void requestJobInfoUpdate(PrintedJob job) {
		// The chain stops here when there is no next job or no printing manager.
		if (job != null && getPrintingManager() != null) {
			XeroxPrintJobInfo jobInfo = new XeroxPrintJobInfo(job.getJobId(), job.getName(), job.getDeviceId(), job.getDeviceJobId());
			getPrintingManager().InitiateJobInfoUpdate(jobInfo);
		}
	}

	private PrintedJob findJobById(String jobId) {
		// Searches the adapter's items rather than the queue, so the shown row updates even though
		// the queue has moved on; the first matching id wins.
		List<PrintedJob> jobs = getController().getItems();
		for (PrintedJob job : jobs) {
			if (job.getJobId().equals(jobId)) {
				return job;
			}
		}
		return null;
	}

}
