/*
 * Runs one live camera session. onCreate takes the shared Y/U/V/audio/talk buffers from
 * MyApplication and hands them to psmpc_video_start on a worker thread. The library then fills
 * them and calls video_comming or audio_comming. Frames hop to the main thread through
 * videoHandler, which copies the planes into the GL renderer, while audio goes to bl only while
 * listening is set. Static fields link this screen to filelist, historyplay and wifi, and
 * onDestroy tears everything down in order.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import BriraLin.BriraLin_2;
import BriraLin.OutData;
import renvator.HisGLSurfaceView;

/**
 * Live view of the camera given by the "ID" and "pwd" extras, and the hub to its other screens.
 * The library calls the static *_comming and progress methods from its own threads.
 */
public class play extends Activity implements OutData, View.OnClickListener {
	/**
	 * Set by filelist on leaving (restart the speed timer) and by wifi after an AP-mode set (close).
	 */
	public static boolean Time_Option = false;
	/**
	 * Read and cleared in onResume.
	 */
	public static boolean ap_set_option = false;
	/**
	 * This is static so the static videoHandler can reach the view, and each onCreate replaces it.
	 */
	static HisGLSurfaceView iv;
	/**
	 * These are the same objects passed to the native start call, so they are filled by the
	 * library and read by videoHandler and audio_comming. They live in MyApplication and outlive
	 * the activity.
	 */
	private static ByteBuffer yBuf, uBuf, vBuf, audioBuf;
	/**
	 * Holds one microphone chunk at a time and is overwritten by each putoutData.
	 */
	private ByteBuffer talkBuf;
	/**
	 * This is static so the static audio_comming can use it.
	 */
	static BriraLin_2 bl;
	/**
	 * volatile because it is written on the main thread and read by audio_comming on a library
	 * thread.
	 */
	static volatile boolean listening = false;
	/** Size of the last frame shown, used by the photo. */
	static int frameW, frameH;
	String ID, pwd;
	Button listenB;
	TextView statusTv, speedTv;
	ProgressBar pb;
	/**
	 * Made by startSpeed and cancelled on leaving for filelist and in onDestroy.
	 */
	Timer speedTimer;
	/**
	 * Total received bytes at the previous tick.
	 */
	long lastBytes;
	HomeWatcher mHomeWatcher;

