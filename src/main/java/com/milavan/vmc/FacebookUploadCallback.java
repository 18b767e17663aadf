/*
 * Handles the result of the Facebook login dialog for the video list. On success with an access
 * token it opens FBUploadDlg for the selected video, cancelling drops the session, and errors are
 * shown as toasts.
 */
package com.milavan.vmc;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

final class FacebookUploadCallback implements Facebook.DialogListener {

	private VMList list;
	
	FacebookUploadCallback(VMList list) {
		super();
		
		this.list = list;
	}
	
	@Override
	public final void onCancel() {
		this.list.facebookSession = null;		
	}

	@Override
	public final void onComplete(final Bundle values) {
		// facebookSession must be non-null here; only onCancel clears it.
		String token = this.list.facebookSession.getAccessToken();
		
		if (token != null) {
			Intent intent = new Intent(this.list, FBUploadDlg.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("index", this.list.selectedPosition);
			intent.putExtra("token", token);
			
			// The extras index and token carry the selected position and access token; the result
			// comes back to VMList under request code 1.
			this.list.startActivityForResult(intent, 1);
		}
	}

	@Override
	public final void onError(final DialogError error) {
		Toast.makeText(this.list, error.getMessage(), 3).show();
	}

	@Override
	public final void onFacebookError(FacebookError error) {
		Toast.makeText(this.list, error.getMessage(), 3).show();		
	}
}
