/*
 * Form for adding a device or editing one, stored through DBHelper as name, ID and pwd columns.
 * Launched with extras, it prefills the fields and switches to edit mode, where saving updates the
 * row found by the original ID. Otherwise saving inserts a new row unless that ID is already
 * stored. Saved IDs are uppercased and must be 9 characters long, with a 6-character password.
 * Other buttons show help dialogs, scan a code through CaptureActivity to fill the ID, or hand the
 * ID and password to WaitSound for quick setup once Wi-Fi is connected. Cancel, Back and a
 * successful save return to MainActivity.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zxing.activity.CaptureActivity;

public class Adddevice extends Activity implements OnClickListener {
	ImageButton codeBt;
	Button cancel;
	Button finish;
	TextView tv;
	HomeWatcher mHomeWatcher;
	EditText et2, et1, et3;
	String ID, pwd, name;

	/**
	 * Static, so it is shared across instances. It is closed after each table scan and again in
	 * onDestroy.
	 */
	static Cursor cur;
	DBHelper helpter;
	
	LinearLayout code_Button, quick_Button;
	ImageView Id_Help, Pwd_Help, Name_Help;
	public int pos; // 修改记录的时候用到的参数
	AlertDialog set_wifi_dialog;
	/**
	 * Set in onCreate when extras are present; it selects the update path instead of insert.
	 */
	protected boolean changeOption = false;
	public boolean is_same = true; // 说明添加的那个ID没有重复

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the form is open.
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.adddevice);
		cancel = (Button) findViewById(R.id.imageButton1);
		finish = (Button) findViewById(R.id.Button1);
		tv = (TextView) findViewById(R.id.devicetitle);
		code_Button = (LinearLayout) findViewById(R.id.to_code);
		quick_Button = (LinearLayout) findViewById(R.id.to_quick);
		Id_Help = (ImageView) findViewById(R.id.id_help);
		Pwd_Help = (ImageView) findViewById(R.id.pwd_help);
		Name_Help = (ImageView) findViewById(R.id.name_help);

		et1 = (EditText) findViewById(R.id.editText1);
		et2 = (EditText) findViewById(R.id.editText2);
		et3 = (EditText) findViewById(R.id.editText3);
		et1.getBackground().setAlpha(180);
		et2.getBackground().setAlpha(180);
		et3.getBackground().setAlpha(180);
		// Only changes how the ID is displayed; the stored text is uppercased when saving.
		et2.setTransformationMethod(new AllCapTransformationMethod());

		cancel.setOnClickListener(this);
		finish.setOnClickListener(this);
		code_Button.setOnClickListener(this);
		quick_Button.setOnClickListener(this);
		Id_Help.setOnClickListener(this);
		Pwd_Help.setOnClickListener(this);
		Name_Help.setOnClickListener(this);

		SysApplication.getInstance().addActivity(this);

		// Pressing Home exits every activity registered with SysApplication.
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

		// Any extras mean edit mode; ID keeps the original ID, which locates the row on save.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			ID = extras.getString("ID");
			pwd = extras.getString("pwd");
			name = extras.getString("name");
			tv.setText("" + getResources().getString(R.string.editdevice));
			et1.setText("" + name);
			et2.setText("" + ID);
			et3.setText("" + pwd);
			et3.requestFocus();
			changeOption = true;
		}
	}

	public void onClick(View v) {
		Intent intent = new Intent();

		switch (v.getId()) {
		case R.id.imageButton1:
			mHomeWatcher.stopWatch();
			MainActivity.net_show = false;
			intent.setClass(Adddevice.this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.Button1:
			// These locals shadow the fields, so the edit path below uses this.ID to reach the
			// pre-edit ID.
			String name = et1.getText().toString();
			et2.setText(et2.getText().toString().toUpperCase());
			String ID = et2.getText().toString();
			String pwd = et3.getText().toString();
			// Checks run in order: exactly one empty field gets an inline error, both empty shows
			// a dialog, then exact lengths of 9 and 6 are enforced.
			if (ID.equals("") && !pwd.equals("")) {
				et2.setError("" + getResources().getString(R.string.inputID));
				break;
			}
			if (pwd.equals("") && !ID.equals("")) {
				et3.setError("" + getResources().getString(R.string.inputPassward));
				break;
			}
			if (ID.equals("") || pwd.equals("")) {
				new AlertDialog.Builder(Adddevice.this).setMessage("" + getResources().getString(R.string.inputIDandPd))
						.show();
			} else if (ID.length() != 9 || pwd.length() != 6) {
				new AlertDialog.Builder(Adddevice.this)
						.setMessage("" + getResources().getString(R.string.input_9_ID_6_Pwd)).show();
			} else {
				if (!changeOption) {
					ContentValues cv1 = new ContentValues();
					cv1.put("name", name);
					cv1.put("ID", ID);
					cv1.put("pwd", pwd);
					helpter = new DBHelper(getApplicationContext());
					cur = helpter.query();
					// Scans every stored row; any row with an equal ID clears is_same and blocks
					// the insert.
					while (cur.moveToNext()) {
						String mtext = cur.getString(cur.getColumnIndex("ID"));
						if (ID.equals("" + mtext)) {
							is_same = false;
						}
					}
					cur.close();
					if (is_same) {
						// The new values go back to MainActivity as extras str, str1 and str2.
						helpter.insert(cv1);
						mHomeWatcher.stopWatch();
						intent.setClass(Adddevice.this, MainActivity.class);
						Bundle extras = new Bundle();
						extras.putString("str", name);
						extras.putString("str1", ID);
						extras.putString("str2", pwd);
						intent.putExtras(extras);
						startActivity(intent);
						finish();
					} else {
						new AlertDialog.Builder(Adddevice.this)
								.setMessage("" + getResources().getString(R.string.Not_same_ID)).show();
						// Reset so the next save attempt starts without the duplicate mark.
						is_same = true;
						helpter.close();
					}

					break;
				} else {
					ContentValues cv1 = new ContentValues();
					cv1.put("name", name);
					cv1.put("ID", ID);
					cv1.put("pwd", pwd);
					helpter = new DBHelper(getApplicationContext());
					cur = helpter.query();

					// locate the record by the ID the device had before editing
					while (cur.moveToNext()) {
						String mtext = cur.getString(cur.getColumnIndex("ID"));
						if (this.ID.equals(mtext)) {
							// pos takes the first column of the last row whose ID matches. If none
							// matches, pos keeps its previous value.
							pos = cur.getInt(0);
						}
					}
					cur.close();
					mHomeWatcher.stopWatch();
					MainActivity.net_show = false;
					helpter.update(cv1, pos);
					intent.setClass(Adddevice.this, MainActivity.class);
					startActivity(intent);
					finish();
					break;
				}
			}
			break;
		case R.id.id_help:
			new AlertDialog.Builder(Adddevice.this)
					.setTitle("" + getResources().getString(R.string.shebeiID))
					.setMessage("" + getResources().getString(R.string.scan_code)).show();
			break;
		case R.id.pwd_help:
			new AlertDialog.Builder(Adddevice.this)
					.setTitle("" + getResources().getString(R.string.shebeimima))
					.setMessage("" + getResources().getString(R.string.look_for_pwd)).show();
			break;
		case R.id.name_help:
			new AlertDialog.Builder(Adddevice.this)
					.setTitle("" + getResources().getString(R.string.shebeimingzi))
					.setMessage("" + getResources().getString(R.string.usr_define)).show();
			break;
		case R.id.to_code:
			Intent codeit = new Intent();
			codeit.setClass(Adddevice.this, CaptureActivity.class);
			// Request code 0; the scanned text arrives in onActivityResult.
			startActivityForResult(codeit, 0);
			break;
		case R.id.to_quick:
			boolean if_connected = isWifiConnected(this); // 判断是否连接上wifi
			if (if_connected == false) {
				// Without Wi-Fi, a dialog offers to open the system settings instead of
				// continuing.
				set_wifi_dialog = new AlertDialog.Builder(this)
						.setTitle("" + getResources().getString(R.string.no_link_wifi))
						.setMessage("" + getResources().getString(R.string.goto_set_wifi))
						.setPositiveButton("" + getResources().getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Intent intent = new Intent(Settings.ACTION_SETTINGS);
										startActivity(intent);
									}
								})
						.setNegativeButton("" + getResources().getString(R.string.no), null)
						.show();

			} else {
				// Quick setup needs a 9-character ID and a 6-character password already typed.
				if (et2.getText().toString().length() != 9 || et3.getText().toString().length() != 6) {
					new AlertDialog.Builder(Adddevice.this)
							.setTitle("" + getResources().getString(R.string.no_allow))
							.setMessage("" + getResources().getString(R.string.write_ID_pwd)).show();

				} else {
					mHomeWatcher.stopWatch();
					et2.setText(et2.getText().toString().toUpperCase());
					Intent quickit = new Intent();
					Bundle extras = new Bundle();
					extras.putString("ID", "" + et2.getText().toString());
					extras.putString("pwd", "" + et3.getText().toString());
					quickit.putExtras(extras);
					quickit.setClass(Adddevice.this, WaitSound.class);
					finish();
					startActivity(quickit);
				}
			}
			break;
		}
	}

	/**
	 * Checks only the Wi-Fi network's connected state, not other network types.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wNetworkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Back behaves like the cancel button and returns true so the key is consumed; other keys go
	 * to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		Intent intent = new Intent();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			mHomeWatcher.stopWatch();
			MainActivity.net_show = false;
			intent.setClass(Adddevice.this, MainActivity.class);
			startActivity(intent);
			finish();
			b = true;
			break;

		default:
			b = super.onKeyDown(keyCode, event);
			break;
		}
		return b;
	}

	public native void mpclient_exit();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (helpter != null)
			helpter.close();
		if (cur != null)
			cur.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The scanned result becomes the ID, and the password field gets a fixed six-digit
			// value.
			String result = data.getExtras().getString("result");
			et2.setText(result);
			et3.setText("123456");
		}
	}

}
