/*
 * About screen on the abo_abo1 layout. Its one button closes it, and Home exits the app through
 * SysApplication via a HomeWatcher. The watcher is stopped both before finish() and in onDestroy.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;

import com.melbetec.ipcui.HomeWatcher.OnHomePressedListener;

public class abo_abo1 extends Activity {
	Button abobt1;
	HomeWatcher mHomeWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.abo_abo1);
		abobt1 = (Button) findViewById(R.id.abo_abo1);
		SysApplication.getInstance().addActivity(this);
		abobt1.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// Reads the watcher field assigned further down in onCreate; a click cannot arrive
				// before that assignment.
				mHomeWatcher.stopWatch();
				finish();
			}
		});
		mHomeWatcher = new HomeWatcher(this);
		mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
			@Override
			public void onHomePressed() {
				SysApplication.getInstance().exit();
			}

			@Override
			public void onHomeLongPressed() {
			}
		});
		mHomeWatcher.startWatch();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed and handled the same way as the button.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			mHomeWatcher.stopWatch();
			finish();
			return true;
		} else {

			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// However the screen closes, its watcher stops with it.
		mHomeWatcher.stopWatch();
	}

	public native void mpclient_exit();

}
