/*
 * Background job that uploads the uploader's selected video item. It fetches the account's upload
 * limits, marks the item as uploading in the database, and rejects the item if it is longer or
 * larger than allowed. Otherwise it posts the item and parses the JSON reply. The outcome is saved
 * on the item and reported to the uploader's handler, and each path that ends run normally clears
 * uploader.uploadTask.
 */
package com.milavan.vmc;

import android.os.Message;

import java.io.File;

import org.json.JSONObject;

final class UploadThread extends Thread {
	private FBUploader uploader;

	UploadThread(FBUploader uploader) {
		this.uploader = uploader;
	}

	/**
	 * A retryable failure stores the message in link, sets STATUS_LOCALONLY and clears
	 * STATUS_UPLOADING and STATUS_UPLOADED, then sends 1. Otherwise only 2 is sent, since success was
	 * already saved.
	 */
	private void reportStatus(VMItem item, String message, boolean allowRetry) {
		Message msg = new Message();
		if (allowRetry) {
			item.link = message;
			item.clearFlag(VMItem.STATUS_UPLOADING);
			item.clearFlag(VMItem.STATUS_UPLOADED);
			item.setFlag(VMItem.STATUS_LOCALONLY);
			VideoDao.update(uploader, item);
			msg.what = 1;
		} else {
			msg.what = 2;
		}
		this.uploader.handler.sendMessage(msg);
	}

	public final void run() {
		// The limit check runs before the item is marked, so a network failure here surfaces later
		// as a JSON parse error and a retryable failure.
		String limitJson = FacebookApi.checkUploadLimit(this.uploader.token);
		// index is a position in the list that getAll returns, so that list's order must match the
		// one the uploader took the index from.
		VMItem job = VideoDao.getAll(this.uploader).get(this.uploader.index);
		job.clearFlag(VMItem.STATUS_LOCALONLY);
		job.clearFlag(VMItem.STATUS_UPLOADED);
		// STATUS_UPLOADING marks the job as in progress until it succeeds (STATUS_UPLOADED) or
		// fails (STATUS_LOCALONLY).
		job.setFlag(VMItem.STATUS_UPLOADING);
		VideoDao.update(uploader, job);
		try {
			JSONObject limitObject = new JSONObject(limitJson);
			int length = limitObject.getInt("length");
			int size = limitObject.getInt("size");
			// Clip length is truncated to whole seconds, so 1000 to 62500 ms gives 61 s, which is
			// rejected only if the limit is below 61.
			int video_len = (job.endMillis - job.startMillis) / 1000;
			long video_size = new File(job.compressedPath).length();
			if (length < video_len) {
				String limit_str = "Your Facebook video limit: " + length + "s";
				reportStatus(job, limit_str, true);
				this.uploader.uploadTask = null;
				return;
			} else if (size < video_size) {
				// The byte limit is shown in whole megabytes: 1073741824 gives 1024M.
				String limit_str = "Your Facebook video limit: " + size
						/ 1024 / 1024 + "M";
				reportStatus(job, limit_str, true);
				this.uploader.uploadTask = null;
				return;
			}
		} catch (Exception ex) {
			reportStatus(job, ex.getMessage(), true);
			this.uploader.uploadTask = null;
			return;
		}

		String result = FacebookApi.uploadVideo(this.uploader.token, job,
				"YOUR_FACEBOOK_APP_ID", this.uploader.title,
				this.uploader.description, this.uploader.privacy);

		if (result == null)
			result = "Unkown error, please try again later";

		JSONObject resultObject = null;
		try {
			resultObject = new JSONObject(result);
			try {
				// A reply counts as success only if it has both a numeric vid and a link; the link
				// is saved on the item before message 2 is sent.
				resultObject.getLong("vid");
				String link = resultObject.getString("link");
				job.link = link;
				job.clearFlag(VMItem.STATUS_UPLOADING);
				job.clearFlag(VMItem.STATUS_LOCALONLY);
				job.setFlag(VMItem.STATUS_UPLOADED);
				VideoDao.update(this.uploader, job);
				reportStatus(job, link, false);
			} catch (Exception e2) {
				String error_msg = null;
				try {
					// Without vid and link, the server's error_msg becomes the retry message, or,
					// if it is absent, the whole reply text does.
					error_msg = resultObject.getString("error_msg");
					reportStatus(job, error_msg, true);
				} catch (Exception ex3) {
					try {
						reportStatus(job, result, true);
					} catch (Exception ex2) {
						reportStatus(job, result == null
								|| result.trim().length() == 0 ? "Upload failed, please try later"
								: result, true);
					}
				}
			}
		} catch (Exception ex2) {
			// A reply that is not JSON, such as an exception message from uploadVideo, is kept as
			// the retry message; blank text is replaced by a generic one.
			reportStatus(job, result == null || result.trim().length() == 0 ? "Upload failed, please try later"
					: result, true);
		}
		this.uploader.uploadTask = null;
		return;
	}
}
