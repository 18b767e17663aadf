// Stand-in for the Facebook Android SDK's sign-in (com.facebook.android): an error that Facebook reports.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
