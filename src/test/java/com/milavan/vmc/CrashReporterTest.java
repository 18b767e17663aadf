/*
 * Checks crash reporting from outside. CrashingApp runs in a child JVM with this test's class
 * path, and a CrashReceiver in this JVM collects what the child posts. The test asserts the
 * child's exit status and the report's s and d fields.
 */
package com.milavan.vmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import standin.CrashReceiver;

public class CrashReporterTest {

	@Test
	public void uncaughtExceptionIsPostedThenTheProcessEnds() throws Exception {
		CrashReceiver receiver = new CrashReceiver();
		Process app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Drobolectric.usePreinstrumentedJars=false",
				"-Dvmc.crash_url=" + receiver.url(), "org.junit.runner.JUnitCore", CrashingApp.class.getName())
				.inheritIO().start();
		// waitFor blocks until the child has ended, so the receiver is stopped only after any post
		// could have arrived.
		assertEquals(10, app.waitFor());
		receiver.stop();

		Map<String, String> report = receiver.reports.get(0);
		assertTrue(report.get("s"), report.get("s").matches("VMC v1 - \\d+ \\w+ \\d{4} [\\d:]+ GMT"));
		assertTrue(report.get("d"), report.get("d").startsWith("OS[15]\r\nDeviceInfo["));
		assertTrue(report.get("d").contains("java.lang.IllegalStateException: compressor state lost\n\tat "));
	}
}