	/**
	 * Built on the main looper: the class may first be loaded on a library thread.
	 */
	static Handler videoHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			frameW = msg.arg1;
			frameH = msg.arg2;
			// The message carries only the size; the pixels are read from the shared buffers when
			// the message is handled.
			iv.render.update(yBuf.array(), uBuf.array(), vBuf.array(), frameW, frameH);
		}
	};
	/**
	 * what 0: connect result in arg1; what 1: speed in KB/s in arg1.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				pb.setVisibility(View.GONE);
				// arg1 values 0, 1 and 2 pick their own strings, and any other value shows
				// lianjiefail.
				statusTv.setText(msg.arg1 == 0 ? R.string.dengluok : msg.arg1 == 1 ? R.string.mimaerror
						: msg.arg1 == 2 ? R.string.shebeibuzaixian : R.string.lianjiefail);
			} else {
				speedTv.setText(msg.arg1 + "KB/s");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.landplay);
		// Registered so that exit(), called on a Home press, also finishes this screen and runs
		// its onDestroy.
		SysApplication.getInstance().addActivity(this);
		mHomeWatcher = new HomeWatcher(this);
		mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
			@Override
			public void onHomePressed() {
				SysApplication.getInstance().exit();
			}

			@Override
			public void onHomeLongPressed() {
			}
		});
		mHomeWatcher.startWatch();
		Bundle bundle = getIntent().getExtras();
		// With no extras, ID and pwd stay null, and the "" + ID concatenations below then pass the
		// text "null".
		if (bundle != null) {
			ID = bundle.getString("ID");
			pwd = bundle.getString("pwd");
		}
		MyApplication Ma = (MyApplication) getApplication();
		// The buffers are allocated on the first session of the process and reused by later ones.
		if (Ma.GetBuffer1() == null)
			Ma.SetBuffer();
		yBuf = Ma.GetBuffer1();
		uBuf = Ma.GetBuffer2();
		vBuf = Ma.GetBuffer3();
		audioBuf = Ma.GetBuffer4();
		talkBuf = Ma.GetBuffer5();
		frameW = frameH = 0; // no frame of this session yet

		iv = (HisGLSurfaceView) findViewById(R.id.play_iv);
		listenB = (Button) findViewById(R.id.playButton1);
		statusTv = (TextView) findViewById(R.id.zhuangtai);
		speedTv = (TextView) findViewById(R.id.status);
		pb = (ProgressBar) findViewById(R.id.progressBar);
		((TextView) findViewById(R.id.playtitle)).setText("" + ID);
		for (int id : new int[] { R.id.playcal, R.id.playButton1, R.id.playButton2, R.id.play_record,
				R.id.playButton8, R.id.button1, R.id.button12, R.id.playwifi })
			findViewById(id).setOnClickListener(this);
		// The microphone records only while the talk button is held, and CANCEL also stops it.
		// Returning false leaves the button's own touch handling in place.
		findViewById(R.id.audioButton).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					bl.startRecord();
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					bl.stopRecord();
				return false;
			}
		});

		// Created before the session thread starts, because the talk button and audio_comming call
		// into bl.
		bl = new BriraLin_2();
		bl.init(this);
		new Thread() {
			public void run() {
				// A new Message has what 0, so the start call's result reaches uiHandler as the
				// connect result.
				Message m = new Message();
				// The Y buffer gets BUFF_LEN1, while the U, V and audio buffers are each passed
				// BUFF_LEN2.
				m.arg1 = psmpc_video_start("" + ID, "" + pwd, yBuf, MyApplication.BUFF_LEN1, uBuf,
						MyApplication.BUFF_LEN2, vBuf, MyApplication.BUFF_LEN2, audioBuf, MyApplication.BUFF_LEN2);
				uiHandler.sendMessage(m);
			}
		}.start();
		// onResume starts the speed timer; flags left by an earlier session are dropped.
		Time_Option = true;
		ap_set_option = false;
	}

	void startSpeed() {
		// The baseline is taken here, so the first tick reports only the first second.
		lastBytes = Utility.getTotalReceivedBytes();
		speedTimer = new Timer();
		// The first run comes after 1000 ms and then every 1000 ms on the Timer's own thread,
		// which is why the result is posted to uiHandler.
		speedTimer.schedule(new TimerTask() {
			public void run() {
				long now = Utility.getTotalReceivedBytes();
				Message m = new Message();
				m.what = 1;
				// The result is integer KB: 1,536,000 bytes received since the last tick gives
				// 1500.
				m.arg1 = (int) ((now - lastBytes) / 1024);
				lastBytes = now;
				uiHandler.sendMessage(m);
			}
		}, 1000, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playcal:
			finish();
			break;
		case R.id.playButton1:
			// Opening starts playback. Closing only clears the flag, which stops audio_comming
			// from passing audio to bl.
			if (!listening)
				bl.startPlay();
			listening = !listening;
			listenB.setText(listening ? R.string.close_sound : R.string.open_sound);
			break;
		case R.id.playButton2:
			snapshot();
			break;
		case R.id.play_record:
			// A cancelled Timer cannot be scheduled again, so onResume builds a new one through
			// startSpeed once Time_Option is set.
			speedTimer.cancel();
			open(filelist.class);
			break;
		case R.id.playButton8:
			open(Set_Another.class);
			break;
		case R.id.button1:
			open(Alarm_Set.class);
			break;
		case R.id.button12:
			open(Detection.class);
			break;
		case R.id.playwifi:
			open(wifi.class);
			break;
		}
	}

	private void open(Class<?> c) {
		// Only the ID is passed on, not the password.
		Intent intent = new Intent(this, c);
		intent.putExtra("ID", ID);
		startActivity(intent);
	}

	/**
	 * Saves the last frame (I420 in the Y/U/V buffers) as a JPEG in QQZM, where the photo tab looks.
	 */
	private void snapshot() {
		// Nothing is saved until a frame of this session has arrived.
		if (frameW == 0)
			return;
		byte[] y = yBuf.array(), u = uBuf.array(), v = vBuf.array();
		int[] argb = new int[frameW * frameH];
		for (int j = 0; j < frameH; j++)
			for (int i = 0; i < frameW; i++) {
				// Each U/V sample covers a 2x2 block of pixels: with frameW 640, pixel i=5, j=3
				// reads chroma index 1*320+2 = 322.
				int c = (j / 2) * (frameW / 2) + i / 2;
				// The & 0xff mask makes the bytes unsigned, and U and V are centred on 128.
				int Y = y[j * frameW + i] & 0xff, U = (u[c] & 0xff) - 128, V = (v[c] & 0xff) - 128;
				// Uses the same coefficients as GLFrameRenderer's shader: Y 100 and V 72 give red
				// 100+100.9, which clips to 200.
				argb[j * frameW + i] = 0xff000000 | clip(Y + 1.402 * V) << 16
						| clip(Y - 0.344 * U - 0.714 * V) << 8 | clip(Y + 1.772 * U);
			}
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/QQZM/");
		// mkdirs' result is not checked; an existing folder is fine.
		dir.mkdirs();
		Bitmap bm = Bitmap.createBitmap(argb, frameW, frameH, Bitmap.Config.ARGB_8888);
		try {
			// The file name is the current millisecond, so two saves in the same millisecond share
			// one name.
			FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + ".jpg"));
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			Toast.makeText(this, R.string.baocuntupian, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The ARGB array is the bitmap's source, so the bitmap can be freed once written.
		bm.recycle();
	}

	private static int clip(double x) {
		// Values are truncated, not rounded: 254.9 gives 254, -3 gives 0 and 300 gives 255.
		return x < 0 ? 0 : x > 255 ? 255 : (int) x;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera left AP mode after wifi set it: this session is gone.
		if (ap_set_option) {
			ap_set_option = false;
			finish();
		}
		// Set after onCreate and by filelist. Clearing it stops other returns, such as from
		// Set_Another, from starting a second timer.
		if (Time_Option) {
			Time_Option = false;
			startSpeed();
		}
	}

	/**
	 * Every way out (back, Home's exit, ap_set_option) ends here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer stops first, then listening is cleared so audio_comming no longer calls bl.
		// The native session stops next, and bl is shut down last.
		mHomeWatcher.stopWatch();
		speedTimer.cancel();
		listening = false;
		psmpc_video_stop("" + ID);
		bl.stopall();
	}

	/**
	 * Microphone audio from BriraLin_2 (its thread): sent to the camera through the talk buffer.
	 */
	public void putoutData(byte[] data, int size) {
		// size must not exceed data's length or talkBuf's capacity, or arraycopy throws.
		System.arraycopy(data, 0, talkBuf.array(), 0, size);
		psmpc_talk_send("" + ID, talkBuf, size);
	}

	/**
	 * Only the width and height are used, since the planes are already in yBuf, uBuf and vBuf.
	 * Posting moves the GL update onto the main thread.
	 */
	private static void video_comming(int stream_type, int pic_type, int yLen, int uLen, int vLen,
			int width, int height) {
		Message m = new Message();
		m.arg1 = width;
		m.arg2 = height;
		videoHandler.sendMessage(m);
	}

	private static void audio_comming(int len) {
		// Plays the first len bytes of the shared audio buffer.
		if (listening)
			bl.playData(audioBuf.array(), len);
	}

	private static void history_comming(int stream_type, int pic_type, int yLen, int uLen, int vLen,
			int width, int height) {
		Message m = new Message();
		m.arg1 = width;
		m.arg2 = height;
		// Playback frames go to historyplay's handler instead of this screen.
		historyplay.playHandler.sendMessage(m);
	}

	/**
	 * 3: download percent (filelist), 4: playback position 0-100 (historyplay), 5: download stopped.
	 */
	public static void progress(int type, int value) {
		Message m = new Message();
		// The value travels in what, not arg1.
		m.what = value;
		// Any other type is ignored.
		if (type == 3)
			filelist.reHandler.sendMessage(m);
		else if (type == 4)
			historyplay.barHandler.sendMessage(m);
		else if (type == 5)
			filelist.stopHandler.sendMessage(m);
	}

	public native int psmpc_video_start(String mpc_sn, String pwd, Object yBuffer, int yLen, Object uBuffer,
			int uLen, Object vBuffer, int vLen, Object audioBuffer, int audioLen);
	public native int psmpc_video_stop(String mpc_sn);
	public native int psmpc_talk_send(String mpc_sn, Object talkBuffer, int len);
}
