/*
 * Click handler that runs FBUploadDlg.upload on its dialog and then closes that dialog with
 * finish.
 */
package com.milavan.vmc;

import android.view.View;

final class UploadClickListener implements View.OnClickListener {

	private FBUploadDlg dialog;
	
	UploadClickListener(final FBUploadDlg dialog) {
		super();
		
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(final View view) {
		FBUploadDlg.upload(this.dialog);
		
		dialog.finish();
	}
}
