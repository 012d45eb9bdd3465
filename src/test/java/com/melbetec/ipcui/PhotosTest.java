/*
 * Tests the File tab of MainActivity against files written under QQZM in mounted external storage.
 * mvlist lists .zmv recordings with sizes, opens one in localplay and deletes on long press. The
 * photo grid shows images sampled small, opens one in showimage through an intent and deletes on
 * long press. Files are written before the screens open, and deletion always goes through the
 * long-press dialog in confirm().
 */
package com.melbetec.ipcui;

import static com.melbetec.ipcui.FilelistTest.idle;
import static com.melbetec.ipcui.FilelistTest.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** J18 and J19: the recordings and photos kept on the phone, from the File tab. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
	private File qqzm;
	private MainActivity main;

	@Before
	public void setUp() {
		MyApplication.update = false;
		// Mounted is set first so that Environment reports the storage as available when the
		// screens read it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		qqzm = new File(Environment.getExternalStorageDirectory(), "QQZM");
		qqzm.mkdirs();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void fileTab() {
		main.findViewById(R.id.file_click).performClick();
		idle();
	}

	/** A photo of noise, which JPEG can't make small. */
	private void image(String name, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The fixed seed 1 makes the noise, and so each file's size, the same in every run.
		int[] px = new Random(1).ints(w * h).toArray();
		b.setPixels(px, 0, w, 0, 0, w, h);
		try (FileOutputStream out = new FileOutputStream(new File(qqzm, name))) {
			b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private void sized(String name, long size) throws Exception {
		File f = new File(qqzm, name);
		f.getParentFile().mkdirs();
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			// setLength gives a zero-filled file of exactly the size wanted, for tests that only
			// look at names and sizes.
			r.setLength(size);
		}
	}

	private static void confirm(AdapterView<?> v, int position) {
		// Calls the long-press listener directly with the row's view, presses OK on the dialog it
		// opens, then runs the looper so the delete and refresh are done.
		v.getOnItemLongClickListener().onItemLongClick(v, v.getChildAt(position), position, position);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private ListView recordings() {
		fileTab();
		main.findViewById(R.id.mvbutton).performClick();
		Activity mv = Robolectric.buildActivity(mvlist.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView lv = mv.findViewById(R.id.mvlistview);
		layout(lv);
		return lv;
	}

	private GridView photos() throws Exception {
		fileTab();
		GridView gv = main.findViewById(R.id.gridView1);
		// The grid's adapter is set some time after the tab opens, so this waits for it.
		FilelistTest.waitFor(() -> gv.getAdapter() != null);
		layout(gv);
		return gv;
	}

	@Test
	public void recordingPlaysAndIsDeleted() throws Exception {
		File rec = new File(qqzm, "20240301/120000.zmv");
		// 50 frames of 16x16 make 50 * (400 + 648) = 52400 bytes, shown as 52400 / 1024 = 51.17K.
		Cameras.zmv(rec, 16, 16, 50);
		ListView lv = recordings();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("20240301/120000.zmv", ((TextView) lv.getChildAt(0).findViewById(R.id.mvtext)).getText());
		assertEquals("51.17K", ((TextView) lv.getChildAt(0).findViewById(R.id.mvsize)).getText());

		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent lp = shadowOf((Activity) lv.getContext()).getNextStartedActivity();
		assertEquals(rec.getPath(), lp.getStringExtra("path"));
		Activity loc = Robolectric.buildActivity(localplay.class, lp).setup().get();
		int[] frames = FilelistTest.countFrames(localplay.iv);
		FilelistTest.waitFor(() -> frames[0] > 2);
		loc.findViewById(R.id.historyButton1).performClick();
		assertTrue(loc.isFinishing());
		// Leaving by historyButton1 finishes localplay and leaves end_option false.
		assertFalse(localplay.end_option);

		confirm(lv, 0);
		assertFalse(rec.exists());
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void recordingsOfSubfoldersListedWithSizes() throws Exception {
		sized("20240302/s.zmv", 500);
		sized("a/b/c.ZMV", 1536);
		sized("big/m.zmv", 1572864);
		sized("top.zmv", 10);
		sized("20240302/note.txt", 10);
		// Only .zmv files below a subfolder are listed, in any letter case; top.zmv in QQZM itself
		// and note.txt are left out. Sizes have two decimals in B, K or M: 1536 / 1024 = 1.50K and
		// 1572864 / 1048576 = 1.50M.
		ListView lv = recordings();
		Map<String, String> rows = new HashMap<>();
		for (int i = 0; i < lv.getChildCount(); i++)
			rows.put(((TextView) lv.getChildAt(i).findViewById(R.id.mvtext)).getText().toString(),
					((TextView) lv.getChildAt(i).findViewById(R.id.mvsize)).getText().toString());
		assertEquals(Map.of("20240302/s.zmv", "500.00B", "a/b/c.ZMV", "1.50K", "big/m.zmv", "1.50M"), rows);
	}

	@Test
	public void photoShownDraggedAndDeleted() throws Exception {
		image("a.jpg", 1920, 1280);
		image("b.png", 64, 48);
		GridView gv = photos();
		assertEquals(2, gv.getAdapter().getCount());
		// The grid's order isn't assumed: a is the position of a.jpg, and 1 - a that of b.png.
		int a = gv.getAdapter().getItem(0).toString().contains("a.jpg") ? 0 : 1;
		// each cell shows its photo sampled small, and can be drawn
		View cell = gv.getChildAt(a).findViewById(R.id.girdimage);
		// The 1920-pixel-wide photo is shown in its cell 120 pixels wide.
		assertEquals(120, ((ImageView) cell).getDrawable().getIntrinsicWidth());
		cell.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

		gv.performItemClick(gv.getChildAt(a), a, a);
		Intent sent = shadowOf(main).getNextStartedActivity();
		// fitted to the screen before it is sent, well under the 1 MB that an intent can carry
		assertTrue(sent.getByteArrayExtra("bitmap").length < 1024 * 1024);
		Activity show = Robolectric.buildActivity(showimage.class, sent).setup().get();
		idle();
		DragImageView div = show.findViewById(R.id.showimage);
		// sampled by 8 to fit the 320x470 screen
		Drawable d = div.getDrawable();
		// 1920 / 8 = 240 and 1280 / 8 = 160.
		assertEquals(240, d.getIntrinsicWidth());
		assertEquals(160, d.getIntrinsicHeight());
		// A move from (100,100) to (90,130) must shift the view by -10 across and +30 down.
		int left = div.getLeft(), top = div.getTop();
		div.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		div.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 90, 130, 0));
		assertEquals(left - 10, div.getLeft());
		assertEquals(top + 30, div.getTop());
		// kept within the screen
		div.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -2000, 2000, 0));
		// A move far past the edges clamps the view at left 0 and at top 470 - 160 = 310, its
		// bottom on the screen's edge.
		assertEquals(0, div.getLeft());
		assertEquals(470 - 160, div.getTop());

		// Long press and OK on b.png remove both its cell and its file.
		confirm(gv, 1 - a);
		assertEquals(1, gv.getAdapter().getCount());
		assertEquals(1, qqzm.list().length);
	}

	@Test
	public void onlyImagesInGrid() throws Exception {
		// Five of the seven names have image extensions, in any case; the txt and zmv files are
		// left out.
		for (String n : new String[] { "a.JPG", "b.jpeg", "c.gif", "d.bmp", "e.png", "f.txt", "g.zmv" })
			sized(n, 0);
		GridView gv = photos();
		assertEquals(5, gv.getAdapter().getCount());
		// a file that does not decode opens nothing
		gv.performItemClick(gv.getChildAt(0), 0, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
