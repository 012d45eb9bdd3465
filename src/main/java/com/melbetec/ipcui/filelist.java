/*
 * Lets the user choose a start and end time, asks a native library for the recordings of the
 * device whose ID comes in the launching intent, and lists them as rows with download and play
 * buttons. Searching runs on a worker thread that hands its result to main-thread handlers. One
 * row at a time can be downloaded into the QQZM folder of external storage. Static handlers move
 * the progress bar, mark completion and tear a download down. Shared static flags carry the
 * download state between the click listeners, the handlers and the exit paths. Back and the return
 * button stop any active transfer and finish the activity; Home closes the whole application.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the touch listener for both time fields, so a press opens a date and time picker
 * instead of a keyboard.
 */
public class filelist extends Activity implements View.OnTouchListener
{
	private  boolean download_on = true;
	Button returnButton;
	ImageButton serchButton;
	ListView fileLV;
	ProgressDialog search_dialog;
	/**
	 * These are static so the static handlers below can update the percent label, the name label
	 * and the progress bar without an instance.
	 */
	static TextView pctv,nmtv;
	static ProgressBar pb;
	HomeWatcher mHomeWatcher;	
	private EditText etStartTime,etEndTime;
	/**
	 * Backs the adapter. Each row is a map with the keys name, download and play; the last two
	 * hold drawable resource IDs for the row's two image buttons.
	 */
	static List<HashMap<String, Object>> filedata;
	static SimpleAdapter fileAdapter;
	/**
	 * p is the row whose download is active and is set when a download starts. q is the row last
	 * pressed while a download exists. Both stay -1 until the first download.
	 */
	static int p =-1;
	static int q =-1;	
	public String video_path;
	/**
	 * Holds the name of the file the latest download thread requested.
	 */
	static String fd;
	/**
	 * Holds the device ID from the launching intent, which is the first argument of every native
	 * call.
	 */
	static String fileID;
	/**
	 * Localized status texts shown in the percent label on completion and on stop. They are static
	 * so the static handlers can reach them.
	 */
	static String load_ok;
	static String load_stop;
	/**
	 * Timestart and Timeend hold the search range in the form the native list call receives,
	 * yyyyMMdd*HHmmss. showstart and showend hold the yyyy-MM-dd HH:mm:ss text shown in the two
	 * fields.
	 */
	StringBuffer Timestart,Timeend;
	StringBuffer showstart,showend;
	/**
	 * True when no download is running; a press on a download button then starts one.
	 */
	static boolean download_pic = true;
	/**
	 * exit_on and play_on turn false when a download starts and true again when it is stopped.
	 * Completion through reHandler leaves both false.
	 */
	static boolean exit_on = true;
	static boolean play_on = true;
	/**
	 * Set once stream control with type 0 returned 0 after a download started. Every exit path
	 * then issues type 4.
	 */
	static boolean stream_option = false;
	/**
	 * Gates progress messages. A manual stop clears it, so percentages that arrive late no longer
	 * move the bar.
	 */
	static boolean show_option = true;
	public static boolean speed_Option = false;
	/**
	 * Permits a new search. It is cleared once a download starts successfully.
	 */
	public static boolean search_version = true;
	/**
	 * stop_down stays true until reHandler reports 100 percent. ok_play is true from then until
	 * one play press consumes it.
	 */
	public static boolean stop_down = true;
	public static boolean ok_play = false;
	/**
	 * Holds the result of the type 4 stream control call made on completion. It is reset to -1
	 * when a download starts, and loadHandle repeats the call unless it returned 0.
	 */
	public static int stream_ok=-1;
	
	/**
	 * Scratch row that the search thread reuses for each map it builds.
	 */
	HashMap<String, Object> fileitem;
	

