/*
 * Collects a Wi-Fi name and password, starts the ElianNative smart-connection send with them, then
 * hands over to SetDevice. The device ID and pwd arrive in the launching intent and are forwarded
 * with the Wi-Fi fields. The SSID box is prefilled from the phone's current connection. Cancel and
 * Back both ask for confirmation before returning to MainActivity.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.mediatek.elian.ElianNative;

/**
 * WiFi智能配置与音频配置  
 *
 *
 */
@SuppressWarnings("deprecation")
public class SendPackage extends Activity {
	AlertDialog return_dialog;
	Button SP_Cancel, SP_Next;
	EditText Wifi_SSID, Wifi_PWD;
	/**
	 * Read from the intent extras; both stay null when there are none.
	 */
	String pwd, ID;
	/**
	 * Set to 17 in onCreate, before Next can be pressed, and passed unchanged to
	 * StartSmartConnection.
	 */
	byte authmode =0 ;
	private ElianNative elian;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendpackage);
		this.getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);

		// SetDevice makes its own ElianNative and calls StopSmartConnection on that one.
		elian = new ElianNative();
		SP_Cancel = (Button) findViewById(R.id.send_cancel);
		SP_Next = (Button) findViewById(R.id.send_Next);
		Wifi_SSID = (EditText) findViewById(R.id.wifi_ssid);
		Wifi_PWD = (EditText) findViewById(R.id.wifi_passward);
        Wifi_PWD.requestFocus();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
            ID = bundle.getString("ID");
			pwd = bundle.getString("pwd");
		}
		SP_Cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				return_dialog = new AlertDialog.Builder(SendPackage.this)
						.setMessage(""+ getResources().getString(R.string.exit_wifi_set))
						.setPositiveButton(""
								+ getResources().getString(R.string.queding),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
										Intent it = new Intent();
										it.setClass(SendPackage.this,
												MainActivity.class);
										startActivity(it);
									}
								})
						.setNegativeButton(""
								+ getResources().getString(R.string.quxiao), null)
						.show();

			}
		});

		authmode = (byte) Integer.parseInt("17");

		SP_Next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                 String ssid = Wifi_SSID.getText().toString();
                 String wifi_pwd = Wifi_PWD.getText().toString();
              //初始化
				elian.InitSmartConnection(null, 1, 1);
				// The "" + turns the field text into plain strings; ID is passed as received.
				elian.StartSmartConnection(""+ssid, ""+wifi_pwd, ID, authmode);
				Intent it = new Intent();
				Bundle bd = new Bundle();
				bd.putString("ssid","" +ssid);
				bd.putString("wifi_pwd", "" +wifi_pwd);
				// "" + ID turns a null ID into the text "null" for SetDevice.
				bd.putString("ID","" +ID);
				bd.putString("pwd","" +pwd);
				it.putExtras(bd);
				it.setClass(SendPackage.this, SetDevice.class);
				// Finishing first keeps this screen off the back stack, so Back in SetDevice does
				// not return here.
				finish();
				startActivity(it);

			}
		});
        // 取得当前所连接wifi信息
		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE); // 取得WifiManager
		WifiInfo info = wifiMgr.getConnectionInfo(); // 取得WifiInfo

		// getSSID can wrap the name in double quotes, e.g. "\"HomeNet\"", which becomes HomeNet in
		// the box.
		if (info != null) {
			String in = info.getSSID();
			if (in.contains("\""))
				in = in.replace("\"", ""); // 去除SSID中带的引号
			Wifi_SSID.setText("" + in);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag = false;

		// Back is consumed here; the activity only closes when the dialog is confirmed.
		if (KeyEvent.KEYCODE_BACK == keyCode) {

			return_dialog = new AlertDialog.Builder(this)
					.setMessage("" + getResources().getString(R.string.exit_wifi_set))
					.setPositiveButton(""
							+ getResources().getString(R.string.queding),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
									Intent it = new Intent();
									it.setClass(SendPackage.this,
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
