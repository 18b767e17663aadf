/*
 * Drives the video editor's UI from messages. Message 2 advances the position bar and stops
 * playback at the end of the selected range. Message 3 lays out the start and end handles and the
 * selected bar from startMs, endMs and duration.
 */
package com.milavan.vmc;

import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

final class VideoEditorHandler extends Handler {

	private VideoEditor editor;

	VideoEditorHandler(VideoEditor editor) {
		this.editor = editor;
	}

	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case 2:
			// Updating the video player progress
			int currentPosition = VideoEditor.updatePositionBar(this.editor);
			if (currentPosition >= (int) this.editor.endMs) {
				this.editor.videoView.seekTo((int) this.editor.endMs);
				this.editor.videoView.pause();
				this.editor.updateTimeLabels();
			}
			
			if (this.editor.videoView.isPlaying()) {
				// Reschedules at the next whole second while playing; at position 3250 the delay
				// is 750 ms, landing at 4000. After the pause above, playback stops and so does
				// the loop.
				sendEmptyMessageDelayed(2, 1000 - (currentPosition % 1000));
			}
			break;
		case 3:
			// Rearrange the handles
			final int width = this.editor.widthBar.getWidth();
			
			RelativeLayout.LayoutParams startParams = (RelativeLayout.LayoutParams) this.editor.startHandle.getLayoutParams();
			// Margins map times onto the bar width; with width 400, duration 20000, startMs 5000
			// and endMs 15000, both margins come out as 100.
			startParams.leftMargin = (int) (width * this.editor.startMs / this.editor.duration);
			
			this.editor.startHandle.setLayoutParams(startParams);
			
			RelativeLayout.LayoutParams selectedParams = (RelativeLayout.LayoutParams) this.editor.selectedBar.getLayoutParams();
			selectedParams.leftMargin = startParams.leftMargin;
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.editor.endHandle.getLayoutParams();
			params.rightMargin = (int) (width - ((width * this.editor.endMs) / this.editor.duration));
			this.editor.endHandle.setLayoutParams(params);
			
			selectedParams.rightMargin = params.rightMargin;
			this.editor.selectedBar.setLayoutParams(selectedParams);
			
			this.editor.updateTimeLabels();
			
			break;
		default:
			break;
		}
	}
}
