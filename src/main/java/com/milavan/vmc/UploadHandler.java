/*
 * Turns the upload worker's result into a status-bar notification, then stops the uploader
 * service. Code 1 reports a failure and opens the video list when tapped. Code 2 reports success
 * and opens the uploaded item's stored link. Any other code does nothing, and the service keeps
 * running.
 */
package com.milavan.vmc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

final class UploadHandler extends Handler
{
  private FBUploader uploader = null;

  UploadHandler(FBUploader ctx){

	super();
	uploader = ctx;
  }

  @Override
  public final void handleMessage(Message msg){

	super.handleMessage(msg);
	if(msg.what==1){

		Notification n = new Notification(R.drawable.icon, "Video Compressor", System.currentTimeMillis());
		NotificationManager nm = (NotificationManager)uploader.getSystemService(uploader.NOTIFICATION_SERVICE);
		Intent in = new Intent(uploader, VMList.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_ONE_SHOT lets this pending intent fire only once, and FLAG_AUTO_CANCEL below
		// removes the notification once it is tapped.
		PendingIntent pi = PendingIntent.getActivity(uploader.getApplicationContext(), 0, in, PendingIntent.FLAG_ONE_SHOT);
		n.setLatestEventInfo(uploader, 
				"Upload video to Facebook",
				"Failed to upload, click to see more details.", pi);
		n.defaults |= Notification.DEFAULT_LIGHTS;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.defaults |= Notification.DEFAULT_SOUND;
		// Both outcomes post under id 1, so a newer result replaces the earlier notification
		// instead of adding a second one.
		nm.notify(1, n);

		uploader.uploadTask = null;
		uploader.stopSelf();
	}
	else if(msg.what==2){

		Notification n = new Notification(R.drawable.icon, "Video Compressor", System.currentTimeMillis());
		NotificationManager nm = (NotificationManager)uploader.getSystemService(uploader.NOTIFICATION_SERVICE);
		ArrayList<VMItem> videolist = VideoDao.getAll(uploader);
		// uploader.index must still point at the uploaded item in the list VideoDao returns now.
		// That item's link is parsed as the URI to open.
		VMItem item = videolist.get(uploader.index);
		Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link));
		PendingIntent pi = PendingIntent.getActivity(uploader.getApplicationContext(), 0, in, PendingIntent.FLAG_CANCEL_CURRENT);
		n.setLatestEventInfo(uploader, 
				"Upload video to Facebook",
				"Finished to upload, click to see it on Facebook.", pi);
		n.defaults |= Notification.DEFAULT_LIGHTS;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.defaults |= Notification.DEFAULT_SOUND;
		nm.notify(1, n);

		uploader.uploadTask = null;
		uploader.stopSelf();
	}
  }
}
