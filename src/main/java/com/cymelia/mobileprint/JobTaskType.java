/*
 * Names the kinds of job and site requests that the client can run.
 */
package com.cymelia.mobileprint;

public enum JobTaskType {
	AddSiteToFavorites, EulaAcknowledged, GetFavorites, GetJobById, GetJobHistory, GetSiteById,
	GetSiteByRemoteId, GetSitesByName, GetSitesInRange, RemoveSiteFromFavorites, SubmitJob
}
