/*
 * A step in the Wi-Fi setup flow that waits for the user to say whether the device made a sound.
 * It receives the "ID" and "pwd" extras. The listen button forwards both to SendPackage and closes
 * this screen, and the no-sound button shows an advisory dialog. The return button and Back each
 * ask for confirmation before closing this screen and opening MainActivity. Unlike the settings
 * screens, it starts no HomeWatcher and does not register with SysApplication.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;

public class WaitSound extends Activity {
    /**
     * Both come from the extras and stay null when none were passed. The "" + concatenation below
     * then forwards the text "null".
     */
    String ID, pwd;

    Button WS_Return, Listen_Button, noListen_Button;

    AlertDialog return_dialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waitsound);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WS_Return = (Button) findViewById(R.id.wait_return);
        Listen_Button = (Button) findViewById(R.id.get_sound_Button);
        noListen_Button = (Button) findViewById(R.id.no_sound_Button);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            ID = bundle.getString("ID");
            pwd = bundle.getString("pwd");

        }
        WS_Return.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Leaving mid-setup needs confirmation; cancelling dismisses the dialog and leaves
                // the user on this screen.
                return_dialog = new AlertDialog.Builder(WaitSound.this)
                        .setMessage(
                                ""
                                        + getResources().getString(
                                        R.string.exit_wifi_set))
                        .setPositiveButton(
                                ""
                                        + getResources().getString(
                                        R.string.queding),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface arg0, int arg1) {
                                        // finish() only schedules this activity to close, so the
                                        // startActivity call after it still launches MainActivity
                                        // from this context.
                                        finish();
                                        Intent it = new Intent();
                                        it.setClass(WaitSound.this,
                                                MainActivity.class);
                                        startActivity(it);
                                    }
                                })
                        .setNegativeButton(
                                ""
                                        + getResources().getString(
                                        R.string.quxiao), null)
                        .show();

            }
        });
        Listen_Button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                Bundle bd = new Bundle();
                // Forwards the same ID and password to SendPackage. Finishing first keeps this
                // screen off the back stack, so Back from SendPackage does not return here.
                bd.putString("ID", "" + ID);
                bd.putString("pwd", "" + pwd);
                it.putExtras(bd);
                it.setClass(WaitSound.this, SendPackage.class);
                finish();
                startActivity(it);
            }
        });
        noListen_Button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // This dialog has no buttons. It only advises restarting Wi-Fi setup and closes
                // when cancelled, leaving the user on this screen.
                new AlertDialog.Builder(WaitSound.this)
                        .setTitle(
                                ""
                                        + getResources().getString(
                                        R.string.no_listen_tip))
                        .setMessage(
                                ""
                                        + getResources().getString(
                                        R.string.restart_wifi_set))
                        .show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back shows the same confirmation as the return button and returns true, so the key never
        // finishes the activity directly.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return_dialog = new AlertDialog.Builder(WaitSound.this)
                    .setMessage(
                            ""
                                    + getResources().getString(
                                    R.string.exit_wifi_set))
                    .setPositiveButton(
                            ""
                                    + getResources().getString(R.string.queding),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    finish();
                                    Intent it = new Intent();
                                    it.setClass(WaitSound.this, MainActivity.class);
                                    startActivity(it);
                                }
                            })
                    .setNegativeButton(
                            ""
                                    + getResources().getString(
                                    R.string.quxiao), null)
                    .show();
            return true;
        } else {

            return super.onKeyDown(keyCode, event);
        }

    }

}
