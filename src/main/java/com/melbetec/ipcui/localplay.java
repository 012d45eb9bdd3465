/*
 * Plays a local recording file named by the "path" extra, using the same native playback calls and
 * layout as historyplay, with pause/continue, seek and return controls. onCreate makes sure
 * MyApplication's shared buffers exist, calls setJNIEnv, then runs psmpc_playback_start on a
 * worker thread. history_comming and progress turn frame and position reports into Messages.
 * playHandler and barHandler then draw the frame and move the seek bar on the UI thread. On exit,
 * end_option, which mvlist sets, decides whether filelist.loadHandle is messaged before finishing.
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

public class localplay extends Activity {
	public final static int BUFF_LEN1 = 2048 * 1024;
	public final static int BUFF_LEN2 = 1024 * 1024;
	/**
	 * Static view reached by playHandler, reassigned on every onCreate.
	 */
	static HisGLSurfaceView iv;
	
	private static ByteBuffer yBuf = null;
	private static ByteBuffer uBuf = null;
	private static ByteBuffer vBuf = null;
	private ByteBuffer audioBuf = null;
	
	Button returnB;
	ImageButton playB;
	static SeekBar sb ;
	String historyID ;
	/**
	 * Volatile because the start thread writes it and the UI-thread exit handlers read it to
	 * decide who sends stop.
	 */
	volatile boolean is_play = true;
	boolean playing = true;
	/**
	 * Static flag set by mvlist before it starts this screen. While it is true, exits skip the
	 * filelist message, and each such exit clears it back to false.
	 */
	public static boolean end_option = false;
	MyApplication Ma;
	
	/**
	 * Created while the activity object is built, so it runs on the UI thread. It draws the planes
	 * now in the shared buffers at arg1 by arg2.
	 */
	Handler playHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			iv.render.update(yBuf.array(), uBuf.array(), vBuf.array(),
					msg.arg1, msg.arg2);
			super.handleMessage(msg);
		}
	};
	/**
	 * what 0 shows the play icon after a pause, and what 1 the pause icon after continue.
	 */
	Handler playingHandle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			
			case 0:
				playB.setImageResource(android.R.drawable.ic_media_play);
				break;
			
			case 1:
				playB.setImageResource(android.R.drawable.ic_media_pause);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Moves the seek bar to msg.what. onProgressChanged then sees fromUser as false and does not
	 * seek again.
	 */
	Handler barHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			sb.setProgress(msg.what);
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
        iv = (HisGLSurfaceView)findViewById(R.id.historyplay);    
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
					// The percent is 0 to 100 because of setMax(100).
					psmpc_playback_pos(""+historyID,progress);
				}
			}
		});
        // Lets SysApplication.exit, called on a home press, reach this screen too.
        SysApplication.getInstance().addActivity( localplay.this );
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
        
        Ma = (MyApplication)getApplication();
		// Opened from the File tab, play may not have made the buffers yet.
		if (Ma.GetBuffer6() == null)
			Ma.SetBuffer();
		yBuf = Ma.GetBuffer6();
		uBuf = Ma.GetBuffer7();
		vBuf = Ma.GetBuffer8();
		audioBuf = Ma.GetBuffer9();
		 
		Bundle bundle1 = getIntent().getExtras();
		if (bundle1 != null) {
			
			
			// The absolute file path chosen in mvlist takes the place of the ID that historyplay
			// passes to every native call.
			historyID = bundle1.getString("path");
			Log.e("",historyID+"");
			// Called on the UI thread before the worker starts, ahead of any native playback call.
			setJNIEnv();
			new Thread() {
				public void run() {
					psmpc_playback_start(""+historyID, yBuf, BUFF_LEN1, uBuf,
							BUFF_LEN2, vBuf, BUFF_LEN2, audioBuf, BUFF_LEN2);
					// Stop is only issued after this flag clears, meaning the start call has
					// returned; a screen left before that is stopped here.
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
				// With end_option false, filelist.loadHandle is signalled before finishing, as in
				// historyplay.
				if(!end_option){
					// Stop runs on its own thread. While the start call is still running, the start
					// thread sends it once the call returns.
					if(!is_play){
						new Thread() {
							public void run() {
								psmpc_playback_stop(""+historyID);
							};
						}.start();
						Message age = new Message();
						filelist.loadHandle.sendMessage(age);
						localplay.this.finish();
					}else{
						Message age = new Message();
						filelist.loadHandle.sendMessage(age);
						localplay.this.finish();
					}
				}else{
					// With end_option true, no filelist message is sent, and the flag is cleared
					// so a later start without mvlist setting it takes the other branch.
					if(!is_play){
						new Thread() {
							public void run() {
								psmpc_playback_stop(""+historyID);
							};
						}.start();
						end_option = false;
						localplay.this.finish();
					}else{
						end_option = false;
						localplay.this.finish();
					}
				}
				
			}        	
        });
        playB.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Each tap sends the native pause or continue, then the icon message, then flips
				// playing.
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
	 * The back key takes the same exit as the return button and is consumed. Other keys go to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        boolean ret; 
        if(KeyEvent.KEYCODE_BACK == keyCode){ 
            //定义退出时的处理
        	mHomeWatcher.stopWatch();
			if(!end_option){
				if(!is_play){
					new Thread() {
						public void run() {
							psmpc_playback_stop(""+historyID);
						};
					}.start();
					Message age = new Message();
					filelist.loadHandle.sendMessage(age);
					localplay.this.finish();
				}else{
					Message age = new Message();
					filelist.loadHandle.sendMessage(age);
					localplay.this.finish();
				}
			}else{
				if(!is_play){
					new Thread() {
						public void run() {
							psmpc_playback_stop(""+historyID);
						};
					}.start();
					end_option = false;
					localplay.this.finish();
				}else{
					end_option = false;
					localplay.this.finish();
				}
			}
            ret = true; 
        }else{ 
            ret = super.onKeyDown(keyCode, event); 
        } 
        return ret; 
    } 
	
	HomeWatcher mHomeWatcher;
	/**
	 * Only width and height are used; they ride in arg1 and arg2 to playHandler, which reads the
	 * pixels from the shared buffers. The stream, picture and length arguments are ignored.
	 */
	private void history_comming(int stream_type, int pic_type, int i_yLen,
			int i_uLen, int i_vLen, int width, int height) {
		Log.d("11111","-------------------");
		Message sg = new Message();
		sg.arg1=width;
		sg.arg2=height;
		playHandler.sendMessage(sg);
	}

	/**
	 * Only type 4 is treated as a position report. For example, progress(4, 37) moves the bar to
	 * 37 through barHandler, while other types are dropped.
	 */
	public void progress(int porcess_type,int progress){
		if(porcess_type==4){
			Message se = new Message();
			se.what=progress;
			Log.e("progress",progress+"");
			barHandler.sendMessage(se);
		}
		
	}

		/**
		 * Each call is keyed by the file path string. psmpc_playback_start also receives the four
		 * shared buffers and their capacities.
		 */
		public native int psmpc_playback_start(String mpc_sn,Object yBuffer, int yLen, Object uBuffer, int uLen, 
			Object vBuffer, int vLen, Object audioBuffer, int audioLen);
		public native int psmpc_playback_stop(String mpc_sn);
		public native int psmpc_playback_pause(String mpc_sn);
		public native int psmpc_playback_continue(String mpc_sn);
		public native int psmpc_playback_pos(String mpc_sn,int percent);
		/**
		 * Takes no arguments and is called once in onCreate, before playback starts.
		 */
		public native void setJNIEnv();
}
