/*
 * Loads and toggles a device's on/off alarm setting for this screen through the native
 * psmpc_alarm_md_switch call. onCreate starts a thread that loads the setting in mode 1, and
 * load_handle shows the result on the switch. Only after that does switch_option turn true, so
 * user toggles save the setting in mode 2 on new threads. Those results come back through
 * set_handle, which flips the switch back on failure. Back, the return button and onDestroy stop
 * the home watcher, while a Home press calls SysApplication's exit.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.melbetec.custom_switch.CheckSwitchButton;

public class Detection extends Activity {

	CheckSwitchButton Md_switch;
	AlarmMdCfg alarmMdCfg;
	ProgressDialog dialog;
	ProgressDialog set_dialog;
	Button detection_return;
	HomeWatcher mHomeWatcher;
	public String Device_ID;
	/**
	 * Gates the switch listener: false until the first load reports, and cleared around each
	 * revert so programmatic setChecked calls start no save.
	 */
	public boolean switch_option = false;

	/**
	 * Runs on the UI thread for the load thread: what 0 means the native call returned 0, what 1
	 * any other value.
	 */
	Handler load_handle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (dialog.isShowing())
					dialog.dismiss();
				// A flag of 0 shows as checked and any other value as unchecked, matching the
				// listener, which saves 0 when checked and 1 when unchecked.
				if (alarmMdCfg.flag == 0) {
					Md_switch.setChecked(true);
				} else {
					Md_switch.setChecked(false);
				}
				Toast.makeText(
						getApplicationContext(),
						"" + getResources().getString(R.string.load_ok),
						Toast.LENGTH_SHORT).show();
				// Set on failure as well, so the user can still toggle after a failed load.
				switch_option = true;
				break;
			case 1:
				if (dialog.isShowing())
					dialog.dismiss();
				Toast.makeText(getApplicationContext(),
						"" + getResources().getString(R.string.load_fail),
						Toast.LENGTH_SHORT).show();
				switch_option = true;
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Save results: 0 is success, 3 a failed switch-off, 4 a failed switch-on; each failure puts
	 * the switch back where it was.
	 */
	Handler set_handle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (set_dialog.isShowing())
					set_dialog.dismiss();
				Toast.makeText(getApplicationContext(),
						"" + getResources().getString(R.string.set_ok),
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				if (set_dialog.isShowing())
					set_dialog.dismiss();
				Toast.makeText(getApplicationContext(),
						"" + getResources().getString(R.string.set_fail),
						Toast.LENGTH_SHORT).show();
				// alarmMdCfg.flag keeps the value that failed to save; only the switch is reverted
				// here.
				switch_option = false;
				Md_switch.setChecked(true);
				switch_option = true;
				break;
			case 4:
				if (set_dialog.isShowing())
					set_dialog.dismiss();
				Toast.makeText(getApplicationContext(),
						"" + getResources().getString(R.string.set_fail),
						Toast.LENGTH_SHORT).show();
				switch_option = false;
				Md_switch.setChecked(false);
				switch_option = true;
				break;
			}
			super.handleMessage(msg);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.detection);
		SysApplication.getInstance().addActivity(this);
		Md_switch = (CheckSwitchButton) findViewById(R.id.detection_switch);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Without extras Device_ID stays null, and the "" + Device_ID calls then pass the
			// string "null".
			Device_ID = bundle.getString("ID");
		}
		alarmMdCfg = new AlarmMdCfg();
		mHomeWatcher = new HomeWatcher(this);
		mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {

			public void onHomePressed() {
				SysApplication.getInstance().exit();
			}

			public void onHomeLongPressed() {
			}
		});
		mHomeWatcher.startWatch();
		detection_return = (Button) findViewById(R.id.detection_return);
		detection_return.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHomeWatcher.stopWatch();
				finish();
			}
		});
		dialog = ProgressDialog.show(Detection.this, null, ""
				+ getResources().getString(R.string.isloading), false);
		// Back can cancel the dialog, which is why the handlers dismiss it only if it is still
		// showing.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		new Thread() {
			public void run() {
				// Mode 1 is the load; the handler then reads the result from alarmMdCfg.flag.
				int ret = psmpc_alarm_md_switch("" + Device_ID, 1, alarmMdCfg);
				if (ret == 0) {
					Message msg = new Message();
					msg.what = 0;
					load_handle.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 1;
					load_handle.sendMessage(msg);
				}
			}
		}.start();

		Md_switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (switch_option) {
							if (isChecked == false) {
								Show_Dialog();
								// The flag is set on the UI thread before the thread starts, so
								// the save call sees it.
								alarmMdCfg.flag = 1;
								new Thread() {
									public void run() {
										int ret = psmpc_alarm_md_switch(""
												+ Device_ID, 2, alarmMdCfg);
										if (ret == 0) {
											Message msg = new Message();
											msg.what = 0;
											set_handle.sendMessage(msg);
										} else {
											Message msg = new Message();
											msg.what = 3;
											set_handle.sendMessage(msg);
										}
									}
								}.start();
							} else {
								Show_Dialog();
								alarmMdCfg.flag = 0;
								new Thread() {
									public void run() {
										int ret = psmpc_alarm_md_switch(""
												+ Device_ID, 2, alarmMdCfg);
										if (ret == 0) {
											Message msg = new Message();
											msg.what = 0;
											set_handle.sendMessage(msg);
										} else {
											Message msg = new Message();
											msg.what = 4;
											set_handle.sendMessage(msg);
										}
									}
								}.start();
							}
						}
					}
				});

	}

	/**
	 * Each call replaces set_dialog, so the handler dismisses only the newest dialog.
	 */
	public void Show_Dialog() {
		set_dialog = ProgressDialog.show(Detection.this, null, ""
				+ getResources().getString(R.string.isseting), false);
		set_dialog.setCancelable(true);
		set_dialog.setCanceledOnTouchOutside(false);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does the same as the return button.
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

	/**
	 * Called with mode 1 to load and mode 2 to save; the handlers treat a return of 0 as success.
	 */
	public native int psmpc_alarm_md_switch(String ID, int flag,
			Object alarmMdCfg);

}
