/*
 * Robolectric tests for the About tab. setUp clears MyApplication.update, starts the UpdateServer
 * stub on a temporary root, builds MainActivity, clicks the About tab and drains the main looper
 * so the fragment is attached before it is looked up. The helpers open a row's screen from the
 * exact intent started, read the push switch once its list is laid out, and run a version check
 * while checking its dialog lifecycle. tearDown stops the server and resumes push.
 */
package com.melbetec.ipcui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.melbetec.stubs.UpdateServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J20: the About tab's rows: usage, about, push switch, manual version check. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/**
	 * The folder and its files are removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private UpdateServer server;
	private File root;
	private MainActivity main;
	private AboFragment abo;

	@Before
	public void setUp() throws Exception {
		// Reset because the field is static and would otherwise leak from an earlier test.
		MyApplication.update = false;
		root = tmp.newFolder();
		new File(root, "update").mkdirs();
		server = new UpdateServer();
		// The stub listens on the port given by the http.proxyPort system property.
		server.start(Integer.getInteger("http.proxyPort"), root);
		// setup runs create, start and resume.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.about_click).performClick();
		// Runs the posted fragment transaction so findFragmentById finds the fragment.
		shadowOf(Looper.getMainLooper()).idle();
		abo = (AboFragment) main.getSupportFragmentManager().findFragmentById(R.id.mult);
	}

	@After
	public void tearDown() {
		server.stop();
		// Push is resumed after every test, so a stop from the switch test does not carry over.
		JPushInterface.resumePush(null);
	}

	/** Clicks the list's row and builds the screen it starts. */
	private <T extends Activity> ActivityController<T> open(ListView list, Class<T> screen) {
		// getNextStartedActivity consumes the intent, so each open checks only the screen its own
		// click started.
		shadowOf(list).performItemClick(0);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// Building from the started intent passes along its extras.
		return Robolectric.buildActivity(screen, started).setup();
	}

	@Test
	public void usageAndAboutCloseByTheirButtons() {
		Activity usage = open(abo.lv1, abo_abo1.class).get();
		usage.findViewById(R.id.abo_abo1).performClick();
		assertTrue(usage.isFinishing());
		Activity about = open(abo.lv2, abo_abo.class).get();
		about.findViewById(R.id.abo_abo).performClick();
		assertTrue(about.isFinishing());
	}

	private CheckBox pushSwitch(Activity setAlarm) {
		ListView list = setAlarm.findViewById(R.id.set_alarm);
		// Draining the looper lets the list create its rows; before that getChildAt(0) has
		// nothing.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(0).findViewById(R.id.switch1);
	}

	@Test
	public void pushSwitchStopsAndResumesAndKeepsState() {
		Activity first = open(abo.lv3, Set_Alarm.class).get();
		CheckBox sw = pushSwitch(first);
		// the label names what ticking does
		assertEquals("Stop push messages", ((TextView) first.findViewById(R.id.switch_tv)).getText().toString());
		// The switch starts unticked while push is running.
		assertFalse(sw.isChecked());
		assertFalse(JPushInterface.isPushStopped(first));
		sw.performClick();
		assertTrue(JPushInterface.isPushStopped(first));
		first.findViewById(R.id.set_alarm_return).performClick();
		assertTrue(first.isFinishing());

		Activity second = open(abo.lv3, Set_Alarm.class).get();
		sw = pushSwitch(second);
		// A fresh screen shows ticked, so the state is kept beyond the first activity.
		assertTrue(sw.isChecked());
		assertTrue(JPushInterface.isPushStopped(second));
		sw.performClick();
		assertFalse(JPushInterface.isPushStopped(second));
		second.finish();
		// After the untick, a third screen shows unticked again.
		assertFalse(pushSwitch(open(abo.lv3, Set_Alarm.class).get()).isChecked());
	}

	/** Clicks the version row: a fresh checking dialog is shown, then closed for the result. */
	private AlertDialog check(String v) throws Exception {
		// The version is served before the click, so the check reads it.
		UpdateCheckTest.serve(root, v);
		ProgressDialog before = main.check_dialog;
		UpdateCheckTest.runAndJoin(() -> shadowOf(abo.lv4).performItemClick(0));
		// Each click makes a new checking dialog rather than reusing the old one.
		assertNotSame(before, main.check_dialog);
		assertTrue(ShadowDialog.getShownDialogs().contains(main.check_dialog));
		assertEquals(main.getString(R.string.checking_version), shadowOf(main.check_dialog).getMessage());
		// Already dismissed, so the check has finished by the time runAndJoin returns.
		assertFalse(main.check_dialog.isShowing());
		AlertDialog result = UpdateCheckTest.dialog();
		assertTrue(result.isShowing());
		return result;
	}

	@Test
	public void versionRowChecksThenTellsTheResult() throws Exception {
		// By these assertions, ipcui_01.0 gives no new version, ipcui_01.1 an optional update and
		// ipcui_02.1 a forced one.
		assertEquals(main.getString(R.string.no_new_version), UpdateCheckTest.title(check("ipcui_01.0")));
		AlertDialog ask = check("ipcui_01.1");
		assertEquals(main.getString(R.string.whether_update), UpdateCheckTest.title(ask));
		assertEquals("What is new in ipcui_01.1", shadowOf(ask).getMessage());
		UpdateCheckTest.runAndJoin(() -> ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		// Accepting downloads the served APK to QQZM/familyab.apk with exactly its length.
		assertEquals(UpdateCheckTest.APK.length(),
				new File(Environment.getExternalStorageDirectory(), "QQZM/familyab.apk").length());
		AlertDialog must = check("ipcui_02.1");
		assertEquals(main.getString(R.string.must_update), UpdateCheckTest.title(must));
		// The forced-update dialog cannot be dismissed by cancelling.
		assertFalse(shadowOf(must).isCancelable());
	}
}
