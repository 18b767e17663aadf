/*
 * Tests the path from choosing a clip to a queued row. VideoMessage lists device videos from a
 * MediaStoreProvider registered under the media authority and handles the camera result.
 * VideoEditor sets trim points with drag handles, plays the selection and sends it. The editor's
 * duration comes from the MediaPlayer passed to its prepared listener, so edit calls that listener
 * directly instead of decoding the clip.
 */
package com.milavan.vmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.MediaStoreProvider;

public class PickTrimTest extends AppTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the editor on a clip and has the player report the given duration, as the device would. */
	private static VideoEditor edit(File clip, final int durationMs) {
		// The clip's file path goes in as the intent's data, matching the intent that choosing a
		// video starts in the first test.
		VideoEditor editor = Robolectric.buildActivity(VideoEditor.class,
				new Intent(RuntimeEnvironment.getApplication(), VideoEditor.class).setData(Uri.parse(clip.getPath())))
				.setup().get();
		// Robolectric's VideoView never prepares by itself, so the editor's listener is called by
		// hand with a MediaPlayer whose getDuration returns the wanted value. The length of the
		// clip on disk plays no part.
		shadowOf(editor.videoView).getOnPreparedListener().onPrepared(new MediaPlayer() {
			@Override
			public int getDuration() {
				return durationMs;
			}
		});
		// Runs anything the listener posted, so the labels are set when this returns.
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	private static void drag(android.view.View handle, float x) {
		long now = SystemClock.uptimeMillis();
		// DOWN at x 0, MOVE to x, UP at x make a drag of x pixels; a negative x drags to the left.
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 0, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 0, 0));
	}

	@Test
	public void newVideoListsTheDeviceVideosAndChoosesOne() throws Exception {
		MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		File first = video("first.mp4", 2), second = video("second.mp4", 3);
		store.add(first);
		store.add(second);
		VMList list = launch();
		shadowOf(list).clickMenuItem(1);
		VideoMessage message = Robolectric.buildActivity(VideoMessage.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Gallery gallery = message.findViewById(R.id.videolist_gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		// The position text counts from 1.
		assertEquals("1 of 2", text(message, R.id.vm_txt_fromexisting));
		// Size reads 0.xx MB for these small clips. The Taken line uses the file's lastModified
		// with the device's date settings, so the expected text is built with the same flags
		// rather than written out. (?s) lets the dots match newlines, and \Q...\E quotes the date.
		assertTrue(text(message, R.id.video_info_text), text(message, R.id.video_info_text).matches(
				"(?s)Size: 0\\.\\d\\d MB\nTaken: \\Q" + DateUtils.formatDateTime(message, first.lastModified(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL)
						+ "\\E\nName: first\\.mp4"));

		// Choosing with the first gallery item selected opens VideoEditor on that item's file
		// path.
		message.findViewById(R.id.btn_confirmvideo).performClick();
		Intent chosen = shadowOf(message).getNextStartedActivity();
		assertEquals(VideoEditor.class.getName(), chosen.getComponent().getClassName());
		assertEquals(first.getPath(), chosen.getData().getPath());

		// Context item 2 deletes the selected video from both the gallery and the media store, as
		// the count and the query show.
		message.onContextItemSelected(new RoboMenuItem(2));
		assertEquals(1, gallery.getAdapter().getCount());
		Cursor left = message.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(1, left.getCount());
		left.close();
		assertEquals("1 of 1", text(message, R.id.vm_txt_fromexisting));

		// With no video left, choose does nothing.
		message.onContextItemSelected(new RoboMenuItem(2));
		message.findViewById(R.id.btn_confirmvideo).performClick();
		// Null means nothing new was started, because the earlier intent was already taken by
		// getNextStartedActivity.
		assertNull(shadowOf(message).getNextStartedActivity());
	}

	@Test
	public void cameraResultOpensTheEditorOnTheRecordedFile() throws Exception {
		MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		store.add(video("first.mp4", 2));
		store.add(video("second.mp4", 3));
		VideoMessage message = Robolectric.buildActivity(VideoMessage.class).setup().get();
		message.findViewById(R.id.btn_newvideo).performClick();
		Intent capture = shadowOf(message).getNextStartedActivity();
		// The New video button starts the camera with the video capture action.
		assertEquals("android.media.action.VIDEO_CAPTURE", capture.getAction());

		// The camera result carries the store URI with id 2, the second video added, and the
		// editor is expected to open on that video's file path.
		shadowOf(message).receiveResult(capture, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/2")));
		// video() returns the existing file here, so the paths compare equal.
		assertEquals(video("second.mp4", 3).getPath(), shadowOf(message).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void trimmedSelectionIsQueuedAndCompressionStarts() throws Exception {
		// The reported 20000 ms is what counts, not the 2 s length of the file.
		VideoEditor editor = edit(video("first.mp4", 2), 20000);
		assertEquals("Length: 20.00 s", text(editor, R.id.txt_duration));
		// The bar's width covers the whole duration, so a quarter of the width is a quarter of 20
		// s.
		int width = editor.widthBar.getWidth();
		// Dragging the start handle right by width/4 gives 20000 * 1/4 = 5000 ms.
		drag(editor.startHandle, width / 4f);
		// Dragging the end handle left by width/4 from the end gives 20000 - 5000 = 15000 ms.
		drag(editor.endHandle, -width / 4f);
		assertEquals("Start: 5.00 s", text(editor, R.id.txt_start));
		assertEquals("End: 15.00 s", text(editor, R.id.txt_end));
		editor.findViewById(R.id.btn_playvideo).performClick();
		assertTrue(editor.videoView.isPlaying());
		// Play seeks to the start point, so the position is 5000 rather than 0.
		assertEquals(5000, editor.videoView.getCurrentPosition());
		editor.findViewById(R.id.btn_pausevideo).performClick();
		assertFalse(editor.videoView.isPlaying());

		// Send queues the row, starts VMService and finishes with RESULT_OK.
		editor.findViewById(R.id.btn_sendvideo).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals(VMService.class.getName(), shadowOf(editor).getNextStartedService().getComponent().getClassName());
		VMItem item = VideoDao.getAll(editor).get(0);
		assertEquals("Video", item.tag);
		assertEquals(5000, item.startMillis);
		assertEquals(15000, item.endMillis);
		assertTrue(item.outputPath, item.outputPath.matches("/sdcard/\\.vm/\\d+tmp\\.mp4"));
		assertTrue(item.compressedPath.matches("/sdcard/\\.vm/\\d+\\.mp4"));
	}

	@Test
	public void sendAcceptsOnlyOneTo180Seconds() throws Exception {
		// 200000 ms is over the 180 s limit, so send shows a toast and the editor stays open.
		VideoEditor editor = edit(video("first.mp4", 2), 200000);
		editor.findViewById(R.id.btn_sendvideo).performClick();
		assertEquals("Video length limitation is 180 sec", ShadowToast.getTextOfLatestToast());

		assertFalse(editor.isFinishing());

		// 900 ms is under 1 s. Neither refusal adds a row, as the count of 0 shows.
		editor = edit(video("first.mp4", 2), 900);
		editor.findViewById(R.id.btn_sendvideo).performClick();
		assertEquals("Video duration should bigger than 1 sec", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertEquals(0, VideoDao.getAll(editor).size());
	}

	@Test
	public void longVideoTrimTimesKeepTheirLength() throws Exception {
		VideoEditor editor = edit(video("first.mp4", 2), 7200000);
		// 7200000 ms is two hours, and the End label still shows every digit as 7200.00 s.
		assertEquals("End: 7200.00 s", text(editor, R.id.txt_end));
	}
}