	/**
	 * Runs on the main thread with the names the search thread found, so the list and its adapter
	 * change off the worker.
	 */
	Handler showHandler = new Handler()  //更新文件列表
	{  
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {  	
			// The list is cleared and refilled in place because the adapter was built around this
			// very list object; assigning a new list would leave the adapter showing the old rows.
			filedata.clear();
			filedata.addAll((List<HashMap<String, Object>>) msg.obj);
			fileAdapter.notifyDataSetChanged();
			// The dialog can already be gone, because it is cancelable with Back.
			if(search_dialog.isShowing())
			{
				search_dialog.dismiss();
			}
			Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.scan_suc), Toast.LENGTH_SHORT).show();
			super. handleMessage(msg);  
		}
	};
	
	/**
	 * Runs on the main thread when the native list call returned an empty string.
	 */
	Handler failHandler = new Handler()  
	{  
		public void handleMessage(Message msg) {  	
			// A search that finds nothing empties the list.
			filedata.clear();
			fileAdapter.notifyDataSetChanged();
			if(search_dialog.isShowing())
			{
				search_dialog.dismiss();
			}
			Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.sousuoshibai), Toast.LENGTH_SHORT).show();
			super. handleMessage(msg);  
		}
	};
	
	/**
	 * Sent after a manual stop; it zeroes the bar and allows searching again.
	 */
	Handler proHandler = new Handler()  
	{  
		public void handleMessage(Message msg) {  	
			pb.setProgress(0);
			search_version = true;
			super. handleMessage(msg);  
		}
	};
	
	/**
	 * Static, so it can be reached without an activity instance. msg.what carries the download
	 * progress as a percent.
	 */
	static Handler reHandler = new Handler()  //下载百分百
	{  	
		public void handleMessage(Message msg) {  
			Log.e("",""+msg.what);

			if(show_option)
			{		
				// Below 100, the bar and label follow the value, so 42 shows 42%. Exactly 100
				// marks completion.
				if(msg.what!=100)
				{
					pb.setProgress(msg.what);
					pctv.setText(msg.what+"%");
				}
				else
				{							
					pb.setProgress(msg.what);
					pctv.setText(""+load_ok);
					// On completion, stream control with type 4 runs off the main thread and its
					// result goes to stream_ok. stop_down false sends the next download press to
					// the branch that resets without a native stop. ok_play true makes the play
					// button open the saved file.
					new Thread(){
						public void run() {
							stream_ok = psmpc_stream_ctrl(""+fileID, 4);
						}
					}.start(); 
					stop_down = false;
					ok_play = true;
					stream_option = false;
				}
			}
			super. handleMessage(msg); 
		}
	};
	
	/**
	 * Shows the stop text in the percent label and changes nothing else.
	 */
	static Handler stopHandler = new Handler()  
	{  
		public void handleMessage(Message msg) {  
			pctv.setText(""+load_stop);
			super. handleMessage(msg);  
		}
	};
	
	/**
	 * Tears down the active download: it stops it natively and issues type 4 unless the completion
	 * call already returned 0. It then resets the flags and restores the download icon on row p. p
	 * must index a row of filedata, which holds once a download has started.
	 */
	static Handler loadHandle = new Handler()  //退出停止下载
	{  
		public void handleMessage(Message msg) { 
			new Thread(){
				public void run() {
					int status = psmpc_stop_file_download(""+fileID);
				}
			}.start(); 			
		  	if(stream_ok != 0)
		  	{
			  	new Thread(){
					public void run() {
						stream_ok = psmpc_stream_ctrl(""+fileID, 4);
					}
				}.start(); 
			  	stream_option = false;
		  	}	
		  	download_pic = true;
		  	search_version = true;
			pb.setVisibility(ProgressBar.GONE);  //存在则消失，不占用空间
			
			nmtv.setText("");
			pctv.setText("");
			exit_on = true;
			play_on = true;
			HashMap<String, Object> mp;
			mp = filelist.filedata.get(p);
	 
			// The icon is swapped in the row map and the map is re-inserted at the same index, so
			// row order is unchanged; notifyDataSetChanged then redraws the button.
			if(mp.containsKey("download"))
			{
					mp.remove("download");
					mp.put("download",android.R.drawable.stat_sys_download); 
			}
			filelist.filedata.remove(p);
			filelist.filedata.add(p,mp); 
			fileAdapter.notifyDataSetChanged();
			super. handleMessage(msg);  
		}	
	};
	
	
	
	  /**
	   * The extras must carry ID. The method then wires the views, fills both time fields with a
	   * default range from the previous day to now, and installs the listeners.
	   */
	  @Override  
	    protected void  onCreate( Bundle savedInstanceState)
	  {  
		  super .onCreate(savedInstanceState);  
		  // Keeps the screen on for as long as this window is visible.
		  getWindow(). setFlags(WindowManager. LayoutParams. FLAG_KEEP_SCREEN_ON,  
		          WindowManager. LayoutParams. FLAG_KEEP_SCREEN_ON );
		  setContentView(R.layout. localtf);  
		  load_ok = getResources().getString(R.string.xiazaiwancheng);
		  load_stop = getResources().getString(R.string.xiazaitingzhi);
		  // These static flags outlive the activity, so each new instance resets them here.
		  speed_Option = false;	  
		  search_version = true;
		  show_option = true;
		  Bundle bundle = this.getIntent().getExtras();	
		  fileID = bundle.getString("ID");
		  etStartTime = ( EditText) findViewById(R.id.stet);
		  etStartTime.setCursorVisible(false);
		  etEndTime = ( EditText) findViewById(R.id.ovet);
		  etEndTime.setCursorVisible(false);
		  etStartTime.setOnTouchListener(this);
		  etEndTime.setOnTouchListener(this);
		  mHomeWatcher = new HomeWatcher(this);
		    
		  fileLV = (ListView) findViewById(R.id.filelist);
		  pctv = (TextView) findViewById(R.id.showpercent);
		  nmtv = (TextView) findViewById(R.id.showname); 
		  pb = (ProgressBar) findViewById(R.id.bar);
		  returnButton = (Button) findViewById(R.id.rettf);
		  serchButton = (ImageButton) findViewById(R.id.tfImageBt);
		
		  Calendar cal = Calendar.getInstance();
		  // default search start: same time on the previous day, rolling over month and year
		  Calendar startCal = (Calendar) cal.clone();
		  startCal.add(Calendar.DAY_OF_MONTH, -1);
		  Log.e("",""+cal.get(Calendar.HOUR_OF_DAY)+" "+cal.get(Calendar.MINUTE));
		  showstart = new StringBuffer();
		  showend = new StringBuffer();
		  // For example, at 14:05 the fields read yesterday's date with 14:05:00 and today's date
		  // with 14:05:00; seconds are always zero.
		  showstart.append(String.format("%d-%02d-%02d",  
				  startCal.get(Calendar.YEAR),startCal.get(Calendar.MONTH)+1,startCal.get(Calendar.DAY_OF_MONTH))); 
		  showstart.append(" ");
		  // Only the start date comes from startCal. Its hours and minutes are read from cal,
		  // which match because only the day moved.
		  showstart.append(String.format("%02d:%02d:%02d",  
				  cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),0));
		  showend.append(String.format("%d-%02d-%02d",  
				  cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH)));
		  showend.append(" ");
		  showend.append(String.format("%02d:%02d:%02d",  
				  cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),0));
		  etStartTime.setText(showstart);
		  etEndTime.setText(showend);
		  
		  Timestart = new StringBuffer();
		  Timeend = new StringBuffer();
		  // The native form drops the separators and joins date and time with an asterisk, so
		  // 14:05 gives a time part of 140500.
		  Timestart.append(String.format("%d%02d%02d",  
				  startCal.get(Calendar.YEAR),startCal.get(Calendar.MONTH)+1,startCal.get(Calendar.DAY_OF_MONTH))); 
		  Timestart.append("*");
		  Timestart.append(String.format("%02d%02d%02d",  
				  cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),0));
		  Timeend.append(String.format("%d%02d%02d",  
				  cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH)));
		  Timeend.append("*");
		  Timeend.append(String.format("%02d%02d%02d",  
				  cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),0));
		  
		  // Return button. If a download is active (exit_on false), it is first stopped on a
		  // worker thread. Both branches then return the flags to idle, issue type 4 when a stream
		  // was started, set play.Time_Option and finish, just like Back in onKeyDown.
		  returnButton.setOnClickListener(new View.OnClickListener() {  	        
	            public void onClick(View v) { 
				    mHomeWatcher.stopWatch();
				    speed_Option = true;
	        		// The stop call runs on its own thread, and finish does not wait for it.
	        		if(!exit_on) 
	        		{
        		    	new Thread(){
        					public void run() {
        						int status = psmpc_stop_file_download(""+fileID);
        					}
        				}.start();
	        		   	download_pic = true;	        		
	        		   	exit_on = true;
	        		   	play_on = true;
	        		  	if(stream_option)
	        		  	{
	        		  		Log.e("","开启视频流");
		        		  	new Thread(){
								public void run() {
									psmpc_stream_ctrl(""+fileID, 4);
								}
							}.start(); 	        		  	
	        		  	}
                		play.Time_Option = true;
                		finish();	
	        		}
	        		else
	        		{
	        			speed_Option = true;
	        			download_pic = true;	        		
		        		exit_on = true;
		        		play_on = true;
		        		if(stream_option)
	        		  	{
	        		  		Log.e("","开启视频流");
		        		  	new Thread(){
								public void run() {
									psmpc_stream_ctrl(""+fileID, 4);
								}
							}.start(); 	        		  	
	        		  	}
		        		play.Time_Option = true;
		        		finish();
	        		}
		  }
		  });
		  // A new list is created for each onCreate and stored in a static, so the static handlers
		  // see the latest instance's list.
		  filedata = new ArrayList<HashMap<String, Object>>();  		  
		  // The columns name, download and play map onto the filename text and the two image
		  // buttons. getView is overridden to attach click handlers that know the row's position.
		  fileAdapter = new SimpleAdapter(this, filedata, R.layout.fileview,new String[] {"name","download","play"},new int[] {R.id.filename,R.id.viewBt1,R.id.viewBt2})
		    	 {      	
		    	  public View getView(final int position, View convertView, ViewGroup parent) {    			  
		    			  final int post = position;  		    			    			 
		    		      View view = super.getView(position, convertView, parent);		    		      
		    		      ImageButton iButton1 = (ImageButton)view.findViewById(R.id.viewBt1);   		    		      
		    		      ImageButton iButton2 = (ImageButton)view.findViewById(R.id.viewBt2);    		    	
		    		      // The download button works as a three-state switch. When idle, it
		    		      // starts this row. While a download runs, pressing the same row stops it
		    		      // and pressing another row only shows a toast. After completion,
		    		      // pressing the same row resets to idle.
		    		      iButton1.setOnClickListener(new View.OnClickListener() {  	        
		    		        	public void onClick(View v) { 	
		    		        		if(download_pic)
		        		    		{   
		    		        			stream_ok = -1;
		    		        			// The row index travels to the loading handler in
		    		        			// msg.what, and that handler starts the native transfer on
		    		        			// a worker thread.
		    		        			Message ae = new Message();	
					    	            ae.what = post;
					    	            loading.sendMessage(ae);
					    	 			// Records the active row so later presses and loadHandle
					    	 			// can find it.
					    	 			p =post;	
						        		show_option = true;		        		 
						        		// A new download is neither finished nor playable as a file yet.
						        		stop_down = true;
						        		ok_play = false;
					        	 	    download_pic = false;		        				
						        		// The row name is also the file name saved under QQZM,
						        		// which the play button later opens.
						        		nmtv.setText(filedata.get(post).get("name").toString()+getResources().getString(R.string.zhengzaixiazai));
						        		video_path = filedata.get(post).get("name").toString(); 
						        		pb.setVisibility(ProgressBar.VISIBLE); 	  	        		
						        		pctv.setText("0%");  
						        		// Marks a download as active for the exit paths and the
						        		// play button.
						        		exit_on = false;
						        		play_on = false;	
						        	  	HashMap<String, Object> mp;
						        	  	mp = filelist.filedata.get(post);
						        	  		// The button shows a pause icon while this row
						        	  		// downloads.
						        	  		if(mp.containsKey("download"))
						        	  		{
						        	  			mp.remove("download");
						        	  			mp.put("download",android.R.drawable.ic_media_pause); 
						        	  		}
						        	  		filelist.filedata.remove(post);
						        	  		filelist.filedata.add(post,mp); 
						        	  	fileAdapter.notifyDataSetChanged();
		    		        	 	}
		    		        		else if(stop_down)
		    		        		{
		    		        			// q is compared with p so that only the row being
		    		        			// downloaded can stop it.
		    		        			q = post;	
		    		        			if(p == q)
		    		        			{
		    		        				// The stop runs off the main thread. The type 4 call
		    		        				// and the clearing of stream_option happen only when
		    		        				// the stop returns 0.
		    		        				new Thread(){
                		    		    		public void run() {
                		    		    			int status = psmpc_stop_file_download(""+fileID);
                		    		    			if(status == 0)
                		    		    			{                		    		    			
	                		    		    			psmpc_stream_ctrl(""+fileID, 4);
	                		    			        		stream_option = false;	                   					        		

                		    		    			}
                		    		    		}
                		    		    	}.start();

                			        				// The UI resets at once, without waiting for the
                			        				// native stop to finish.
                			        				download_pic = true;
                			        				// Clearing show_option drops any progress messages
                			        				// that still arrive for the stopped transfer.
                			        				show_option = false;	  
                			        				pb.setVisibility(ProgressBar.GONE);  //存在则消失，不占用空间
                			        				nmtv.setText("");
                			        				pctv.setText("");
                			        				exit_on = true;
                			        				play_on = true;
                			        				HashMap<String, Object> mp;
                			        				mp = filelist.filedata.get(post);
                			        				if(mp.containsKey("download"))
                			        				{
                			        					mp.remove("download");
                			        					mp.put("download",android.R.drawable.stat_sys_download); 
                			           	 			}
                		    				 		filelist.filedata.remove(post);
                		    				 		filelist.filedata.add(post,mp); 
                		    				 		fileAdapter.notifyDataSetChanged();
                		    			 		// proHandler zeroes the bar and re-enables
                		    			 		// searching.
                		    			 		Message ee = new Message();	
				    	            			proHandler.sendMessage(ee);
		    		        			}
		    		        			else
		    		        			{
		    		        				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.dangqianyourenwu), Toast.LENGTH_SHORT).show();
		    		        			}
		    		        		}
		    		        		else
		    		        		{
		    		        			// Reached when stop_down is false, that is, after
		    		        			// reHandler reported 100 percent. The file is complete, so
		    		        			// only the state and the icon are reset, with no native
		    		        			// stop.
		    		        			q = post;	
		    		        			if(p == q)
		    		        			{
		    		        				Log.e("停止下载","-----------");
		    		        				show_option = false;
		    		        				stream_option = false;
		    		        				stop_down = true;
		    			        				download_pic = true;
		    			        				pb.setVisibility(ProgressBar.GONE);  //存在则消失，不占用空间
		    			        				nmtv.setText("");
		    			        				pctv.setText("");
		    			        				exit_on = true;
		    			        				play_on = true;
		    			        				HashMap<String, Object> mp;
		    			        				mp = filelist.filedata.get(post);
		    			        				if(mp.containsKey("download"))
		    			        				{
		    			        					mp.remove("download");
		    			        					mp.put("download",android.R.drawable.stat_sys_download); 
		    			           	 			}
		    		    				 		filelist.filedata.remove(post);
		    		    				 		filelist.filedata.add(post,mp); 
		    		    				 		fileAdapter.notifyDataSetChanged();
		    		    			 		Message ee = new Message();	
				    	            			proHandler.sendMessage(ee);
		    		        			}
		    		        			else
		    		        			{
		    		        				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.dangqianyourenwu), Toast.LENGTH_SHORT).show();
		    		        			}
		    		        		}
	    			                             			              	     
	    			         }  
		    		  });
		    		  // Play button. With play_on true it only shows a toast. During a download it
		    		  // opens historyplay for the device. After completion it opens localplay on
		    		  // the saved file, once.
		    		  iButton2.setOnClickListener(new View.OnClickListener() {  	        
		    		        	public void onClick(View v) { 	
		    		        		
		    		        		if(play_on) 
		    		        			Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.must_down_first), Toast.LENGTH_SHORT).show();	    			      
		    		        		else        		        	
		    		        		{
		    		        			if(!ok_play)
		    		        			{		    		        			
				    		        		historyplay.localOption = true;
							        	    Intent intent = new Intent();
							        	    Bundle bundle = new Bundle();  
							        	    bundle.putString("ID", fileID); 
							        	    intent.putExtras(bundle);
							        	    intent.setClass(filelist.this,historyplay.class);
							        	    startActivityForResult(intent, 0);				        	  
		    		        			}
		    		        			else
		    		        			{
		    		        				// ok_play is consumed here, so a second press opens
		    		        				// historyplay instead.
		    		        				ok_play = false;
		    		        				Intent intent = new Intent();
						        	    	Bundle bundle = new Bundle();  
						        	    	// The path is the save directory passed to
						        	    	// psmpc_file_download plus the row name kept in
						        	    	// video_path.
						        	    	String path = Environment.getExternalStorageDirectory().getPath()+"/QQZM/"+video_path;
						        	    	bundle.putString("path", path); 
						        	    	intent.putExtras(bundle);
						        	    	intent.setClass(filelist.this,localplay.class);
						        	    	startActivityForResult(intent, 0);    
		    		        			}
		    		        		}
	    			         }  
		    		  });
		    		  return view;
	    			
	    	      } 
		    	  	  
		     };
		  fileLV.setAdapter(fileAdapter);    
		  
		  // Search button. Presses are ignored when CommonUtils.isFastMoreClick reports a quick
		  // repeat, or when search_version is false during a download.
		  serchButton.setOnClickListener(new View.OnClickListener() {  	        
	        	public void onClick(View view) { 	        		
	        		if (!CommonUtils.isFastMoreClick()) 
	        		{
	        			if(search_version)
	        			{	        				
		        			synchronized (this) 
		        			{
									// Touching outside does not close the dialog, but Back does;
									// showHandler and failHandler check isShowing before
									// dismissing it.
									search_dialog = ProgressDialog.show(filelist.this, null, ""+getResources().getString(R.string.scan_file), true, false);
									search_dialog.setCanceledOnTouchOutside(false);
									search_dialog.setCancelable(true);
									new Thread()
									{
										public void run() 
										{
											try 
											{
												// The names are gathered on the worker thread and
												// handed to showHandler, which alone changes the
												// adapter's list, on the main thread.
												List<HashMap<String, Object>> found = new ArrayList<HashMap<String, Object>>();
												String startTime = Timestart.toString();
												String endTime = Timeend.toString();
												// Returns file names separated by semicolons, or an
												// empty string when nothing matched; for example,
												// a;b gives two rows.
												String filelist = psmpc_get_filelist(""+fileID, startTime, endTime);
												String filelt[] = filelist.split(";");
												// The split runs before this check, but its result
												// is used only when the string is non-empty.
												if (!filelist.equals("")) 
												{
													for (int i = 0; i < filelt.length; i++) 
													{
														// Each row starts with the download icon and the
														// play icon.
														fileitem = new HashMap<String, Object>();
														fileitem.put("name", filelt[i]);	
														fileitem.put("download", android.R.drawable.stat_sys_download);	
														fileitem.put("play", android.R.drawable.ic_media_play);
														found.add(fileitem);
													}	
																	
													Message me = new Message();
													me.obj = found;
													showHandler.sendMessage(me);
												}
												else
												{
													Message ge = new Message();
													failHandler.sendMessage(ge);
												}
												// The sleep comes after the result is posted, so it
												// only delays the end of this thread.
												Thread.sleep(1000);
											} 
											catch (InterruptedException e) 
											{
												e.printStackTrace();
											}
										}
									}.start();										
								}
		        		}
		  		    }    			      			     
	    	}  
		  });	
		  
		  	// Registers with SysApplication, whose exit is called when Home is pressed.
		  	SysApplication.getInstance().addActivity(this);  
			mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
				@Override
				public void onHomePressed() {
					Log.e("111","onHomePressed");
					SysApplication.getInstance().exit();
				}

				@Override
				public void onHomeLongPressed() {
					
				}
			});
			// Watching starts last; both Back and the return button stop it before finishing.
			mHomeWatcher.startWatch();	        		        	
	        
	  }
	  
	  /**
	   * Instance handler that starts the download of the row given in msg.what.
	   */
	  Handler loading = new Handler()  
	  {  
			public void handleMessage(Message msg) 
			{  
				synchronized (this) {		
		            // The position is copied into a final local so the worker thread can read it.
		            final int pos = msg.what;
		            new Thread()
					{
						public void run()
						{
							try {				
									// fd is a static shared by every download thread. The row name
									// is read from filedata when the thread runs, not when the
									// message was sent.
									fd = filedata.get(pos).get("name").toString();								
									// Saves into the QQZM folder on external storage; a status of
									// 0 counts as a successful start.
									int status = psmpc_file_download(""+fileID,fd,Environment.getExternalStorageDirectory().getPath()+"/QQZM/"); //调用JNI对应C函数	
									if(status == 0)
									{
										// While a download is active, new searches are blocked
										// until proHandler or loadHandle resets this flag.
										search_version = false;
										// Type 0 is issued only after a successful start. A 0
										// result sets stream_option, which tells the exit paths to
										// issue type 4.
										int s_c = psmpc_stream_ctrl(""+fileID, 0);
										if(s_c == 0)
											stream_option = true;
									}
									// Only delays the end of this worker.
									Thread.sleep(1000);
								} 
							catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}.start();
				} 
				super. handleMessage(msg);  
			} 	
	  };
	  
	  /**
	   * Native entry points, each taking the device ID first. The two static ones can be called
	   * from the static handlers.
	   */
	  public static native int psmpc_stop_file_download(String id);
	  public native int psmpc_file_download(String id,String fname,String savedir);
	  public native String psmpc_get_filelist(String id,String stime,String etime);
	  public native int[] psmpc_get_alarmrec(String id);
	  public native int psmpc_set_alarmrec(String id,int type,int record_time);
	  public static native int psmpc_stream_ctrl(String id,int type);
	  
  	 /**
  	  * Handles Back exactly as the return button does and always consumes it; other keys get the
  	  * default handling.
  	  */
  	 public boolean onKeyDown(int keyCode, KeyEvent event) {  
         boolean bRet = true;  
         switch(keyCode) {  
         case KeyEvent.KEYCODE_BACK:  
        	  mHomeWatcher.stopWatch();
        	  speed_Option = true;
        	  if(!exit_on)
        	  {
        		  new Thread(){
  					public void run() {
  						psmpc_stop_file_download(""+fileID);
  					}
  				}.start(); 
        		 download_pic = true;
				exit_on = true;
  	        	play_on = true;
  	        	if(stream_option)
      		  	{
	        		 new Thread(){
						public void run() {
							psmpc_stream_ctrl(""+fileID, 4);
						}
					}.start(); 
      		  	}
	      		play.Time_Option = true;
	      		finish();
        	  }
        	  else
        	  {
        		  speed_Option = true;
        		  download_pic = true;
				  exit_on = true;
  	        	  play_on = true;
  	        	  if(stream_option)
      		  	{
	        		 new Thread(){
						public void run() {
							psmpc_stream_ctrl(""+fileID, 4);
						}
					}.start(); 
      		  	}
  	        	  play.Time_Option = true;
        		  finish();
        	  }
         break;  
         default:  
             bRet = super.onKeyDown(keyCode, event);  
         break;  
         }  
         return bRet;  
     } 
	  
	  /**
	   * Both time fields route here. A press opens a dialog whose date and time pickers are preset
	   * to now, not to the field's value, and OK rewrites both the field and its search range.
	   * Returning true consumes every event, so the field never receives a normal touch.
	   */
	  public boolean onTouch(View v, MotionEvent event) {  
	      if (event.getAction() == MotionEvent.ACTION_DOWN) {  
	        AlertDialog.Builder b = new AlertDialog.Builder(this);  
	        View view = View.inflate(this, R.layout.date_time, null);  
	        final DatePicker datePicker = (DatePicker) view  
	          .findViewById(R.id.date_picker);  
	        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);  
	        b.setView(view);  
	        Calendar cal = Calendar.getInstance();    
	        cal.setTimeInMillis(System.currentTimeMillis());   
	        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),  
	          cal.get(Calendar.DAY_OF_MONTH), null);  
	        timePicker.setIs24HourView(true); 
	        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
	        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
	        
	        if(v.getId() == R.id.stet)
	        {
	      	      // The touch is fed to the field while its input type is TYPE_NULL, so it takes
	      	      // focus without the soft keyboard. The type is then restored and the cursor
	      	      // moved to the end.
	      	      int inType = etStartTime.getInputType();  
	    	      etStartTime.setInputType(InputType.TYPE_NULL);  
	    	      etStartTime.onTouchEvent(event);  
	    	      etStartTime.setInputType(inType);  
	    	      etStartTime.setSelection(etStartTime.getText().length()); 
	    	      b.setTitle(""+getResources().getString(R.string.xuanquqishi));
	    	      b.setPositiveButton(""+getResources().getString(R.string.queding), new DialogInterface.OnClickListener() {  
		    	          public void onClick(DialogInterface dialog, int which) {  
		    	        	  // Rebuilt from empty. DatePicker months start at 0, hence the +1,
		    	        	  // and seconds are fixed at 0, so 9:07 gives 090700.
		    	        	  Timestart.setLength(0);
		    	        	  Timestart.append(String.format("%d%02d%02d",  
		    	        			  datePicker.getYear(), datePicker.getMonth() + 1,datePicker.getDayOfMonth())); 
		    	        	  Timestart.append("*");
		    	        	  Timestart.append(String.format("%02d%02d%02d",  
		    	        			  timePicker.getCurrentHour(),timePicker.getCurrentMinute(),0));
		    	        	  StringBuffer sb = new StringBuffer();  
		    	        	  sb.append(String.format("%d-%02d-%02d",  
		    	        			  datePicker.getYear(), datePicker.getMonth() + 1,datePicker.getDayOfMonth())); 
		    	        	  sb.append(" ");
		    	        	  sb.append(String.format("%02d:%02d:%02d",  
		    	        			  timePicker.getCurrentHour(),timePicker.getCurrentMinute(),0));
		    	        	  // The visible field gets the same instant in the readable form.
		    	        	  etStartTime.setText(sb);  

		    	        	  dialog.cancel();  
		    	          }  
		    	     });  
	         }
	        else if(v.getId() == R.id.ovet)
	 	    {  	
	        	// Same as the start field, except that OK writes Timeend and the end field.
	        	int inType = etEndTime.getInputType();  
	        	etEndTime.setInputType(InputType.TYPE_NULL);  
	        	etEndTime.onTouchEvent(event);  
	        	etEndTime.setInputType(inType);  
	        	etEndTime.setSelection(etEndTime.getText().length());
	        	b.setTitle(""+getResources().getString(R.string.xuanqujiesu)); 		
	        	b.setPositiveButton(""+getResources().getString(R.string.queding), new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int which) {  		            	
		            		Timeend.setLength(0);
		              	    Timeend.append(String.format("%d%02d%02d",  
		              	    datePicker.getYear(), datePicker.getMonth() + 1,datePicker.getDayOfMonth())); 
		              	    Timeend.append("*");
		              	    Timeend.append(String.format("%02d%02d%02d",  
		              	    timePicker.getCurrentHour(),timePicker.getCurrentMinute(),0));
		              	    StringBuffer sb = new StringBuffer();  
		              	    sb.append(String.format("%d-%02d-%02d",  
		              	    datePicker.getYear(), datePicker.getMonth() + 1,datePicker.getDayOfMonth())); 
		              	    sb.append(" ");
		              	    sb.append(String.format("%02d:%02d:%02d",  
		              	    timePicker.getCurrentHour(),timePicker.getCurrentMinute(),0));
		              	    etEndTime.setText(sb);  
		                    dialog.cancel();  
		            }  
		        });  
		         		         		        
	 	    }
	        // The dialog has only a positive button, so closing it with Back leaves the range
	        // unchanged.
	        Dialog d1 = b.create();
	        d1.show();
	      
	      }  
	      return true;  
	    }    
	 
}
