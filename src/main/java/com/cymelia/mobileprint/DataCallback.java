/*
 * A generic one-method callback that delivers a result value of type T.
 */
package com.cymelia.mobileprint;

public interface DataCallback<T> {
	void onCallback(T data);
}
