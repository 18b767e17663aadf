/*
 * After preparation, sets the editor's duration first, since the marker and the labels divide by
 * it, then starts playback and sends message 2.
 */
package com.milavan.vmc;

import android.media.MediaPlayer;

final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
	private VideoEditor owner;

	VideoPreparedListener(VideoEditor owner) {
		this.owner = owner;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		this.owner.duration = mp.getDuration();
		VideoEditor.updatePositionBar(this.owner);
		this.owner.videoView.start();
		this.owner.handler.sendEmptyMessage(2);
		this.owner.updateTimeLabels();
	}
}
