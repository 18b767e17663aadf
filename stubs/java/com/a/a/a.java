// Stand-in for the Facebook sign-in SDK (obfuscated package com.a.a): an error of the sign-in dialog.
package com.a.a;

public class a extends Exception {

	public a(String message) {
		super(message);
	}
}
