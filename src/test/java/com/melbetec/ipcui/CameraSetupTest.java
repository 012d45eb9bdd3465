/*
 * Drives the add-camera screen through its two ways of filling in a camera. One is a QR scan in
 * CaptureActivity, whose result is handed back to Adddevice by receiveResult. The other is the
 * quick Wi-Fi chain Adddevice → WaitSound → SendPackage → SetDevice, which starts ElianNative and
 * ends by saving a row. Wi-Fi state comes from the ConnectivityManager and WifiManager shadows
 * that wifi() sets. quickSetupUpToSetDevice and confirm are shared by two tests, and the list
 * helpers are imported from CameraListTest.
 */
package com.melbetec.ipcui;

import static com.melbetec.ipcui.CameraListTest.fill;
import static com.melbetec.ipcui.CameraListTest.idle;
import static com.melbetec.ipcui.CameraListTest.next;
import static com.melbetec.ipcui.CameraListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mediatek.elian.ElianNative;
import com.zxing.activity.CaptureActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** J5 QR scan and J6 quick Wi-Fi setup, from Adddevice. */
@RunWith(RobolectricTestRunner.class)
public class CameraSetupTest {
	@Before
	public void setUp() {
		MyApplication.update = false;
	}

	/**
	 * Reads a view's text as a String; an id whose view is not a TextView throws
	 * ClassCastException.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** An NV21 preview frame of the camera's preview size showing a QR code of text (null: blank). */
	static byte[] qrFrame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is drawn in the top-left square whose side is the shorter preview edge, so it
		// fits whatever preview size the camera shadow reports.
		int side = Math.min(size.width, size.height);
		BitMatrix qr = text == null ? new BitMatrix(side)
				: new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		// NV21 is a full-size luma plane followed by a half-size chroma plane, so e.g. 640x480
		// needs 460800 bytes. Chroma is filled with the neutral 128, leaving a grey-scale picture.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		// Only luma is written: 0 where a QR module is set, 255 elsewhere and outside the square,
		// so a null text gives an all-white frame.
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = x < side && y < side && qr.get(x, y) ? 0 : (byte) 255;
		return frame;
	}

	@Test
	public void scanFillsIdAndPasswordAndCancelReturnsNothing() throws Exception {
		Activity add = Robolectric.buildActivity(Adddevice.class).setup().get();
		add.findViewById(R.id.to_code).performClick();
		Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		// Frames reach the scanner only when the test invokes the preview callback of
		// CaptureActivity's camera field by hand.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		shadowOf(camera).invokePreviewCallback(qrFrame(camera, null)); // a frame with no code
		// A frame without a code leaves the scanner open; a decoded code finishes it with
		// RESULT_OK.
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(qrFrame(camera, "ABC123456"));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// The result is passed back by hand, since the two activities were built separately.
		shadowOf(add).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		assertEquals("ABC123456", text(add, R.id.editText2));
		// The scanned code fills the ID field, and the password field gets 123456.
		assertEquals("123456", text(add, R.id.editText3));

		// Fields are cleared so that the cancelled scan below can be seen to leave them empty
		// rather than keeping the earlier values.
		fill(add, "", "", "");
		add.findViewById(R.id.to_code).performClick();
		scan = shadowOf(add).getNextStartedActivityForResult().intent;
		capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		capture.findViewById(R.id.btn_cancel_scan).performClick();
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
		// RESULT_CANCELED goes back to Adddevice, which must then change neither field.
		shadowOf(add).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("", text(add, R.id.editText2));
		assertEquals("", text(add, R.id.editText3));
	}

	/**
	 * Sets both the TYPE_WIFI NetworkInfo, whose state is checked at to_quick, and the SSID that
	 * SendPackage shows. With connected false the info is DISCONNECTED.
	 */
	static void wifi(boolean connected, String ssid) {
		Context app = RuntimeEnvironment.getApplication();
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID(ssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
	}

	/**
	 * Runs quick setup from Adddevice to SetDevice on Wi-Fi Home with password secret99. It
	 * returns the SetDevice screen with ElianNative still running.
	 */
	static Activity quickSetupUpToSetDevice(String id, String pwd) {
		wifi(true, "Home");
		Activity add = Robolectric.buildActivity(Adddevice.class).setup().get();
		fill(add, "", id, pwd);
		add.findViewById(R.id.to_quick).performClick();
		Activity wait = next(add, WaitSound.class);
		wait.findViewById(R.id.get_sound_Button).performClick();
		Activity send = next(wait, SendPackage.class);
		assertEquals("Home", text(send, R.id.wifi_ssid));
		((EditText) send.findViewById(R.id.wifi_passward)).setText("secret99");
		send.findViewById(R.id.send_Next).performClick();
		// ElianNative gets SSID, password and upper-cased ID, e.g. abc123456 gives
		// Home;secret99;ABC123456;17.
		assertEquals("Home;secret99;" + id.toUpperCase() + ";17", ElianNative.getStarted());
		assertTrue(ElianNative.isRunning());
		return next(send, SetDevice.class);
	}

	/**
	 * Presses OK on the newest dialog and runs the main looper, so the work queued by that press
	 * is done before the caller asserts.
	 */
	static void confirm() {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void quickSetupStartsSmartConnectionCountsDownAndSavesTheCamera() throws Exception {
		Activity set = quickSetupUpToSetDevice("abc123456", "654321");
		// Polls up to 50 times at 100 ms, about 5 s, until the countdown shows its seconds part.
		// The count moves with real time, so each pass sleeps before running the looper.
		for (int i = 0; i < 50 && !text(set, R.id.search_sec).contains("s)"); i++) {
			Thread.sleep(100);
			idle();
		}
		// Only a few seconds have passed, so the count left must still be in the nineties, e.g.
		// (97s).
		assertTrue(text(set, R.id.search_sec).matches(".*\\(9\\ds\\)"));
		set.findViewById(R.id.link_ok).performClick();
		confirm();
		assertFalse(ElianNative.isRunning());
		// The lower-case ID typed is stored upper-cased.
		assertEquals(List.of("ABC123456/ABC123456/654321"), rows());
		assertTrue(set.isFinishing());
		next(set, MainActivity.class);
	}

	@Test
	public void quickSetupNeedsWifiAndValidFieldsAndUpdatesASavedId() throws Exception {
		// With Wi-Fi disconnected, quick setup stops at the no_link_wifi dialog, whose OK opens
		// the system settings.
		wifi(false, "Home");
		Activity add = Robolectric.buildActivity(Adddevice.class).setup().get();
		fill(add, "", "ABC123456", "654321");
		add.findViewById(R.id.to_quick).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(add.getString(R.string.no_link_wifi), shadowOf(ask).getTitle().toString());
		confirm();
		assertEquals("android.settings.SETTINGS", shadowOf(add).getNextStartedActivity().getAction());

		wifi(true, "Home");
		// A five-digit password is refused with the no_allow dialog, and no screen is started.
		fill(add, "", "ABC123456", "65432");
		add.findViewById(R.id.to_quick).performClick();
		assertEquals(add.getString(R.string.no_allow),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(add).getNextStartedActivity());

		// With this ID already saved as Gate, leaving SetDevice by Back and OK stops ElianNative
		// and replaces that row instead of adding a second one.
		CameraListTest.save("Gate", "ABC123456", "000000");
		Activity set = quickSetupUpToSetDevice("ABC123456", "654321");
		set.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		confirm();
		assertFalse(ElianNative.isRunning());
		assertEquals(List.of("ABC123456/ABC123456/654321"), rows());
	}
}
