/*
 * Shows the device settings menu of four rows: network, OSD, colour and restore. The rows are
 * built from maps whose list order fixes the positions handled by the item-click switch. Rows 0 to
 * 2 start Network, Osd or SetColor and pass the device ID on under the "ID" extra. Row 3 asks for
 * confirmation, then shows a progress dialog and runs the native psmpc_reset on a worker thread.
 * The thread reports success or failure as a Message to reset_handle, which closes the dialog and
 * shows a toast on the UI thread. A HomeWatcher exits the whole app on Home, while Back and the
 * back button stop it and close only this screen.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.melbetec.ipcui.HomeWatcher.OnHomePressedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Set_Another extends Activity {
    Map<String, Object> item2;
    Map<String, Object> item3;
    Map<String, Object> item6;
    Map<String, Object> item1;

    Map<String, Object> item4;
    Map<String, Object> item5;
    List<Map<String, Object>> list;
    AlertDialog dialog;
    /**
     * Device ID taken from the "ID" extra. It stays null without extras, and the "" + play_ID
     * concatenations below would then pass on the text "null".
     */
    public String play_ID;
    /**
     * Assigned by the restore confirmation before the worker thread starts, so reset_handle finds
     * it set when a result arrives.
     */
    ProgressDialog reset_dialog;
    HomeWatcher mHomeWatcher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.set_another);
        SysApplication.getInstance().addActivity(this);
        // getExtras() returns null when the activity was started with no extras, hence the check.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            play_ID = bundle.getString("ID");
        }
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
        Button S_A_Back = (Button) findViewById(R.id.set_another_back);
        S_A_Back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // This class has no onDestroy, so the watcher is stopped on each closing path
                // before finish().
                mHomeWatcher.stopWatch();
                finish();
            }
        });

        // Row order sets the click positions, so inserting a row shifts every case in the switch
        // below.
        list = new ArrayList<Map<String, Object>>();

        item2 = new HashMap<String, Object>();
        // Each row map carries the label under "value" and a drawable id under "image", matching
        // the from and to arrays of the adapter.
        item2.put("value", "" + getResources().getString(R.string.network_set));
        item2.put("image", R.drawable.net);
        list.add(item2);

        item3 = new HashMap<String, Object>();
        // The OSD label is a literal rather than a string resource, so it is not translated.
        item3.put("value", "OSD");
        item3.put("image", R.drawable.osd);
        list.add(item3);

        item5 = new HashMap<String, Object>();
        item5.put("value", "" + getResources().getString(R.string.color));
        item5.put("image", R.drawable.motion);
        list.add(item5);

        item6 = new HashMap<String, Object>();
        item6.put("value", "" + getResources().getString(R.string.restore));
        item6.put("image", R.drawable.recover);
        list.add(item6);

        SimpleAdapter sa = new SimpleAdapter(this, list,
                R.layout.set_anther_item, new String[]{"value", "image"},
                new int[]{R.id.set_anther_name, R.id.set_imageview});

        ListView lv = (ListView) findViewById(R.id.setlistview);
        lv.setAdapter(sa);
        lv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Position follows list order: 0 is network, 1 OSD, 2 colour and 3 restore; any
                // other position is ignored.
                switch (position) {
                    case 0:
                        Intent network_intent = new Intent();
                        Bundle net_bundle = new Bundle();
                        net_bundle.putString("ID", "" + play_ID);
                        network_intent.putExtras(net_bundle);
                        network_intent.setClass(Set_Another.this, Network.class);
                        // All three screens use request code 0, and this class defines no
                        // onActivityResult, so their results are not read.
                        startActivityForResult(network_intent, 0);
                        break;
                    case 1:
                        Intent osd_intent = new Intent();
                        Bundle osd_bundle = new Bundle();
                        osd_bundle.putString("ID", "" + play_ID);
                        osd_intent.putExtras(osd_bundle);
                        osd_intent.setClass(Set_Another.this, Osd.class);
                        startActivityForResult(osd_intent, 0);
                        break;
                    case 2:
                        Intent color_intent = new Intent();
                        Bundle color_bundle = new Bundle();
                        color_bundle.putString("ID", "" + play_ID);
                        color_intent.putExtras(color_bundle);
                        color_intent.setClass(Set_Another.this, SetColor.class);
                        startActivityForResult(color_intent, 0);
                        break;
                    case 3:
                        // Restore is guarded by a confirm dialog. The negative button has a null
                        // listener, so it only dismisses the dialog.
                        dialog = new AlertDialog.Builder(Set_Another.this)
                                .setTitle(""
                                        + getResources().getString(
                                        R.string.restore))
                                .setPositiveButton(
                                        ""
                                                + getResources().getString(
                                                R.string.queding),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface arg0,
                                                    int arg1) {
                                                reset_dialog = ProgressDialog
                                                        .show(Set_Another.this,
                                                                null,
                                                                ""
                                                                        + getResources()
                                                                        .getString(
                                                                                R.string.isseting),
                                                                false);
                                                // Back cancels the progress dialog but a touch
                                                // outside does not. Cancelling does not stop the
                                                // worker thread, whose result is still handled.
                                                reset_dialog
                                                        .setCancelable(true);
                                                reset_dialog
                                                        .setCanceledOnTouchOutside(false);

                                                // The native reset runs off the UI thread so the
                                                // progress dialog stays responsive. The result goes
                                                // back through reset_handle because views may only
                                                // be touched on the UI thread.
                                                Thread reset_thread = new Thread() {
                                                    public void run() {
                                                        int ret = psmpc_reset(""
                                                                + play_ID);
                                                        // A return of 0 becomes message 0 (success), and any
                                                        // other value becomes message 1 (failure).
                                                        if (ret == 0) {
                                                            Message msg = new Message();
                                                            msg.what = 0;
                                                            reset_handle
                                                                    .sendMessage(msg);
                                                        } else {
                                                            Message msg = new Message();
                                                            msg.what = 1;
                                                            reset_handle
                                                                    .sendMessage(msg);
                                                        }
                                                    }
                                                };
                                                reset_thread.start();
                                            }
                                        })
                                .setNegativeButton(
                                        ""
                                                + getResources().getString(
                                                R.string.quxiao), null).show();
                        break;
                    default:
                        break;
                }

            }

        });

    }

    /**
     * The Handler is built during field initialisation on the UI thread and binds to that thread's
     * looper, so handleMessage runs there.
     */
    Handler reset_handle = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The dialog may already have been cancelled with Back, so it is dismissed
                    // only if it is still showing.
                    if (reset_dialog.isShowing()) {
                        reset_dialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(),
                            "" + getResources().getString(R.string.set_ok),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    if (reset_dialog.isShowing()) {
                        reset_dialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(),
                            "" + getResources().getString(R.string.set_fail),
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops the watcher and finishes, consuming the key.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            mHomeWatcher.stopWatch();
            finish();
            return true;
        } else {

            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Declared native; called only from the restore worker thread, with the device ID as text.
     */
    public native int psmpc_reset(String id);
}
