/*
 * Shows and edits a device's on-screen display settings: a time switch, a text switch and a
 * caption, all kept in one shared OsdCfg that the native psmpc_osd_cfg fills or sends whole.
 * onCreate loads it on a worker thread with opt 1. Each switch toggle, caption edit and recover
 * sends its request on its own thread and posts a result code to a Handler, which updates the
 * widgets on the main thread. switch_option gates the listeners, so handlers that call setChecked
 * close it first. A recover (opt 3) is followed by a fresh load (opt 1) that repaints every
 * control.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbetec.custom_switch.CheckSwitchButton;
import com.melbetec.ipcui.HomeWatcher.OnHomePressedListener;

/**
 * Started with an extras Bundle whose "ID" string names the device passed to every native call.
 */
public class Osd extends Activity {
	// 控件
	public String Device_ID;
	TextView osd_info;
	Button osd_return;
	CheckSwitchButton time_switch;
	CheckSwitchButton word_switch;
	/**
	 * Caption entry dialog shown by Set_osd_info.
	 */
	AlertDialog dialog;
	/**
	 * Progress dialog for the first load; Set_osd_recover reuses it for the recover and the reload
	 * after it, so recover_handle and get_osd_handle both dismiss it.
	 */
	ProgressDialog get_osd_dialog;
	/**
	 * Progress dialog for a switch write, dismissed by switch_handle.
	 */
	ProgressDialog switch_dialog;
	/**
	 * Progress dialog for a caption write, dismissed by info_handle.
	 */
	ProgressDialog info_dialog;
	AlertDialog.Builder ad1;
	AlertDialog recover_dialog;
	/**
	 * Caption held before a write, put back into osdCfg if that write fails.
	 */
	String old_info;
	/**
	 * Caption text stored by the worker only after a successful write, then shown by info_handle.
	 */
	String info;
	HomeWatcher mHomeWatcher;
	/**
	 * Gate for the switch listeners and the text entry. setChecked from code also fires
	 * onCheckedChanged, so handlers clear this around their own setChecked calls to avoid sending
	 * a write. It starts false, so toggles before the first load succeeds do nothing.
	 */
	public boolean switch_option = false;
	/**
	 * Shared by every native call and handler; each flag uses 0 for shown (switch checked) and 1
	 * for hidden (unchecked).
	 */
	OsdCfg osdCfg;
	/**
	 * Called here with opt 1 to fill obj with current settings, 2 to send obj, and 3 for recover,
	 * which is always followed by an opt 1 reload; 0 counts as success and any other return as
	 * failure.
	 */
	public native int psmpc_osd_cfg(String Device_ID, int opt, Object obj);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is in front.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.osd_set);
		// Registers the activity with SysApplication, whose exit() the home-press listener calls.
		SysApplication.getInstance().addActivity(this);
		time_switch = (CheckSwitchButton) findViewById(R.id.show_time_checkswitch);
		word_switch = (CheckSwitchButton) findViewById(R.id.show_word_checkswitch);
		osd_info = (TextView) findViewById(R.id.my_osd_word);
		mHomeWatcher = new HomeWatcher(Osd.this);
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
		osd_return = (Button) findViewById(R.id.osd_return);
		osd_return.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Stops the home watcher before finishing, as the back key does too.
				mHomeWatcher.stopWatch();
				finish();
			}
		});
		Bundle osd_bundle = this.getIntent().getExtras();// 获得上一个Activity传入的数据

		// Without extras Device_ID stays null, and Device_ID + "" then passes the text "null" to
		// the native calls.
		if (osd_bundle != null) {
			Device_ID = osd_bundle.getString("ID");// 读出数据
		}
		// Created before the load thread starts so the native call has an object to fill.
		osdCfg = new OsdCfg();
		get_osd_dialog = ProgressDialog.show(Osd.this, null, ""
				+ this.getResources().getString(R.string.isloading), false);
		// Back can close the dialog, but the load thread keeps running and get_osd_handle still
		// handles its result.
		get_osd_dialog.setCancelable(true);
		get_osd_dialog.setCanceledOnTouchOutside(false);
		new Thread() {
			public void run() {
				// Return 0 posts code 0 (show the loaded values); anything else posts 1, which
				// leaves the gate closed.
				int ret = psmpc_osd_cfg(Device_ID + "", 1, osdCfg);
				if (ret == 0) {
					Message msg = new Message();
					msg.what = 0;
					get_osd_handle.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 1;
					get_osd_handle.sendMessage(msg);
				}
			}
		}.start();
		LinearLayout word_layout = (LinearLayout) findViewById(R.id.osd_word);
		word_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Caption edits open only once a load has succeeded and the gate is open.
				if (switch_option) {
					Set_osd_info();
				}
			}
		});
		LinearLayout recover_layout = (LinearLayout) findViewById(R.id.osd_recover);
		recover_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Recover is not gated, so it still works after a failed first load.
				Set_osd_recover();
			}
		});
		time_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (switch_option) {
					// Unchecking hides the time: time_flag 1 is written, and failure code 1
					// restores checked and 0.
					if (isChecked == false) {
						switch_dialog = ProgressDialog.show(Osd.this, null, ""
								+ getResources().getString(R.string.isseting),
								false);
						switch_dialog.setCancelable(true);
						switch_dialog.setCanceledOnTouchOutside(false);
						osdCfg.time_flag = 1;
						new Thread() {
							public void run() {
								int ret = psmpc_osd_cfg(Device_ID + "",
										2, osdCfg);
								if (ret == 0) {
									Message msg = new Message();
									msg.what = 0;
									switch_handle.sendMessage(msg);
								} else {
									Message msg = new Message();
									msg.what = 1;
									switch_handle.sendMessage(msg);
								}
							}
						}.start();
					} else {
						// Checking shows the time: time_flag 0 is written, and failure code 2
						// restores unchecked and 1.
						switch_dialog = ProgressDialog.show(Osd.this, null, ""
								+ getResources().getString(R.string.isseting),
								false);
						switch_dialog.setCancelable(true);
						switch_dialog.setCanceledOnTouchOutside(false);
						osdCfg.time_flag = 0;
						new Thread() {
							public void run() {
								int ret = psmpc_osd_cfg(Device_ID + "",
										2, osdCfg);
								if (ret == 0) {
									Message msg = new Message();
									msg.what = 0;
									switch_handle.sendMessage(msg);
								} else {
									Message msg = new Message();
									msg.what = 2;
									switch_handle.sendMessage(msg);
								}
							}
						}.start();
					}
				}
			}
		});
		word_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (switch_option) {
					// Same pattern for the text: unchecking writes osd_flag 1, and failure code 3
					// puts back checked and 0.
					if (isChecked == false) {
						switch_dialog = ProgressDialog.show(Osd.this, null, ""
								+ getResources().getString(R.string.isseting),
								false);
						switch_dialog.setCancelable(true);
						switch_dialog.setCanceledOnTouchOutside(false);
						osdCfg.osd_flag = 1;
						new Thread() {
							public void run() {
								int ret = psmpc_osd_cfg(Device_ID + "",
										2, osdCfg);
								if (ret == 0) {
									Message msg = new Message();
									msg.what = 0;
									switch_handle.sendMessage(msg);
								} else {
									Message msg = new Message();
									msg.what = 3;
									switch_handle.sendMessage(msg);
								}
							}
						}.start();
					} else {
						// Checking writes osd_flag 0, and failure code 4 puts back unchecked and
						// 1; the flag is set before the thread starts, as in the other branches.
						osdCfg.osd_flag = 0;
						switch_dialog = ProgressDialog.show(Osd.this, null, ""
								+ getResources().getString(R.string.isseting),
								false);
						switch_dialog.setCancelable(true);
						switch_dialog.setCanceledOnTouchOutside(false);
						new Thread() {
							public void run() {
								int ret = psmpc_osd_cfg(Device_ID + "",
										2, osdCfg);
								if (ret == 0) {
									Message msg = new Message();
									msg.what = 0;
									switch_handle.sendMessage(msg);
								} else {
									Message msg = new Message();
									msg.what = 4;
									switch_handle.sendMessage(msg);
								}
							}
						}.start();
					}
				}
			}
		});
	}
	
	/**
	 * Result of a caption write from Set_osd_info. Code 0 shows the new text; code 1 puts the old
	 * caption back in osdCfg, so later switch writes, which send osdCfg whole, do not carry the
	 * rejected text.
	 */
	Handler info_handle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The dialog is cancelable, so it may already be gone when the result arrives.
				if (info_dialog.isShowing()) {
					info_dialog.dismiss();
				}
				osd_info.setText(info+"");
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.set_ok), Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				if (info_dialog.isShowing()) {
					info_dialog.dismiss();
				}
				osdCfg.osd_info = old_info;
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.set_fail), Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Result of the opt 3 request. On 0 it starts an opt 1 reload whose outcome goes to
	 * get_osd_handle as code 2 or 3, so the success toast appears only after the settings are read
	 * back; on 1 it closes the dialog and reports failure.
	 */
	Handler recover_handle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				new Thread() {
					public void run() {
						int ret = psmpc_osd_cfg(Device_ID + "", 1,osdCfg);
						if (ret == 0) {
							Message msg = new Message();
							msg.what = 2;
							get_osd_handle.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = 3;
							get_osd_handle.sendMessage(msg);
						}
					}
				}.start();
				break;
			case 1:
				// The dialog open here is get_osd_dialog, which Set_osd_recover reused.
				if (get_osd_dialog.isShowing()) {
					get_osd_dialog.dismiss();
				}
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.set_fail), Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Result of a switch write. Code 0 is success. Codes 1 to 4 each name the switch and the state
	 * to restore, in the switch and in osdCfg, which the other writes send whole.
	 */
	Handler switch_handle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (switch_dialog.isShowing()) {
					switch_dialog.dismiss();
				}
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.set_ok), Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				if (switch_dialog.isShowing()) {
					switch_dialog.dismiss();
				}
				switch_option = false;
				// Example: unchecking time set time_flag to 1 and the write failed, so the switch
				// returns to checked and time_flag to 0, matching the device again.
				time_switch.setChecked(true);
				osdCfg.time_flag = 0;
				switch_option = true;
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.set_fail), Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				if (switch_dialog.isShowing()) {
					switch_dialog.dismiss();
				}
				switch_option = false;
				// Reverse of code 1: the failed write tried to show the time, so the switch
				// returns to unchecked and time_flag to 1.
				time_switch.setChecked(false);
				osdCfg.time_flag = 1;
				switch_option = true;
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.set_fail), Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				if (switch_dialog.isShowing()) {
					switch_dialog.dismiss();
				}
				switch_option = false;
				// Text counterpart of code 1: back to checked with osd_flag 0.
				word_switch.setChecked(true);
				osdCfg.osd_flag = 0;
				switch_option = true;
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.set_fail), Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:
				if (switch_dialog.isShowing()) {
					switch_dialog.dismiss();
				}
				switch_option = false;
				// Text counterpart of code 2: back to unchecked with osd_flag 1.
				word_switch.setChecked(false);
				osdCfg.osd_flag = 1;
				switch_option = true;
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.set_fail), Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Result of a load: 0 and 1 come from onCreate's first load, 2 and 3 from the reload after a
	 * recover. Codes 0 and 2 copy osdCfg into the widgets the same way and differ only in the
	 * toast.
	 */
	Handler get_osd_handle = new Handler() {
		public void handleMessage(Message msg) {
			// Closed first so the setChecked calls below do not send writes through the listeners.
			switch_option = false;
			switch (msg.what) {
			case 0:
				if (get_osd_dialog.isShowing()) {
					get_osd_dialog.dismiss();
				}
				// Flag 0 maps to checked; any other value, not only 1, maps to unchecked.
				if (osdCfg.time_flag == 0) {
					time_switch.setChecked(true);
				} else {
					time_switch.setChecked(false);
				}
				if (osdCfg.osd_flag == 0) {
					word_switch.setChecked(true);
					// The caption is shown in both branches; osdCfg.osd_info + "" displays "null"
					// if the native call left it null.
					osd_info.setText(osdCfg.osd_info + "");
				} else {
					word_switch.setChecked(false);
					osd_info.setText(osdCfg.osd_info + "");
				}
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.load_ok), Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				if (get_osd_dialog.isShowing()) {
					get_osd_dialog.dismiss();
				}
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.load_fail), Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				if (get_osd_dialog.isShowing()) {
					get_osd_dialog.dismiss();
				}
				if (osdCfg.time_flag == 0) {
					time_switch.setChecked(true);
				} else {
					time_switch.setChecked(false);
				}
				if (osdCfg.osd_flag == 0) {
					word_switch.setChecked(true);
					osd_info.setText(osdCfg.osd_info + "");
				} else {
					word_switch.setChecked(false);
					osd_info.setText(osdCfg.osd_info + "");
				}
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.set_ok), Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				if (get_osd_dialog.isShowing()) {
					get_osd_dialog.dismiss();
				}
				Toast.makeText(
						getApplicationContext(),
						""
								+ getResources().getString(
										R.string.set_fail), Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
			// Reopen the gate only after all setChecked calls above, and not after a failed first
			// load, so nothing unloaded is sent.
			if (msg.what != 1) {
				switch_option = true;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Opens an entry dialog filled with the shown caption and the cursor at its end. OK sends the
	 * text with opt 2 on a worker thread and reports through info_handle; Cancel closes the dialog
	 * without sending.
	 */
	public void Set_osd_info() {
		LayoutInflater factory = LayoutInflater.from(Osd.this);
		final View textEntryView = factory.inflate(R.layout.change_address,
				null);
		final EditText input = (EditText) textEntryView
				.findViewById(R.id.edit_address);
		input.setText(osd_info.getText() + "");
		input.setSelection(input.getText().length());
		ad1 = new AlertDialog.Builder(Osd.this);
		ad1.setTitle(getResources().getString(R.string.character));
		ad1.setView(textEntryView);
		ad1.setPositiveButton(
				getResources().getString(R.string.queding),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						info_dialog = ProgressDialog.show(Osd.this, null, ""
								+ getResources().getString(R.string.isseting),
								false);
						info_dialog.setCancelable(true);
						info_dialog.setCanceledOnTouchOutside(false);
						new Thread() {
							public void run() {
								// The old caption is saved and the new text put into osdCfg before
								// the call, because the write sends osdCfg whole, flags included.
								old_info = osdCfg.osd_info;
								osdCfg.osd_info = input.getText().toString();
								int ret = psmpc_osd_cfg(Device_ID + "",
										2, osdCfg);
								if (ret == 0) {
									// info is set only on success, before code 0 is posted, so
									// info_handle always finds it filled.
									info = input.getText().toString();
									Message msg = new Message();
									msg.what = 0;
									info_handle.sendMessage(msg);
								} else {
									Message msg = new Message();
									msg.what = 1;
									info_handle.sendMessage(msg);
								}
							}
						}.start();
					}
				});
		ad1.setNegativeButton(
				getResources().getString(R.string.quxiao), null);
		dialog = ad1.show();
	}

	/**
	 * Asks for confirmation, then sends opt 3 with osdCfg on a worker thread and passes the result
	 * to recover_handle.
	 */
	public void Set_osd_recover() {
		recover_dialog = new AlertDialog.Builder(Osd.this)
				.setTitle(getResources().getString(R.string.recover))
				.setPositiveButton(
						getResources().getString(R.string.queding),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// get_osd_dialog is reused so the reload that follows can close it
								// in get_osd_handle.
								get_osd_dialog = ProgressDialog.show(
										Osd.this,
										null,
										""
												+ getResources()
														.getString(
																R.string.isseting),
										false);
								get_osd_dialog.setCancelable(true);
								get_osd_dialog
										.setCanceledOnTouchOutside(false);
								new Thread() {
									public void run() {
										int ret = psmpc_osd_cfg(Device_ID + "",
												3, osdCfg);
										if (ret == 0) {
											Message msg = new Message();
											msg.what = 0;
											recover_handle.sendMessage(msg);
										} else {
											Message msg = new Message();
											msg.what = 1;
											recover_handle.sendMessage(msg);
										}
									}
								}.start();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.quxiao), null)
				.show();
	}
	
	/**
	 * Back stops the home watcher and finishes, returning true so the key is consumed; other keys
	 * go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			mHomeWatcher.stopWatch();
			this.finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
