/*
 * Launches VMList, then lets one thread die of an uncaught IllegalStateException whose message
 * CrashReporterTest looks for in the report.
 */
package com.milavan.vmc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Run by CrashReporterTest in a JVM of its own, since CrashReporter ends the process: the app
 * starts, then a thread of it dies of an uncaught exception.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashingApp {

	@Test
	public void crash() throws Exception {
		Robolectric.buildActivity(VMList.class).setup();
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("compressor state lost");
		});
		thread.start();
		thread.join();
		// Keeps the test from returning, so the process does not end through JUnitCore's normal
		// exit; its end must come from the crash handling within these 60 s.
		Thread.sleep(60000);
	}
}
