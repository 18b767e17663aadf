/*
 * Copies the compressed file of the video selected in the list into /sdcard/compressed. The copy
 * is named after the video's creation time, and a toast reports either the new path or the failure
 * message. The video is looked up by the list's selectedPosition in the list from VideoDao.getAll,
 * so that position must be valid for that list.
 */
package com.milavan.vmc;

import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

final class CopyVideoTask implements Runnable {

	private VMList list;
	
	CopyVideoTask(final VMList list) {
		this.list = list;
	}
	
	public final void run() {
		try {
			ArrayList<VMItem> videoList = VideoDao.getAll(this.list);
			
			File rawVideo = new File(videoList.get(list.selectedPosition).compressedPath);
			
			// mkdir creates only this one directory level; if the folder is still missing, opening
			// the output stream throws and the catch below shows the failure toast.
			final File copiedVideoDir = new File("/sdcard/compressed");
			
			if (!copiedVideoDir.exists()) {
				copiedVideoDir.mkdir();
			}
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(videoList.get(list.selectedPosition).createTime);
			// Fields are not zero-padded, and the month is Calendar's zero-based month; for
			// example 14 hours, 5 minutes and 9 seconds give the suffix _1459.
			StringBuilder sb = new StringBuilder().append(calendar.get(Calendar.YEAR))
				.append("-").append(calendar.get(Calendar.MONTH))
				.append("-").append(calendar.get(Calendar.DATE))
				.append("_").append(calendar.get(Calendar.HOUR_OF_DAY))
				.append(calendar.get(Calendar.MINUTE))
				.append(calendar.get(Calendar.SECOND));
					
			final File copiedVideo = new File("/sdcard/compressed/" + sb.toString() + ".mp4");
			final OutputStream videoOutStream = new FileOutputStream(copiedVideo);
			final InputStream rawVideoInputStream = new FileInputStream(rawVideo);
			byte[] buffer = new byte[1024];
			
			int byteCount;
			// read returns -1 at end of stream, which ends the loop.
			do {
				byteCount = rawVideoInputStream.read(buffer);
				if (byteCount > 0) {
					videoOutStream.write(buffer, 0, byteCount);
				}
			} while (byteCount > 0);
			
			videoOutStream.close();
			rawVideoInputStream.close();
			
			Toast.makeText(this.list, "Copied video to " + copiedVideo.getAbsolutePath(), 3).show();
		} catch (Exception e) {
			Toast.makeText(this.list, "Failed to copy: " + e.getMessage(), 3).show();
		}
	}
}
