/*
 * Loads and edits a device's four alarm configs (snap, md, rec and email) through native calls
 * that take the device ID, an operation code and a config object. onCreate starts a worker thread
 * that reads all four in turn and posts one result to alarm_handle. On success, alarm_handle sets
 * the switches and text fields from the configs, then opens the switch_option gate. After that,
 * each switch toggle, record-time entry or address entry changes one field of a shared config
 * object on the main thread, sends the whole object from a new thread, and posts the outcome to
 * set_handle, time_handle or address_handle. Those handlers update the views or roll the change
 * back.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melbetec.custom_switch.CheckSwitchButton;
import com.melbetec.ipcui.HomeWatcher.OnHomePressedListener;

public class Alarm_Set extends Activity {
    
	/**
	 * A checked switch stands for a config flag of 0 and an unchecked one for 1, both when loading
	 * and when sending.
	 */
	CheckSwitchButton Snap_Switch,Md_Switch,Rec_Switch,Email_Switch;
	TextView RecTime,EmailAddress;
	LinearLayout Rec_Time_Set,Email_Address_Set;
	
	Button A_S_Return;
	/**
	 * time keeps the duration from before an edit so a failed write can restore it, and new_time
	 * is the value time_handle shows after a successful write.
	 */
	int time,new_time;
	String Device_ID;
	/**
	 * address and new_address play the same roles for the e-mail receiver as time and new_time do
	 * for the duration.
	 */
	String address,new_address;
	AlertDialog.Builder ad1,ad2;
	AlertDialog dialog,dialog_2;
	/**
	 * set_dialog is replaced by each Show_Dialog call and dismissed by whichever handler gets the
	 * write result, while alarm_dialog covers only the initial load.
	 */
	ProgressDialog set_dialog,alarm_dialog;
	HomeWatcher mHomeWatcher;
	/**
	 * The four config objects are created once and reused. The load thread fills them, and every
	 * later write changes and sends them, so they always hold the last value the device accepted
	 * or is being asked to accept.
	 */
	AlarmSnapCfg alarmSnapCfg;
	AlarmMdCfg alarmMdCfg;
	AlaramRecCfg alarmRecCfg;
	AlarmEmailCfg alarmEmailCfg;
	
	/**
	 * Gates every switch listener and the time and address entries. It stays false until the
	 * first load succeeds, so setting the switches from the loaded config does not write those
	 * same values back to the device, and a failed load sends nothing.
	 */
	public boolean switch_option = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.alarm);
		// Registers this activity with SysApplication, whose exit is what the Home listener below
		// calls.
		SysApplication.getInstance().addActivity(this);
		// Without extras Device_ID stays null, and the "" + Device_ID used in every native call
		// then passes the text "null".
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			Device_ID = bundle.getString("ID");
		}
		
		// These must exist before the load thread starts, because the native read fills them in
		// place.
		alarmSnapCfg = new AlarmSnapCfg();
		alarmMdCfg   = new AlarmMdCfg();
		alarmRecCfg  = new AlaramRecCfg();
		alarmEmailCfg= new AlarmEmailCfg();
		
		//监听HOME运行后台
		mHomeWatcher = new HomeWatcher(this);
		// Pressing Home calls SysApplication's exit, while a long press does nothing.
		mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
			@Override
			public void onHomePressed() {
				//home key
				SysApplication.getInstance().exit();
			}
			@Override
			public void onHomeLongPressed() {}
		});
		mHomeWatcher.startWatch();
		
		//返回
		A_S_Return = (Button) findViewById(R.id.alarm_return);
		// Stops the watcher started above before finishing, the same as the back key in onKeyDown.
		A_S_Return.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mHomeWatcher.stopWatch();
				finish();
			}
		});
		
		Snap_Switch  = (CheckSwitchButton) findViewById(R.id.snap_switch);
		Md_Switch    = (CheckSwitchButton) findViewById(R.id.alarm_switch);
		Rec_Switch   = (CheckSwitchButton) findViewById(R.id.rec_switch);
		Email_Switch = (CheckSwitchButton) findViewById(R.id.email_switch);
		
		RecTime      = (TextView) findViewById(R.id.rec_time);
		EmailAddress = (TextView) findViewById(R.id.email_textview);
		
		Rec_Time_Set       = (LinearLayout) findViewById(R.id.set_rec_time);
		Email_Address_Set  = (LinearLayout) findViewById(R.id.set_email);
		
		// Stays up until alarm_handle dismisses it. It can be cancelled, but the load keeps
		// running, and alarm_handle still applies the result.
		alarm_dialog = ProgressDialog.show(this, null,  ""+getResources().getString(R.string.isloading), false);
		alarm_dialog.setCancelable(true);
		alarm_dialog.setCanceledOnTouchOutside(false);
		
		// The four reads run in a fixed order, and each runs only if the one before returned 0.
		// For example, if the md read returns -1, the rec and email reads never run and a single
		// message 1 is posted.
		new Thread(){
			@Override
			public void run() {
				// Operation 1 reads the config into the given object.
				int ret = psmpc_alarm_snap("" + Device_ID, 1, alarmSnapCfg);
				if (ret == 0){
					int ret_1 = psmpc_alarm_md_switch("" + Device_ID, 1, alarmMdCfg);
					if (ret_1 == 0){
						int ret_2 = psmpc_alarm_rec("" + Device_ID, 1, alarmRecCfg);
						if (ret_2 == 0){
							int ret_3 = psmpc_alarm_email("" + Device_ID, 1, alarmEmailCfg);
							if (ret_3 == 0){
								Message msg = new Message();
								msg.what = 0;
								alarm_handle.sendMessage(msg);
							}else{
								Message msg = new Message();
								msg.what = 1;
								alarm_handle.sendMessage(msg);
							}
						}else{
							Message msg = new Message();
							msg.what = 1;
							alarm_handle.sendMessage(msg);
						}
					}else{
						Message msg = new Message();
						msg.what = 1;
						alarm_handle.sendMessage(msg);
					}
				}else{
					Message msg = new Message();
					msg.what = 1;
					alarm_handle.sendMessage(msg);
				}
			}
		}.start();
		
		// Turning the switch off sets flag 1 and turning it on sets flag 0, on the main thread
		// before the worker sends the object. A failed write posts 1 after an off attempt and 2
		// after an on attempt, so set_handle knows which way to put the switch back.
		Snap_Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (switch_option){
					if (!arg1){
						Show_Dialog();
						alarmSnapCfg.flag = 1;
						new Thread(){
							@Override
							public void run() {
								// Operation 2 sends the object's current fields.
								int ret = psmpc_alarm_snap("" + Device_ID, 2, alarmSnapCfg);
								if (ret == 0){
									Message msg = new Message();
									msg.what = 0;
									set_handle.sendMessage(msg);
								}else{
									Message msg = new Message();
									msg.what = 1;
									set_handle.sendMessage(msg);
								}
							}
						}.start();
					}else{
						Show_Dialog();
						alarmSnapCfg.flag = 0;
						new Thread(){
							@Override
							public void run() {
								int ret = psmpc_alarm_snap("" + Device_ID, 2, alarmSnapCfg);
								if (ret == 0){
									Message msg = new Message();
									msg.what = 0;
									set_handle.sendMessage(msg);
								}else{
									Message msg = new Message();
									msg.what = 2;
									set_handle.sendMessage(msg);
								}
							}
						}.start();
					}
				}
			}
		});
		
		// Same pattern for md, with failure codes 3 for off and 4 for on.
		Md_Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (switch_option){
					if (!arg1){
						Show_Dialog();
						alarmMdCfg.flag = 1;
						new Thread(){
							@Override
							public void run() {
								int ret = psmpc_alarm_md_switch("" + Device_ID, 2, alarmMdCfg);
								if (ret == 0){
									Message msg = new Message();
									msg.what = 0;
									set_handle.sendMessage(msg);
								}else{
									Message msg = new Message();
									msg.what = 3;
									set_handle.sendMessage(msg);
								}
							}
						}.start();
					}else{
						Show_Dialog();
						alarmMdCfg.flag = 0;
						new Thread(){
							@Override
							public void run() {
								int ret = psmpc_alarm_md_switch("" + Device_ID, 2, alarmMdCfg);
								if (ret == 0){
									Message msg = new Message();
									msg.what = 0;
									set_handle.sendMessage(msg);
								}else{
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
		
		// Same pattern for rec, with failure codes 5 and 6. The current duration is sent along
		// with the flag.
		Rec_Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (switch_option){
					if (!arg1){
						Show_Dialog();
						alarmRecCfg.flag = 1;
						new Thread(){
							@Override
							public void run() {
								int ret = psmpc_alarm_rec("" + Device_ID, 2, alarmRecCfg);
								if (ret == 0){
									Message msg = new Message();
									msg.what = 0;
									set_handle.sendMessage(msg);
								}else{
									Message msg = new Message();
									msg.what = 5;
									set_handle.sendMessage(msg);
								}
							}
						}.start();
					}else{
						Show_Dialog();
						alarmRecCfg.flag = 0;
						new Thread(){
							@Override
							public void run() {
								int ret = psmpc_alarm_rec("" + Device_ID, 2, alarmRecCfg);
								if (ret == 0){
									Message msg = new Message();
									msg.what = 0;
									set_handle.sendMessage(msg);
								}else{
									Message msg = new Message();
									msg.what = 6;
									set_handle.sendMessage(msg);
								}
							}
						}.start();
					}
				}
			}
		});
		
		// Same pattern for email, with failure codes 7 and 8. The current receiver is sent along
		// with the flag.
		Email_Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (switch_option){
					if (!arg1){
						Show_Dialog();
						alarmEmailCfg.flag = 1;
						new Thread(){
							@Override
							public void run() {
								int ret = psmpc_alarm_email("" + Device_ID, 2, alarmEmailCfg);
								if (ret == 0){
									Message msg = new Message();
									msg.what = 0;
									set_handle.sendMessage(msg);
								}else{
									Message msg = new Message();
									msg.what = 7;
									set_handle.sendMessage(msg);
								}
							}
						}.start();
					}else{
						Show_Dialog();
						alarmEmailCfg.flag = 0;
						new Thread(){
							@Override
							public void run() {
								int ret = psmpc_alarm_email("" + Device_ID, 2, alarmEmailCfg);
								if (ret == 0){
									Message msg = new Message();
									msg.what = 0;
									set_handle.sendMessage(msg);
								}else{
									Message msg = new Message();
									msg.what = 8;
									set_handle.sendMessage(msg);
								}
							}
						}.start();
					}
				}
			}
		});
		
		// Before the first successful load, taps on this row do nothing.
		Rec_Time_Set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (switch_option){
					Goto_Set_Time();
				}
			}
		});
		
		Email_Address_Set.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (switch_option){
					Goto_Set_Address();
				}
			}
		});
	}
	
	/**
	 * Shows an entry dialog prefilled with the shown duration. On confirm, a worker thread parses
	 * it, writes the rec config and posts 0 or 1 to time_handle.
	 */
	public void Goto_Set_Time(){
		View textEntryView_1 = LayoutInflater.from(this).inflate(R.layout.change_address, null);
		final EditText input = (EditText) textEntryView_1.findViewById(R.id.edit_address);
		// Prefills with the text shown in RecTime, which alarm_handle or time_handle set.
		input.setText("" + RecTime.getText());
		input.setSelection(input.getText().length());
		ad1 = new AlertDialog.Builder(this);
		ad1.setTitle("" + getResources().getString(R.string.video_time));
		ad1.setView(textEntryView_1);
		ad1.setPositiveButton("" + getResources().getString(R.string.queding), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Shown before the thread starts. time_handle dismisses it on every path,
				// including the parse failure.
				Show_Dialog();
				new Thread() {
					@Override
					public void run() {
						// The previous duration is kept in time before the field is overwritten,
						// and put back when the write fails.
						time = alarmRecCfg.duration;
						try {
							// Example: input "30" sets duration 30, and success shows "30". Input
							// "abc" throws before the assignment, so duration keeps its old value
							// and message 1 follows.
							alarmRecCfg.duration = Integer.parseInt(""+ input.getText().toString() );
						} catch (NumberFormatException e) {
							// input is not a number: report failure instead of crashing
							Message msg = new Message();
							msg.what = 1;
							time_handle.sendMessage(msg);
							return;
						}
						int ret = psmpc_alarm_rec("" + Device_ID, 2, alarmRecCfg);
						if (ret == 0){
							// Parses the same text again to get the value time_handle will show.
							new_time = Integer.parseInt(""+ input.getText().toString());
							Message msg = new Message();
							msg.what = 0;
							time_handle.sendMessage(msg);
						}else{
							// Putting the old duration back keeps later rec switch writes from
							// sending the value the device refused.
							alarmRecCfg.duration = time;
							Message msg = new Message();
							msg.what = 1;
							time_handle.sendMessage(msg);
						}
					}
				}.start();
			}
		});
		ad1.setNegativeButton(""+ getResources().getString(R.string.quxiao), null);
		dialog = ad1.show();
	}
	
	/**
	 * Shows an entry dialog prefilled with the shown receiver. On confirm, a worker thread writes
	 * the email config and posts 0 or 1 to address_handle.
	 */
	public void Goto_Set_Address(){
		View textEntryView_1 = LayoutInflater.from(this).inflate(R.layout.change_address, null);
		final EditText input = (EditText) textEntryView_1.findViewById(R.id.edit_address);
		input.setText("" + EmailAddress.getText());
		input.setSelection(input.getText().length());
		ad2 = new AlertDialog.Builder(this);
		ad2.setTitle("" + getResources().getString(R.string.email_address));
		ad2.setView(textEntryView_1);
		ad2.setPositiveButton("" + getResources().getString(R.string.queding), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Show_Dialog();
				new Thread() {
					@Override
					public void run() {
						// The previous receiver is kept in address before the field is
						// overwritten, and put back when the write fails. The whole email config
						// is sent, so its current flag goes along with the new receiver.
						address = alarmEmailCfg.receiver;
						// The text is taken as entered, with no check of its form, and an empty
						// entry is sent as an empty receiver.
						alarmEmailCfg.receiver = input.getText().toString();
						int ret = psmpc_alarm_email("" + Device_ID, 2, alarmEmailCfg);
						if (ret == 0){
							new_address = input.getText().toString();
							Message msg = new Message();
							msg.what = 0;
							address_handle.sendMessage(msg);
						}else{
							alarmEmailCfg.receiver = address;
							Message msg = new Message();
							msg.what = 1;
							address_handle.sendMessage(msg);
						}
					}
				}.start();
			}
		});
		ad2.setNegativeButton(""+ getResources().getString(R.string.quxiao), null);
		dialog_2 = ad2.show();
	}
	
	/**
	 * Each call shows a fresh progress dialog and replaces the set_dialog reference. The handlers
	 * that get write results dismiss it.
	 */
	public void Show_Dialog(){
		set_dialog = ProgressDialog.show(this, null,  "" + getResources().getString(R.string.isseting), false);
		set_dialog.setCancelable(true);
		set_dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Created as a field, this handler is bound to the main thread's looper, so the view updates
	 * below run on the UI thread even though the load thread posts the message.
	 */
	Handler alarm_handle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (alarm_dialog.isShowing()){ alarm_dialog.dismiss(); };
				// The switches are set here while switch_option is still false, so their listeners
				// skip the write they would otherwise start.
				if(alarmSnapCfg.flag == 0){
					Snap_Switch.setChecked(true);
				}else {
					Snap_Switch.setChecked(false);
				}
				
				if(alarmMdCfg.flag == 0){
					Md_Switch.setChecked(true);
				}else {
					Md_Switch.setChecked(false);
				}
				
				if(alarmRecCfg.flag == 0){
					Rec_Switch.setChecked(true);
				}else {
					Rec_Switch.setChecked(false);
				}
				
				if(alarmEmailCfg.flag == 0){
					Email_Switch.setChecked(true);
				}else {
					Email_Switch.setChecked(false);
				}
				
				// Shows the loaded duration and receiver, which the entry dialogs use as their
				// starting text.
				RecTime.setText(""+alarmRecCfg.duration);
				EmailAddress.setText(""+alarmEmailCfg.receiver);
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.load_ok), Toast.LENGTH_SHORT).show();
				// Opened only after every view reflects the loaded configs.
				switch_option = true;
				break;
			case 1:
				if (alarm_dialog.isShowing()){ alarm_dialog.dismiss(); };
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.load_fail), Toast.LENGTH_SHORT).show();
				// The gate stays down after a failed load, so nothing unloaded is sent to the device.
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Runs on the main thread and receives write results. 0 is success. Each failure code names
	 * one switch and direction so the switch can be put back: odd codes 1, 3, 5 and 7 mean turning
	 * it off failed and it is checked again; even codes 2, 4, 6 and 8 mean turning it on failed
	 * and it is unchecked again. The record and e-mail flags go back with their switches, because
	 * the time and address writes send them too.
	 */
	Handler set_handle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (set_dialog.isShowing()){ set_dialog.dismiss(); };
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_ok), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if (set_dialog.isShowing()){ set_dialog.dismiss(); };
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
				
				// The gate is lowered around setChecked so that putting the switch back does not
				// start another write, and it is raised again right after.
				switch_option = false;
				Snap_Switch.setChecked(true);
				switch_option = true;
				break;
			case 2:
				if (set_dialog.isShowing()){ set_dialog.dismiss(); };
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
				
				switch_option = false;
				Snap_Switch.setChecked(false);
				switch_option = true;
				break;
			case 3:
				if (set_dialog.isShowing()){ set_dialog.dismiss(); };
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
				
				switch_option = false;
				Md_Switch.setChecked(true);
				switch_option = true;
				break;
			case 4:
				if (set_dialog.isShowing()){ set_dialog.dismiss(); };
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
				
				switch_option = false;
				Md_Switch.setChecked(false);
				switch_option = true;
				break;
			case 5:
				if (set_dialog.isShowing()){ set_dialog.dismiss(); };
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
				
				switch_option = false;
				Rec_Switch.setChecked(true);
				// Rec and email failures also reset the flag, so the config matches the switch
				// again.
				alarmRecCfg.flag = 0;
				switch_option = true;
				break;
			case 6:
				if (set_dialog.isShowing()){ set_dialog.dismiss(); };
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
				
				switch_option = false;
				Rec_Switch.setChecked(false);
				alarmRecCfg.flag = 1;
				switch_option = true;
				break;
			case 7:
				if (set_dialog.isShowing()){ set_dialog.dismiss(); };
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
				
				switch_option = false;
				Email_Switch.setChecked(true);
				alarmEmailCfg.flag = 0;
				switch_option = true;
				break;
			case 8:
				if (set_dialog.isShowing()){ set_dialog.dismiss(); };
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
				
				switch_option = false;
				Email_Switch.setChecked(false);
				alarmEmailCfg.flag = 1;
				switch_option = true;
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Runs on the main thread. On failure the worker has already restored the receiver, so only
	 * the progress dialog and a toast are handled and the shown address stays as it was.
	 */
	Handler address_handle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (set_dialog.isShowing()){ set_dialog.dismiss(); };
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_ok), Toast.LENGTH_SHORT).show();
				// new_address was set by the worker before posting 0, so it holds the text that
				// was just accepted.
				EmailAddress.setText(""+new_address);
				break;
			case 1:
				if (set_dialog.isShowing()){ set_dialog.dismiss(); };
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Runs on the main thread and mirrors address_handle. On failure the shown time is left
	 * unchanged, and the duration has already been restored or was never changed.
	 */
	Handler time_handle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (set_dialog.isShowing()){ set_dialog.dismiss(); };
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_ok), Toast.LENGTH_SHORT).show();
				RecTime.setText(""+new_time);
				break;
			case 1:
				if (set_dialog.isShowing()){ set_dialog.dismiss(); };
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * The back key stops the home watcher and finishes, like the return button. Every other key
	 * gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
        	mHomeWatcher.stopWatch();
        	finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Callers treat 0 as success from each native call. The obj argument is the config
	 * object that operation 1 fills and operation 2 sends.
	 */
	public native int psmpc_alarm_snap(String Obj_ID,int operate, Object obj);
	/**
	 * These take the same arguments and follow the same 0-on-success convention, each with its own
	 * config type.
	 */
	public native int psmpc_alarm_md_switch(String Obj_ID,int operate, Object obj);
	public native int psmpc_alarm_rec(String Obj_ID,int operate, Object obj);
	public native int psmpc_alarm_email(String Obj_ID,int operate, Object obj);
}
