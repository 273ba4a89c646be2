/*
 * Sends the acknowledgement of one EULA, identified by eulaId, on a background thread. The
 * callback hears onTaskStart first, then either onTaskFailed through handleResult or onTaskFinish
 * on success; with a null callback nothing is reported.
 */
package com.cymelia.mobileprint;

import org.apache.http.HttpResponse;

public class EulaAckTask extends BaseRequestTask {
	private String eulaId;
	private RequestCallback callback;

	public EulaAckTask(SiteRecord request, String eulaId, RequestCallback callback) {
		super(request, JobTaskType.EulaAcknowledged);
		this.eulaId = eulaId;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.notifyStart(callback);
	}

	@Override
	protected SiteSearchResult executeRequest(Void... params) {
		HttpResponse response = new SiteClient(super.request).acknowledgeEula(this.eulaId);
		return JsonHttpHelper.wrapResponse(response);
	}

	@Override
	protected void onPostExecute(SiteSearchResult result) {
		this.onResult(result);
	}

	protected void onResult(SiteSearchResult result) {
		if (callback != null && !super.handleResult(result, callback)) {
			super.notifyFinish(callback);
		}
	}
}
