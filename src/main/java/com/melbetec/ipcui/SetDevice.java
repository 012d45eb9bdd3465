/*
 * Waiting screen shown after the Wi-Fi details are sent. A worker thread counts down from 100
 * seconds and posts each value to sec_progress, which shows it. Each of the four buttons and Back
 * opens a dialog; confirming stops the smart-connection send, saves the device ID and pwd through
 * DBHelper (updating a row with the same ID, else inserting), and returns to MainActivity. The
 * save sequence is written out five times, so a change to it must be made in every copy.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.mediatek.elian.ElianNative;

/** WiFi或音频设置成功  
 * 
 *
 */
@SuppressWarnings("deprecation")
public class SetDevice extends Activity {

	int progress = 0;
	/**
	 * Seconds left; only mThread changes it, and each new value is posted as msg.what.
	 */
	int sec = 100;
	String ID, pwd, ssid, wifi_pwd;// 设备ID,设备密码,wifi名,wifi密码

	byte authmode = 0;
	AlertDialog return_dialog;
	AlertDialog wifi_error_dialog;
	AlertDialog no_sound_dialog;// 重启设备弹框
	AlertDialog ok_dialog;
	AlertDialog restart_dialog;
	/**
	 * Set by the row scan in any confirm handler and never cleared here, so once true it stays
	 * true.
	 */
	boolean same_id = false;// true为有存在相同id摄像头

	Button SD_Cancel, SD_Set_OK, WiFi_Error_Button, No_Sound_Button;// 取消，设置完成，wifi设置错误，装置未发音
	TextView SD_Text;
	Thread mThread;
	DBHelper helpter;
	Cursor cur;
	/**
	 * First-column value of the matching row, used as the key for update.
	 */
	int pos;

