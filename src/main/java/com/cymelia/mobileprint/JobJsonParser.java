/*
 * Maps service JSON into the app's job, item, session and history models. List parsers parse text
 * into an array and hand each object to a per-element parser; parseJob fills the job first and
 * then calls parseJobPartList, whose parts copy the job's id, pin and creation date. Failures are
 * logged, never thrown: a bad element makes most list parsers return null for the whole list,
 * while parseJob and parseSession return null for that element, which their list loops skip.
 */
package com.cymelia.mobileprint;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valmelix.logger.Logger;

public class JobJsonParser {
	
	public static List<PrintJob> parseJobList(String jsonJobs) {
		List<PrintJob> jobs = null;
		if (jsonJobs != null) {
			try {
				JSONArray jsonJobList = new JSONArray(jsonJobs);
				jobs = parseJobs(jsonJobList);
			} catch (Exception e) {
				// Text that is not a JSON array leaves jobs null.
				Logger.printStackTrace(e);
			}
		}
		
		
		return jobs;
	}

	public static List<PrintJob> parseJobs(JSONArray jsonJobList) {
		List<PrintJob> jobList = new ArrayList<PrintJob>();
		
		int len = 0;
		
		try {
			for (len = 0; len < jsonJobList.length(); len++) {
				PrintJob job = parseJob(jsonJobList.getJSONObject(len));
				if (job != null) {
					jobList.add(job);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
			jobList = null;
		}

		return jobList;
	}

	public static PrintJob parseJob(String jsonJob) {
		PrintJob result = null;
		if (jsonJob != null) {
			try {
				JSONObject json = new JSONObject(jsonJob);
				result = parseJob(json);
			} catch (JSONException e) {
				Logger.printStackTrace(e);
			}
		}
		
		return result;
	}
	
	public static PrintJob parseJob(JSONObject json) {
		PrintJob job = null;
		
		if (json != null) {
			job = new PrintJob();
			
			try {
				job.setOwner(json.optString("Name"));
				job.setId(json.optString("JobId"));
				job.setStatus(json.optString("ConfirmationPin"));
				job.setCreatedAt(JsonUtils.getJsonDate("SubmissionDate", json));
				// getJSONArray throws when JobParts is missing, which the catch below turns into a
				// null job; the id, status and date are set first because parseJobPart copies them
				// into every item.
				List<PrintItem> items = parseJobPartList(json.getJSONArray("JobParts"), job);
				job.setItems(items);
			} catch (Exception e) {
				Logger.printStackTrace(e);
				job = null;
			}		
		}
		
		return job;
	}
	
	public static List<PrintItem> parseJobParts(String jsonJobParts, PrintJob job) {
		List<PrintItem> items = null;
		if (jsonJobParts != null) {
			try {			
				JSONArray jsonItemList = new JSONArray(jsonJobParts);
				items = parseJobPartList(jsonItemList, job);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}
		
		return items;
	}
	
	public static List<PrintItem> parseJobPartList(JSONArray jsonJobParts, PrintJob job) {
		
		List<PrintItem> items = new ArrayList<PrintItem>();
		
		int len = 0;
		
		try {
			for (len = 0; len < jsonJobParts.length(); len++) {
				PrintItem item = parseJobPart(jsonJobParts.getJSONObject(len), job);
				if (item != null) {
					items.add(item);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
			items = null;
		}
		
		return items;
	}
	
	public static PrintItem parseJobPart(JSONObject json, PrintJob job) {
		PrintItem item = null;
		
		if (json == null) {
			item = null;
		}
		else {
			item = new PrintItem();
			
			item.setTitle(json.optString("JobPartId"));
			item.setAuthor(json.optString("FileName"));
			// OriginalFileSize is passed through formatFileSize, so a value Double.parseDouble
			// cannot read throws here and parseJobPartList returns null for the whole list.
			item.setDescription(formatFileSize(json.optString("OriginalFileSize")));
			
			JSONObject jobStatus = json.optJSONObject("JobStatus");
			
			if (jobStatus != null) {
				ErrorDetail detail = new ErrorDetail();
				
				// Code starts as the part id and is replaced by the job id below when a job is
				// given; message keeps the part id.
				detail.setCode(item.getTitle()); // jobPartId
				detail.setMessage(item.getTitle()); // jobPartId
				detail.setDetails(jobStatus.optString("Status"));
				
				if (job != null) {
					detail.setCode(job.getId()); // jobId
				}
				
				item.setDetail(detail);
			}
			
			JSONObject mimeType = json.optJSONObject("MimeType");
			
			if (mimeType != null) {
				// The item's status holds the MIME type value and its mimeType holds the file
				// extension.
				item.setStatus(mimeType.optString("MimeTypeValue"));
				item.setMimeType(mimeType.optString("FileExtension"));
			}
			
			item.setUpdatedAt(JsonUtils.getJsonDate("ExpirationDate", json));
			
			if (job != null) {
				item.setModifiedBy(job.getStatus());
				item.setKey(job.getId());
				item.setCreatedAt(job.getCreatedAt());
			}
		}
		
		return item;
	}

	public static List<SiteInfo> parseSessionList(String jsonSessions) {
		List<SiteInfo> sessions = null;
		if (jsonSessions != null) {
			try {
				JSONArray jsonSessionList = new JSONArray(jsonSessions);
				sessions = parseSessions(jsonSessionList);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
		}

		return sessions;
	}

	public static List<SiteInfo> parseSessions(JSONArray jsonSessionList) {
		List<SiteInfo> sessionList = new ArrayList<SiteInfo>();
		
		int len = 0;
		
		try {
			for (len = 0; len < jsonSessionList.length(); len++) {
				SiteInfo session = parseSession(jsonSessionList.getJSONObject(len));
				if (session != null) {
					sessionList.add(session);
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
			sessionList = null;
		}

		return sessionList;
	}
	
	public static SiteInfo parseSession(JSONObject json) {
		JSONObject jobSession = json.optJSONObject("JobSession");
		JSONObject jobStatus = json.optJSONObject("JobStatus");
		// Entries lacking JobSession or JobStatus produce null, which parseSessions skips.
		if (jobSession == null || jobStatus == null)
			return null;
		JSONObject jobSessionDevice = jobSession.optJSONObject("Device");
		JSONObject jobSessionPlatform = jobSession.optJSONObject("UserClientPlatform");
		
		String status = jobStatus.optString("Status");
		String deviceName = jobSessionDevice.optString("Name");
		// A device with no Name gets placeholder text instead of an empty name.
		if (deviceName.length() == 0)
			deviceName = "Printer was not set";
		
		
		String platformType = null;
		if (jobSessionPlatform != null)
			platformType = jobSessionPlatform.optString("PlatformType");		
		
		SiteInfo result = new SiteInfo();
		result.setId(status);
		result.setName(deviceName);
		result.setNote(platformType);
		
		// The submission date is read from the nested JobSession, not the outer entry.
		result.setTimestamp(JsonUtils.getJsonDate("SubmissionDate", jobSession));
		
		return result;
	}
	
	public static String sanitizeFileName(String orig) {
		// Replaces each of the nine characters " * > < / \ | ? : with an underscore, e.g. a/b:c
		// becomes a_b_c.
		return orig.replace('"', '_')
				.replace('*', '_')
				.replace('>', '_')
				.replace('<', '_')
				.replace('/', '_')
				.replace('\\', '_')
				.replace('|', '_')
				.replace('?', '_')
				.replace(':', '_');
	}
	
	public static String formatFileSize(String fileSize) {
		String SIZE_TYPE;
		String result = fileSize;
		double s = Double.parseDouble(fileSize);
		DecimalFormat df = new DecimalFormat( "#.#" );

		// Sizes above 1048576 are shown in MB with at most one decimal, e.g. 3145728 gives 3 MB;
		// exactly 1048576 falls through to the KB branch and gives 1024 KB.
		if(s > 1024 * 1024) {
			SIZE_TYPE = " MB";
			s /= 1024 * 1024;
			result = df.format(s) + SIZE_TYPE;
		}
		else if(s > 1024) {
			SIZE_TYPE = " KB";
			// s is in (1024, 1048576] here, so one division brings it to at most 1024 and the loop
			// runs once, e.g. 1536 gives 1.5 KB.
			while(s > 1024) {
				s /= 1024;
			}
			result = df.format(s) + SIZE_TYPE;
		}
		else {
			// Values up to 1024 keep the original text, e.g. 512 becomes 512 Bytes.
			result += " Bytes";
		}	

		return result;
	}
	
	public static List<PrintHistoryEntry> parsePrintJobs(String json) {
		ArrayList<PrintHistoryEntry> result = new ArrayList<PrintHistoryEntry>();
		try {
			JSONArray obj = new JSONArray(json);
			// A JSONException stops the loop, so entries parsed before it are still returned.
			for (int i=0; i<obj.length(); i++)
				result.add(parsePrintJob(obj.getJSONObject(i)));
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}
		return result;
	}
	
	/**
	 * Status is the only numeric field and reads as 0 when missing.
	 */
	private static PrintHistoryEntry parsePrintJob(JSONObject json) {
		return new PrintHistoryEntry(
				json.optString("DeviceName"), 
				json.optString("DisplayExtension"), 
				json.optString("Name"), 
				json.optString("StatusValue"), 
				json.optInt("Status"), 
				JsonUtils.getJsonDate("SubmissionDate", json), 
				json.optString("SubmissionId"));
	}
}
