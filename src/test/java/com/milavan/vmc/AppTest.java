/*
 * Shared setup and helpers for the Robolectric tests. newInstall resets private statics by
 * reflection, so renaming cacheStale, listeners or instance makes every test fail at setup with
 * NoSuchFieldException. The helpers make real clips with ffmpeg, insert rows straight into
 * VideoDao, launch VMList, pump the main looper while background threads work, and flatten row
 * views into text for assertions.
 */
package com.milavan.vmc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the tests share. Each test is a new install on a device with mounted storage; VideoDao's and
 * VMGenerator's static state would otherwise outlive it, as it outlives an activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void newInstall() throws Exception {
		field(VideoDao.class, "cacheStale").set(null, true);
		((List<?>) field(VideoDao.class, "listeners").get(null)).clear();
		field(VMGenerator.class, "instance").set(null, null);
		// Set again before each test because Robolectric resets shadow state between tests.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		// setAccessible lets get and set reach fields that are declared private.
		field.setAccessible(true);
		return field;
	}

	/** A clip with sound, made with x264's defaults (B-frames, key frames 250 frames apart), under target/videos. */
	static File video(String name, int seconds) throws Exception {
		File file = new File("target/videos/" + name);
		file.getParentFile().mkdirs();
		// A clip made by an earlier run is reused whatever seconds are passed. For example,
		// video("first.mp4", 2) followed later by video("first.mp4", 3) gives the 2 s clip both
		// times, until target/videos is cleaned.
		if (!file.exists()) {
			// ffmpeg must be on the PATH, and a non-zero exit fails the test here. -t limits the
			// endless lavfi inputs to the given length. -crf 12 makes a large, high-quality
			// source, which CompressTest relies on when it expects the output to be under half the
			// source size.
			assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
					"-f", "lavfi", "-i", "sine", "-t", "" + seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-crf", "12", "-c:a", "aac",
					file.getPath()).inheritIO().start().waitFor());
		}
		return file.getAbsoluteFile();
	}

	/** Inserts a row as VideoEditor's send does, under /sdcard/.vm. */
	static VMItem insert(String sourcePath, int status, int startMillis, int endMillis) {
		VMItem item = new VMItem();
		// nanoTime only gives the three paths a shared number that differs between inserts; it is
		// not used as a time.
		long now = System.nanoTime();
		item.tag = "Video";
		item.createTime = System.currentTimeMillis();
		item.status = status;
		item.sourcePath = sourcePath;
		item.outputPath = "/sdcard/.vm/" + now + "tmp.mp4";
		item.compressedPath = "/sdcard/.vm/" + now + ".mp4";
		item.thumbnailPath = "/sdcard/.vm/" + now + ".jpg";
		item.startMillis = startMillis;
		item.endMillis = endMillis;
		// The folder must exist before tests write files into it, such as the compressed file in
		// UploadTest. /sdcard here is a path on the machine running the tests.
		new File("/sdcard/.vm").mkdirs();
		VideoDao.insert(org.robolectric.RuntimeEnvironment.getApplication(), item);
		return item;
	}

	static VMList launch() {
		// setup runs create, start and resume, so the activity is already a VideoDao listener when
		// this returns.
		return Robolectric.buildActivity(VMList.class).setup().get();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 600 rounds of 100 ms, about a minute. On timeout it returns without failing, so
		// the caller's assertions report the problem.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One last idle runs messages posted after the condition became true, such as a list
		// redraw.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of a list row as VMListAdapter draws it. */
	static String row(VMList list, int position) {
		ListView view = list.getListView();
		// getView with a null convertView builds a fresh row, so the text does not depend on what
		// is on screen.
		return texts(view.getAdapter().getView(position, null, view));
	}

	static String texts(View view) {
		// Each TextView's text ends with a bar, so a row reads like "In queue|15 sec|". Views that
		// are neither TextView nor ViewGroup add nothing.
		if (view instanceof TextView)
			return ((TextView) view).getText() + "|";
		String text = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			text += texts(((ViewGroup) view).getChildAt(i));
		return text;
	}
}
