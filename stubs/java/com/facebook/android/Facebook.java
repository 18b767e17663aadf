// Stand-in for the Facebook Android SDK's sign-in (com.facebook.android): the session. No real
// sign-in is done; signing in completes at once with a fresh access token.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

	private String accessToken = null;

	public Facebook(String appId) {
	}

	/** Signs in with the given permissions and reports the outcome to the listener. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// Completes at once with an empty Bundle; the SDK's dialog puts the token in it.
		accessToken = UUID.randomUUID().toString();
		listener.onComplete(new Bundle());
	}

	/** The access token, or null before sign-in. */
	public String getAccessToken() {
		return accessToken;
	}

	/** The sign-in listener. */
	public interface DialogListener {

		void onComplete(Bundle values);

		void onFacebookError(FacebookError error);

		void onError(DialogError error);

		void onCancel();
	}
}
