package com.cymelia.mobileprint;

import android.content.Context;
import android.os.AsyncTask;

import com.chilkatsoft.CkEmail;
import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.cymelia.mobileprint.email.EmailHelper;
import com.cymelia.mobileprint.manager.AppServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the chosen parts of an email to files: index -1 is the message itself (saved as .eml),
 * an index of 0 or more is that attachment, saved into the target directory. Files of a printable
 * type are handed on to be printed, the others are reported as skipped.
 */
public class AttachmentTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = FPReflect.getSimpleName(AttachmentTask.class);

	private static final String[] PRINTABLE_TYPES = { "text/", "image/", "message/", "application/pdf",
			"application/msword", "application/rtf", "application/vnd.ms-", "application/vnd.openxmlformats-officedocument" };

	private CkEmail email;
	private List<Integer> indices;
	private String targetDir;
	private AttachmentTaskCallback callback;
	private Context context;
	private List<String> readyFiles = new ArrayList<String>();
	private List<String> skippedFiles = new ArrayList<String>();

	public AttachmentTask(CkEmail email, List<Integer> indices, String targetDir, AttachmentTaskCallback callback, Context context) {
		this.email = email;
		this.indices = indices;
		this.targetDir = targetDir;
		this.callback = callback;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		callback.onTaskStart();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		new File(targetDir).mkdirs();
		for (Integer index : indices) {
			String path = (index < 0) ? EmailHelper.saveEml(email, context) : email.saveAttachment(index, targetDir);
			if (path == null) {
				Logger.e(TAG, "part " + index + " not saved");
				return false;
			}
			if (isPrintable(AppServices.getMimeType(path))) {
				readyFiles.add(path);
			} else {
				skippedFiles.add(path);
			}
		}
		return true;
	}

	/** Documents, text, pictures and messages print; archives, programs and unknown data do not. */
	private static boolean isPrintable(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		for (String type : PRINTABLE_TYPES) {
			if (mimeType.startsWith(type)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean saved) {
		callback.onTaskFinish();
		if (!saved) {
			callback.onCallFailed(new CallFailure(new ServiceError(-1, null, null)));
			return;
		}
		if (!skippedFiles.isEmpty()) {
			callback.onAttachmentsSkipped(skippedFiles);
		}
		callback.onAttachmentsReady(readyFiles);
	}
}
