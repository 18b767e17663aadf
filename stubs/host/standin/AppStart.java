// The host's part of starting the app on this machine, with Robolectric standing in for the Android
// device: external storage mounted, /sdcard present, the media store stand-in (holding the videos in
// /sdcard/DCIM, if any), and the app's URL settings pointed at the Facebook and crash-report stand-in
// servers, which it starts. It then launches the launcher activity that the manifest names, lets the
// main looper run the app's own work and prints what the screen shows.
// Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File("/sdcard").mkdirs();
		MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		File[] videos = new File("/sdcard/DCIM").listFiles();
		for (int i = 0; videos != null && i < videos.length; i++) {
			store.add(videos[i]);
		}
		new FacebookServer(600, 1L << 30, new File("target/facebook")).use();
		System.setProperty("vmc.crash_url", new CrashReceiver().url());

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + screen.getTitle());
		ListView list = screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("row " + i + ": " + texts(list.getAdapter().getView(i, null, list)));
		}
		if (list.getEmptyView() != null && list.getEmptyView().getVisibility() == View.VISIBLE) {
			System.out.println(texts(list.getEmptyView()));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog in front: " + shadowOf(dialog).getTitle() + " - "
					+ shadowOf(dialog).getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
		}
	}

	private static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = texts(((ViewGroup) view).getChildAt(i));
			if (text.length() > 0)
				sb.append(sb.length() > 0 ? " | " : "").append(text);
		}
		return sb.toString();
	}
}
