/*
 * Plays back the recording named by the "ID" extra through the native psmpc_playback_* calls, with
 * a pause/continue button, a 0 to 100 seek bar and a return button. onCreate takes the Y, U, V and
 * audio buffers from MyApplication and hands them, with their lengths, to psmpc_playback_start on
 * a worker thread. The return button and the back key take the same exit: stop the home watcher,
 * set filelist.search_version, message filelist.loadHandle and finish. is_play decides whether
 * stop is sent on that exit or by the start thread. The Handlers carry frame, progress and icon
 * updates to the thread that created them.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.nio.ByteBuffer;

import renvator.HisGLSurfaceView;

public class historyplay extends Activity {
	/**
	 * Capacities passed to psmpc_playback_start. The Y plane gets 2048 * 1024 = 2,097,152 bytes,
	 * and U, V and audio get 1 MiB each.
	 */
	public final static int BUFF_LEN1 = 2048 * 1024;
	public final static int BUFF_LEN2 = 1024 * 1024;
	/**
	 * Static so the static playHandler can reach the view. It is reassigned on every onCreate, so
	 * the latest screen's view is the one used.
	 */
	static HisGLSurfaceView H_iv;
	
	private static ByteBuffer yBuf = null;
	private static ByteBuffer uBuf = null;
	private static ByteBuffer vBuf = null;
	private ByteBuffer audioBuf = null;	
	Button returnB;
	ImageButton playB;
	String historyID ;
	/**
	 * Volatile because the start thread writes it while the UI-thread click and key handlers read
	 * it.
	 */
	volatile boolean is_play = true;
	public static boolean localOption= false;
	/**
	 * State of the toggle button: true means playing, so the next tap pauses.
	 */
	boolean playing = true;
	MyApplication Ma;
	static SeekBar sb ;
	/**
	 * Draws one frame by passing the planes in the shared buffers as their backing arrays, with
	 * arg1 as width and arg2 as height.
	 */
	static Handler playHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			H_iv.render.update(yBuf.array(), uBuf.array(), vBuf.array(),
					msg.arg1, msg.arg2);
			super.handleMessage(msg);
		}
	};
	/**
	 * msg.what carries the new bar position, 0 to 100 given setMax(100) below.
	 */
	static Handler barHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			sb.setProgress(msg.what);
			super.handleMessage(msg);
		}
	};
	/**
	 * what 0 shows the play icon (now paused) and what 1 the pause icon (now playing). Any other
	 * value changes nothing.
	 */
	Handler playingHandle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0://播放
				playB.setImageResource(android.R.drawable.ic_media_play);
				break;
			
			case 1://暂停
				playB.setImageResource(android.R.drawable.ic_media_pause);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.e("fsdf","showimageavtivity");
        setContentView( R.layout.playhistory );
        returnB = (Button)findViewById(R.id.historyButton1);
        playB = (ImageButton)findViewById(R.id.historyButton2);
        H_iv = (HisGLSurfaceView)findViewById(R.id.historyplay);    
        sb = (SeekBar)findViewById(R.id.seekBar);
      //改变的监听器，实现监听的重点
        sb.setMax(100);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// 进度值改变方法
		        //直接在该方法中监听值的变化即可，不需要添加其他的监听事件
				if(fromUser){
					// fromUser判断是否是用户引起的改变，用户滑动引起的值改变返回true
			        //通过手动设置值改变返回false
			         //手动设置值改变不需要处理
					Log.e("seekbar",progress+"");
					// Only drags by the user seek, and the percent goes straight to the native
					// side for this recording.
					psmpc_playback_pos(""+historyID,progress);
				}
			}
		});
        // Registers with SysApplication, whose exit is called on a home press below.
        SysApplication.getInstance().addActivity( historyplay.this );
        mHomeWatcher = new HomeWatcher(this);
        //HomeWatcher 来监听,设置事件监听器
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {     
        	  @Override    
        	  	public void onHomePressed() {
        		  Log.e("111", "onHomePressed");
        		  SysApplication.getInstance().exit();
              }       
        	  @Override 
        	  	public void onHomeLongPressed() {      
              }   
        });  
        //启动
        mHomeWatcher.startWatch();
        
        // The buffers come from the application object, so they outlive this activity; localplay
        // reads them through the same getters.
        Ma = (MyApplication)getApplication();
		yBuf = Ma.GetBuffer6();
		uBuf = Ma.GetBuffer7();
		vBuf = Ma.GetBuffer8();
		audioBuf = Ma.GetBuffer9();
		 
		Bundle bundle1 = getIntent().getExtras();
		if (bundle1 != null) {
			// With no extras, historyID stays null and no playback starts. Later native calls then
			// receive the string "null", because ""+null gives "null".
			historyID = bundle1.getString("ID");
			// Start runs off the UI thread. is_play turns false only after psmpc_playback_start
			// has returned; a screen left before that is stopped here.
			new Thread() {
				public void run() {
					psmpc_playback_start(""+historyID, yBuf, BUFF_LEN1, uBuf,
							BUFF_LEN2, vBuf, BUFF_LEN2, audioBuf, BUFF_LEN2);
					is_play = false;
					if (isFinishing()) {
						psmpc_playback_stop(""+historyID);
					}
				};
			}.start();
		}
        returnB.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mHomeWatcher.stopWatch();
				filelist.search_version = true;
				// Stop is sent here once the start call has returned, and on its own thread so the
				// UI is not held; before that, the start thread sends it. filelist.loadHandle gets a
				// message on both paths before finish.
				if(!is_play){
					new Thread() {
						public void run() {
							psmpc_playback_stop(""+historyID);
						};
					}.start();
					Message age = new Message();
					// The message carries no fields; only its arrival reaches filelist.
					filelist.loadHandle.sendMessage(age);
					historyplay.this.finish();
				}else{
					Message age = new Message();
					filelist.loadHandle.sendMessage(age);
					historyplay.this.finish();
				}
			}        	
        });
        playB.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Sends the native pause or continue first, then the icon message, then flips
				// playing. For example, from the start state playing=true, the first tap pauses
				// and shows the play icon.
				if(playing){
					psmpc_playback_pause(""+historyID);
					Message mg = new Message();
					mg.what=0;
					playingHandle.sendMessage(mg);
					playing = false;
				}else{
					psmpc_playback_continue(""+historyID);
					Message mg = new Message();
					mg.what=1;
					playingHandle.sendMessage(mg);
					playing = true;
				}
				
			}     		
        });
	}
	/**
	 * The back key runs the same exit as the return button and returns true, so the system does
	 * not also handle it. Every other key goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        boolean ret; 
        if(KeyEvent.KEYCODE_BACK == keyCode){ 
            //定义退出时的处理
        	mHomeWatcher.stopWatch();
			filelist.search_version = true;
			if(!is_play){
				new Thread() {
					public void run() {
						psmpc_playback_stop(""+historyID);
					};
				}.start();
				Message age = new Message();
				filelist.loadHandle.sendMessage(age);
				historyplay.this.finish();
			}else{
				Message age = new Message();
				filelist.loadHandle.sendMessage(age);
				historyplay.this.finish();
			}
            ret = true; 
        }else{ 
            ret = super.onKeyDown(keyCode, event); 
        } 
        return ret; 
    } 
	
	HomeWatcher mHomeWatcher;

		/**
		 * Each native call is keyed by the recording ID string. psmpc_playback_start also receives
		 * the four buffers with their capacities.
		 */
		public native int psmpc_playback_start(String mpc_sn,Object yBuffer, int yLen, Object uBuffer, int uLen, 
			Object vBuffer, int vLen, Object audioBuffer, int audioLen);
		public native int psmpc_playback_stop(String mpc_sn);
		public native int psmpc_playback_pause(String mpc_sn);
		public native int psmpc_playback_continue(String mpc_sn);
		public native int psmpc_playback_pos(String mpc_sn,int percent);
}
