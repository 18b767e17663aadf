/*
 * End-to-end compression tests: rows are inserted as queued, the real VMService is started through
 * Robolectric, and the results are checked in VideoDao, on disk and in the list. They depend on
 * ffmpeg-made clips and on the app's background threads, so every wait goes through waitFor.
 */
package com.milavan.vmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class CompressTest extends AppTest {

	private static VMService startService() {
		ServiceController<VMService> service = Robolectric.buildService(VMService.class,
				new Intent(RuntimeEnvironment.getApplication(), VMService.class));
		// Uses start id 1. handleCommand runs only when the main looper handles the posted
		// message, which happens during waitFor's idling.
		return service.create().startCommand(0, 1).get();
	}

	private static VMItem stored(VMItem item) {
		// Looks the row up again by compressedPath, which each insert makes distinct, to read its
		// stored state now. Returns null if the row is gone.
		for (VMItem row : VideoDao.getAll(RuntimeEnvironment.getApplication()))
			if (row.compressedPath.equals(item.compressedPath))
				return row;
		return null;
	}

	@Test
	public void serviceCompressesEachPendingItemThenStops() throws Exception {
		File source = video("source.mp4", 8);
		// Trims 1 to 7 s and 0 to 3 s of the 8 s clip, so two jobs of different lengths run in
		// turn.
		VMItem first = insert(source.getPath(), 0, 1000, 7000);
		VMItem second = insert(source.getPath(), 0, 0, 3000);
		VMService service = startService();
		waitFor(() -> shadowOf(service).isStoppedBySelf());

		for (VMItem item : new VMItem[] { first, second }) {
			VMItem row = stored(item);
			// << binds tighter than |, so this is (1 << STATUS_COMPRESSED) | (1 << STATUS_INQUE);
			// the in-queue bit stays set after compression.
			assertEquals(1 << VMItem.STATUS_COMPRESSED | 1 << VMItem.STATUS_INQUE, row.status);
			assertTrue(new File(row.thumbnailPath).length() > 0);
			assertTrue(new File(row.compressedPath).length() > 0);
			assertTrue(new File(row.compressedPath).length() < source.length() / 2);
			// The temporary output file is gone once the compressed file exists.
			assertFalse(new File(row.outputPath).exists());
		}
	}

	@Test
	public void unreadableInputEndsAsAnErrorRow() throws Exception {
		File bad = new File("target/videos/bad.mp4");
		bad.getParentFile().mkdirs();
		// Text bytes under an .mp4 name, so the content is what makes the input fail.
		Files.write(bad.toPath(), "not a video".getBytes());
		VMItem item = insert(bad.getAbsolutePath(), 0, 0, 3000);
		startService();
		// Waits on the stored row, since the failure shows only through its status flag.
		waitFor(() -> stored(item).hasFlag(VMItem.STATUS_ERROR));

		VMList list = launch();
		// The row keeps its "In queue" label, while its second text carries the error message.
		assertTrue(row(list, 0), row(list, 0).startsWith("In queue|Video format not supported|"));
	}

	@Test
	public void deletingTheRowBeingCompressedCancelsIt() throws Exception {
		VMItem item = insert(video("source.mp4", 8).getPath(), 0, 0, 8000);
		VMList list = launch();
		startService();
		// The thumbnail is taken just before vm starts.
		waitFor(() -> new File(item.thumbnailPath).exists());
		// Matching "Compressing N%" proves the job is running at this point; "8 sec" is the 0 to
		// 8000 ms trim.
		assertTrue(row(list, 0), row(list, 0).matches("Compressing \\d+%\\|8 sec\\|.*"));
		shadowOf(list.getListView()).performItemClick(0);
		// Menu item 4 is delete, and it must cancel the running job, so the generator is not busy
		// right afterwards.
		shadowOf(list).clickMenuItem(4);

		assertFalse(VMGenerator.getInstance().isBusy());
		assertEquals(0, VideoDao.getAll(list).size());
		assertEquals(0, list.getListView().getAdapter().getCount());
	}
}
