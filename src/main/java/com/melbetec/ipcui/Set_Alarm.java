/*
 * Shows a one-row list whose switch turns JPush delivery on and off, and keeps the switch state
 * across launches as the parity of a counter stored under S_A_count in the private preferences
 * file "count". The adapter's getView reads that counter to set the switch. It then attaches a
 * listener that calls JPush and increments and commits the counter on every toggle, so the field
 * and the stored value move together. A HomeWatcher runs while the screen is open: Home exits the
 * whole app through SysApplication, while Back and the return button stop the watcher and close
 * only this screen.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.jpush.android.api.JPushInterface;

import com.melbetec.custom_switch.CheckSwitchButton;
import com.melbetec.ipcui.HomeWatcher.OnHomePressedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Set_Alarm extends Activity {
    Button S_A_Retrun;
    ListView S_A_Lv;
    HashMap<String, Object> item;
    List<HashMap<String, Object>> data;
    /*share preference*/
    private SharedPreferences S_A_pre;
    SharedPreferences.Editor editor;
    int S_A_count;
    HomeWatcher mHomeWatcher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.set_alarm);
        // Registers the screen with the SysApplication singleton, the same object whose exit() the
        // Home listener calls.
        SysApplication.getInstance().addActivity(this);
        /*Listener*/
        S_A_Retrun = (Button) findViewById(R.id.set_alarm_return);
        S_A_Retrun.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                // The watcher is stopped before finish() here and on Back, because this class has
                // no onDestroy that would stop it.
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

        /*Save information*/
        S_A_pre = getSharedPreferences("count", MODE_PRIVATE);
        // Defaults to 0 when nothing has been saved yet, which the adapter treats as first use.
        S_A_count = S_A_pre.getInt("S_A_count", 0);
        /*ListView*/
        data = new ArrayList<HashMap<String, Object>>();
        item = new HashMap<String, Object>();
        item.put("alarm", ""
                + getResources().getString(R.string.push_switch));

        data.add(item);
        S_A_Lv = (ListView) findViewById(R.id.set_alarm);
        SimpleAdapter sa = new SimpleAdapter(getApplication(), data,
                R.layout.open_alarm, new String[]{"alarm"}, new int[]{R.id.switch_tv }) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                final CheckSwitchButton alarm_switch = (CheckSwitchButton) view
                        .findViewById(R.id.switch1);
                // First use: the counter goes from 0 to 1 and is committed. The parity step below
                // then sets the switch unchecked, since 1 is odd, so this setChecked(true) is
                // overridden.
                if (S_A_count == 0) {
                    editor = S_A_pre.edit();
                    editor.putInt("S_A_count", ++S_A_count);
                    editor.commit();
                    alarm_switch.setChecked(true);
                }
                // the parity of the stored toggle count gives the switch state
                if (S_A_count % 2 == 1) {
                    alarm_switch.setChecked(false);

                } else if (S_A_count % 2 == 0) {

                    alarm_switch.setChecked(true);

                }
                // The listener is attached only after the state is set, so setting the initial
                // state triggers no JPush call and no counter increment.
                alarm_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Unchecked resumes push and checked stops it, and both branches add one
                        // to the counter so its parity follows the switch. For example, from 1
                        // (unchecked), checking calls stopPush and stores 2, which shows as
                        // checked next time.
                        if (isChecked == false) {
                            JPushInterface.resumePush(getApplicationContext());

                            editor = S_A_pre.edit();
                            editor.putInt("S_A_count", ++S_A_count);
                            editor.commit();

                        } else {
                            JPushInterface.stopPush(getApplicationContext());

                            editor = S_A_pre.edit();
                            editor.putInt("S_A_count", ++S_A_count);
                            editor.commit();
                        }
                    }
                });
                return view;
            }
        };
        S_A_Lv.setAdapter(sa);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back does what the return button does and consumes the key.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            mHomeWatcher.stopWatch();
            finish();
            return true;
        } else {

            return super.onKeyDown(keyCode, event);
        }
    }}
