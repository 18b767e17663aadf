/*
 * Runs one Facebook upload at a time as a started service. onStartCommand copies the form fields
 * from the intent into package-visible fields and starts an UploadThread that is given this
 * service. The static instance is set in onCreate and cleared in onDestroy, which lets
 * currentIndex report the row in progress without binding.
 */
package com.milavan.vmc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Uploads one row to Facebook on an UploadThread; UploadHandler posts the outcome and stops the
 * service.
 */
public class FBUploader extends Service {
	/**
	 * Null before onCreate and after onDestroy, so currentIndex can tell that no service exists.
	 */
	private static FBUploader instance = null;

	UploadHandler handler = new UploadHandler(this);
	/**
	 * Also serves as the busy flag, since a start command is accepted only while this is null.
	 */
	UploadThread uploadTask = null;
	int index = -1;
	String token = null, title = null, description = null, privacy = null;

	/**
	 * The index of the row being uploaded, or -1 when no upload runs.
	 */
	static int currentIndex() {
		// Gives -1 both when no service exists and when one exists but has not yet started a
		// thread.
		return (instance != null && instance.uploadTask != null) ? instance.index : -1;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start while an upload runs is ignored, so the running upload keeps its row.
		if (this.uploadTask == null) {
			this.index = intent.getIntExtra("index", -1);
			this.token = intent.getStringExtra("token");
			this.title = intent.getStringExtra("title");
			this.description = intent.getStringExtra("description");
			this.privacy = intent.getStringExtra("privacy");
			this.uploadTask = new UploadThread(this);
			this.uploadTask.start();
		}
		// With START_NOT_STICKY a killed service is not restarted with a null intent, so the
		// intent read above is always the one the caller sent.
		return START_NOT_STICKY;
	}
}
