/*
 * Tests the play screen against camera folder CAM000001 with password 123456 and a three-frame
 * 32x16 live.zmv. It covers connecting and showing frames and speed, the wrong-password and
 * offline results, listen and hold-to-talk through the AudioTrack and AudioRecord shadows, and
 * saving a photo of the frame. It also covers the buttons that open other screens and what happens
 * on return. open() swaps play's renderer after setup so that each frame's size is logged in
 * frames, which the test thread reads while playback threads add to it. Playback runs on its own
 * threads, so checks wait by sleeping and running the main looper.
 */
package com.melbetec.ipcui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import renvator.GLFrameRenderer;

/** J7-J9: live view, listen and talk, photo, and the buttons of play, through the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	private static final String ID = "CAM000001";
	private File cam;
	/** Width and height of each frame handed to the renderer of play's view. */
	private final List<int[]> frames = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		MyApplication.update = false;
		cam = Cameras.camera(ID, "123456");
		Cameras.zmv(new File(cam, "live.zmv"), 32, 16, 3);
	}

	/**
	 * Sleeps 100 ms and then runs the main looper, tenths times, so that background threads get
	 * real time and their posted updates land.
	 */
	private static void idle(int tenths) throws InterruptedException {
		for (int i = 0; i < tenths; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Idles the main looper until ok holds, at most 5 s. */
	private static void waitFor(BooleanSupplier ok) throws InterruptedException {
		// Unlike FilelistTest.waitFor, this doesn't fail on timeout; callers assert afterwards.
		for (int i = 0; i < 50 && !ok.getAsBoolean(); i++)
			idle(1);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private ActivityController<play> open(Intent intent) {
		ActivityController<play> c = Robolectric.buildActivity(play.class, intent).setup();
		// play.iv is read after setup, so the renderer swapped is the one of the screen just
		// built.
		play.iv.render = new GLFrameRenderer(play.iv, play.iv) {
			@Override
			public void update(byte[] y, byte[] u, byte[] v, int w, int h) {
				frames.add(new int[] { w, h });
				super.update(y, u, v, w, h);
			}
		};
		return c;
	}

	private ActivityController<play> open(String id, String pwd) {
		return open(new Intent().putExtra("ID", id).putExtra("pwd", pwd));
	}

	@Test
	public void listRowOpensLiveViewUntilLeft() throws Exception {
		// A saved row makes MainActivity's list show this camera at position 0.
		ContentValues row = new ContentValues();
		row.put("name", "Door");
		row.put("ID", ID);
		row.put("pwd", "123456");
		((MyApplication) RuntimeEnvironment.getApplication()).helpter.insert(row);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.findViewById(R.id.listView1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ID, intent.getStringExtra("ID"));
		assertEquals("123456", intent.getStringExtra("pwd"));

		PrintStream err = System.err;
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		// System.err is captured while connecting, to catch a failed attempt to start an external
		// program, and is restored in finally.
		System.setErr(new PrintStream(said, true));
		ActivityController<play> c = open(intent);
		play p = c.get();
		assertEquals(ID, text(p, R.id.playtitle));
		try {
			waitFor(() -> !frames.isEmpty() && text(p, R.id.status).length() > 0);
		} finally {
			System.setErr(err);
		}
		assertFalse(said.toString(), said.toString().contains("Cannot run program")); // speed read from /proc/net/dev
		assertEquals(p.getString(R.string.dengluok), text(p, R.id.zhuangtai));
		assertEquals(1, ((TextView) p.findViewById(R.id.zhuangtai)).getLineCount()); // status readable in portrait
		assertEquals(View.GONE, p.findViewById(R.id.progressBar).getVisibility());
		assertFalse(frames.isEmpty());
		// The last frame drawn has the recording's 32x16 size.
		assertArrayEquals(new int[] { 32, 16 }, frames.get(frames.size() - 1));
		assertTrue(text(p, R.id.status).endsWith("KB/s"));

		// Once the screen is destroyed and has settled, 300 ms more must add no frame.
		c.pause().stop().destroy();
		idle(1);
		int shown = frames.size();
		idle(3);
		assertEquals(shown, frames.size());
	}

	@Test
	public void connectResultsShowInStatus() throws Exception {
		String[] ids = { ID, "NOSUCH001" };
		// The right ID with a wrong password gives mimaerror, and an ID with no folder gives
		// shebeibuzaixian; the progress bar goes away in both cases.
		int[] shown = { R.string.mimaerror, R.string.shebeibuzaixian };
		for (int i = 0; i < ids.length; i++) {
			ActivityController<play> c = open(ids[i], "654321");
			waitFor(() -> text(c.get(), R.id.zhuangtai).length() > 0);
			assertEquals(c.get().getString(shown[i]), text(c.get(), R.id.zhuangtai));
			assertEquals(View.GONE, c.get().findViewById(R.id.progressBar).getVisibility());
			c.pause().stop().destroy();
		}
		// Neither failed connection draws a frame.
		assertTrue(frames.isEmpty());
	}

	@Test
	public void listenPlaysCameraAudioAndHoldToTalkFillsSpeaker() throws Exception {
		AtomicInteger heard = new AtomicInteger();
		// heard totals the bytes written to any AudioTrack.
		ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> heard.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(ear);
		AtomicReference<AudioRecord> mic = new AtomicReference<>();
		// Every AudioRecord gets a source that returns a buffer of 7s each 40 ms, like a live
		// microphone; the record is kept so that its state can be checked at the end.
		ShadowAudioRecord.setSourceProvider(rec -> {
			mic.set(rec);
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
						return 0;
					}
					java.util.Arrays.fill(b, off, off + n, (byte) 7);
					return n;
				}
			};
		});
		try {
			ActivityController<play> c = open(ID, "123456");
			play p = c.get();
			idle(5);
			// Until listen is turned on, no audio is played, though live.zmv carries audio
			// records.
			assertEquals(0, heard.get());
			p.findViewById(R.id.playButton1).performClick();
			assertEquals(p.getString(R.string.close_sound), text(p, R.id.playButton1));
			waitFor(() -> heard.get() > 0);
			assertTrue(heard.get() > 0);
			// Pressing again turns listening off: after a settle, no more bytes are written.
			p.findViewById(R.id.playButton1).performClick();
			idle(1);
			int h = heard.get();
			idle(3);
			assertEquals(h, heard.get());

			// Talk is written to the camera folder's speaker.pcm.
			File speaker = new File(cam, "speaker.pcm");
			View talk = p.findViewById(R.id.audioButton);
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			idle(5);
			// Half a second of holding sends at least 640 bytes, all of them the microphone's 7s.
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
			Thread.sleep(300);
			byte[] said = Files.readAllBytes(speaker.toPath());
			assertTrue(said.length >= 640);
			for (byte b : said)
				assertEquals(7, b);
			// The file doesn't grow after release, so talking ended with the touch.
			Thread.sleep(300);
			assertEquals(said.length, speaker.length());
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			idle(5);
			talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
			Thread.sleep(300);
			long cancelled = speaker.length();
			assertTrue(cancelled > said.length);
			Thread.sleep(300);
			assertEquals(cancelled, speaker.length()); // a cancelled hold ends the talk too

			c.pause().stop().destroy();
			// play.bl is given up to 2 s to end before the microphone's state is read.
			play.bl.join(2000);
			assertEquals(AudioRecord.RECORDSTATE_STOPPED, mic.get().getRecordingState());
		} finally {
			// The listener and source are static in the shadows, so they are removed even when the
			// test fails.
			ShadowAudioTrack.removeAudioDataListener(ear);
			ShadowAudioRecord.clearSource();
		}
	}

	@Test
	public void photoOfFrameIsListedInFileTab() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<play> c = open(ID, "123456");
		waitFor(() -> !frames.isEmpty());
		// playButton2 saves the frame as a JPEG under QQZM at the frame's 32x16 size.
		c.get().findViewById(R.id.playButton2).performClick();
		c.pause().stop().destroy();
		File[] photos = new File(Environment.getExternalStorageDirectory(), "QQZM").listFiles();
		assertEquals(1, photos.length);
		assertTrue(photos[0].getName().endsWith(".jpg"));
		byte[] jpeg = Files.readAllBytes(photos[0].toPath());
		Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(32, shot.getWidth());
		assertEquals(16, shot.getHeight());

		// A session that has shown no frame has nothing to save, not the last camera's frame.
		c = open("NOSUCH001", "123456");
		ActivityController<play> offline = c;
		waitFor(() -> text(offline.get(), R.id.zhuangtai).length() > 0);
		c.get().findViewById(R.id.playButton2).performClick();
		c.pause().stop().destroy();
		// Still one file and one toast over both sessions: the offline session saved nothing.
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "QQZM").listFiles().length);
		assertEquals(1, ShadowToast.shownToastCount());

		// The File tab's grid then lists the saved photo.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.file_click).performClick();
		waitFor(() -> main.findViewById(R.id.gridView1) != null
				&& ((GridView) main.findViewById(R.id.gridView1)).getAdapter() != null);
		assertEquals(1, ((GridView) main.findViewById(R.id.gridView1)).getAdapter().getCount());
	}

	@Test
	public void buttonsOpenScreensAndApModeReturnClosesPlay() throws Exception {
		ActivityController<play> c = open(ID, "123456");
		play p = c.get();
		// Each button opens its screen with the camera's ID; next ends as the wifi screen's
		// intent.
		int[] buttons = { R.id.play_record, R.id.playButton8, R.id.button1, R.id.button12, R.id.playwifi };
		Class<?>[] screens = { filelist.class, Set_Another.class, Alarm_Set.class, Detection.class, wifi.class };
		Intent next = null;
		for (int i = 0; i < buttons.length; i++) {
			p.findViewById(buttons[i]).performClick();
			next = shadowOf(p).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(ID, next.getStringExtra("ID"));
		}
		c.pause().stop();
		ActivityController<wifi> w = Robolectric.buildActivity(wifi.class, next).setup();
		w.get().ap_return = true; // the countdown after an AP-mode set has run out
		w.get().findViewById(R.id.wifibutton1).performClick();
		w.pause().stop().destroy();
		// Returning to play after that wifi screen finished makes play finish too.
		c.restart().resume();
		assertTrue(p.isFinishing());
		c.pause().stop().destroy();
	}

	/** A download pauses the live frames (psmpc_stream_ctrl 0) and resumes them at 100% (4). */
	@Test
	public void downloadPausesLiveStreamAndReturnRestartsSpeedTimer() throws Exception {
		// Named from the time an hour ago, in the date/time form of the other recordings. It is
		// found with the screen's own range, clicking search up to 60 times until rows appear.
		String name = new SimpleDateFormat("yyyyMMdd/HHmmss").format(new Date(System.currentTimeMillis() - 3600000));
		Cameras.zmv(new File(cam, "tf/" + name + ".zmv"), 32, 16, 10);
		ActivityController<play> c = open(ID, "123456");
		play p = c.get();
		waitFor(() -> !frames.isEmpty());
		p.findViewById(R.id.play_record).performClick();
		Intent next = shadowOf(p).getNextStartedActivity();
		// Play is stopped but kept, and its status is cleared, so that text appearing later shows
		// the speed timer restarted.
		c.pause().stop();
		((TextView) p.findViewById(R.id.status)).setText("");

		ActivityController<filelist> fc = Robolectric.buildActivity(filelist.class, next).setup();
		filelist f = fc.get();
		ListView files = f.findViewById(R.id.filelist);
		for (int i = 0; i < 60 && files.getAdapter().getCount() == 0; i++) {
			f.findViewById(R.id.tfImageBt).performClick();
			idle(1);
		}
		// The first row's view comes straight from the adapter, as the list has not been laid out.
		files.getAdapter().getView(0, null, files).findViewById(R.id.viewBt1).performClick();
		TextView percent = f.findViewById(R.id.showpercent);
		// [1-9]\d?% matches 1% to 99%, a download under way.
		waitFor(() -> percent.getText().toString().matches("[1-9]\\d?%"));
		idle(1);
		int shown = frames.size();
		idle(3);
		// While the download runs, no live frames are drawn.
		assertEquals(shown, frames.size());
		waitFor(() -> percent.getText().toString().equals(f.getString(R.string.xiazaiwancheng)));
		// Once the download completes, live frames come back.
		waitFor(() -> frames.size() > shown);
		assertTrue(frames.size() > shown);

		assertEquals("", text(p, R.id.status)); // the speed timer stopped while filelist was open
		f.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		fc.pause().stop().destroy();
		// Back at play, the speed status fills again in KB/s.
		c.restart().resume();
		waitFor(() -> text(p, R.id.status).length() > 0);
		assertTrue(text(p, R.id.status).endsWith("KB/s"));
		c.pause().stop().destroy();
	}
}
