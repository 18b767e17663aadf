/*
 * Holds one video's id, title, path, size and date, plus a thumbnail that starts as null.
 */
package com.milavan.vmc;

import android.graphics.Bitmap;

final class VideoItem {

	int videoId;
	String title;
	String filePath;
	Bitmap thumbnail;
	int dateTaken;
	String size;

	private VideoMessage owner;
	
	VideoItem(final VideoMessage owner) {
		super();
		
		this.owner = owner;
		this.thumbnail = null;
	}	
}
