// Stand-in for the Facebook sign-in SDK (obfuscated package com.a.a): the sign-in listener.
package com.a.a;

import android.os.Bundle;

public interface d {

	/** Sign-in was cancelled. */
	void a();

	/** Sign-in completed. */
	void a(Bundle values);

	void a(a error);

	void a(e error);
}
