/*
 * About screen with one button that closes it. A HomeWatcher started in onCreate exits the whole
 * app through SysApplication when Home is pressed. The button and Back stop the watcher and
 * finish, and onDestroy stops it again on every close.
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

/**
 * 显示关于
 * 
 */
public class abo_abo extends Activity {
	Button abobt;
	HomeWatcher mHomeWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.abo_abo);
		abobt = (Button) findViewById(R.id.abo_abo);
		SysApplication.getInstance().addActivity(this);

		abobt.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				// The watcher is assigned further down in onCreate, and a click can only arrive
				// after that, so the field is set by then.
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

		// Back consumes the key and closes the screen the same way the button does.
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
