/*
 * Reacts to license check results for VMList: a only checks whether the activity is finishing,
 * while b and c show dialog 0 unless it is finishing.
 */
package com.milavan.vmc;

// ONLY TRIGGER CALLBACKS IF ACTIVITY IS STILL ALIVE
final class LicenseCallback implements com.android.vending.licensing.j {
	private VMList activity;
	
	LicenseCallback(final VMList activity) {
		super();
		
		this.activity = activity;
	}
		
	@Override
	public final void a() {
		if (this.activity.isFinishing()) {
			return;
		}
	}

	@Override
	public final void b() {
		if (this.activity.isFinishing()) {
			return;
		}
		
		this.activity.showDialog(0);
	}

	@Override
	public final void c() {
		if (this.activity.isFinishing()) {
			return;
		}
		
		this.activity.showDialog(0);
	}
}
