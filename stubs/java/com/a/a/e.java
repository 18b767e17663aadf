// Stand-in for the Facebook sign-in SDK (obfuscated package com.a.a): an error that Facebook reports.
package com.a.a;

public class e extends Exception {

	public e(String message) {
		super(message);
	}
}
