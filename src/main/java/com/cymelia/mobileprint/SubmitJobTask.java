/*
 * Submits a PrintJobRequest on a background thread and, on success, hands the server's Resource-Id
 * and Status-Uri headers plus the document id and name to a LoginCallback. Unlike the
 * BaseRequestTask subclasses it takes String parameters, and it writes a missing document id into
 * the shared job object before sending.
 */
package com.cymelia.mobileprint;

import android.os.AsyncTask;

import com.valmelix.logger.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;

public class SubmitJobTask extends AsyncTask<String, Void, SiteSearchResult> {
	private JobTaskType action = JobTaskType.SubmitJob;
	protected SiteRecord request;
	private LoginCallback callback;
	private String resourceId;
	private String statusUri;
	private PrintJobRequest job;

	public SubmitJobTask(SiteRecord request, PrintJobRequest job, LoginCallback callback) {
		super();
		this.request = request;
		this.callback = callback;
		this.job = job;
	}

	@Override
	protected SiteSearchResult doInBackground(String... params) {
		return executeRequest(params);
	}

	@Override
	protected void onPreExecute() {
		if (callback != null) {
			this.callback.onTaskStart(this.action);
		}		
	}

	/**
	 * Called only from onResult after its null check on the callback.
	 */
	private boolean handleResult(SiteSearchResult result, RequestCallback callback) {
		boolean isError = JsonHttpHelper.isFailure(result);

		if (isError) {
			ServiceError error = ServiceError.fromResponse(result);	
			callback.onTaskFailed(this.action, error);
		}

		return isError;
	}

	protected SiteSearchResult executeRequest(String... params) {
		HttpResponse response = null;
		
		if (!this.job.hasDocumentId()) {
			try {
				// The document id comes from the second execute argument; with fewer than two
				// arguments, or if putting it fails, nothing is sent and response stays null.
				if (params != null && params.length > 1) {
					String documentId = params[1];
					this.job.putDocumentId(documentId);
					response = this.sendJob(this.job);
				}
			} catch (JSONException e) {
				Logger.printStackTrace(e);
			}
		}
		else {
			response = this.sendJob(this.job);
		}
		
		// Headers are read only from a real response; an absent header leaves its field null.
		if (response != null) {
			Header header = response.getFirstHeader("Resource-Id");
			if (header != null)
				this.resourceId = header.getValue();
			
			header = response.getFirstHeader("Status-Uri");
			if (header != null)
				this.statusUri = header.getValue();
		}
		return JsonHttpHelper.wrapResponse(response);
	}
	
	private HttpResponse sendJob(PrintJobRequest job) {
		return new PrintJobClient(this.request).submitJob(job);
	}

	@Override
	protected void onPostExecute(SiteSearchResult result) {
		this.onResult(result);
	}

	protected void onResult(SiteSearchResult result) {
		if (callback != null && !this.handleResult(result, callback)) {
			this.callback.onLoginSubmitted(this.resourceId, this.statusUri, this.job.getDocumentId(), job.getDocumentName());
		}
	}
}
