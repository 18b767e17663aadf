/*
 * Static helpers shared by the app: a formatter for millisecond times, a hash of the app's signing
 * signature, logging that runs only in debuggable builds, and a check for mounted external
 * storage.
 */
package com.milavan.vmc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

public final class AppUtils {

	/**
	 * Truncates to hundredths and pads them to two digits, so 61234 ms gives "61.23" and 5070 ms
	 * gives "5.07".
	 */
	public static String formatSeconds(int millis) {
		int hundredths = millis / 10 % 100;
		return millis / 1000 + "." + (hundredths >= 0 && hundredths < 10 ? "0" : "") + hundredths;
	}

	public static String getSignatureHash(Context context) {
		try {
			int hashCode = context
					.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_SIGNATURES).signatures[0]
					.toCharsString().hashCode();
			if (hashCode < 0)
				hashCode = -hashCode;
			return hashCode + "";
		} catch (Exception ex) {

		}
		// Any failure while reading the signature, including an empty signature array, falls back
		// to this fixed string.
		return "2011";
	}
	
	public static void logDebug(Context context, String message) {
		if(isDebuggable(context))
			Log.v("VM", message);
	}

	public static void logError(Context context, Throwable t) {
		if(isDebuggable(context))
			t.printStackTrace();
	}

	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * True when the manifest's debuggable flag is set; logDebug and logError print nothing
	 * otherwise.
	 */
	private static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;
	}
}
