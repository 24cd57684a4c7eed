/*
 * Callback pair that reports either a request's completion or its exception.
 */
package com.talbeto.twit;

public interface TestingListner {

	void onRequestCompleted();
	
	void onException(Exception e);
}
