/*
 * Checks MainActivity's three tabs and how its screens close. Each tab puts its own fragment into
 * R.id.mult and colours its label #00B2EE while the label of the tab left turns black. Both Back
 * with confirmation and the Home key finish every open screen. This is shown by a separately built
 * abo_abo screen finishing along with main.
 */
package com.melbetec.ipcui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity main;

	@Before
	public void setUp() {
		MyApplication.update = false;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private Object shownFragment() {
		return main.getSupportFragmentManager().findFragmentById(R.id.mult);
	}

	private int colour(int id) {
		return ((TextView) main.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void tabsSwitchFragmentsAndColours() {
		assertTrue(shownFragment() instanceof MainFragment);
		assertEquals(Color.parseColor("#00B2EE"), colour(R.id.device_text));

		main.findViewById(R.id.file_click).performClick();
		// Fragment changes are committed through the main looper, so it is run before the shown
		// fragment is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shownFragment() instanceof PhoFragment);
		assertEquals(Color.parseColor("#00B2EE"), colour(R.id.file_text));
		assertEquals(Color.BLACK, colour(R.id.device_text));

		main.findViewById(R.id.about_click).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shownFragment() instanceof AboFragment);
		assertEquals(Color.parseColor("#00B2EE"), colour(R.id.about_text));
		assertEquals(Color.BLACK, colour(R.id.file_text));

		main.findViewById(R.id.device_click).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shownFragment() instanceof MainFragment);
	}

	@Test
	public void backAsksThenClosesEveryScreen() {
		Activity other = Robolectric.buildActivity(abo_abo.class).setup().get();
		// Back only asks; nothing finishes until the dialog's OK.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertFalse(main.isFinishing());

		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertTrue(other.isFinishing());
	}

	@Test
	public void homeClosesEveryScreen() {
		Activity other = Robolectric.buildActivity(abo_abo.class).setup().get();
		// The Home key arrives as the system close-system-dialogs broadcast with reason homekey.
		main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertTrue(other.isFinishing());
	}
}
