package com.milavan.vmc;

import android.graphics.Bitmap;

/**
 * One video shown by a VideoMessage. Its thumbnail starts as null.
 */
final class VideoItem {

	int videoId;
	String title;
	String description;
	Bitmap thumbnail;
	int duration;
	String filePath;

	private VideoMessage owner;
	
	VideoItem(final VideoMessage owner) {
		super();
		
		this.owner = owner;
		this.thumbnail = null;
	}	
}
