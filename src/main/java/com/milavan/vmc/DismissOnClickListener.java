/*
 * Dialog button listener that closes its dialog, whichever button was pressed.
 */
package com.milavan.vmc;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener {
	private VMList owner;

	DismissOnClickListener(VMList owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
