/*
 * Collects a title, description and privacy choice for one row and passes them to FBUploader as a
 * service start, along with the row index and sign-in token taken from the starting intent.
 * onCreate must run before upload, because upload reads the index and token that onCreate stores.
 */
package com.milavan.vmc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * The upload form for the row at index: title, description and privacy, sent on with the token
 * that sign-in gave.
 */
public class FBUploadDlg extends Activity {
	/**
	 * Stays -1 when the starting intent has no index extra, and is passed on unchanged in that
	 * case.
	 */
	private int index = -1;
	private String token = null;

	/**
	 * Hands the form to FBUploader, which uploads in the background.
	 */
	static void upload(FBUploadDlg dialog) {
		// The extras are read from the views once, at click time, so edits made afterwards never
		// reach the service.
		Intent intent = new Intent(dialog, FBUploader.class);
		intent.putExtra("index", dialog.index);
		intent.putExtra("token", dialog.token);
		intent.putExtra("title", ((EditText) dialog.findViewById(R.id.fb_title)).getText().toString());
		intent.putExtra("description", ((EditText) dialog.findViewById(R.id.fb_description)).getText().toString());
		intent.putExtra("privacy", ((Spinner) dialog.findViewById(R.id.fb_privacy)).getSelectedItem().toString());
		dialog.startService(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fbupload);
		this.index = getIntent().getIntExtra("index", -1);
		this.token = getIntent().getStringExtra("token");
		findViewById(R.id.btn_upload).setOnClickListener(new UploadClickListener(this));
		findViewById(R.id.btn_close).setOnClickListener(new CloseClickListener(this));
	}
}
