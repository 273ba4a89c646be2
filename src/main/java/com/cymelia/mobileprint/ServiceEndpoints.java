/*
 * Describes one print service: its names, its print, queue, job, auth, help and home URLs, and a
 * map of named PrintFeatures. All values are set once, through private setters called by the
 * constructor. Only the print and home URLs are parsed; the others are stored exactly as passed.
 */
package com.cymelia.mobileprint;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class ServiceEndpoints {

	private String name;
	private String displayName;
	private String printUrl;
	private String queueUrl;
	private String jobUrl;
	private String authUrl;
	private String helpUrl;
	private String homeUrl;
	/**
	 * Kept as passed, so later changes the caller makes to the map show through getFeatures.
	 */
	private Map<String, PrintFeatures> features;

	public ServiceEndpoints(String name, String displayName, String printUrl,
			String queueUrl, String jobUrl, String authUrl, String helpUrl, String homeUrl, Map<String, PrintFeatures> printFeatures) {
		setName(name);
		setDisplayName(displayName);
		setPrintUrl(printUrl);
		setQueueUrl(queueUrl);
		setJobUrl(jobUrl);
		setAuthUrl(authUrl);
		setHelpUrl(helpUrl);
		setHomeUrl(homeUrl);
		setFeatures(printFeatures);
	}
	
	public String getName() {
		return name;
	}
	private void setName(String name) {
		this.name = name;
	}
	public String getDisplayName() {
		return displayName;
	}
	private void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getQueueUrl() {
		return queueUrl;
	}
	private void setQueueUrl(String queueUrl) {
		this.queueUrl = queueUrl;
	}
	public String getJobUrl() {
		return jobUrl;
	}
	private void setJobUrl(String jobUrl) {
		this.jobUrl = jobUrl;
	}
	public String getAuthUrl() {
		return authUrl;
	}
	private void setAuthUrl(String authUrl) {
		this.authUrl = authUrl;
	}
	public String getHelpUrl() {
		return helpUrl;
	}
	private void setHelpUrl(String helpUrl) {
		this.helpUrl = helpUrl;
	}
	public String getHomeUrl() {
		return homeUrl;
	}
	private void setHomeUrl(String homeUrl) {
		this.homeUrl = "";
		try {
			URL url = new URL(homeUrl);
			this.homeUrl = url.toString();
		}
		catch(MalformedURLException e) {}
	}
	public String getPrintUrl() {
		return printUrl;
	}
	/**
	 * Handled the same way as the home URL: the field stays empty unless the argument parses as a
	 * URL.
	 */
	private void setPrintUrl(String printUrl) {
		this.printUrl = "";
		try {
			URL url = new URL(printUrl);
			this.printUrl = url.toString();
		}
		catch(MalformedURLException e) {}
	}

	public Map<String, PrintFeatures> getFeatures() {
		return features;
	}
	private void setFeatures(Map<String, PrintFeatures> features) {
		this.features = features;
	}

}
