/*
 * Drives the camera list through its screens and checks both the DBHelper table and what the list
 * renders. It covers adding from MainActivity's button through Adddevice, editing and deleting
 * from a row's buttons, and Adddevice's input checks. Helpers follow each started intent into a
 * newly built activity, read rows straight from DBHelper's cursor and seed rows with
 * DBHelper.insert. Each test can therefore compare the stored data and the screen separately.
 */
package com.melbetec.ipcui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J3 add and J4 edit / delete, from the camera list. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {
	@Before
	public void setUp() {
		// The field is static and so shared across tests in the JVM; it is reset before each test
		// so that a value left by another test does not carry over.
		MyApplication.update = false;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the intent that from last started and asserts that it targets expected. It then builds
	 * that activity from the same intent, so the intent's extras reach onCreate, and the trailing
	 * idle runs work that setup posted.
	 */
	static Activity next(Activity from, Class<? extends Activity> expected) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), it.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(expected, it).setup().get();
		idle();
		return a;
	}

	/** Rows of listtab as "name/ID/pwd". */
	static List<String> rows() {
		List<String> rows = new ArrayList<>();
		// Columns 1 to 3 are read and column 0 is skipped. The try block closes both the cursor
		// and the helper, cursor first.
		try (DBHelper db = new DBHelper(RuntimeEnvironment.getApplication()); Cursor c = db.query()) {
			while (c.moveToNext())
				rows.add(c.getString(1) + "/" + c.getString(2) + "/" + c.getString(3));
		}
		return rows;
	}

	/**
	 * Inserts a row directly, without going through Adddevice's checks, so tests can start from
	 * saved cameras, including one whose ID later collides.
	 */
	static void save(String name, String id, String pwd) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("ID", id);
		cv.put("pwd", pwd);
		try (DBHelper db = new DBHelper(RuntimeEnvironment.getApplication())) {
			db.insert(cv);
		}
	}

	static void fill(Activity add, String name, String id, String pwd) {
		((EditText) add.findViewById(R.id.editText1)).setText(name);
		((EditText) add.findViewById(R.id.editText2)).setText(id);
		((EditText) add.findViewById(R.id.editText3)).setText(pwd);
	}

	/** The list's rows as shown: "name/ID". */
	static List<String> shown(Activity main) {
		// getView with a null convertView builds each row afresh from the adapter, so this reads
		// what the adapter renders without needing a layout pass on the ListView.
		ListView lv = main.findViewById(R.id.listView1);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			android.view.View row = lv.getAdapter().getView(i, null, lv);
			shown.add(((TextView) row.findViewById(R.id.listView01Item06)).getText() + "/"
					+ ((TextView) row.findViewById(R.id.listView01Item02)).getText());
		}
		return shown;
	}

	static Activity addCamera(String name, String id, String pwd) {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		main.findViewById(R.id.imageButton).performClick();
		Activity add = next(main, Adddevice.class);
		fill(add, name, id, pwd);
		add.findViewById(R.id.Button1).performClick();
		idle();
		return add;
	}

	@Test
	public void addSavesOneRowThatTheListShows() {
		// The lowercase ID comes back as ABC123456 in both the table and the list, which shows
		// that the ID is stored upper-cased.
		Activity add = addCamera("Gate", "abc123456", "654321");
		assertTrue(add.isFinishing());
		Activity main = next(add, MainActivity.class);
		assertEquals(List.of("Gate/ABC123456/654321"), rows());
		assertEquals(List.of("Gate/ABC123456"), shown(main));
	}

	@Test
	public void editUpdatesTheRowByItsOldIdAndDeleteRemovesIt() {
		save("Gate", "ABC123456", "654321");
		save("Yard", "XYZ987654", "123456");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		ListView lv = main.findViewById(R.id.listView1);
		// Row 1 is the second saved camera, Yard, and its listView01Item03 view opens Adddevice
		// prefilled with that row, as the next three assertions check.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.listView01Item03).performClick();
		Activity edit = next(main, Adddevice.class);
		assertEquals("Yard", ((EditText) edit.findViewById(R.id.editText1)).getText().toString());
		assertEquals("XYZ987654", ((EditText) edit.findViewById(R.id.editText2)).getText().toString());
		assertEquals("123456", ((EditText) edit.findViewById(R.id.editText3)).getText().toString());
		fill(edit, "Shed", "xyz000111", "222333");
		edit.findViewById(R.id.Button1).performClick();
		idle();
		main = next(edit, MainActivity.class);
		// The edited row stays after Gate while its ID changes from XYZ987654 to XYZ000111, and no
		// third row appears. The update is therefore matched by the old ID rather than inserted as
		// a new row.
		assertEquals(List.of("Gate/ABC123456/654321", "Shed/XYZ000111/222333"), rows());
		assertEquals(List.of("Gate/ABC123456", "Shed/XYZ000111"), shown(main));

		lv = main.findViewById(R.id.listView1);
		// listView01Item08 on row 0 asks for confirmation first, and only the positive button then
		// deletes Gate.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.listView01Item08).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("Shed/XYZ000111/222333"), rows());
		assertEquals(List.of("Shed/XYZ000111"), shown(main));
	}

	/**
	 * Reads the message of the latest AlertDialog through its shadow, so a dialog must already
	 * have been shown.
	 */
	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void addRefusesMissingFieldsWrongLengthsAndASavedId() {
		save("Gate", "ABC123456", "654321");
		Activity add = Robolectric.buildActivity(Adddevice.class).setup().get();
		EditText id = add.findViewById(R.id.editText2), pwd = add.findViewById(R.id.editText3);

		// Order of the checks traced here: an ID without a password sets the field error on pwd,
		// and a password without an ID sets it on id, with no dialog for either. Both fields
		// empty, or an 8-character ID, gives a dialog message instead.
		fill(add, "", "ABC123456", "");
		add.findViewById(R.id.Button1).performClick();
		assertEquals(add.getString(R.string.inputPassward), pwd.getError().toString());
		fill(add, "", "", "123456");
		add.findViewById(R.id.Button1).performClick();
		assertEquals(add.getString(R.string.inputID), id.getError().toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		fill(add, "", "", "");
		add.findViewById(R.id.Button1).performClick();
		assertEquals(add.getString(R.string.inputIDandPd), message());
		fill(add, "", "ABC12345", "123456");
		add.findViewById(R.id.Button1).performClick();
		assertEquals(add.getString(R.string.input_9_ID_6_Pwd), message());

		// A lowercase copy of a saved ID is still refused, and nothing is saved or started, so the
		// comparison is made on the upper-cased ID.
		fill(add, "Other", "abc123456", "123456");
		add.findViewById(R.id.Button1).performClick();
		assertEquals(add.getString(R.string.Not_same_ID), message());
		assertEquals(List.of("Gate/ABC123456/654321"), rows());
		assertNull(shadowOf(add).getNextStartedActivity());
		// the next, different ID is saved
		fill(add, "Yard", "XYZ987654", "123456");
		add.findViewById(R.id.Button1).performClick();
		assertEquals(List.of("Gate/ABC123456/654321", "Yard/XYZ987654/123456"), rows());
		assertNotNull(shadowOf(add).getNextStartedActivity());
	}
}
