/*
 * Tests the filelist screen, opened from play's record button, against a camera folder holding
 * four .zmv recordings. It covers searching a date range, downloading one recording at a time into
 * external storage, playing it in historyplay while it downloads or in localplay when done, and
 * stopping. The screen's views, its static filedata and the CommonUtils click guard are read or
 * reset directly. Downloads and playback run off the main thread, so each step runs the main
 * looper, and waits poll with waitFor. idle, waitFor, countFrames and layout are shared with other
 * test classes.
 */
package com.melbetec.ipcui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import renvator.GLFrameRenderer;
import renvator.HisGLSurfaceView;

/** J17: the recordings on the camera's memory card, from play. */
@RunWith(RobolectricTestRunner.class)
public class FilelistTest {
	private File cam;
	private filelist fl;
	private ListView lv;

	/**
	 * Runs everything queued on the main looper, so updates posted from background threads show
	 * up.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 400 times at 25 ms, about 10 s, running the looper each time, then fails if the
	 * condition still doesn't hold.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Counts the frames that reach a player's renderer. */
	static int[] countFrames(HisGLSurfaceView view) {
		int[] frames = { 0 };
		// Swaps the view's renderer for one that counts each frame passed to update before drawing
		// it as usual. Frames drawn before the swap are not counted.
		view.render = new GLFrameRenderer(view, view) {
			@Override
			public void update(byte[] y, byte[] u, byte[] v, int w, int h) {
				frames[0]++;
				super.update(y, u, v, w, h);
			}
		};
		return frames;
	}

	/**
	 * A ListView or GridView makes its child rows only on layout, so getChildAt returns null until
	 * this gives it a 480x800 size.
	 */
	static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	@Before
	public void setUp() throws Exception {
		MyApplication.update = false;
		// The click guard is reset first so that the record button below is not ignored as a
		// too-quick click.
		clicksApart();
		cam = Cameras.camera("FLT000001", "123456");
		Cameras.zmv(new File(cam, "tf/20240301/100000.zmv"), 16, 16, 5);
		// The 200-frame recording takes long enough to download that the test can act while it is
		// under way; the others have 5 frames.
		Cameras.zmv(new File(cam, "tf/20240301/120000.zmv"), 16, 16, 200);
		Cameras.zmv(new File(cam, "tf/20240302/090000.zmv"), 16, 16, 5);
		Cameras.zmv(new File(cam, "tf/20240302/090100.zmv"), 16, 16, 5);
		play p = Robolectric.buildActivity(play.class,
				new Intent().putExtra("ID", "FLT000001").putExtra("pwd", "123456")).setup().get();
		p.findViewById(R.id.play_record).performClick();
		// filelist is built from the intent that play sent, which carries the camera's ID.
		fl = Robolectric.buildActivity(filelist.class, shadowOf(p).getNextStartedActivity()).setup().get();
		lv = fl.findViewById(R.id.filelist);
	}

