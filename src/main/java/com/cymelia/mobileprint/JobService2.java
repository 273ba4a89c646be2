/*
 * Client for the job endpoints: each public call formats a URL from SCHEME_PREFIX, the configured
 * base URL and a job path, builds a GET, POST or PUT with JSON Content-Type and Accept headers,
 * adds a body where the endpoint takes one, and runs it through a new HttpRequestExecutor. Every
 * executing method logs any exception and returns null, so callers test the response for null.
 * getOriginalJobPart alone hands back an unexecuted request and lets URISyntaxException reach the
 * caller. Only updateResource adds the XrxAuth and appid headers here.
 */
package com.cymelia.mobileprint;

import android.net.Uri;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.PathWrapper;

import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

public class JobService2 extends BaseRequest {
	/**
	 * Log tag used when submitPartialJob logs its request body.
	 */
	private static final String TAG = FPReflect.getSimpleName(JobService2.class);

	public JobService2(PrinterListItem config) {
		super(config);
	}
	
	public HttpResponse createJobs() {
		String urlString = String.format("%s%s/Job/jobs", SCHEME_PREFIX, config.getBaseUrl());
		HttpResponse response = null;
		
		try {
			// createJobs posts to Job/jobs with an empty body; only the JSON headers are sent.
			HttpPost request = new HttpPost(toUri(urlString));
			request.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
			request.setHeader(ACCEPT_HEADER, JSON_MIME);
			
			HttpRequestExecutor executor = new HttpRequestExecutor(config, urlString);
			response = executor.execute(request);			
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		
		return response;		
	}
	
	/**
	 * The part id is placed in the path and the request is a POST with no body.
	 */
	public HttpResponse getSessionPartsByJobPart(String jobPartId) {
		String urlString = String.format("%s%s/Job/sessionpartsbyjobpart/%s", SCHEME_PREFIX, config.getBaseUrl(), jobPartId);
		HttpResponse response = null;
		
		try {
			HttpPost request = new HttpPost(toUri(urlString));
			request.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
			request.setHeader(ACCEPT_HEADER, JSON_MIME);
			
			HttpRequestExecutor executor = new HttpRequestExecutor(config, urlString);
			response = executor.execute(request);			
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		
		return response;		
	}
	
	public HttpResponse createJob(String jobName) {
		String urlString = String.format("%s%s/Job/create", SCHEME_PREFIX, config.getBaseUrl());
		HttpResponse response = null;
		
		try {
			HttpPost request = new HttpPost(toUri(urlString));
			request.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
			request.setHeader(ACCEPT_HEADER, JSON_MIME);
			// The body is a JSON string literal, e.g. jobName my:doc is sent as "my_doc";
			// sanitizing first turns any double quote or backslash into an underscore, so the name
			// cannot end the literal early.
			String formatedData = 
					String.format("\"%s\"", JobJsonParser.sanitizeFileName(jobName));
			// toStringEntity encodes the literal as UTF-8, matching the Content-Type charset.
			request.setEntity(toStringEntity(formatedData));
			
			HttpRequestExecutor executor = new HttpRequestExecutor(config, urlString);
			response = executor.execute(request);			
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		
		return response;		
	}
	
	/**
	 * The body is printJobOptions.toString() as is. It is logged only when config.isLoggingEnabled().
	 */
	public HttpResponse submitPartialJob(String jobId, PrintJobOptions printJobOptions, String deviceId) {
		// jobId goes into the path and deviceId into the query string, both as passed.
		String urlString = String.format("%s%s/Job/submitpartialwithoption/%s?deviceId=%s", SCHEME_PREFIX, config.getBaseUrl(), jobId, deviceId);
		HttpResponse response = null;
		
		try {
			HttpPost request = new HttpPost(toUri(urlString));
			request.setHeader(JobService2.CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
			request.setHeader(ACCEPT_HEADER, JSON_MIME);
			
			String json = printJobOptions.toString();
			if (config.isLoggingEnabled()) {Logger.d(TAG, "submitJobForPrint: req=" + json);}
			request.setEntity(toStringEntity(json));
			
			HttpRequestExecutor executor = new HttpRequestExecutor(config, urlString);
			response = executor.execute(request);			
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		
		return response;
	}
	
	/**
	 * Streams a file into an existing job: the target job comes from printJob's id, the file name
	 * travels URL-encoded in the Filename header, and ProgressRequestEntity supplies the bytes and
	 * reports to listener.
	 */
	public HttpResponse uploadJobPart(
			PrintJob printJob, 
			PathWrapper fileResource,
			String fileName, 
			ProgressListener listener) {
		
		String urlString = 
				String.format("%s%s/Job/part/add/%s", 
						SCHEME_PREFIX, 
						config.getBaseUrl(),
						printJob.getId());
		
		Logger.i("DEBUG", "Sending upload to " + urlString);
		
		// Uri.encode percent-escapes the name so spaces and non-ASCII characters can sit in an
		// HTTP header.
		String escapedName = Uri.encode(fileName);
		
		HttpResponse response = null;
		
		try {
			HttpPost request = new HttpPost(toUri(urlString));
			request.setHeader(CONTENT_TYPE_HEADER, "application/octet-stream; charset=UTF-8");
			request.setHeader(ACCEPT_HEADER, JSON_MIME);
			request.setHeader(FILENAME_HEADER, escapedName);
			
			ProgressRequestEntity inputStreamEntity = 
					new ProgressRequestEntity(
							printJob, 
							fileResource, 
							"binary/octet-stream", 
							listener);
			request.setEntity(inputStreamEntity);
			
			HttpRequestExecutor executor = new HttpRequestExecutor(config, urlString);
			// A failure while streaming the file is caught below like any other, leaving response
			// null.
			response = executor.execute(request);			
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}

		return response;
	}
	
	/**
	 * Builds but does not send the request for a part's original file; the caller executes it and
	 * handles URISyntaxException.
	 */
	public HttpPost getOriginalJobPart(String jobPartId) throws URISyntaxException {
		String urlString = String.format("%s%s/Job/jobpart/original/%s", SCHEME_PREFIX, config.getBaseUrl(), jobPartId);
		HttpPost request = new HttpPost(toUri(urlString));
		request.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
		request.setHeader(ACCEPT_HEADER, JSON_MIME);
		return request;
	}
	
	public HttpResponse deleteJob(String jobId) {
		// Deletes the whole job by id with a body-less POST; deleteJobPart below removes a single
		// part.
		String urlString = String.format("%s%s/Job/delete/%s", SCHEME_PREFIX, config.getBaseUrl(), jobId);
		HttpResponse response = null;
		
		try {
			HttpPost request = new HttpPost(toUri(urlString));
			request.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
			request.setHeader(ACCEPT_HEADER, JSON_MIME);
			
			HttpRequestExecutor executor = new HttpRequestExecutor(config, urlString);
			response = executor.execute(request);			
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		
		return response;		
	}
	
	public HttpResponse deleteJobPart(String jobId, String jobPartId) {
		// The job id goes in the path and the part id in the jobPartId query parameter.
		String urlString = String.format("%s%s/Job/part/delete/%s?jobPartId=%s", SCHEME_PREFIX, config.getBaseUrl(), jobId, jobPartId);
		HttpResponse response = null;
		
		try {
			HttpPost request = new HttpPost(toUri(urlString));
			request.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
			request.setHeader(ACCEPT_HEADER, JSON_MIME);
			
			HttpRequestExecutor executor = new HttpRequestExecutor(config, urlString);
			response = executor.execute(request);			
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		
		return response;		
	}
	
	public HttpResponse getJobPrints() {
		String urlString = String.format("%s%s/job/prints", SCHEME_PREFIX, config.getBaseUrl());
		HttpResponse response = null;
		
		try {
			HttpGet request = new HttpGet(toUri(urlString));
			request.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
			request.setHeader(ACCEPT_HEADER, JSON_MIME);
			
			HttpRequestExecutor executor = new HttpRequestExecutor(config, urlString);
			response = executor.execute(request);			
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		
		return response;
	}
	
	/**
	 * resource is appended after the base URL and a slash, e.g. resource Job/x yields the base URL
	 * followed by /Job/x.
	 */
	public HttpResponse updateResource(String resource) {
		String urlString = String.format("%s%s/%s", SCHEME_PREFIX, config.getBaseUrl(), resource);
		HttpResponse response = null;
		
		try {
			HttpPut request = new HttpPut(toUri(urlString));
			request.setHeader(CONTENT_TYPE_HEADER, JSON_UTF8_MIME);
			request.setHeader(ACCEPT_HEADER, JSON_MIME);
			
			// Adds the token and app id from config; the other requests in this class do not set
			// these headers themselves.
			addAuthHeaders(request);
			
			HttpRequestExecutor executor = new HttpRequestExecutor(config, urlString);
			response = executor.execute(request);			
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		
		return response;
	}
	
	/**
	 * XrxAuth takes config.getAuthToken() and appid takes config.getAppId().
	 */
	private void addAuthHeaders(HttpRequestBase request) {
		request.setHeader(AUTH_HEADER, config.getAuthToken());
		request.setHeader("appid", config.getAppId());
	}
}
