/*
 * Reads a device's network settings through psmpc_net_cfg on a worker thread, shows the IP, mask,
 * gateway and two DNS addresses as list rows, and lets each row be edited through a dialog that
 * accepts only dotted IPv4 text. Toggling the switch or pressing Sure copies the rows into the
 * static N_S_Cfg and writes it on another thread. Load and write results come back as Messages to
 * net_handle and set_handle, which update the UI on the main thread. A checked switch stands for
 * dhcp_flag 2 and an unchecked one for 1. After any write attempt, the return button offers a
 * restart.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.melbetec.custom_switch.CheckSwitchButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Network extends Activity {

	Button N_S_Return, N_Sure;
	CheckSwitchButton Net_Switch;
	/**
	 * Device identifier taken from the launching intent's "ID" extra and passed to every native
	 * call; it stays null when the intent has no extras.
	 */
	public String N_S_ID;

	HomeWatcher mHomeWatcher;
	ProgressDialog set_dialog, N_S_dialog;

	AlertDialog.Builder ad1;
	AlertDialog dialog;
	Dialog adialog;

	/**
	 * Static and shared by the load and write threads: after a read with status 0 its fields are
	 * copied into the rows, and a write sends whatever it holds. Each onCreate replaces it with a
	 * new instance, discarding earlier values.
	 */
	public static NetworkCfg N_S_Cfg;
	/**
	 * switch_goto stays false until the first load succeeds, so setChecked calls made while
	 * loading do not trigger a write, and neither the switch nor Sure sends an unloaded config.
	 * reboot_option is set after any write attempt and makes the return button ask for a restart.
	 */
	public boolean open_dhcp = false, close_dhcp = false, switch_goto = false,
			reboot_option = false;

	ListView lv;
	/**
	 * Five rows in the fixed order IP, mask, gateway, DNS1, DNS2. The list position is the index
	 * used by the click handler, Sure and Goto_Set_Dhcp, so reordering the adds below changes
	 * which field each of them reads or edits.
	 */
	List<HashMap<String, Object>> data;
	/**
	 * These are the same map objects held in data, so the load thread's puts change the list's
	 * rows directly.
	 */
	HashMap<String, Object> item1, item2, item3, item4, item5;
	SimpleAdapter sa;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.network_set);

		// Registers the activity with SysApplication, the same object whose exit is called on a
		// home press.
		SysApplication.getInstance().addActivity(this);

		Net_Switch = (CheckSwitchButton) findViewById(R.id.dhcp_switch);
		N_Sure = (Button) findViewById(R.id.sure_change);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			N_S_ID = bundle.getString("ID");
		}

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

		N_S_Return = (Button) findViewById(R.id.network_return);
		N_S_Return.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// After any write attempt, successful or not, the user is asked to restart instead
				// of leaving at once.
				if (reboot_option == true) {
					Show_Reboot();
				} else {
					mHomeWatcher.stopWatch();
					finish();
				}

			}
		});

		N_S_Cfg = new NetworkCfg();

		data = new ArrayList<HashMap<String, Object>>();

		item1 = new HashMap<String, Object>();
		item1.put("name", "IP");
		item1.put("IP_Address", "0.0.0.0");

		item2 = new HashMap<String, Object>();
		item2.put("name", "" + getResources().getString(R.string.mask));
		item2.put("IP_Address", "0.0.0.0");

		item3 = new HashMap<String, Object>();
		item3.put("name", "" + getResources().getString(R.string.gateway));
		item3.put("IP_Address", "0.0.0.0");

		item4 = new HashMap<String, Object>();
		item4.put("name", "DNS1");
		item4.put("IP_Address", "0.0.0.0");

		item5 = new HashMap<String, Object>();
		item5.put("name", "DNS2");
		item5.put("IP_Address", "0.0.0.0");

		data.add(item1);
		data.add(item2);
		data.add(item3);
		data.add(item4);
		data.add(item5);

		sa = new SimpleAdapter(this, data, R.layout.network_listview,
				new String[] { "name", "IP_Address" }, new int[] {
						R.id.network_name, R.id.network_ipaddress });

		lv = (ListView) findViewById(R.id.network_list);
		lv.setAdapter(sa);

		// Checked is the display for dhcp_flag 2. This runs before the listener is attached and
		// while switch_goto is false, so it writes nothing; a load reporting flag 1 unchecks it
		// later.
		Net_Switch.setChecked(true);
		Goto_get_DHCP();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Positions 0 to 4 match the rows added above; the row title becomes the dialog
				// title and the position selects the map to update.
				switch (arg2) {
				case 0: {
					Input_Address("IP", arg2);
					break;
				}
				case 1: {
					Input_Address("" + getResources().getString(R.string.mask),
							arg2);
					break;
				}
				case 2: {
					Input_Address(""
							+ getResources().getString(R.string.gateway), arg2);
					break;
				}
				case 3: {
					Input_Address("DNS1", arg2);
					break;
				}
				case 4: {
					Input_Address("DNS2", arg2);
					break;
				}

				}
			}
		});

		N_Sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (!switch_goto) {
					return;
				}
				// Sends the edited addresses with dhcp_flag unchanged from the last read or accepted
				// switch change.
				N_S_Cfg.ip = data.get(0).get("IP_Address").toString();
				N_S_Cfg.mask = data.get(1).get("IP_Address").toString();
				N_S_Cfg.gateway = data.get(2).get("IP_Address").toString();
				N_S_Cfg.dns1 = data.get(3).get("IP_Address").toString();
				N_S_Cfg.dns2 = data.get(4).get("IP_Address").toString();

				Goto_Set_Dhcp();
				reboot_option = true;
			}
		});

		Net_Switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Unchecking requests dhcp_flag 1 and checking requests 2, through the
						// flag Goto_Set_Dhcp reads. Both are ignored until a load has succeeded,
						// and reboot_option is set at once, before the write result is known.
						if (!isChecked) {
							if (switch_goto == true) {
								open_dhcp = true;
								Goto_Set_Dhcp();
								reboot_option = true;
							}
						} else {
							if (switch_goto == true) {
								close_dhcp = true;
								Goto_Set_Dhcp();
								reboot_option = true;
							}
						}
					}
				});

	}

	/**
	 * Both natives are treated as returning 0 for success; any other value is handled as failure.
	 */
	public native int psmpc_net_cfg(String id, int option, Object jcfg);

	public native int psmpc_reboot(String id, int option);

	/**
	 * Confirming clears reboot_option and starts psmpc_reboot with option 1 on a new thread while
	 * the screen stays open, so a later return finishes directly. Cancelling closes the screen
	 * without restarting.
	 */
	public void Show_Reboot() {
		adialog = new AlertDialog.Builder(Network.this)
				.setTitle("" + getResources().getString(R.string.restart))
				.setMessage(
						""
								+ getResources().getString(
										R.string.must_restart))
				.setPositiveButton(
						"" + getResources().getString(R.string.queding),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								reboot_option = false;
								new Thread() {
									public void run() {
										psmpc_reboot(N_S_ID, 1);
									}
								}.start();
							}
						})
				.setNegativeButton(
						"" + getResources().getString(R.string.quxiao),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								mHomeWatcher.stopWatch();
								finish();
							}
						}).show();
	}

	/**
	 * Shows a progress dialog, then sets dhcp_flag and the five addresses only if a switch change
	 * is pending, and writes N_S_Cfg on mthread. With neither flag set, as from Sure, dhcp_flag
	 * keeps its last value. The result reaches set_handle as what 1 for status 0, otherwise 2.
	 */
	public void Goto_Set_Dhcp() {
		set_dialog = ProgressDialog.show(
				Network.this,
				null,
				""
						+ Network.this.getResources().getString(
								R.string.isseting), false);
		set_dialog.setCancelable(true);
		set_dialog.setCanceledOnTouchOutside(false);
		if (open_dhcp == true) {
			N_S_Cfg.dhcp_flag = 1;
			N_S_Cfg.ip = data.get(0).get("IP_Address").toString();
			N_S_Cfg.mask = data.get(1).get("IP_Address").toString();
			N_S_Cfg.gateway = data.get(2).get("IP_Address").toString();
			N_S_Cfg.dns1 = data.get(3).get("IP_Address").toString();
			N_S_Cfg.dns2 = data.get(4).get("IP_Address").toString();
		}
		if (close_dhcp == true) {
			N_S_Cfg.dhcp_flag = 2;
			N_S_Cfg.ip = data.get(0).get("IP_Address").toString();
			N_S_Cfg.mask = data.get(1).get("IP_Address").toString();
			N_S_Cfg.gateway = data.get(2).get("IP_Address").toString();
			N_S_Cfg.dns1 = data.get(3).get("IP_Address").toString();
			N_S_Cfg.dns2 = data.get(4).get("IP_Address").toString();
		}
		mthread = new Thread() {
			public void run() {
				// An interrupt from onKeyDown skips the native call only if it arrives before this
				// check; a call already running is not stopped.
				if (!mthread.isInterrupted()) {
					// option 2 writes the configuration to the device
					int ret = psmpc_net_cfg(N_S_ID, 2, N_S_Cfg);
					System.out.println("" + N_S_Cfg.dhcp_flag);
					if (ret == 0) {
						Message msg = new Message();
						msg.what = 1;
						set_handle.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 2;
						set_handle.sendMessage(msg);
					}
				}
			}
		};
		mthread.start();
	}

	/**
	 * Runs on the UI thread. 1 is success and clears the pending switch flag; 2 is failure and
	 * puts the switch and its dhcp_flag back, so the Sure button does not send the refused mode.
	 */
	Handler set_handle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The dialog is cancelable, so it may already be gone; it is dismissed only while
				// still shown.
				if (set_dialog.isShowing()) {
					set_dialog.dismiss();
				}
				if (open_dhcp == true) {
					open_dhcp = false;
				}
				if (close_dhcp == true) {
					close_dhcp = false;
				}
				Toast.makeText(
						Network.this.getApplicationContext(),
						""
								+ Network.this.getResources().getString(
										R.string.set_ok), Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				if (set_dialog.isShowing()) {
					set_dialog.dismiss();
				}
				if (open_dhcp == true) {
					// switch_goto is lowered around setChecked so the listener does not start
					// another write while the switch is put back. For example, a refused uncheck
					// re-checks the switch and restores dhcp_flag 2.
					switch_goto = false;
					Net_Switch.setChecked(true);
					switch_goto = true;
					N_S_Cfg.dhcp_flag = 2;
					open_dhcp = false;
				}
				if (close_dhcp == true) {
					switch_goto = false;
					Net_Switch.setChecked(false);
					switch_goto = true;
					N_S_Cfg.dhcp_flag = 1;
					close_dhcp = false;
				}
				Toast.makeText(
						Network.this.getApplicationContext(),
						""
								+ Network.this.getResources().getString(
										R.string.set_fail), Toast.LENGTH_SHORT)
						.show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Opens an edit dialog prefilled with the row's current text, cursor at the end. The row and
	 * list change only when OK is pressed with text that passes the IPv4 pattern.
	 */
	public void Input_Address(String name, final int position) {
		LayoutInflater factory = LayoutInflater.from(Network.this);
		final View textEntryView = factory.inflate(R.layout.change_address,
				null);
		final EditText input = (EditText) textEntryView
				.findViewById(R.id.edit_address);
		input.setText("" + data.get(position).get("IP_Address"));
		input.setSelection(input.getText().length());

		ad1 = new AlertDialog.Builder(Network.this);
		ad1.setTitle("" + name);
		ad1.setView(textEntryView);
		ad1.setPositiveButton("" + getResources().getString(R.string.queding),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						String regex = "^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$";
						Pattern pa = Pattern.compile(regex);
						Matcher ma = pa.matcher("" + input.getText());
						boolean bool = ma.matches();
						if (bool == true) {
							data.get(position).put("IP_Address", "" + input.getText());
							sa.notifyDataSetChanged();
							// let the dialog close again
							try {
								// mShowing is a field of Dialog, the superclass of the AlertDialog
								// class here. The dismiss that follows a button click returns
								// early while it is false, so setting it true lets the dialog
								// close.
								Field field = dialog.getClass()
										.getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// keep the dialog open so the input can be corrected
							try {
								// false makes that automatic dismiss skip closing. The field stays
								// false until OK with valid text or Cancel sets it back.
								Field field = dialog.getClass()
										.getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
							input.setError(""
									+ getResources().getString(
											R.string.wrong_format));
						}
					}
				});
		ad1.setNegativeButton("" + getResources().getString(R.string.quxiao),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						// Restores mShowing in case an earlier rejected entry left it false;
						// without this Cancel could not close the dialog.
						try {
							Field field = dialog.getClass().getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		dialog = ad1.show();

	}

	Thread pthread, mthread;

	private void Goto_get_DHCP() {
		N_S_dialog = ProgressDialog.show(Network.this, null,
				""
						+ Network.this.getResources().getString(
								R.string.isloading), false);
		N_S_dialog.setCancelable(true);
		N_S_dialog.setCanceledOnTouchOutside(false);
		// On status 0 the row maps are updated on this worker thread and the list is refreshed
		// later by net_handle. dhcp_flag 2 sends what 1 and flag 1 sends what 3; any other flag
		// sends nothing, leaving the progress dialog and switch_goto as they are.
		pthread = new Thread() {
			public void run() {
				if (!pthread.isInterrupted()) {
					// option 1 reads the configuration from the device
					int ret = psmpc_net_cfg(N_S_ID, 1, N_S_Cfg);
					if (ret == 0) {
						// String concatenation turns a null field into the text "null" rather than
						// failing.
						item1.put("IP_Address", "" + N_S_Cfg.ip);
						item2.put("IP_Address", "" + N_S_Cfg.mask);
						item3.put("IP_Address", "" + N_S_Cfg.gateway);
						item4.put("IP_Address", "" + N_S_Cfg.dns1);
						item5.put("IP_Address", "" + N_S_Cfg.dns2);

						if (N_S_Cfg.dhcp_flag == 2) {
							Message msg = new Message();
							msg.what = 1;
							net_handle.sendMessage(msg);
						} else if (N_S_Cfg.dhcp_flag == 1) {
							Message msg = new Message();
							msg.what = 3;
							net_handle.sendMessage(msg);
						}
					} else {
						Message msg = new Message();
						msg.what = 2;
						net_handle.sendMessage(msg);
					}
				}
			}
		};
		pthread.start();
	}

	/**
	 * 1 and 3 are successful reads with dhcp_flag 2 and 1. 2 is a failed read, which leaves the
	 * switch and Sure without effect.
	 */
	Handler net_handle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (N_S_dialog.isShowing()) {
					N_S_dialog.dismiss();
				}
				Toast.makeText(
						Network.this.getApplicationContext(),
						""
								+ Network.this.getResources().getString(
										R.string.load_ok), Toast.LENGTH_SHORT)
						.show();
				// The maps were changed on the worker thread; the list shows the new values only
				// after this refresh on the UI thread.
				sa.notifyDataSetChanged();
				switch_goto = true;
				break;
			case 2:
				if (N_S_dialog.isShowing()) {
					N_S_dialog.dismiss();
				}
				Toast.makeText(
						Network.this.getApplicationContext(),
						""
								+ Network.this.getResources().getString(
										R.string.load_fail), Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				if (N_S_dialog.isShowing()) {
					N_S_dialog.dismiss();
				}
				Toast.makeText(
						Network.this.getApplicationContext(),
						""
								+ Network.this.getResources().getString(
										R.string.load_ok), Toast.LENGTH_SHORT)
						.show();
				// Runs before switch_goto is set true, so the listener does not treat this as a
				// write request.
				Net_Switch.setChecked(false);
				sa.notifyDataSetChanged();
				switch_goto = true;
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Back always closes the screen without the restart prompt the return button shows. A visible
	 * progress dialog is dismissed first and its worker interrupted.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// N_S_dialog is always created during onCreate, so only set_dialog, created on the
			// first write, needs a null check.
			if (N_S_dialog.isShowing()) {
				N_S_dialog.dismiss();
				pthread.interrupt();
			} else if (set_dialog != null && set_dialog.isShowing()) {
				set_dialog.dismiss();
				mthread.interrupt();
			}
			mHomeWatcher.stopWatch();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
