// Stand-in for the licence library (com.android.vending.licensing): the checker's callback.
package com.android.vending.licensing;

public interface j {

	/** Allow. */
	void a();

	/** Don't allow. */
	void b();

	/** The check failed. */
	void c();
}
