/*
 * Shows a picture handed over as a byte array in the launching intent's "bitmap" extra, inside a
 * DragImageView. The bytes are decoded through BitmapUtil.ReadBitmapById, with the display width
 * and height passed in. The screen joins SysApplication and starts a HomeWatcher whose home press
 * calls SysApplication's exit, while back stops the watcher and finishes only this screen. After
 * the first layout that reports a status bar, the usable screen size is passed to the view.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

public class showimage extends Activity {
	DragImageView iv;	
	private int window_width, window_height;// 屏幕宽度和高度   
	private int state_height;// 状态栏的高度
	private ViewTreeObserver viewTreeObserver;
	/**
	 * Static, so each onCreate replaces it and it always refers to the watcher of the most recent
	 * instance.
	 */
	public static HomeWatcher mHomeWatcher; 

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("fsdf","showimageavtivity");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,    
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		setContentView(R.layout.showimage);		
		iv=(DragImageView) findViewById(R.id.showimage);
		WindowManager manager = getWindowManager();
		// Full display size in pixels, including the status bar; the layout listener subtracts the
		// bar height before handing the height to the view.
		window_width = manager.getDefaultDisplay().getWidth();
		window_height = manager.getDefaultDisplay().getHeight();	
		SysApplication.getInstance().addActivity(this);
		mHomeWatcher = new HomeWatcher(this);      
		mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {  
			@Override  
			public void onHomePressed() { 
				Log.e("111", "onHomePressed");
				// A home press leaves the whole app through SysApplication rather than just
				// closing this screen.
				SysApplication.getInstance().exit();
			}  

			@Override  
			public void onHomeLongPressed() {  
			}  
		});  
		mHomeWatcher.startWatch();
		/*** 接收数据 **/
		Intent in=getIntent();
		if(in!=null){
			byte[] bis=in.getByteArrayExtra("bitmap");
			System.out.println("-------CameraDemo bis length="+bis.length);
			Bitmap bitmap=BitmapUtil.ReadBitmapById(this, bis,window_width,  
					window_height);
			iv.setImageBitmap(bitmap);
			// The view gets this activity as well as the bitmap.
			iv.setmActivity(this);
		}
		viewTreeObserver = iv.getViewTreeObserver();    
		viewTreeObserver    
		.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {    

			public void onGlobalLayout() {    
				
				// The status bar top can only be read once the window is laid out, hence the
				// listener. state_height starts at 0, so the work runs on the first pass that
				// reports a nonzero top and is skipped after that. For example, a height of 1920
				// and a top of 63 give setScreen_H(1857).
				if (state_height == 0) {    

					Rect frame = new Rect();    

					getWindow().getDecorView()    
					.getWindowVisibleDisplayFrame(frame);    
					state_height = frame.top;    
					iv.setScreen_H(window_height - state_height);    
					iv.setScreen_W(window_width);    
				}    

			}    
		});    
	}
    
   
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		   boolean flag=false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {  
		    // The watcher is stopped before finishing so it does not outlive the screen; returning
		    // true consumes the key.
		    mHomeWatcher.stopWatch();
			 finish();
			 flag = true;		

		} else {     
		
			flag = super.onKeyDown(keyCode, event);  
		}     

		return flag; 
	}  
}