	private void pick(int field, int year, int month, int day, int hour, int minute) {
		// A touch-down on the field opens the date-and-time dialog. DatePicker months start at 0,
		// hence month - 1.
		fl.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) d.findViewById(R.id.date_picker)).updateDate(year, month - 1, day);
		TimePicker t = d.findViewById(R.id.time_picker);
		t.setHour(hour);
		t.setMinute(minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Forgets the last click, as if the next one came after the quick-click guard's wait. */
	private static void clicksApart() throws Exception {
		// Sets the static lastClickTime to 0 by reflection, so the next click counts as long after
		// any before.
		Field last = CommonUtils.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		last.setLong(null, 0);
	}

	private void search() throws Exception {
		clicksApart();
		// The toast is cleared so that waitFor sees only this search's toast, which marks its end.
		ShadowToast.reset();
		fl.findViewById(R.id.tfImageBt).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// Laid out again because the search replaced the rows.
		layout(lv);
	}

	/** Searches 2024-03-01 12:00 to 2024-03-02 09:00: two recordings, the bounds included. */
	private void searchMarch() throws Exception {
		// 10:00 on the 1st is before the start, 12:00 equals it, 09:00 on the 2nd equals the end
		// and 09:01 is after it. So two of the four recordings are found.
		pick(R.id.stet, 2024, 3, 1, 12, 0);
		pick(R.id.ovet, 2024, 3, 2, 9, 0);
		search();
	}

	private String text(int id) {
		return ((TextView) fl.findViewById(id)).getText().toString();
	}

	private void tap(int row, int button) {
		lv.getChildAt(row).findViewById(button).performClick();
		idle();
	}

	private Intent next() {
		return shadowOf(fl).getNextStartedActivity();
	}

	/**
	 * A row counts as reset when the shown name is empty, the bar is gone and its filedata
	 * download icon is back to stat_sys_download.
	 */
	private boolean rowReset(int row) {
		return text(R.id.showname).isEmpty() && fl.findViewById(R.id.bar).getVisibility() == View.GONE
				&& filelist.filedata.get(row).get("download").equals(android.R.drawable.stat_sys_download);
	}

	@Test
	public void searchDownloadPlayWhileLoadingAndWhenDone() throws Exception {
		searchMarch();
		assertEquals("2024-03-01 12:00:00", text(R.id.stet));
		assertEquals(fl.getString(R.string.scan_suc), ShadowToast.getTextOfLatestToast());
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("20240301/120000.zmv", ((TextView) lv.getChildAt(0).findViewById(R.id.filename)).getText());
		assertEquals("20240302/090000.zmv", ((TextView) lv.getChildAt(1).findViewById(R.id.filename)).getText());

		tap(0, R.id.viewBt1);
		// A nonzero percentage means the download has started.
		waitFor(() -> text(R.id.showpercent).matches("[1-9]\\d*%"));
		// Play while the download runs opens historyplay, not localplay.
		tap(0, R.id.viewBt2);
		Activity hp = Robolectric.buildActivity(historyplay.class, next()).setup().get();
		int[] frames = countFrames(historyplay.H_iv);
		SeekBar sb = hp.findViewById(R.id.seekBar);
		// Frames reaching the renderer and a moving seek bar show that playback from the camera
		// runs.
		waitFor(() -> frames[0] > 2 && sb.getProgress() > 0);
		// historyButton2 pauses; after a 200 ms settle, no further frame may arrive in the next
		// 300 ms.
		hp.findViewById(R.id.historyButton2).performClick();
		Thread.sleep(200);
		idle();
		int paused = frames[0];
		Thread.sleep(300);
		idle();
		assertEquals(paused, frames[0]);
		// Seeking to 80 and then resuming must carry playback on from there.
		shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 80, true);
		hp.findViewById(R.id.historyButton2).performClick();
		waitFor(() -> sb.getProgress() >= 80);
		// Leaving historyplay stops the running download and resets the row.
		hp.findViewById(R.id.historyButton1).performClick();
		waitFor(() -> rowReset(0));
		Thread.sleep(200); // the stop of the left download runs on its own thread

		tap(0, R.id.viewBt1);
		waitFor(() -> text(R.id.showpercent).equals(fl.getString(R.string.xiazaiwancheng)));
		File saved = new File(Environment.getExternalStorageDirectory(), "QQZM/20240301/120000.zmv");
		// The finished file is a byte-for-byte copy of the camera's, saved under QQZM with the
		// same date folder and name.
		assertArrayEquals(Files.readAllBytes(new File(cam, "tf/20240301/120000.zmv").toPath()),
				Files.readAllBytes(saved.toPath()));
		tap(0, R.id.viewBt2);
		Intent lp = next();
		assertEquals(saved.getPath(), lp.getStringExtra("path"));
		Activity loc = Robolectric.buildActivity(localplay.class, lp).setup().get();
		int[] lframes = countFrames(localplay.iv);
		waitFor(() -> lframes[0] > 2);
		loc.findViewById(R.id.historyButton1).performClick();
		waitFor(() -> rowReset(0));
		// once the playback is left, the screen searches again and a new download stops when tapped
		search();
		// After playback is left, a fresh search still succeeds.
		assertEquals(fl.getString(R.string.scan_suc), ShadowToast.getTextOfLatestToast());
		tap(1, R.id.viewBt1);
		waitFor(() -> text(R.id.showpercent).matches("[1-9]\\d*%"));
		// A second tap on a running download resets the row at once; the stopped text follows.
		tap(1, R.id.viewBt1);
		assertTrue(rowReset(1));
		waitFor(() -> text(R.id.showpercent).equals(fl.getString(R.string.xiazaitingzhi)));
	}

	@Test
	public void oneDownloadAtATimeAndStop() throws Exception {
		searchMarch();
		// Play before any download only shows must_down_first.
		tap(1, R.id.viewBt2);
		assertEquals(fl.getString(R.string.must_down_first), ShadowToast.getTextOfLatestToast());
		tap(1, R.id.viewBt1);
		waitFor(() -> text(R.id.showpercent).equals(fl.getString(R.string.xiazaiwancheng)));
		// a finished row tapped again is only reset
		tap(1, R.id.viewBt1);
		// A finished row tapped again only resets it; the rows can then be used again.
		assertTrue(rowReset(1));

		tap(0, R.id.viewBt1);
		waitFor(() -> text(R.id.showpercent).matches("[1-9]\\d*%"));
		// A second row can't start while another downloads: dangqianyourenwu is shown.
		tap(1, R.id.viewBt1);
		assertEquals(fl.getString(R.string.dangqianyourenwu), ShadowToast.getTextOfLatestToast());
		tap(0, R.id.viewBt2);
		assertEquals(historyplay.class.getName(), next().getComponent().getClassName());
		// The running row tapped again stops its download.
		tap(0, R.id.viewBt1);
		waitFor(() -> text(R.id.showpercent).equals(fl.getString(R.string.xiazaitingzhi)));
	}

	/** A search that finds nothing empties the list shown by the one before. */
	@Test
	public void searchWithNothingInRangeFails() throws Exception {
		searchMarch();
		// 09:02 on the 2nd is after the last recording at 09:01, and nothing lies on the 3rd, so
		// nothing is found.
		pick(R.id.stet, 2024, 3, 2, 9, 2);
		pick(R.id.ovet, 2024, 3, 3, 0, 0);
		search();
		assertEquals(fl.getString(R.string.sousuoshibai), ShadowToast.getTextOfLatestToast());
		assertEquals(0, lv.getAdapter().getCount());
		// The rows of the earlier search are gone too, not just the adapter's count.
		assertEquals(0, lv.getChildCount());
	}
}
