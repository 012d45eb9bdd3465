/*
 * Tests the settings screens opened from play against a camera directory made by Cameras.camera
 * and selected through the mpclient.devices system property. The screens are the Set_Another menu
 * with its Network, Osd and SetColor rows, plus Alarm_Set, Detection and wifi. Each test loads a
 * screen, checks the loaded controls, changes them and asserts the toast each change ends with,
 * then reopens the screen to see which values were kept. offline() and online() move the property
 * away from and back to the camera, so tests can check that refused changes roll back and that a
 * failed load writes nothing. Waiting is done by polling the main looper until a toast count or a
 * condition changes.
 */
package com.melbetec.ipcui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;

/** J10-J16: the camera settings screens reached from play, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
	/**
	 * play receives this ID and password through its intent extras, and Cameras.camera is given
	 * the same pair.
	 */
	private static final String ID = "SET123456";
	private File cam;
	/**
	 * Built lazily by hub() and torn down in tearDown, so a test that never touches play creates
	 * no play activity.
	 */
	private ActivityController<play> hub;

	@Before
	public void setUp() throws Exception {
		MyApplication.update = false;
		// The returned directory is the one that offline() and online() point away from and back
		// to. The sample camera's wifi file is copied into it for the wifi screen.
		cam = Cameras.camera(ID, "123456");
		Files.copy(new File("stubs/devices/ABC123456/wifi").toPath(), new File(cam, "wifi").toPath());
	}

	@After
	public void tearDown() {
		// hub is null when a test never opened play; otherwise it is driven through pause, stop
		// and destroy.
		if (hub != null)
			hub.pause().stop().destroy();
	}

	/** play for the camera, started on first use (after a test's own config lines). */
	private play hub() {
		// The lazy start lets a test append config lines before play or any screen reached from it
		// reads the file.
		if (hub == null)
			hub = Robolectric.buildActivity(play.class,
					new Intent().putExtra("ID", ID).putExtra("pwd", "123456")).setup();
		return hub.get();
	}

	/** Lines added to the camera's config file, overriding the sample's. */
	private void config(String lines) throws Exception {
		// Appends rather than rewrites, so the sample's lines stay and the new keys come after
		// them. Call it before opening the screens that should load these values.
		Files.write(new File(cam, "config").toPath(), lines.getBytes(), StandardOpenOption.APPEND);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the step, then waits (bounded) until done holds. */
	private static void until(Runnable step, BooleanSupplier done) {
		step.run();
		// Runs at most 500 rounds of a looper drain and a 10 ms sleep, about five seconds, then
		// one last drain. When done never holds, the loop simply ends and the caller's assertion
		// reports the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	/** Runs the step and returns the toast it ends with. */
	private static String toast(Runnable step) {
		// Counting toasts before the step, rather than reading the latest one, keeps an earlier
		// toast with the same text from satisfying the wait.
		int n = ShadowToast.shownToastCount();
		until(step, () -> ShadowToast.shownToastCount() > n);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Opens the screen that the button of from starts, and waits for its load toast. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Activity from, Runnable click, Class<? extends T> c, String loaded) {
		// Asserts that the started intent targets c and carries the camera ID, then builds c from
		// that intent. With loaded null no toast is awaited, which is how the settings menu is
		// opened. Otherwise the build runs inside toast, so the toast from the load is caught and
		// compared.
		click.run();
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		assertEquals(ID, i.getStringExtra("ID"));
		if (loaded == null)
			return Robolectric.buildActivity(c, i).setup().get();
		// The activity is built inside the lambda, so a one-element array carries it out; the cast
		// holds because c extends T.
		Object[] a = new Object[1];
		assertEquals(loaded, toast(() -> a[0] = Robolectric.buildActivity(c, i).setup().get()));
		return (T) a[0];
	}

	private <T extends Activity> T open(int button, Class<T> c, String loaded) {
		return open(hub(), () -> hub().findViewById(button).performClick(), c, loaded);
	}

	private <T extends Activity> T open(int button, Class<T> c) {
		// The short form expects the load_ok toast.
		return open(button, c, s(R.string.load_ok));
	}

	private static boolean on(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String click(Activity a, int id) {
		return toast(() -> a.findViewById(id).performClick());
	}

	/** Types into the latest dialog's edit field and presses its button. */
	private static void enter(int field, String value, int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Field 0 means the dialog's own set view is the EditText, as for the wifi password
		// dialog; any other id is looked up inside the dialog.
		EditText et = field == 0 ? (EditText) ((ShadowAlertDialog) shadowOf(d)).getView() : d.findViewById(field);
		et.setText(value);
		d.getButton(button).performClick();
		idle();
	}

	/** Presses a button of the latest dialog and returns the toast it ends with. */
	private static String press(int button) {
		return toast(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick());
	}

	private void offline() {
		// Appending /none moves the devices path off the camera's parent directory, after which
		// loads and writes end in the failure toasts the tests assert. online() restores the
		// parent.
		System.setProperty("mpclient.devices", cam.getPath() + "/none");
	}

	private void online() {
		System.setProperty("mpclient.devices", cam.getParent());
	}

	@Test
	public void settingsMenuOpensScreensAndRestores() {
		Set_Another menu = menu();
		row(menu, 0, Network.class, s(R.string.load_ok));
		row(menu, 2, SetColor.class, s(R.string.load_ok));
		Osd osd = row(menu, 1, Osd.class, s(R.string.load_ok));
		assertEquals(s(R.string.set_ok), toast(() -> entry(osd, R.id.osd_word, "Door")));
		// Row 3 is the restore row, which asks before acting. Its positive button turns the OSD
		// text written as Door back to the sample's Gate, and while offline the same restore
		// fails.
		row(menu, 3, null, null);
		assertEquals(s(R.string.set_ok), press(DialogInterface.BUTTON_POSITIVE));
		assertEquals("Gate", text(row(menu, 1, Osd.class, s(R.string.load_ok)), R.id.my_osd_word));
		offline();
		row(menu, 3, null, null);
		assertEquals(s(R.string.set_fail), press(DialogInterface.BUTTON_POSITIVE));
	}

	private Set_Another menu() {
		return open(R.id.playButton8, Set_Another.class, null);
	}

	/** Opens row of the settings menu (c null: the restore row, which asks). */
	private <T extends Activity> T row(Set_Another menu, int row, Class<T> c, String loaded) {
		ListView rows = menu.findViewById(R.id.setlistview);
		if (c == null) {
			// performItemClick with a null view passes row as both the position and the id.
			rows.performItemClick(null, row, row);
			return null;
		}
		return open(menu, () -> rows.performItemClick(null, row, row), c, loaded);
	}

	private static String cell(Network n, int row) {
		// Rows of network_list are maps, and IP_Address holds the value shown in each row.
		return ((Map<?, ?>) ((ListView) n.findViewById(R.id.network_list)).getAdapter().getItem(row))
				.get("IP_Address").toString();
	}

	@Test
	public void networkLoadsChecksWritesAndAsksForRestart() {
		Set_Another menu = menu();
		Network net = row(menu, 0, Network.class, s(R.string.load_ok));
		assertEquals("192.168.1.88", cell(net, 0));
		assertEquals("8.8.8.8", cell(net, 4));
		assertTrue(on(net, R.id.dhcp_switch));
		ListView rows = net.findViewById(R.id.network_list);
		// Row 0's edit dialog rejects an octet over 255 by setting wrong_format as the field error
		// and staying open. A valid value closes the dialog and updates the cell, and sure_change
		// then sends it.
		rows.performItemClick(null, 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		enter(R.id.edit_address, "300.1.1.1", DialogInterface.BUTTON_POSITIVE);
		assertTrue(d.isShowing());
		assertEquals(s(R.string.wrong_format), ((EditText) d.findViewById(R.id.edit_address)).getError());
		enter(R.id.edit_address, "192.168.1.99", DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		assertEquals("192.168.1.99", cell(net, 0));
		assertEquals(s(R.string.set_ok), click(net, R.id.sure_change));
		assertEquals(s(R.string.set_ok), click(net, R.id.dhcp_switch));
		assertFalse(on(net, R.id.dhcp_switch));
		// Returning after a change asks for a restart, and the negative button still finishes the
		// screen.
		net.findViewById(R.id.network_return).performClick();
		idle();
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s(R.string.must_restart), shadowOf(restart).getMessage().toString());
		restart.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(net.isFinishing());
		// Reopening shows the new address and DHCP off, so both writes reached the camera's
		// config.
		Network again = row(menu, 0, Network.class, s(R.string.load_ok));
		assertEquals("192.168.1.99", cell(again, 0));
		assertFalse(on(again, R.id.dhcp_switch));
		offline();
		// a refused switch puts its mode back, so Sure sends the mode that the switch shows
		assertEquals(s(R.string.set_fail), click(again, R.id.dhcp_switch));
		assertFalse(on(again, R.id.dhcp_switch));
		online();
		assertEquals(s(R.string.set_ok), click(again, R.id.sure_change));
		assertFalse(on(row(menu, 0, Network.class, s(R.string.load_ok)), R.id.dhcp_switch));
		offline();
		// A load while offline ends in load_fail instead of load_ok.
		row(menu, 0, Network.class, s(R.string.load_fail));
	}

	@Test
	public void osdSwitchesTextAndRecover() {
		// The sample loads both OSD switches on and the text Gate; each switch click and the text
		// entry are written at once and toast set_ok.
		Osd osd = row(menu(), 1, Osd.class, s(R.string.load_ok));
		assertTrue(on(osd, R.id.show_time_checkswitch));
		assertTrue(on(osd, R.id.show_word_checkswitch));
		assertEquals("Gate", text(osd, R.id.my_osd_word));
		assertEquals(s(R.string.set_ok), click(osd, R.id.show_time_checkswitch));
		assertEquals(s(R.string.set_ok), click(osd, R.id.show_word_checkswitch));
		assertEquals(s(R.string.set_ok), toast(() -> entry(osd, R.id.osd_word, "Door")));
		assertEquals("Door", text(osd, R.id.my_osd_word));
		// A fresh Osd shows the stored values, confirming that all three writes persisted.
		Osd again = row(menu(), 1, Osd.class, s(R.string.load_ok));
		assertFalse(on(again, R.id.show_time_checkswitch));
		assertFalse(on(again, R.id.show_word_checkswitch));
		assertEquals("Door", text(again, R.id.my_osd_word));
		// osd_recover asks first, and the positive press restores the sample's time switch and
		// text.
		again.findViewById(R.id.osd_recover).performClick();
		idle();
		assertEquals(s(R.string.set_ok), press(DialogInterface.BUTTON_POSITIVE));
		assertTrue(on(again, R.id.show_time_checkswitch));
		assertEquals("Gate", text(again, R.id.my_osd_word));
		offline();
		// An offline text write fails, and the shown text stays Gate rather than taking the
		// refused value.
		assertEquals(s(R.string.set_fail), toast(() -> entry(again, R.id.osd_word, "Back")));
		assertEquals("Gate", text(again, R.id.my_osd_word));
		// a refused switch is put back in the config too, so the text write does not send it
		assertEquals(s(R.string.set_fail), click(again, R.id.show_time_checkswitch));
		online();
		assertEquals(s(R.string.set_ok), toast(() -> entry(again, R.id.osd_word, "Back")));
		assertTrue(on(row(menu(), 1, Osd.class, s(R.string.load_ok)), R.id.show_time_checkswitch));
	}

	/** Taps the bar at the given fraction of its width. */
	private static String tap(Activity a, int id, float at) {
		SeekBar bar = a.findViewById(id);
		// x is measured inside the bar's padding, so at 0 is the left end of the track and at 1
		// the right end. For example, padding 10 on each side and width 120 put at 0.5 at 10 + 0.5
		// * 100 = 60.
		float x = bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		return toast(() -> {
			// A down and an up at the same point make one tap, with y fixed at 5.
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
		});
	}

	private static int bar(Activity a, int id) {
		return ((SeekBar) a.findViewById(id)).getProgress();
	}

	@Test
	public void pictureBarsMirrorIrcutAndRecover() {
		Set_Another menu = menu();
		SetColor c = row(menu, 2, SetColor.class, s(R.string.load_ok));
		// The sample loads brightness 128 and neither mirror, and a tap at the right end sets the
		// maximum of 255.
		assertEquals(128, bar(c, R.id.seekbar_bright));
		assertFalse(on(c, R.id.vertical_mirror) || on(c, R.id.horizontal_mirror));
		assertEquals(s(R.string.set_ok), tap(c, R.id.seekbar_bright, 1f));
		assertEquals(255, bar(c, R.id.seekbar_bright));
		assertEquals(s(R.string.set_ok), tap(c, R.id.seekbar_hue, 0f));
		assertEquals(s(R.string.set_ok), tap(c, R.id.seekbar_bright, 1f)); // a touch that leaves a bar writes its own value
		assertEquals(s(R.string.set_ok), click(c, R.id.horizontal_mirror));
		// Choosing radio1 moves the saturation bar to 0 without any touch on that bar.
		assertEquals(s(R.string.set_ok), click(c, R.id.radio1));
		assertEquals(0, bar(c, R.id.seekbar_saturation));
		assertEquals(s(R.string.set_ok), tap(c, R.id.seekbar_hue, 0f)); // sends the saturation shown
		SetColor again = row(menu, 2, SetColor.class, s(R.string.load_ok));
		assertEquals(0, bar(again, R.id.seekbar_saturation));
		assertEquals(255, bar(again, R.id.seekbar_bright));
		assertEquals(0, bar(again, R.id.seekbar_hue));
		assertTrue(on(again, R.id.horizontal_mirror));
		assertFalse(on(again, R.id.vertical_mirror));
		// recover_linearlayout asks first, and confirming returns brightness to 128 and clears the
		// mirror.
		again.findViewById(R.id.recover_linearlayout).performClick();
		idle();
		assertEquals(s(R.string.set_ok), press(DialogInterface.BUTTON_POSITIVE));
		assertEquals(128, bar(again, R.id.seekbar_bright));
		assertFalse(on(again, R.id.horizontal_mirror));
		offline();
		// An offline mirror change fails, and the box goes back to unchecked.
		assertEquals(s(R.string.set_fail), click(again, R.id.vertical_mirror));
		assertFalse(on(again, R.id.vertical_mirror));
		online();
		assertEquals(s(R.string.set_ok), tap(again, R.id.seekbar_hue, 0f)); // not with the refused mirror
		assertFalse(on(row(menu, 2, SetColor.class, s(R.string.load_ok)), R.id.vertical_mirror));
	}

	@Test
	public void alarmSwitchesRecordTimeAndEmail() {
		// button1 on play opens Alarm_Set. The sample loads snap and alarm off, record and email
		// on, a record time of 30 and an email address.
		Alarm_Set a = open(R.id.button1, Alarm_Set.class);
		assertFalse(on(a, R.id.snap_switch));
		assertFalse(on(a, R.id.alarm_switch));
		assertTrue(on(a, R.id.rec_switch));
		assertTrue(on(a, R.id.email_switch));
		assertEquals("30", text(a, R.id.rec_time));
		assertEquals("owner@example.com", text(a, R.id.email_textview));
		// Every switch flips with set_ok, so the reopen below expects each of them inverted.
		for (int id : new int[] { R.id.snap_switch, R.id.alarm_switch, R.id.rec_switch, R.id.email_switch })
			assertEquals(s(R.string.set_ok), click(a, id));
		// A non-numeric record time is refused with set_fail, and the shown time stays 30.
		assertEquals(s(R.string.set_fail), toast(() -> entry(a, R.id.set_rec_time, "half")));
		assertEquals("30", text(a, R.id.rec_time));
		assertEquals(s(R.string.set_ok), toast(() -> entry(a, R.id.set_rec_time, "45")));
		assertEquals(s(R.string.set_ok), toast(() -> entry(a, R.id.set_email, "me@example.org")));
		Alarm_Set again = open(R.id.button1, Alarm_Set.class);
		assertTrue(on(again, R.id.snap_switch));
		assertTrue(on(again, R.id.alarm_switch));
		assertFalse(on(again, R.id.rec_switch));
		assertFalse(on(again, R.id.email_switch));
		assertEquals("45", text(again, R.id.rec_time));
		assertEquals("me@example.org", text(again, R.id.email_textview));
		offline();
		// The refused snap switch is rolled back to on.
		assertEquals(s(R.string.set_fail), click(again, R.id.snap_switch));
		assertTrue(on(again, R.id.snap_switch));
		// refused values are put back, so the switches' later writes of the whole config don't send them
		assertEquals(s(R.string.set_fail), toast(() -> entry(again, R.id.set_rec_time, "300")));
		assertEquals(s(R.string.set_fail), toast(() -> entry(again, R.id.set_email, "typo@wrong.test")));
		online();
		assertEquals(s(R.string.set_ok), click(again, R.id.rec_switch));
		assertEquals(s(R.string.set_ok), click(again, R.id.email_switch));
		// The time and address still show the last accepted values, so those refused while offline
		// never reached the config.
		Alarm_Set last = open(R.id.button1, Alarm_Set.class);
		assertEquals("45", text(last, R.id.rec_time));
		assertEquals("me@example.org", text(last, R.id.email_textview));
		// a refused switch is put back in the config too, so the time and address writes don't send it
		offline();
		assertEquals(s(R.string.set_fail), click(last, R.id.rec_switch));
		assertEquals(s(R.string.set_fail), click(last, R.id.email_switch));
		online();
		assertEquals(s(R.string.set_ok), toast(() -> entry(last, R.id.set_rec_time, "60")));
		assertEquals(s(R.string.set_ok), toast(() -> entry(last, R.id.set_email, "me@example.net")));
		Alarm_Set fin = open(R.id.button1, Alarm_Set.class);
		// Record and email show on again after their failed offline clicks, so the rollback held
		// through the time and address writes that followed.
		assertTrue(on(fin, R.id.rec_switch) && on(fin, R.id.email_switch));
	}

	/** After a failed load, nothing the user does sends the unloaded settings to the camera. */
	@Test
	public void failedLoadSendsNothing() {
		// The menu is opened while online, then every screen loads offline, so each shows
		// load_fail before the camera is reachable again.
		Set_Another menu = menu();
		offline();
		Alarm_Set a = open(R.id.button1, Alarm_Set.class, s(R.string.load_fail));
		SetColor c = row(menu, 2, SetColor.class, s(R.string.load_fail));
		Osd o = row(menu, 1, Osd.class, s(R.string.load_fail));
		Network n = row(menu, 0, Network.class, s(R.string.load_fail));
		online();
		// Latest dialog recorded before the clicks below; none of them may open a new one.
		Dialog shown = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.rec_switch).performClick();
		a.findViewById(R.id.set_rec_time).performClick();
		o.findViewById(R.id.show_time_checkswitch).performClick();
		o.findViewById(R.id.osd_word).performClick();
		n.findViewById(R.id.dhcp_switch).performClick();
		n.findViewById(R.id.sure_change).performClick();
		assertEquals(shown, ShadowDialog.getLatestDialog());
		// radio1 still ends in set_ok. Only after it is the latest dialog recorded again, and a
		// tap at the bright bar's right end must open no further one.
		assertEquals(s(R.string.set_ok), click(c, R.id.radio1));
		shown = ShadowDialog.getLatestDialog();
		SeekBar bar = c.findViewById(R.id.seekbar_bright);
		// A tap at the bar's last pixel, sent without the toast wait because no toast is expected.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() - 1, 5, 0));
		assertEquals(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void motionSwitch() {
		// Detection loads with its switch off, and one click writes it, as the reopen shows.
		// Offline, the click fails and rolls back to on, and an offline reopen fails to load.
		Detection d = open(R.id.button12, Detection.class);
		assertFalse(on(d, R.id.detection_switch));
		assertEquals(s(R.string.set_ok), click(d, R.id.detection_switch));
		assertTrue(on(open(R.id.button12, Detection.class), R.id.detection_switch));
		offline();
		assertEquals(s(R.string.set_fail), click(d, R.id.detection_switch));
		assertTrue(on(d, R.id.detection_switch));
		open(R.id.button12, Detection.class, s(R.string.load_fail));
	}

	/** Taps the screen's row that asks for a value, and enters it. */
	private static void entry(Activity a, int row, String value) {
		// The row opens a dialog whose edit_address field takes the value, and the positive button
		// submits it; callers wrap this in toast to wait for the result.
		a.findViewById(row).performClick();
		enter(R.id.edit_address, value, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * wifilist rows are maps, and the tests read their ssid key.
	 */
	private static Map<?, ?> net(wifi w, int row) {
		return (Map<?, ?>) ((ListView) w.findViewById(R.id.wifilist)).getAdapter().getItem(row);
	}

	private static void pick(wifi w, int row, String password) {
		((ListView) w.findViewById(R.id.wifilist)).performItemClick(null, row, row);
		// Field 0 selects the dialog's own view as the password field.
		enter(0, password, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void wifiListsSetsAndRefuses() {
		// Opening waits for the scan_suc toast. The list holds three networks with Office at row
		// 1, and wifitext shows Home.
		wifi w = open(R.id.playwifi, wifi.class, s(R.string.scan_suc));
		assertEquals(3, ((ListView) w.findViewById(R.id.wifilist)).getAdapter().getCount());
		assertEquals("Office", net(w, 1).get("ssid"));
		assertEquals("Home", text(w, R.id.wifitext));
		// A too-short password is refused with set_fail_check_pwd, and wifitext switches to the
		// weishezhi string.
		assertEquals(s(R.string.set_fail_check_pwd), toast(() -> pick(w, 1, "short")));
		assertEquals(s(R.string.weishezhi), text(w, R.id.wifitext));
		// An accepted password has no toast to wait for, so the wait polls until wifitext reads
		// Office.
		until(() -> pick(w, 1, "officepass"), () -> text(w, R.id.wifitext).equals("Office"));
		assertEquals(s(R.string.wifi_ok), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		wifi again = open(R.id.playwifi, wifi.class, s(R.string.scan_suc));
		assertEquals("Office", text(again, R.id.wifitext));
		offline();
		// Offline, opening ends in the sousuoshibai toast instead of scan_suc.
		open(R.id.playwifi, wifi.class, s(R.string.sousuoshibai));
	}

	@Test
	public void wifiInApModeUsesThePhonesScanAndClosesPlay() throws Exception {
		WifiManager wm = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
		WifiInfo phone = ShadowWifiInfo.newInstance();
		// With the phone connected to IPC_AP[ID], the test expects wifi to list the phone's own
		// scan results, here the single Office network.
		shadowOf(phone).setSSID("IPC_AP[" + ID + "]");
		shadowOf(wm).setConnectionInfo(phone);
		shadowOf(wm).setScanResults(new ArrayList<>(Arrays.asList(
				ShadowScanResult.newInstance("Office", "66:77:88:99:aa:bb", "[WPA2-PSK]", -60, 2412))));
		wifi w = open(R.id.playwifi, wifi.class, s(R.string.scan_suc));
		assertEquals("Office", net(w, 0).get("ssid"));
		assertTrue(text(w, R.id.wifitext).contains("IPC_AP[" + ID + "]"));
		assertEquals(s(R.string.set_fail_check_pwd), toast(() -> pick(w, 0, "short")));
		// In this mode a set adds the network to the phone's configured networks, with its SSID in
		// quotes.
		until(() -> pick(w, 0, "officepass"), () -> wm.getConfiguredNetworks().size() > 0);
		assertEquals("\"Office\"", wm.getConfiguredNetworks().get(0).SSID);
		// Setting sec to 0 drives the countdown to its end, which sets ap_return.
		w.sec = 0;
		until(() -> {}, () -> w.ap_return);
		// the countdown stops at 0, and a second set counts from 90 again
		int left = w.sec;
		Thread.sleep(1500);
		idle();
		assertEquals(left, w.sec);
		// A second accepted set restarts the countdown, and time_Button shows 90s.
		until(() -> pick(w, 0, "officepass"), () -> w.time_Button.getText().toString().equals("90s"));
		assertEquals("90s", w.time_Button.getText().toString());
		// The timer is cancelled so that it cannot tick into the steps that follow.
		w.wifi_time.cancel();
		w.findViewById(R.id.wifibutton1).performClick();
		// After wifibutton1, pausing and resuming play makes it finish, and wifi can still be
		// opened afterwards.
		hub.pause().resume();
		assertTrue(hub().isFinishing());
		open(R.id.playwifi, wifi.class, s(R.string.scan_suc));
	}

	/** Loading moves every control; none of those moves may be written back (no "setting" dialog, no restart). */
	@Test
	public void loadedValuesAreNotWrittenBack() throws Exception {
		// Each appended key moves a control off its sample value on load: DHCP off, both mirrors
		// on, hue 7, and snap, alarm and motion on.
		config("NetworkCfg.dhcp_flag=1\nImageCfg.mirror=3\nImageCfg.hue=7\nAlarmSnapCfg.flag=0\nAlarmMdCfg.flag=0\n");
		Set_Another menu = menu();
		int shown = ShadowDialog.getShownDialogs().size();
		Network n = row(menu, 0, Network.class, s(R.string.load_ok));
		Osd o = row(menu, 1, Osd.class, s(R.string.load_ok));
		SetColor c = row(menu, 2, SetColor.class, s(R.string.load_ok));
		Alarm_Set a = open(R.id.button1, Alarm_Set.class);
		Detection d = open(R.id.button12, Detection.class);
		assertFalse(on(n, R.id.dhcp_switch));
		assertTrue(on(o, R.id.show_time_checkswitch) && on(o, R.id.show_word_checkswitch));
		assertTrue(on(c, R.id.vertical_mirror) && on(c, R.id.horizontal_mirror));
		assertEquals(7, bar(c, R.id.seekbar_hue));
		assertTrue(on(a, R.id.snap_switch) && on(a, R.id.alarm_switch));
		assertTrue(on(d, R.id.detection_switch));
		// Exactly five new dialogs appear for the five screens opened, so any extra one would be a
		// write started by a loaded value.
		assertEquals(shown + 5, ShadowDialog.getShownDialogs().size());
		// network_return finishes at once without a restart prompt, since loading changed nothing.
		n.findViewById(R.id.network_return).performClick();
		assertTrue(n.isFinishing());
	}

	/** Flag 0 shows as on, 1 as off, and a switch writes the inverse: Detection's write is Alarm_Set's motion switch. */
	@Test
	public void flagZeroMeansOn() throws Exception {
		// A time_flag of 1 shows the time switch off while the word switch stays on, and an
		// AlarmMdCfg.flag of 0 shows Detection on.
		config("OsdCfg.time_flag=1\nAlarmMdCfg.flag=0\n");
		Osd o = row(menu(), 1, Osd.class, s(R.string.load_ok));
		assertFalse(on(o, R.id.show_time_checkswitch));
		assertTrue(on(o, R.id.show_word_checkswitch));
		Detection d = open(R.id.button12, Detection.class);
		assertTrue(on(d, R.id.detection_switch));
		// Clicking Detection writes the flag, so Alarm_Set's alarm switch then reads off. Clicking
		// that switch writes it back, and Detection reads on again.
		assertEquals(s(R.string.set_ok), click(d, R.id.detection_switch));
		assertFalse(on(open(R.id.button12, Detection.class), R.id.detection_switch));
		Alarm_Set a = open(R.id.button1, Alarm_Set.class);
		assertFalse(on(a, R.id.alarm_switch));
		assertEquals(s(R.string.set_ok), click(a, R.id.alarm_switch));
		assertTrue(on(open(R.id.button12, Detection.class), R.id.detection_switch));
	}

	/** Four dot-separated numbers 0-255; anything else keeps the dialog open, and cancel still closes it. */
	@Test
	public void ipFormat() {
		Network net = row(menu(), 0, Network.class, s(R.string.load_ok));
		ListView rows = net.findViewById(R.id.network_list);
		rows.performItemClick(null, 2, 2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Rejected inputs: an octet of 256 or 1000, three or five parts, letters, and a trailing
		// space.
		for (String bad : new String[] { "256.0.0.1", "1.2.3", "1.2.3.4.5", "a.b.c.d", "1.2.3.4 ", "1000.1.1.1" }) {
			enter(R.id.edit_address, bad, DialogInterface.BUTTON_POSITIVE);
			assertTrue(bad, d.isShowing());
		}
		// Cancel closes the dialog even while its last input is invalid, and the cell keeps its
		// loaded value.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(d.isShowing());
		assertEquals("192.168.1.1", cell(net, 2));
		// The edge values of all zeros and all 255s are accepted; each valid input closes the
		// dialog and fills the cell.
		for (String good : new String[] { "0.0.0.0", "255.255.255.255", "10.249.199.9" }) {
			rows.performItemClick(null, 2, 2);
			enter(R.id.edit_address, good, DialogInterface.BUTTON_POSITIVE);
			assertFalse(good, ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals(good, cell(net, 2));
		}
	}
}
