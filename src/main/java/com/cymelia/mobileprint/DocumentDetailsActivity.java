/*
 * Shows the parts of one job and lets the user print or delete it. onCreate reads the job id and
 * part ids from the intent, looks the job up through JobManager2 in the local database and lists a
 * name for each part id. onClick either passes the same id and parts to the print launcher or
 * starts a cloud delete with this activity as the TaskListener3. The delete callbacks show and
 * hide the wait dialog, and on success close the screen with RESULT_OK. Setup happens only while
 * the lock wrapper's key scope is open.
 */
package com.cymelia.mobileprint;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valmelix.FPReflect;
import com.valmelix.locksmith.LockSmithHelper.KeyManager;
import com.valmelix.locksmith.LockSmithWrapper;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.IntentLauncher;
import com.cymelia.mobileprint.manager.JobManager2;
import com.cymelia.mobileprint.models.jobs.Job;
import com.cymelia.mobileprint.models.jobs.JobPart;

import java.util.ArrayList;

/**
 * An uploaded document: extras "_job_id" (the cached job) and "_job_parts" (its part ids). Lists
 * the parts; Print opens the print screen with the same job, Delete removes the job from the
 * cloud.
 */
public class DocumentDetailsActivity extends BasicActivity implements View.OnClickListener, TaskListener3 {

	public static String TAG = FPReflect.getSimpleName(DocumentDetailsActivity.class);

	/**
	 * -1 when the intent carries no "_job_id".
	 */
	private int jobId;
	private ArrayList<String> jobParts;
	private Job job;

	@Override
	protected int getChildLayout() {
		return R.layout.document_details;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A blocked start passes no saved state to super, so no earlier view state is restored
		// into a screen that closes at once.
		boolean allowed = LockSmithWrapper.ensureKeyOrBlock(this);
		super.onCreate(allowed ? savedInstanceState : null);
		if (!allowed) {
			finish();
			return;
		}
		try {
			// When the scope does not open, nothing is set up and the screen closes.
			if (KeyManager.enterScope(this, true)) {
				LockSmithWrapper.invokeApplicationOnCreate();
				jobId = getIntent().getIntExtra("_job_id", -1);
				// The part ids must be in the intent, because the loop below walks them.
				jobParts = (ArrayList<String>) getIntent().getSerializableExtra("_job_parts");
				job = JobManager2.getJobById(getDbHelper(), jobId);
				ArrayList<String> names = new ArrayList<String>();
				for (String partId : jobParts) {
					// A job that was not found, or a part id missing from the job, shows the raw
					// id instead of a file name; an id "p2" that the job does not hold is listed
					// as "p2".
					JobPart part = job == null ? null : job.getJobPart(partId);
					names.add(part == null ? partId : part.getFileName());
				}
				((TextView) findViewById(R.id.document_name)).setText(job == null ? null : job.getName());
				((ListView) findViewById(R.id.document_parts)).setAdapter(
						new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
				findViewById(R.id.document_print).setOnClickListener(this);
				findViewById(R.id.document_delete).setOnClickListener(this);
			} else {
				finish();
			}
		} finally {
			// exitScope runs on every path, including a refused scope or an exception thrown
			// during setup.
			KeyManager.exitScope();
		}
	}

	@Override
	public void onClick(View v) {
		// Every view other than Print is taken as Delete, and Delete does nothing when no job was
		// found.
		if (v.getId() == R.id.document_print) {
			IntentLauncher.startPrintJobWithId(this, jobId, jobParts);
		} else if (job != null) {
			// This activity is passed as the TaskListener3, so the callbacks below receive the
			// progress and outcome of the delete.
			new JobManager2(_appState.getRestService(), getDbHelper()).deleteJob(job.getJobId(), this);
		}
	}

	@Override
	public void onSuccess() {
		// RESULT_OK lets the opener tell a finished delete apart from a plain back press, which
		// leaves RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onTaskStart() {
		showPleaseWaitDialog();
	}

	@Override
	public void onTaskFinish() {
		hidePleaseWaitDialog();
	}

	@Override
	public void onCallFailed(CallFailure failure) {
		hidePleaseWaitDialog();
		AppServices.showMessage(this, failure.toString());
	}
}
