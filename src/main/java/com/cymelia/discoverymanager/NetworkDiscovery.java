/*
 * Contract for a discovery method that can be started and polled for activity.
 */
package com.cymelia.discoverymanager;

public interface NetworkDiscovery {
	void StartDiscovery();
	boolean isDiscoveryRunning();
}
