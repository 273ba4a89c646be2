/*
 * Extends RequestCallback with one method that hands over a ServiceProfile.
 */
package com.cymelia.mobileprint;

public interface GetJobByIdListener extends RequestCallback {
    void onJobReceived(ServiceProfile receipt);
}