	private ElianNative elian;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setdevice);
		this.getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);
		SD_Text = (TextView) findViewById(R.id.search_sec);
		SD_Cancel = (Button) findViewById(R.id.set_cancel);
		SD_Set_OK = (Button) findViewById(R.id.link_ok);
		WiFi_Error_Button = (Button) findViewById(R.id.wifi_error);
		No_Sound_Button = (Button) findViewById(R.id.never_hear_sound);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			ssid = bundle.getString("ssid");
			wifi_pwd = bundle.getString("wifi_pwd");
			ID = bundle.getString("ID");
			pwd = bundle.getString("pwd");
		}
		// Same value SendPackage uses for authmode.
		authmode = (byte) Integer.parseInt("17");
		// Separate instance; only StopSmartConnection is called on it.
		elian = new ElianNative();
		SD_Cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				return_dialog = new AlertDialog.Builder(SetDevice.this)
						.setMessage("" + getResources().getString(R.string.exit_wifi_set))
						.setPositiveButton(""
								+ getResources().getString(R.string.queding),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The send is stopped before the device is saved.
										elian.StopSmartConnection();
										
										helpter = new DBHelper(
												getApplicationContext());
										cur = helpter.query();
										// Every row is scanned; if several share the ID, pos ends
										// at the last match.
										while (cur.moveToNext()) {
											String mtext = cur
													.getString(cur
															.getColumnIndex("ID"));
											// "" + mtext makes a null column compare as the text
											// "null" instead of throwing.
											if (ID.equals("" + mtext)) {
												same_id = true;
												pos = cur.getInt(0);

											}
										}
										// The ID is stored as both the name and the ID.
										ContentValues values = new ContentValues();
										values.put("name", ID);
										values.put("ID", ID);
										values.put("pwd", pwd);
										if (same_id) {
											helpter.update(values, pos);
										} else {
											helpter.insert(values);
										}
										// The cursor is closed before the helper, after the write
										// is done.
										cur.close();
										helpter.close();

										finish();
										Intent it = new Intent();
										it.setClass(SetDevice.this,
												MainActivity.class);
										startActivity(it);
									}
								})
						.setNegativeButton(""
								+ getResources().getString(R.string.quxiao), null)
						.show();

			}
		});
		// Each step decrements sec, posts it, then sleeps one second: the display runs 99, 98 ...
		// 0, one value per second, and the thread ends about 100 seconds after start.
		mThread = new Thread() {
			public void run() {
				while (!mThread.isInterrupted()) {
					while (sec > 0) {
						sec--;
						Message msg = new Message();
						msg.what = sec;
						sec_progress.sendMessage(msg);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// Puts the interrupt flag back; the inner loop checks only sec, so the
							// count keeps going.
							Thread.currentThread().interrupt();
						}
					}

					// Leaves the outer loop after the count reaches 0, ending the thread.
					break;
				}
			}
		};
		mThread.start();

		SD_Set_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ok_dialog = new AlertDialog.Builder(SetDevice.this)
						.setMessage("" + getResources().getString(R.string.device_set_ok))
						.setPositiveButton(""
								+ getResources().getString(R.string.queding),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
										// The same stop, save and return sequence as Cancel.
										elian.StopSmartConnection();
										helpter = new DBHelper(
												getApplicationContext());
										cur = helpter.query();
										while (cur.moveToNext()) {
											String mtext = cur
													.getString(cur
															.getColumnIndex("ID"));
											if (ID.equals("" + mtext)) {
												same_id = true;
												pos = cur.getInt(0);

											}
										}
										ContentValues values = new ContentValues();
										values.put("name", ID);
										values.put("ID", ID);
										values.put("pwd", pwd);
										if (same_id) {
											helpter.update(values, pos);
										} else {
											helpter.insert(values);
										}
										cur.close();
										helpter.close();

										finish();
										Intent it = new Intent();
										it.setClass(SetDevice.this,
												MainActivity.class);
										startActivity(it);

									}
								})
						.setNegativeButton(""
								+ getResources().getString(R.string.quxiao), null)
						.show();

			}
		});

		WiFi_Error_Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the title and message differ from the other dialogs; confirming does the
				// same save and return.
				wifi_error_dialog = new AlertDialog.Builder(SetDevice.this)
						.setTitle("" + getResources().getString(R.string.net_error))
						.setMessage(""+ getResources().getString(R.string.net_wifi_error))
						.setPositiveButton(""
								+ getResources().getString(R.string.queding),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										elian.StopSmartConnection();
										helpter = new DBHelper(
												getApplicationContext());
										cur = helpter.query();
										while (cur.moveToNext()) {
											String mtext = cur
													.getString(cur
															.getColumnIndex("ID"));
											if (ID.equals("" + mtext)) {
												same_id = true;
												pos = cur.getInt(0);
											}
										}
										ContentValues values = new ContentValues();
										values.put("name", ID);
										values.put("ID", ID);
										values.put("pwd", pwd);
										if (same_id) {
											helpter.update(values, pos);
										} else {
											helpter.insert(values);
										}
										cur.close();
										helpter.close();

										finish();
										Intent it = new Intent();
										it.setClass(SetDevice.this,
												MainActivity.class);
										startActivity(it);
									}
								})
						.setNegativeButton(""
								+ getResources().getString(R.string.quxiao), null)
						.show();

			}
		});

		No_Sound_Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same confirm sequence, under the no-sound title and message.
				no_sound_dialog = new AlertDialog.Builder(SetDevice.this)
						.setTitle("" + getResources().getString(R.string.not_hear_other))
						.setMessage("" + getResources().getString(R.string.net_reset_device))
						.setPositiveButton(""
								+ getResources().getString(R.string.queding),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										elian.StopSmartConnection();
										helpter = new DBHelper(
												getApplicationContext());
										cur = helpter.query();
										while (cur.moveToNext()) {
											String mtext = cur
													.getString(cur
															.getColumnIndex("ID"));
											if (ID.equals("" + mtext)) {
												same_id = true;
												pos = cur.getInt(0);
											}
										}
										ContentValues values = new ContentValues();
										values.put("name", ID);
										values.put("ID", ID);
										values.put("pwd", pwd);
										if (same_id) {
											helpter.update(values, pos);
										} else {
											helpter.insert(values);
										}
										cur.close();
										helpter.close();

										finish();
										Intent it = new Intent();
										it.setClass(SetDevice.this,
												MainActivity.class);
										startActivity(it);
									}
								})
						.setNegativeButton(""
								+ getResources().getString(R.string.quxiao), null)
						.show();

			}
		});
	}

	/**
	 * Runs on the main thread, so the worker thread can update SD_Text through it; msg.what 42
	 * shows the looking_wait text followed by "(42s)".
	 */
	Handler sec_progress = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			SD_Text.setText(getResources().getString(R.string.looking_wait)+ "("
					+ msg.what + "s)");
			super.handleMessage(msg);
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is consumed; leaving happens only through the dialog's confirm button, which also
		// saves the device.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			return_dialog = new AlertDialog.Builder(this)
					.setMessage("" + getResources().getString(R.string.exit_wifi_set))
					.setPositiveButton(""
							+ getResources()
									.getString(R.string.queding),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The same stop, save and return sequence as the buttons.
									elian.StopSmartConnection();
									helpter = new DBHelper(
											getApplicationContext());
									cur = helpter.query();
									while (cur.moveToNext()) {
										String mtext = cur
												.getString(cur
														.getColumnIndex("ID"));
										if (ID.equals("" + mtext)) {
											same_id = true;
											pos = cur.getInt(0);
										}
									}
									ContentValues values = new ContentValues();
									values.put("name", ID);
									values.put("ID", ID);
									values.put("pwd", pwd);
									if (same_id) {
										helpter.update(values, pos);
									} else {
										helpter.insert(values);
									}
									cur.close();
									helpter.close();

									finish();
									Intent it = new Intent();
									it.setClass(
											SetDevice.this,
											MainActivity.class);
									startActivity(it);
								}

							})
					.setNegativeButton(""
							+ getResources().getString(R.string.quxiao), null)
					.show();

			flag = true;

		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;

	}

}
