/*
 * Shows a summary of the job being printed at the top of a printer-selection screen. showJobInfo
 * inflates the layout, titles the action bar and reads the launching activity's intent extras. The
 * extras take one of three shapes: a cached job with its selected parts, a single new file path,
 * or a list of new files. From them it works out the shown name, file extension, date and whether
 * several files are involved, then fills the embedded JobCell. If none of the shapes is present,
 * or the file list is empty, it throws IllegalStateException.
 */
package controls;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cache.CacheDbHelper;

import com.valmelix.transformer.wrapper.PathWrapper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.JobManager2;
import com.cymelia.mobileprint.models.jobs.Job;
import com.cymelia.mobileprint.models.jobs.JobPart;

import java.util.ArrayList;
import java.util.Date;

public class JobInfo4NoDefaultPrinterMode extends RelativeLayout {

	public JobInfo4NoDefaultPrinterMode(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JobInfo4NoDefaultPrinterMode(Context context) {
		super(context);
	}

	/**
	 * Every call inflates the layout again into this view, so it is meant to be called once. The
	 * intent must carry extras and the activity must have an action bar.
	 */
	public void showJobInfo(Activity activity) {
		LayoutInflater.from(getContext()).inflate(
				R.layout.jobinfo_4_searchprinters, this, true);
		JobCell jobInfo = (JobCell) findViewById(R.id.job_info);
		View jobInfoCell = findViewById(R.id.job_infoCell);

		Bundle extras = activity.getIntent().getExtras();
		boolean isMnt = false;

	
		String path = null;
		// New jobs show the current time; only the cached-job branch replaces this with the
		// submission date.
		Date modDate = new Date();
		String extension = null;

		ActionBar bar = activity.getActionBar();
		bar.setTitle(R.string.SDE_SELECT_PRINTER);
		if (extras.containsKey("_job_id")
				&& extras.containsKey("_job_parts")) {

			// The database helper is obtained only for this branch and released after the last
			// read from it.
			CacheDbHelper dbHelper = OpenHelperManager.getHelper(activity,
					CacheDbHelper.class);
			
			
			Job job = JobManager2.getJobById(dbHelper,
					extras.getInt("_job_id"));
			modDate = job.getSubmissionDate();

			ArrayList<String> parts = extras
					.getStringArrayList("_job_parts");

			// The first selected part supplies the extension. With more than one part, the job
			// name and the multi-document icon are shown instead of that part's file name.
			JobPart part = job.getJobPart(parts.get(0));

			extension = part.getFileExtension();

			if (parts.size() == 1) {
				path = part.getFileName();
			} else {
				path = job.getName();
				isMnt = true;
			}
			OpenHelperManager.releaseHelper();

		} else if (extras.containsKey("_new_job")) {
			// single file
			PathWrapper file = new PathWrapper(
					extras.getString("_new_job"));
			path = file.getName();


			// The extension comes from the real file name before an optional display name replaces
			// path, so a custom name never changes the icon.
			extension = AppServices.getFileExtension(path);

			if (extras.containsKey("_new_job_name")) {
				path = extras.getString("_new_job_name");
			}


		} else if (extras.containsKey("_new_multipart_job")) {
			ArrayList<String> files = extras
					.getStringArrayList("_new_multipart_job");
			if (files.isEmpty() == false) {
				PathWrapper file = new PathWrapper(files.get(0));

				if (extras.containsKey("_new_job_name")) {
					path = extras.getString("_new_job_name");
				} else {
					path = file.getName();
				}
				
				// Several files switch on the multi-document icon, but the extension and default
				// name still come from the first file.
				if (files.size() > 1) {
					isMnt = true;
				}
				
				extension = AppServices.getFileExtension(files.get(0));
				
			} else {
				throw new IllegalStateException(
						"there must be a JobInfo in NoDefaultPrinter Mode");
			}

		} else {
			throw new IllegalStateException(
					"there must be a JobInfo in NoDefaultPrinter Mode");
		}

		// The multi flag takes precedence, so with several files the extension is computed but not
		// used for the icon.
		if (isMnt) {
			jobInfo.setIconResource(R.drawable.ic_doc_mlt);
		} else {
			// set single icon
			jobInfo.setFileIcon(extension );
		}

		jobInfo.setTopText(path);
		jobInfo.setMiddleText(AppServices.formatDate(modDate));

		jobInfoCell.setVisibility(View.VISIBLE);

	}

}
