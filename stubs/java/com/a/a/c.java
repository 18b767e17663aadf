// Stand-in for the Facebook sign-in SDK (obfuscated package com.a.a): the session. No real sign-in is
// done; signing in completes at once with a fresh access token.
package com.a.a;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class c {

	private String token = null;

	public c(String appId) {
	}

	/** Signs in with the given permissions and reports the outcome to the listener. */
	public void a(Activity activity, String[] permissions, d listener) {
		token = UUID.randomUUID().toString();
		listener.a(new Bundle());
	}

	/** The access token, or null before sign-in. */
	public String b() {
		return token;
	}
}
