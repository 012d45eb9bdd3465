/*
 * Checks that CrashHandler, once initialised, writes an uncaught exception into the app's files
 * directory and then hands it to the default handler that was set before init. The recording
 * handler is installed before init so that it is the one CrashHandler finds. The original handler
 * is restored in finally so that other tests keep it.
 */
package com.melbetec.ipcui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void uncaughtExceptionIsRecordedThenHandedOn() throws Exception {
		Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		try {
			Context context = RuntimeEnvironment.getApplication();
			CrashHandler.getInstance().init(context);
			RuntimeException crash = new IllegalStateException("camera list broke");
			// The exception goes to whatever handler init left as the default, without really
			// being thrown.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

			assertSame(crash, handedOn[0]);
			StringBuilder recorded = new StringBuilder();
			for (File f : context.getFilesDir().listFiles()) {
				recorded.append(new String(Files.readAllBytes(f.toPath())));
			}
			assertTrue(recorded.toString().contains("camera list broke"));
			// The record holds the stack trace, whose frames name this test class.
			assertTrue(recorded.toString().contains("CrashHandlerTest"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
