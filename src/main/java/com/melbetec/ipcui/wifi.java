/*
 * Sets which Wi-Fi network and password a device uses; the device is named by the intent's "ID"
 * extra. On start the phone's current SSID is compared with "IPC_AP[ID]" to choose AP mode.
 * Outside AP mode, the list comes from the native psmpc_scan_wifi and the setting is sent with
 * psmpc_wifi_param. In AP mode, the list comes from the phone's own WifiManager scan results.
 * Scans and sets run on background threads and report back through myHandler, ap_handle and
 * mHandler by message codes. A successful AP-mode set starts a 90-second countdown, whose end sets
 * ap_return; leaving the screen turns that into play.ap_set_option.
 */
package com.melbetec.ipcui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class wifi extends Activity {
	Button wifical;
	ImageButton wifiib;
	TextView wifitv;
	ListView wifilist;
	WifiManager wifi_manager;
	WifiInfo info;
	String wifiID;
	List<HashMap<String, Object>> data;
	HashMap<String, Object> item;
	WIFI_Info linkwifi;
	public ProgressDialog dialog;
	public ProgressDialog dialog_1;
	public ProgressDialog dialog_2;
	/**
	 * Static and shared by every instance: each list selection sets it true, and the non-AP set
	 * clears it once the native call returns.
	 */
	public static boolean wifi_option = true;
	HomeWatcher mHomeWatcher; // 监听home
	WIFI_Info param;
	WifiAdmin wifiAdmin;
	public Dialog time_dialog;
	TextView time_TextView;
	Button time_Button;
	public Timer wifi_time; // AP定时器

	/**
	 * True when the phone is joined to the device's own access point. It selects the phone-side
	 * scan, the length-only password check and the countdown instead of the native scan and result
	 * code.
	 */
	public boolean AP_option = false;
	/**
	 * Countdown shown after an AP-mode set. Each set starts it at 90; when it reaches 0, ap_return
	 * is set and the timer is cancelled.
	 */
	public int sec = 90;
	/**
	 * Becomes true when the countdown reaches 0; the return button or back key turns it into
	 * play.ap_set_option and clears it.
	 */
	public boolean ap_return = false;

	/**
	 * Filled only in AP mode from WifiManager; wifilistview and param are filled only outside AP
	 * mode by the native calls.
	 */
	ArrayList<ScanResult> scan_list;
	WIFI_Info param_1;
	WIFI_Info[] wifilistview;

	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler() {
		// Receives the non-AP scan outcome: what 1 when psmpc_scan_wifi returned null, what 2 when
		// it returned an array.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (dialog_1.isShowing()) {
					dialog_1.dismiss();
				}
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.sousuoshibai),
						Toast.LENGTH_SHORT).show();
				break;
			case 2: // 搜索完成
				if (dialog_1.isShowing()) {
					dialog_1.dismiss();
				}
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.scan_suc),
						Toast.LENGTH_SHORT).show();
				// Each WIFI_Info is copied into a map keyed by its field names, so the click
				// listener can rebuild linkwifi from the clicked row. Only "ssid" is shown in the
				// list.
				if (wifilistview != null) {
					data = new ArrayList<HashMap<String, Object>>(); // 首先将wifilistview里面的数据转换为数据
					for (int i = 0; i < wifilistview.length; i++) {
						item = new HashMap<String, Object>();
						item.put("ssid", wifilistview[i].ssid);
						item.put("password", wifilistview[i].password);
						item.put("mac_addr", wifilistview[i].mac_addr);
						item.put("auth_flag", wifilistview[i].auth_flag);
						item.put("auth_type", wifilistview[i].auth_type);
						item.put("status", wifilistview[i].status);
						item.put("group_auth_type",
								wifilistview[i].group_auth_type);
						item.put("pairwise_type", wifilistview[i].pairwise_type);
						item.put("signal_value", wifilistview[i].signal_value);
						item.put("wep_auth_type", wifilistview[i].wep_auth_type);
						item.put("wep_key_format", wifilistview[i].wep_key_format);
						data.add(item);
				
					}
					// 配置适配器
					SimpleAdapter spa = new SimpleAdapter(wifi.this, data,
							R.layout.wifilist, new String[] { "ssid" },
							new int[] { R.id.wifissid });
					// 配置列表
					wifilist.setAdapter(spa);

				}
				//设定当前的wifi 的名称
				if (param.status == 1) {
					// param was filled by psmpc_wifi_param in mode 1; status 1 shows its ssid as
					// the current network, and any other value shows the weishezhi string.
					wifitv.setText("" + param.ssid);
				} else {
					wifitv.setText(""
							+ getResources().getString(R.string.weishezhi));
				}
				
			}// 搜索完成
			super.handleMessage(msg);

		}
	};

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		// Receives the outcome of Set_Wifi: what 1 for success and what 2 for a failed native set
		// or a too-short AP-mode password.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 设置wifi成功

				if (!AP_option) { // 当APwifi不选中的时候
					if (dialog.isShowing()) {
						dialog.dismiss();
					}

					wifitv.setText("" + linkwifi.ssid);
					final Dialog dialog_set_back_home = new AlertDialog.Builder(
							wifi.this)
							.setMessage(
									""
											+ getResources().getString(
													R.string.wifi_ok))
							.setNegativeButton(
									""
											+ getResources().getString(
													R.string.queding), null)
							.show();
					dialog_set_back_home.setCanceledOnTouchOutside(false);
				} else {
					// In AP mode, success opens a non-cancelable dialog holding a countdown button
					// instead of the plain confirmation.
					if (dialog.isShowing()) { // 选中的情况下特殊处理
						dialog.dismiss();
					}
					wifitv.setText("" + linkwifi.ssid);
					LinearLayout layout = (LinearLayout) LayoutInflater.from(
							wifi.this).inflate(R.layout.left_time, null);
					time_Button = (Button) layout
							.findViewById(R.id.ap_left_time);
					time_TextView = (TextView) layout
							.findViewById(R.id.ap_set_ok);
					time_TextView.setText(""
							+ getResources().getString(R.string.ap_ok));
					time_dialog = new AlertDialog.Builder(wifi.this).create();
					time_dialog.setCancelable(false);
					time_dialog.setCanceledOnTouchOutside(false);
					time_dialog.show();
					time_dialog.getWindow().setContentView(layout);

					// Each success restarts the count at 90. The Timer thread cannot touch views,
					// so every second, after a one-second delay, it posts what 1 to handler on the
					// main thread.
					sec = 90;
					wifi_time = new Timer();
					wifi_time.schedule(new TimerTask() {
						public void run() {
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
						}
					}, 1000, 1000);
				}
				break;
			case 2: // 再次提示，是否检查密码
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.set_fail_check_pwd),
						Toast.LENGTH_SHORT).show();
				wifitv.setText(""
						+ getResources().getString(R.string.weishezhi));
				break;
			}
			super.handleMessage(msg);
		}
	};

	Handler handler = new Handler() {
		// Shows sec and then decrements it. The first tick shows "90s", and the 91st tick shows
		// "0s", dismisses the dialog, cancels the timer and sets ap_return, leaving sec at -1.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				time_Button.setText("" + sec + "s");
				if (sec == 0) {
					if (time_dialog.isShowing()) {
						time_dialog.dismiss();
					}
					wifi_time.cancel();
					ap_return = true;
				}
				sec--;
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.wifi);
		wifical = (Button) findViewById(R.id.wifibutton1);
		wifiib = (ImageButton) findViewById(R.id.wifiimagebutton);
		wifitv = (TextView) findViewById(R.id.wifitext);
		wifilist = (ListView) findViewById(R.id.wifilist);
		SysApplication.getInstance().addActivity(this);
		mHomeWatcher = new HomeWatcher(this);
		wifiAdmin = new WifiAdmin(this);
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
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			wifiID = bundle.getString("ID");
		}
		linkwifi = new WIFI_Info();
		param_1 = new WIFI_Info();

		wifi_manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// getConnectionInfo reports the network the phone is joined to now, and its SSID decides
		// AP mode below.
		info = wifi_manager.getConnectionInfo();

		// 部分机型返回的SSID带引号

		String currunt_wifi = "IPC_AP[" + wifiID + "]";
		// With an ID of abc, the names compared are IPC_AP[abc] and the same text wrapped in
		// double quotes. A missing ID extra makes the concatenation read IPC_AP[null].
		String xiaomi_wifi = "" + "\"" + currunt_wifi + "\"";
	
		if (currunt_wifi.equals("" + info.getSSID())
				|| xiaomi_wifi.equals("" + info.getSSID())) {
			AP_option = true;
		} else {
			AP_option = false;
		}

		// The progress dialog can be closed with back but not by an outside touch; otherwise it
		// stays until ap_handle or myHandler dismisses it.
		dialog_1 = ProgressDialog.show(wifi.this, null, ""
				+ getResources().getString(R.string.sousuowifi), true, false);
		dialog_1.setCanceledOnTouchOutside(false);
		dialog_1.setCancelable(true);
		// 默认搜索WIFI列表
		new Thread() {
			// Runs off the main thread and touches no views; outcomes reach the UI only through
			// messages.
			public void run() {
				if (!AP_option) {
					param = new WIFI_Info(); // 用于获取wifi参数
					wifilistview = psmpc_scan_wifi(""+wifiID);
					// Mode 1 fills param with the device's current setting, which myHandler reads
					// for status and ssid.
					psmpc_wifi_param(""+wifiID, 1, param);
					if (wifilistview == null) {
						Message m = new Message();
						m.what = 1;
						myHandler.sendMessage(m);
					} else
					{
						Message m = new Message();
						m.what = 2;
						myHandler.sendMessage(m);
					}
				} 
				else {
					// getScanResults returns the system's most recent scan results; no new scan is
					// started here, so the list can be stale or empty.
					scan_list= (ArrayList<ScanResult>) wifi_manager.getScanResults();
					if (scan_list.size() > 0) {
						Log.e("" + scan_list.get(0).SSID,""+ scan_list.size());
					}
					if (scan_list.size() == 0) {
						Message m = new Message();
						m.what = 1;
						ap_handle.sendMessage(m);
					} else {
						Message m = new Message();
						m.what = 2;
						ap_handle.sendMessage(m);
					}
				}// else
			}
		}.start();
		

		// arg2 indexes into data as last built by myHandler or ap_handle, so a click before any
		// successful scan has no data to read.
		wifilist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (!AP_option) {
					// Outside AP mode every field of the clicked network is copied so the native
					// set receives the full description; AP-mode rows carry only ssid.
					linkwifi.ssid = (String) data.get(arg2).get("ssid");
					linkwifi.mac_addr = (String) data.get(arg2).get("mac_addr");
					linkwifi.auth_flag = (Integer) data.get(arg2).get("auth_flag");
					linkwifi.auth_type = (Integer) data.get(arg2).get("auth_type");
					linkwifi.status = (Integer) data.get(arg2).get("status");
					linkwifi.group_auth_type = (Integer) data.get(arg2).get("group_auth_type");
					linkwifi.pairwise_type = (Integer) data.get(arg2).get("pairwise_type");
					linkwifi.signal_value = (Integer) data.get(arg2).get("signal_value");
					linkwifi.wep_auth_type = (Integer) data.get(arg2).get("wep_auth_type");
					linkwifi.wep_key_format = (Integer) data.get(arg2).get("wep_key_format");
					wifi_option = true;
					final EditText et = new EditText(wifi.this);
					new AlertDialog.Builder(wifi.this)
							.setTitle("" + data.get(arg2).get("ssid"))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setView(et)
							.setPositiveButton(
									""
											+ getResources().getString(
													R.string.queding),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// toggleSoftInput is used here to hide the keyboard
											// shown for the EditText before the set starts.
											InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
											imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
											// 点击确定按钮后，将输入的文字作为wifi密码
											linkwifi.password = et.getText().toString();
											Set_Wifi();
										}
									})
							.setNegativeButton(
									""
											+ getResources().getString(
													R.string.quxiao), null)
							.show();
				} 
				else {
					// In AP mode only the ssid exists in the row map, so linkwifi keeps any other
					// fields it already had.
					linkwifi.ssid = (String) data.get(arg2).get("ssid");
					wifi_option = true;
					final EditText et = new EditText(wifi.this);
					new AlertDialog.Builder(wifi.this)
							.setTitle("" + data.get(arg2).get("ssid"))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setView(et)
							.setPositiveButton(
									""
											+ getResources().getString(
													R.string.queding),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
											imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
											linkwifi.password = et.getText().toString();
											Set_Wifi();

										}
									})
							.setNegativeButton(
									""
											+ getResources().getString(
													R.string.quxiao), null)
							.show();

				}

			}
		});

		// The return button ends the home watch and passes a finished countdown on to
		// play.ap_set_option before leaving.
		wifical.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHomeWatcher.stopWatch();
				if (ap_return) {
					play.ap_set_option = true;
					ap_return = false;
				}
				finish();
			}
		});
		// 搜索wifi按钮
		wifiib.setOnClickListener(new View.OnClickListener() {
			// A rescan repeats the startup scan exactly, with a new progress dialog replacing
			// dialog_1.
			public void onClick(View v) {
				dialog_1 = ProgressDialog.show(wifi.this, null, ""
						+ getResources().getString(R.string.sousuowifi), true,
						false);
				dialog_1.setCanceledOnTouchOutside(false);
				dialog_1.setCancelable(true);
				new Thread() {
					public void run() {
						if (!AP_option) {
							param = new WIFI_Info(); // 用于获取wifi参数
							wifilistview = psmpc_scan_wifi(""+wifiID);
							psmpc_wifi_param(""+wifiID, 1, param);
							if (wifilistview == null) {
								Message m = new Message();
								m.what = 1;
								myHandler.sendMessage(m);
							} 
							else {
								Message m = new Message();
								m.what = 2;
								myHandler.sendMessage(m);
							}
						} 
						else {
							scan_list = (ArrayList<ScanResult>) wifi_manager.getScanResults();
							if (scan_list.size() > 0) {
								Log.e("" + scan_list.get(0).SSID,"" + scan_list.size());
							}
							if (scan_list.size() == 0) {
								Message m = new Message();
								m.what = 1;
								ap_handle.sendMessage(m);
							} 
							else {
								Message m = new Message();
								m.what = 2;
								ap_handle.sendMessage(m);
							}

						}// else

					}
				}.start();
			}
		});

	}

	/**
	 * Back is handled in order. An open scan dialog is dismissed and the key consumed. An open set
	 * dialog is dismissed and false is returned. Otherwise a finished countdown is passed on and
	 * the screen finishes. The home watch is stopped in every back case, even when only a dialog
	 * closes.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
		
			mHomeWatcher.stopWatch();
			// 判断dialog存在，那么将其取消
			if (dialog_1.isShowing()) {
				dialog_1.dismiss();
				flag = true;
			} else if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
					flag = false;
				} else {
					if (ap_return) {
						play.ap_set_option = true;
						ap_return = false;
					}
					
					finish();
					flag = true;
				}
			} else {
					if (ap_return) {
					play.ap_set_option = true;
					ap_return = false;
				}
				finish();
				flag = true;
			}

		} else {

			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A countdown still running ends with the screen.
		if (wifi_time != null) {
			// A countdown still running would keep posting ticks to a closed screen.
			wifi_time.cancel();
		}
		finish();
	}

	/***********************************************************************
	 * 功能： 将选中的wifi及密码设置到设备
	 */
	private void Set_Wifi() {
		// The progress dialog stays up until mHandler receives the set outcome.
		dialog = ProgressDialog.show(wifi.this, null, ""
				+ getResources().getString(R.string.shezhiwifi), true, false);
		new Thread() {
	

			public void run() {

				if (!AP_option) { // 当APwifi不选中的时候，直接使用接口
					// Mode 2 sends linkwifi to the device, and a return of 0 is treated as
					// success.
					int back = psmpc_wifi_param(""+wifiID, 2, linkwifi);
					wifi_option = false;
					if (back == 0) { // 返回0，密码没问题
						Message m = new Message();
						m.what = 1;
						mHandler.sendMessage(m);

					} else {
						Message m = new Message();
						m.what = 2;
						mHandler.sendMessage(m);
					}
				} 
				else {
					// AP mode checks only that the password has at least 8 characters, the minimum
					// WPA passphrase length. For example, "1234567" posts what 2 and nothing is
					// sent. A valid password posts success first, then sends to the device and
					// adds the network to the phone, with type 3, through WifiAdmin.
					if (linkwifi.password.length() >= 8) {
						Message m = new Message();
						m.what = 1;
						mHandler.sendMessage(m);
						psmpc_wifi_param(""+wifiID, 2, linkwifi);
						wifiAdmin.openWifi();
						wifiAdmin.addNetwork(wifiAdmin
								.CreateWifiInfo(""+linkwifi.ssid, ""+linkwifi.password, 3));

					} else {
						Message m = new Message();
						m.what = 2;
						mHandler.sendMessage(m);
					}
				}// else
			}
		}.start();
	}
		
	
	//本地函数
	public native int psmpc_wifi_param(
			String wifiId, int mode, Object info); 
	/**
	 * A null return is reported as a failed scan by the scan threads.
	 */
	public native WIFI_Info[] psmpc_scan_wifi(
			String wifiId); 	
	//mpclient退出
	public native void mpclient_exit();

	
	
	Handler ap_handle = new Handler() {
		// Receives the AP-mode scan outcome: what 1 for an empty scan_list, what 2 otherwise.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 搜索wifi 失败
				if (dialog_1.isShowing()) {
					dialog_1.dismiss();
				}
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.sousuoshibai),
						Toast.LENGTH_SHORT).show();

				break;
			case 2:// 搜索WIFI 成功
				if (dialog_1.isShowing()) {
					dialog_1.dismiss();
				}
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.scan_suc),
						Toast.LENGTH_SHORT).show();
				// Shows the phone's SSID as getConnectionInfo reported it, so it may include the
				// surrounding quotes.
				wifitv.setText("" + info.getSSID()); 
				// Only the SSID of each scan result is kept, which is why an AP-mode click can
				// copy nothing but ssid.
				data = new ArrayList<HashMap<String, Object>>(); // 首先将scan_list里面的数据转换为列表数据
				for (int i = 0; i < scan_list.size(); i++) {
					item = new HashMap<String, Object>();
					item.put("ssid", "" + scan_list.get(i).SSID);
					data.add(item);
				}
				// 配置适配器
				SimpleAdapter spa = new SimpleAdapter(wifi.this, data,
						R.layout.wifilist, new String[] { "ssid" },
						new int[] { R.id.wifissid });
				// 配置列表
				wifilist.setAdapter(spa);
				break;
			}
			super.handleMessage(msg);
		}
	};

}
