/*
 * Shows the stored videos and acts on the single row the user taps. onResume adds the activity as
 * a VideoDao listener and calls isReady once to draw the current rows, and onPause removes it.
 * isReady posts message 1 to VMListHandler, so the redraw runs on the main thread. Each menu
 * action looks up the chosen row first: upload signs in and continues in FacebookUploadCallback,
 * copy runs CopyVideoTask, and delete cancels any compression of the row before removing it. A
 * LicenseChecker runs once at creation with a LicenseCallback given this activity.
 */
package com.milavan.vmc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.vending.licensing.LicenseChecker;
import com.facebook.android.Facebook;

import java.util.ArrayList;

/**
 * The launcher: lists every VMItem of VideoDao, newest first, and its menu reaches the jobs for
 * the chosen row. Rows refresh whenever VideoDao notifies its listeners.
 */
public class VMList extends ListActivity implements Readiness {
	VMListAdapter adapter = null;
	/**
	 * The chosen row, as an index into VideoDao.getAll order; -1 while none is chosen.
	 */
	int selectedPosition = -1;
	/**
	 * Stays null until the first upload request on a compressed row, which VMListTest checks to
	 * show that no sign-in began.
	 */
	Facebook facebookSession = null;
	private VMListHandler handler = new VMListHandler(this);

	/**
	 * Called from the writing thread, so the refresh is posted as message 1.
	 */
	@Override
	public boolean isReady() {
		// Also called on the main thread, from onResume and after a delete, where posting just
		// defers the redraw until the current callback returns.
		this.handler.sendEmptyMessage(1);
		return true;
	}

	/**
	 * The chosen row's item, or null while none is chosen.
	 */
	private VMItem chosenVideo() {
		// getAll is called on every use, so the stored position is checked against the current
		// list, and a list that shrank since the tap gives null rather than an exception.
		ArrayList<VMItem> videoList = VideoDao.getAll(this);
		// For example, with 2 rows, position 1 gives the older row and position 2 gives null.
		return (this.selectedPosition >= 0 && this.selectedPosition < videoList.size())
				? videoList.get(this.selectedPosition) : null;
	}

	/**
	 * Upload and copy need a compressed row; without one, dialog 1 says so.
	 */
	private boolean compressedChosen() {
		VMItem video = chosenVideo();
		if (video != null && video.hasFlag(VMItem.STATUS_COMPRESSED)) {
			return true;
		}
		// showDialog builds the dialog once through onCreateDialog and reuses it, so a second miss
		// shows the same dialog again, as VMListTest expects.
		showDialog(1);
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vmlist);
		this.adapter = new VMListAdapter(this);
		setListAdapter(this.adapter);
		// Single choice mode keeps the tapped row marked, and delete clears that mark with
		// clearChoices.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		new LicenseChecker(this).checkAccess(new LicenseCallback(this));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 0) {
			// Id 0 is the licence refusal. Both the Exit button and a cancel, such as the back
			// key, go to listeners given this activity.
			return new AlertDialog.Builder(this).setTitle("Not licensed")
					.setMessage("This copy of Video Compressor is not licensed.")
					.setPositiveButton("Exit", new ExitOnClickListener(this))
					.setOnCancelListener(new ExitOnCancelListener(this)).create();
		}
		// Every id other than 0 gets this dialog, and only 1 is used.
		return new AlertDialog.Builder(this)
				.setMessage("Choose a compressed video first.")
				.setPositiveButton("OK", new DismissOnClickListener(this)).create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 4 are matched in onOptionsItemSelected and also by clickMenuItem in the
		// tests, so changing one means changing both.
		menu.add(0, 1, 0, "New video");
		menu.add(0, 2, 0, "Upload to Facebook");
		menu.add(0, 3, 0, "Copy to SD card");
		menu.add(0, 4, 0, "Delete");
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only the position is kept, not the item, so chosenVideo looks it up again in the current
		// list each time.
		this.selectedPosition = position;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			startActivity(new Intent(this, VideoMessage.class));
			break;
		case 2:
			if (compressedChosen()) {
				// Each request makes a new session that asks for publish_stream.
				// FacebookUploadCallback receives the outcome later, which is why the session is
				// kept in a field.
				this.facebookSession = new Facebook("YOUR_FACEBOOK_APP_ID");
				this.facebookSession.authorize(this, new String[] { "publish_stream" },
						new FacebookUploadCallback(this));
			}
			break;
		case 3:
			if (compressedChosen()) {
				// runOnUiThread called from the main thread runs the task at once, so the copy
				// finishes before this method returns; the copy test reads the toast right after
				// the click.
				runOnUiThread(new CopyVideoTask(this));
			}
			break;
		case 4:
			VMItem video = chosenVideo();
			if (video != null) {
				// A row being compressed is cancelled before it is deleted.
				VMGenerator.getInstance().cancel(video.id);
				VideoDao.delete(this, video);
				// Reset so that later menu actions do not land on whichever row moves into this
				// index.
				this.selectedPosition = -1;
				getListView().clearChoices();
				// Posts a redraw so the deleted row leaves the list without waiting for another
				// write.
				isReady();
			}
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		VideoDao.removeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		VideoDao.addListener(this);
		// Rows may have changed while the activity was paused, so they are redrawn once here.
		isReady();
	}
}
