/*
 * When a dialog is cancelled, ends the whole app by killing its own process, with System.exit
 * called after.
 */
package com.milavan.vmc;

import android.content.DialogInterface;

final class ExitOnCancelListener implements DialogInterface.OnCancelListener {
	private VMList owner;

	ExitOnCancelListener(VMList owner) {
		this.owner = owner;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
}
