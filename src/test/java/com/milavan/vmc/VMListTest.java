/*
 * Tests VMList on its own: how rows read, the redraw after a VideoDao write, the licence dialog at
 * launch, copying to the SD card, and the rule that upload and copy need a compressed row.
 */
package com.milavan.vmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class VMListTest extends AppTest {

	@Test
	public void rowsShowEachItemAndRefreshAfterAWrite() throws Exception {
		// 5000 to 20500 ms is 15.5 s, shown as "15 sec", so the length is cut down rather than
		// rounded.
		VMItem item = insert("/sdcard/a.mp4", 0, 5000, 20500);
		VMList list = launch();
		// Lets the redraw posted by onResume run before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getListView().getChildCount());
		assertTrue(texts(list.getListView().getChildAt(0)), texts(list.getListView().getChildAt(0)).startsWith("In queue|15 sec|"));

		// 1,600,000 bytes shows as 1.6 MB, so one MB here is 1,000,000 bytes.
		Files.write(new File(item.compressedPath).toPath(), new byte[1600000]);
		item = VideoDao.getAll(list).get(0);
		item.setFlag(VMItem.STATUS_COMPRESSED);
		// update notifies the list, and the idle then runs the redraw that isReady posted.
		VideoDao.update(list, item);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(list.getListView().getChildAt(0)), texts(list.getListView().getChildAt(0)).startsWith("Compressed|15 sec, 1.6 MB|"));
	}

	@Test
	public void licenceRefusalShowsDialogZeroAtStart() {
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Not licensed", shadowOf(dialog).getTitle());
		assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void copyPutsTheChosenCompressedVideoOnTheSdCard() throws Exception {
		VMItem item = insert("/sdcard/a.mp4", 1, 0, 3000);
		byte[] data = "compressed video".getBytes();
		Files.write(new File(item.compressedPath).toPath(), data);
		VMList list = launch();
		shadowOf(list.getListView()).performItemClick(0);
		shadowOf(list).clickMenuItem(3);

		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("Copied video to /sdcard/compressed/"));
		// substring(16) drops "Copied video to ", which is 16 characters, leaving the copy's path.
		assertArrayEquals(data, Files.readAllBytes(new File(toast.substring(16)).toPath()));
	}

	@Test
	public void uploadAndCopyNeedACompressedRow() {
		insert("/sdcard/a.mp4", 0, 0, 3000);
		VMList list = launch();
		// No row has been chosen yet, so copy shows dialog 1.
		shadowOf(list).clickMenuItem(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose a compressed video first.", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		// Even with a row chosen, an uncompressed row shows the same dialog again and no Facebook
		// session is made.
		shadowOf(list.getListView()).performItemClick(0);
		shadowOf(list).clickMenuItem(2);
		assertTrue(dialog.isShowing());
		assertEquals(null, list.facebookSession);
	}
}
