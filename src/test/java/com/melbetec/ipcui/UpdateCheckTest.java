/*
 * Exercises MainActivity's update check against a local HTTP server that listens on the proxy
 * port, so the app's requests for update.example are answered from files in a temporary folder.
 * Each test writes the announcement JSON and the download with serve, runs the check or a dialog
 * click through runAndJoin, and then inspects the latest AlertDialog, the progress bar, the
 * downloaded file, toasts and shared preferences. runAndJoin drains the main looper, waits for the
 * background threads started in between, and drains the looper again. Tests cover a chosen update,
 * repeated and length-less downloads, failures, remembered cancels, forced major versions, and the
 * case where nothing is shown.
 */
package com.melbetec.ipcui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.melbetec.stubs.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2: the update check on start (MainActivity.Update_App) against the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	/**
	 * Gives a fresh folder per test, so files served by one test never leak into another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private UpdateServer server;
	private File root;
	/**
	 * Its length is the expected progress maximum and file size after a download; the install
	 * tests rely on these bytes not forming a valid signed package.
	 */
	static final String APK = "placeholder apk: not signed like the app";

	@Before
	public void setUp() throws Exception {
		// Static, so it survives from test to test; only the first test sets it true, to make
		// start run the check itself.
		MyApplication.update = false;
		root = tmp.newFolder();
		new File(root, "update").mkdirs();
		server = new UpdateServer();
		// Needs the http.proxyPort system property: Integer.getInteger gives null without it, and
		// unboxing that null to int throws.
		server.start(Integer.getInteger("http.proxyPort"), root);
	}

	@After
	public void tearDown() {
		// Two tests stop the server early and leave the field null.
		if (server != null) {
			server.stop();
		}
	}

	/** Serves app.php announcing version v (and an apk that is not signed like the app). */
	static void serve(File root, String v) throws Exception {
		// The "new" text becomes the dialog message, so v="ipcui_01.1" shows "What is new in
		// ipcui_01.1"; "jab" points through the proxy to root/update/new.apk.
		Files.write(new File(root, "update/app.php").toPath(), ("{\"jab\":\"http://update.example/update/new.apk\",\"v\":\""
				+ v + "\",\"new\":\"What is new in " + v + "\"}").getBytes());
		Files.write(new File(root, "update/new.apk").toPath(), APK.getBytes());
	}

	/** Runs the action and idles (dialog buttons act from the looper), waits for the (non-daemon) threads started, idles again. */
	static void runAndJoin(Runnable action) throws InterruptedException {
		// Snapshot of the live threads, so only threads started by the action are joined.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		action.run();
		// The first idle runs posted work such as click handlers, which may start the download
		// threads.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Daemon threads are skipped, and each join is capped at 10 seconds so a hung download
			// cannot block the test for good.
			if (!before.contains(t) && !t.isDaemon()) {
				t.join(10000);
			}
		}
		// The second idle runs what the threads posted back, such as progress updates and the
		// install dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		// Robolectric resets shown dialogs between tests, so this is null when none was shown in
		// the current test.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static CharSequence title(AlertDialog d) {
		return shadowOf(d).getTitle();
	}

	@Test
	public void startAsksThenDownloadsAndRefusesUnsignedApk() throws Exception {
		serve(root, "ipcui_01.1");
		MyApplication.update = true;
		// One-element array so the lambda can assign the activity.
		MainActivity[] main = new MainActivity[1];
		// Start runs inside runAndJoin because, with the flag set, setup itself starts the check
		// thread.
		runAndJoin(() -> main[0] = Robolectric.buildActivity(MainActivity.class).setup().get());
		assertFalse(MyApplication.update);
		AlertDialog ask = dialog();
		assertTrue(ask.isShowing());
		assertEquals(main[0].getString(R.string.whether_update), title(ask));
		assertEquals("What is new in ipcui_01.1", shadowOf(ask).getMessage());

		runAndJoin(() -> ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		// Max and progress both equal the full length, so the whole body was counted.
		assertEquals(APK.length(), main[0].pBar.getMax());
		assertEquals(APK.length(), main[0].pBar.getProgress());
		assertFalse(main[0].pBar.isShowing());
		AlertDialog install = dialog();
		assertEquals(main[0].getString(R.string.down_install), shadowOf(install).getMessage());
		File apk = new File(Environment.getExternalStorageDirectory(), "QQZM/familyab.apk");
		assertEquals(APK.length(), apk.length());

		// The bytes are not an installable package: no installer activity starts and the file is
		// deleted.
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main[0]).getNextStartedActivity());
		assertFalse(apk.exists());

		// asked again later, a second download of many chunks also runs to its end and asks once
		Files.write(new File(root, "update/new.apk").toPath(), new byte[300000]);
		runAndJoin(main[0]::Update_App);
		runAndJoin(() -> dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertFalse(main[0].pBar.isShowing());
		assertEquals(300000, main[0].pBar.getProgress());
		assertEquals(main[0].getString(R.string.down_install), shadowOf(dialog()).getMessage());
		assertNotSame(install, dialog());
		// Install questions from both downloads: 2 is expected, and a higher count would mean the
		// question was shown more than once for one download.
		long asked = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& main[0].getString(R.string.down_install).equals(shadowOf((AlertDialog) d).getMessage())).count();
		assertEquals(2, asked);
	}

	/** A download sent without a length still ends in the install question; one that fails closes its dialog. */
	@Test
	public void downloadWithoutLengthOrFailing() throws Exception {
		server.stop();
		server = null;
		HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("http.proxyPort")), 0);
		chunked.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(new File(root, exchange.getRequestURI().getPath()).toPath());
			// A length of 0 makes HttpServer send a chunked body with no Content-Length, so the
			// app cannot know the size in advance.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		chunked.start();
		try {
			serve(root, "ipcui_01.1");
			Files.write(new File(root, "update/new.apk").toPath(), new byte[30000]);
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			runAndJoin(main::Update_App);
			runAndJoin(() -> dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
			assertFalse(main.pBar.isShowing());
			assertEquals(main.getString(R.string.down_install), shadowOf(dialog()).getMessage());
			assertEquals(30000, new File(Environment.getExternalStorageDirectory(), "QQZM/familyab.apk").length());
		} finally {
			// Freed in finally so the port can be bound again below even if an assertion fails.
			chunked.stop(0);
		}
		server = new UpdateServer();
		server.start(Integer.getInteger("http.proxyPort"), root);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// app.php remains, but the apk is gone, so the download gets a 404.
		new File(root, "update/new.apk").delete();
		runAndJoin(main::Update_App);
		runAndJoin(() -> dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertFalse(main.pBar.isShowing());
		assertEquals(main.getString(R.string.lianjiefail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelRemembersMinorVersionButMajorForces() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		serve(root, "ipcui_01.1");
		runAndJoin(main::Update_App);
		AlertDialog ask = dialog();
		// Cancelling a minor update stores its version under "version" in the "Version"
		// preferences.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertEquals("ipcui_01.1", main.getSharedPreferences("Version", Context.MODE_PRIVATE).getString("version", null));
		runAndJoin(main::Update_App);
		// The same version again shows no new dialog, so the latest one is still the cancelled
		// one.
		assertEquals(ask, dialog());

		// Only a different version clears the remembered cancel.
		serve(root, "ipcui_01.2");
		runAndJoin(main::Update_App);
		assertEquals(main.getString(R.string.whether_update), title(dialog()));
		dialog().dismiss();

		// A major version bump forces the update: the dialog cannot be cancelled and its positive
		// button is hidden.
		serve(root, "ipcui_02.0");
		runAndJoin(main::Update_App);
		AlertDialog must = dialog();
		assertTrue(must.isShowing());
		assertEquals(main.getString(R.string.must_update), title(must));
		assertFalse(shadowOf(must).isCancelable());
		assertEquals(View.GONE, must.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void sameVersionOrNoServerShowsNothing() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		serve(root, "ipcui_01.0");
		// An announcement of ipcui_01.0 leads to no dialog.
		runAndJoin(main::Update_App);
		assertNull(dialog());

		// With nothing listening, the check must fail quietly, without showing a dialog or
		// finishing the activity.
		server.stop();
		server = null;
		runAndJoin(main::Update_App);
		assertNull(dialog());
		assertFalse(main.isFinishing());
	}
}
