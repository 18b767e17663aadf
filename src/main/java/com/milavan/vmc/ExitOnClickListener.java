/*
 * Dialog button listener that ends the app: any button click kills the current process and then
 * calls System.exit.
 */
package com.milavan.vmc;

import android.content.DialogInterface;

final class ExitOnClickListener implements DialogInterface.OnClickListener {
	private VMList owner;

	ExitOnClickListener(VMList owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
}
