/*
 * Callback contract through which a discovery method reports that it finished or failed.
 */
package com.cymelia.discoverymanager;

public interface DiscoveryListener {
	public void discoveryComplete(DiscoveryManager.DiscoveryMethod discoveryMethod, String error);
	public void discoveryFailed(int ErrorCode, String ErrorMsg);
}
