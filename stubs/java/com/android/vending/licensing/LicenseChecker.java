// Stand-in for the licence library (com.android.vending.licensing) and its licence server: no server
// is reached and every check is refused.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public LicenseChecker(Context context) {
	}

	public void checkAccess(j callback) {
		// Refuses at once on the caller's thread, where the library's checker asks the licensing
		// service and answers later.
		callback.b();
	}
}
