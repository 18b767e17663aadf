/*
 * Click handler that closes the upload dialog it was built with by calling its finish method.
 */
package com.milavan.vmc;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

	private FBUploadDlg dialog;
	
	CloseClickListener(final FBUploadDlg dialog) {
		super();
		
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(final View view) {
		this.dialog.finish();		
	}
}
