/*
 * Upload tests against a local FacebookServer. Each test inserts a compressed 3 s row, writes data
 * as its compressed file and launches the list. The first test drives the full path through the
 * menu, FBUploadDlg and FBUploader. The others start FBUploader directly with a fixed intent and
 * check how refusals and server errors end up on the row and in the notification.
 */
package com.milavan.vmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.FacebookServer;

public class UploadTest extends AppTest {
	private FacebookServer server;
	/**
	 * 2,600,000 bytes is under the 1L << 30 size limit used by most tests, but over the 2L << 20 =
	 * 2,097,152 byte limit in videoOverTheLimitsIsRefused.
	 */
	private final byte[] data = new byte[2600000];

	@After
	public void stopServer() {
		// Runs after each test. videoOverTheLimitsIsRefused also stops the first of its two
		// servers itself before starting the second.
		server.stop();
	}

	/** A new compressed 3 s row, the list's first. */
	private VMList listWithCompressedRow(int lengthLimit, long sizeLimit) throws Exception {
		// lengthLimit and sizeLimit decide refusals, and a fresh temp directory holds what the
		// server receives.
		server = new FacebookServer(lengthLimit, sizeLimit, Files.createTempDirectory("facebook").toFile());
		server.use();
		// Makes data not all zeros, so the byte comparison after upload means something.
		data[7] = 42;
		// Status 1 and 0 to 3000 ms give the compressed 3 s row, written at the compressedPath
		// that insert chose.
		Files.write(new File(insert("/sdcard/a.mp4", 1, 0, 3000).compressedPath).toPath(), data);
		return launch();
	}

	private static FBUploader upload(Intent intent) throws InterruptedException {
		FBUploader uploader = Robolectric.buildService(FBUploader.class, intent).create().startCommand(0, 1).get();
		// Waits for the service to stop itself, which follows the handling of the outcome.
		waitFor(() -> shadowOf(uploader).isStoppedBySelf());
		return uploader;
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 1 is the notification that success and failure both end with in these tests.
		return shadowOf(manager).getNotification(1);
	}

	@Test
	public void chosenRowIsUploadedFromTheListMenu() throws Exception {
		VMList list = listWithCompressedRow(600, 1L << 30);
		// Row 0 is chosen before item 2, Upload to Facebook.
		shadowOf(list.getListView()).performItemClick(0);
		shadowOf(list).clickMenuItem(2);
		// The next started activity is the upload form, built here from the intent it was started
		// with.
		FBUploadDlg dialog = Robolectric.buildActivity(FBUploadDlg.class, shadowOf(list).getNextStartedActivity())
				.setup().get();
		((EditText) dialog.findViewById(R.id.fb_title)).setText("My clip");
		dialog.findViewById(R.id.btn_upload).performClick();
		assertTrue(dialog.isFinishing());
		// Robolectric only records the service intent that the form sent, so it is started here.
		upload(shadowOf(dialog).getNextStartedService());

		// uploaded(1) is the file the server received for the first upload, and its bytes must
		// equal data exactly.
		assertArrayEquals(data, Files.readAllBytes(server.uploaded(1).toPath()));
		assertEquals("My clip", server.lastFields.get("title"));
		// The privacy field holds its value in quotes, and the regex keeps the word inside them.
		// EVERYONE is what the untouched spinner sends.
		assertEquals("EVERYONE", server.lastFields.get("privacy").replaceAll(".*\"(\\w+)\".*", "$1"));
		// The row text gives the status, then the upload result after the semicolon.
		assertTrue(row(list, 0), row(list, 0).startsWith("Compressed; Uploaded to Facebook|"));
		assertEquals("Finished to upload, click to see it on Facebook.",
				shadowOf(notification()).getContentText());
	}

	private Intent uploadIntent(String token) {
		// Index 0 is the only row.
		return new Intent(RuntimeEnvironment.getApplication(), FBUploader.class).putExtra("index", 0)
				.putExtra("token", token).putExtra("title", "t").putExtra("description", "d").putExtra("privacy", "SELF");
	}

	@Test
	public void videoOverTheLimitsIsRefused() throws Exception {
		VMList list = listWithCompressedRow(2, 1L << 30);
		// A lengthLimit of 2 is below the row's 3 s, so the upload is refused and the message
		// names the 2s limit.
		upload(uploadIntent("token"));
		assertTrue(row(list, 0), row(list, 0).startsWith("Compressed; Your Facebook video limit: 2s|"));
		assertEquals("Failed to upload, click to see more details.", shadowOf(notification()).getContentText());

		server.stop();
		// In the second round the 2,600,000-byte file is over the 2M size limit.
		list = listWithCompressedRow(600, 2L << 20);
		upload(uploadIntent("token"));
		assertTrue(row(list, 0), row(list, 0).startsWith("Compressed; Your Facebook video limit: 2M|"));
	}

	@Test
	public void serverErrorMessageEndsOnTheRow() throws Exception {
		VMList list = listWithCompressedRow(600, 1L << 30);
		// An empty token makes the server reply with an error whose message text ends up on the
		// row, and no upload 1 is stored.
		upload(uploadIntent(""));
		assertTrue(row(list, 0), row(list, 0).startsWith("Compressed; A session key is required for calling this method|"));
		assertFalse(server.uploaded(1).exists());
	}
}
