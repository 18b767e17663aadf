/*
 * Screen for trimming a video before it is queued for processing. Two draggable handles sit on a
 * bar whose margins map linearly onto the video's length, and updateTimeLabels turns them into
 * startMs and endMs. A marker follows the playback position through updatePositionBar. Duration
 * stays unknown until VideoPreparedListener sets it. Sending saves a new item with its file paths
 * and trim range through VideoDao, starts VMService and closes with RESULT_OK.
 */
package com.milavan.vmc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

public class VideoEditor extends Activity implements View.OnClickListener,
		View.OnTouchListener {
	ImageView startHandle = null, endHandle = null;
	VideoView videoView = null;
	View selectedBar = null;
	View positionBar = null;
	View widthBar = null;
	private RelativeLayout controlPanel = null;
	private int initialState = 2;
	/**
	 * Playback length in ms, -1 until the player is prepared; updatePositionBar skips drawing
	 * while it is not positive.
	 */
	int duration = -1;
	private Uri videoUri = null;
	private boolean ready = false;
	Handler handler = new VideoEditorHandler(this);
	/**
	 * Trim range in ms, derived from the handle margins by updateTimeLabels; both stay 0 until it
	 * first runs.
	 */
	long startMs = 0, endMs = 0;

	// Moves the position marker to the current playback position.
	static int updatePositionBar(VideoEditor editor) {
		int cur = editor.videoView.getCurrentPosition();
		int w = editor.widthBar.getWidth();
		if (editor.duration > 0) {
			// Scales the position to the bar width in long arithmetic to avoid int overflow: 30000
			// ms of 60000 on a 400 px bar gives x = 200, and the margin then centres the marker
			// there.
			int x = (int) ((long) w * cur / editor.duration);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editor.positionBar
					.getLayoutParams();
			params.setMargins(x - editor.positionBar.getWidth() / 2, 0, 0, 0);
			editor.positionBar.setLayoutParams(params);
		}
		return cur;
	}

	/**
	 * Maps margins to times in proportion to the bar width: with duration 60000, width 400, start
	 * left margin 100 and end right margin 40, startMs is 15000 and endMs is 60000*360/400 =
	 * 54000. It requires a laid-out bar with a non-zero width.
	 */
	final void updateTimeLabels() {
		int width = widthBar.getWidth();
		startMs = (long) duration
				* ((RelativeLayout.LayoutParams) startHandle.getLayoutParams()).leftMargin
				/ width;
		endMs = (long) duration
				* (width - ((RelativeLayout.LayoutParams) endHandle
						.getLayoutParams()).rightMargin) / width;
		((TextView) findViewById(R.id.txt_start)).setText(String.format(
				getResources().getString(R.string.vm_edit_vstart),
				AppUtils.formatSeconds((int) startMs)));
		((TextView) findViewById(R.id.txt_end)).setText(String.format(
				getResources().getString(R.string.vm_edit_vend),
				AppUtils.formatSeconds((int) endMs)));
		((TextView) findViewById(R.id.txt_duration)).setText(String.format(
				getResources().getString(R.string.vm_edit_vdur),
				AppUtils.formatSeconds((int) (endMs - startMs))));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		return;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_playvideo:
			// Playback starts and then seeks to the trim start, so each press of play restarts at
			// startMs.
			this.videoView.start();
			this.videoView.seekTo((int) startMs);
			handler.sendEmptyMessage(2);
			return;
		case R.id.btn_pausevideo:
			this.videoView.pause();
			return;
		case R.id.btn_sendvideo:
			// Only ranges from 1 to 180 seconds are accepted; the toast names the bound that
			// failed.
			if (endMs - startMs > 180000) {
				Toast.makeText(this, "Video length limitation is 180 sec",
						3).show();
				return;
			}

			if (endMs - startMs < 1000) {
				Toast.makeText(this, "Video duration should bigger than 1 sec",
						3).show();
				return;
			}

			VMItem item = new VMItem();
			item.tag = "Video";
			// One timestamp names all three output files: at time T the item gets /sdcard/.vm/Ttmp
			// plus the source extension, T.mp4 and T.jpg.
			long now = System.currentTimeMillis();
			item.createTime = System.currentTimeMillis();
			item.status = 0;
			item.sourcePath = videoUri.getPath();
			item.outputPath = "/sdcard/.vm/"
					+ now
					+ "tmp"
					+ item.sourcePath.substring(item.sourcePath.lastIndexOf("."));
			item.compressedPath = "/sdcard/.vm/" + now + ".mp4";
			item.thumbnailPath = "/sdcard/.vm/" + now + ".jpg";
			item.startMillis = (int) startMs;
			item.endMillis = (int) endMs;
			// The item is stored before VMService starts, and RESULT_OK makes VideoMessage finish
			// as well.
			VideoDao.insert(this, item);

			this.startService(new Intent(this, VMService.class));
			setResult(RESULT_OK, null);
			this.finish();
			return;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		handler.sendEmptyMessageDelayed(3, 400);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoedit);
		controlPanel = (RelativeLayout) findViewById(R.id.control_panel_layout);
		widthBar = findViewById(R.id.bar_width);
		this.selectedBar = findViewById(R.id.bar_selected);
		this.positionBar = findViewById(R.id.bar_pos);
		videoView = (VideoView) findViewById(R.id.videoview_edit);
		this.startHandle = (ImageView) findViewById(R.id.img_pos1);
		startHandle.setOnTouchListener(this);
		this.endHandle = (ImageView) findViewById(R.id.img_pos2);
		this.endHandle.setOnTouchListener(this);

		this.videoUri = getIntent().getData();
		videoView.setVideoURI(videoUri);

		this.videoView.setOnPreparedListener(new VideoPreparedListener(this));

		findViewById(R.id.btn_sendvideo).setOnClickListener(this);
		findViewById(R.id.btn_playvideo).setOnClickListener(this);
		findViewById(R.id.btn_pausevideo).setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any queued message 2 is dropped while paused; pressing play sends it again.
		this.handler.removeMessages(2);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Dragging a handle moves it and copies its margin to the selected-range bar. Each handle is
	 * clamped between the panel edge and a point two handle widths plus 2 px short of the other
	 * handle. Example: with a panel of 480, an end right margin of 40 and a handle 20 wide, the
	 * start left margin is at most 480-40-40-2 = 398.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view.getId() == R.id.img_pos1 || view.getId() == R.id.img_pos2) {
			int controlPanelWidth = this.controlPanel.getWidth();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				view.setPressed(true);
				break;
			case MotionEvent.ACTION_MOVE:
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
						.getLayoutParams();
				if (view.getId() == R.id.img_pos1) {
					// getX is relative to the handle, so adding it to the margin moves the handle
					// by the finger's offset; for the end handle the offset is subtracted, since a
					// larger right margin moves it left.
					int move = layoutParams.leftMargin + (int) event.getX();
					if (move > controlPanelWidth
							- ((RelativeLayout.LayoutParams) endHandle
									.getLayoutParams()).rightMargin
							- view.getWidth() * 2 - 2) {
						layoutParams.leftMargin = controlPanelWidth
								- ((RelativeLayout.LayoutParams) endHandle
										.getLayoutParams()).rightMargin
								- view.getWidth() * 2 - 2;
					} else {
						layoutParams.leftMargin = move;
					}
					if (layoutParams.leftMargin < 0) {
						layoutParams.leftMargin = 0;
					}
					RelativeLayout.LayoutParams barLayoutParams = (RelativeLayout.LayoutParams) this.selectedBar
							.getLayoutParams();
					barLayoutParams.leftMargin = layoutParams.leftMargin;
					this.selectedBar.setLayoutParams(barLayoutParams);
				} else {
					int move = layoutParams.rightMargin - (int) event.getX();
					if (move > controlPanelWidth
							- ((RelativeLayout.LayoutParams) startHandle
									.getLayoutParams()).leftMargin
							- view.getWidth() * 2 - 2) {
						layoutParams.rightMargin = controlPanelWidth
								- ((RelativeLayout.LayoutParams) startHandle
										.getLayoutParams()).leftMargin
								- view.getWidth() * 2 - 2;
					} else {
						layoutParams.rightMargin = move;
					}
					if (layoutParams.rightMargin < 0) {
						layoutParams.rightMargin = 0;
					}
					RelativeLayout.LayoutParams barLayoutParams = (RelativeLayout.LayoutParams) this.selectedBar
							.getLayoutParams();
					barLayoutParams.rightMargin = layoutParams.rightMargin;
					this.selectedBar.setLayoutParams(barLayoutParams);
				}
				view.setLayoutParams(layoutParams);
				updateTimeLabels();
				break;
			case MotionEvent.ACTION_UP:
				view.setPressed(false);
				break;
			}
		}
		// Returning true consumes each touch, so the drag keeps receiving move events.
		return true;
	}
}
