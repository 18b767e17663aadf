package com.milavan.vmc;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

final class FacebookUploadCallback implements com.a.a.d {

	private VMList list;
	
	FacebookUploadCallback(VMList list) {
		super();
		
		this.list = list;
	}
	
	@Override
	public final void a() {
		// A cancelled flow clears the list's session reference.
		this.list.facebookSession = null;		
	}

	@Override
	public final void a(final Bundle values) {
		// The upload dialog opens only when the session yields a token. The dialog gets the
		// selected row index and the token, with request code 1.
		String token = this.list.facebookSession.b();
		
		if (token != null) {
			Intent intent = new Intent(this.list, FBUploadDlg.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("index", this.list.selectedPosition);
			intent.putExtra("token", token);
			
			this.list.startActivityForResult(intent, 1);
		}
	}

	@Override
	public final void a(final com.a.a.a error) {
		Toast.makeText(this.list, error.getMessage(), 3).show();
	}

	@Override
	public final void a(com.a.a.e error) {
		Toast.makeText(this.list, error.getMessage(), 3).show();		
	}
}
