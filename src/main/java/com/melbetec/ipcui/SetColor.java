/*
 * Shows and edits a camera's image settings (mirror flips, brightness, hue, saturation, contrast
 * and an ircut mode) for the device whose ID arrives in the intent. Every device call runs on a
 * new thread through the native psmpc_image_cfg or psmpc_ircut, and its result is posted as a
 * message to one of several Handlers on the UI thread, which close the spinner, update widgets and
 * show a toast. The shared flag checkbox_option gates the checkbox and slider listeners, so
 * widgets set by code are not written back to the device. It stays closed until the first read
 * succeeds. The single imageCfg object is filled by the mode 1 read, and each mode 2 write sends
 * it whole after one field has changed. Mode 3 is followed by a fresh mode 1 read.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

public class SetColor extends Activity {
	Button S_C_Back;
	CheckBox vertical_mirror;
	CheckBox horizontal_mirror;
	RadioGroup rg;
	LinearLayout recover_goto;
	SeekBar bright_seekbar;  //亮度
	SeekBar hue_seekbar;  //色度
	SeekBar saturation;  //饱和度
	SeekBar contrast;   //对比度
	/**
	 * Used only for the first load; mirror_dialog is reused by the mirror, slider and recover
	 * writes, and each new show replaces the reference that the handlers later dismiss.
	 */
	ProgressDialog color_dialog;
	ProgressDialog mirror_dialog;
	ProgressDialog ircut_dialog;
	/**
	 * Shared by the UI thread and the worker threads: listeners change one field and the workers
	 * read or write the whole object.
	 */
	ImageCfg imageCfg;
	/**
	 * Read by the mirror and slider listeners before they write; handlers close it while they set
	 * widgets from code and reopen it afterwards.
	 */
	public boolean checkbox_option = false;  //判断是否进入调节页面时的check
	AlertDialog dialog;
	/**
	 * Passed to every native call as its first argument.
	 */
	String S_C_ID;
	HomeWatcher mHomeWatcher; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while this screen is open.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.color_pop);
		SysApplication.getInstance().addActivity(this);
		mHomeWatcher = new HomeWatcher(this);
		// A home press hands off to SysApplication's exit, which this activity joined just above.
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
		
		
		/**** 获取用户多ID设备的ID号 *****/
		Bundle bundle = this.getIntent().getExtras();
		// With no extras S_C_ID stays null, and the "" + S_C_ID concatenations below then pass the
		// text "null".
		if (bundle != null) {
			S_C_ID = bundle.getString("ID");
		}

		S_C_Back = (Button) this.findViewById(R.id.color_return);
		S_C_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHomeWatcher.stopWatch();
				finish();
			}
		});
		
		imageCfg=new ImageCfg();
		vertical_mirror=(CheckBox)this.findViewById(R.id.vertical_mirror);
		horizontal_mirror=(CheckBox)this.findViewById(R.id.horizontal_mirror);
		bright_seekbar=(SeekBar)this.findViewById(R.id.seekbar_bright);
		hue_seekbar=(SeekBar)this.findViewById(R.id.seekbar_hue);
		saturation=(SeekBar)this.findViewById(R.id.seekbar_saturation);
		contrast=(SeekBar)this.findViewById(R.id.seekbar_contrast);
		recover_goto=(LinearLayout)this.findViewById(R.id.recover_linearlayout);
		rg=(RadioGroup)this.findViewById(R.id.radioGroup1);
		// Starts the read before any listener is attached; the gate is still false, so nothing is
		// written until color_handle case 4 opens it.
		To_Get_Color();
		// Maps the pair of boxes to a mirror code: 0 none, 1 vertical only, 2 horizontal only, 3
		// both; axis 0 marks this box as the one the user changed.
		vertical_mirror.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    if(checkbox_option==true){
			    if (isChecked) {
			    //判断是否两个都选中了。
			    if(horizontal_mirror.isChecked()){
			    	Goto_Set_Mirror(3,0);
			    }
			    else
			    {
			    	Goto_Set_Mirror(1,0);
			    }
			    } else {
			    if (horizontal_mirror.isChecked()){
			    	Goto_Set_Mirror(2,0);
			     }
			    else
			    {
			    	Goto_Set_Mirror(0,0);
			    }
			    }
			   }
			  }
			 });
		
		// Same code table as the vertical box, with axis 1 so a failed write can undo this box
		// rather than the other.
		horizontal_mirror.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				   if(checkbox_option==true){
			    if (isChecked) {
			    //判断是否两个都选中了。
			    if(vertical_mirror.isChecked()){
			    	Goto_Set_Mirror(3,1);
			    }
			    else{
			    	Goto_Set_Mirror(2,1);
			    }
			    } else {
			    if (vertical_mirror.isChecked()){
			    	Goto_Set_Mirror(1,1);
			    }
			    else{
			    	Goto_Set_Mirror(0,1);
			    }
			    }
			   }
			   }
			   });
		
		// Radio0 sends ircut mode 0, radio1 mode 1 and radio2 mode 2. These writes do not check
		// checkbox_option, and radio1's success is posted as 2 so that its handler can set
		// saturation to 0 rather than 126.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		    	switch (checkedId) {
				case R.id.radio0:
					ircut_dialog = ProgressDialog.show(SetColor.this, null, ""
							+ getResources().getString(R.string.isseting), false);
					ircut_dialog.setCancelable(true);
					ircut_dialog.setCanceledOnTouchOutside(false);
					new Thread() {
						public void run() {
							int ret0 = psmpc_ircut("" + S_C_ID,0);
							if (ret0 == 0) {
								Message msg = new Message();
								msg.what = 0;
								ircut_handle.sendMessage(msg);
							}
							else {
								Message msg = new Message();
								msg.what = 1;
								ircut_handle.sendMessage(msg);
							}
						}
					}.start();
					break;
				case R.id.radio1:
					ircut_dialog = ProgressDialog.show(SetColor.this, null, ""
							+ getResources().getString(R.string.isseting), false);
					ircut_dialog.setCancelable(true);
					ircut_dialog.setCanceledOnTouchOutside(false);
					new Thread() {
						public void run() {
							int ret0 = psmpc_ircut("" + S_C_ID,1);
							if (ret0 == 0) {
								Message msg = new Message();
								msg.what = 2;
								ircut_handle.sendMessage(msg);
							}
							else {
								Message msg = new Message();
								msg.what = 1;
								ircut_handle.sendMessage(msg);
							}
						}
					}.start();
					break;
				case R.id.radio2:
					ircut_dialog = ProgressDialog.show(SetColor.this, null, ""
							+ getResources().getString(R.string.isseting), false);
					ircut_dialog.setCancelable(true);
					ircut_dialog.setCanceledOnTouchOutside(false);
					new Thread() {
						public void run() {
							int ret0 = psmpc_ircut("" + S_C_ID,2);
							if (ret0 == 0) {
								Message msg = new Message();
								msg.what = 0;
								ircut_handle.sendMessage(msg);
							}
							else {
								Message msg = new Message();
								msg.what = 1;
								ircut_handle.sendMessage(msg);
							}
						}
					}.start();
					break;
				default:
					break;
				}
		    }
			});
		recover_goto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Set_Recover();
			}
		});
		
		// The slider listeners write only in onStopTrackingTouch, so one drag gives one device
		// write. Each stores its bar's progress in one imageCfg field and sends the whole object
		// with mode 2.
		bright_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	      {
	              @Override
	              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                      
	              }
	              @Override
	              public void onStartTrackingTouch(SeekBar seekBar) {
	                      
	              }
	              @Override
	              public void onStopTrackingTouch(SeekBar seekBar) {
	            	  if(checkbox_option==true){
	            		imageCfg.bright = seekBar.getProgress();
	            		mirror_dialog = ProgressDialog.show(SetColor.this, null, ""
	            				+ getResources().getString(R.string.isseting), false);
	            		mirror_dialog.setCancelable(true);
	            		mirror_dialog.setCanceledOnTouchOutside(false);
	            		new Thread() {
	            			public void run() {
	            				int ret = psmpc_image_cfg("" + S_C_ID, 2, imageCfg);
	            				if (ret == 0) {
	            					Message msg = new Message();
	            					msg.what = 0;
	            					seekbar_handle.sendMessage(msg);
	            				}
	            				else {
	            					Message msg = new Message();
	            					msg.what = 1;
	            					seekbar_handle.sendMessage(msg);
	            				}
	            			}
	            		}.start();
	            	  }
	              }
	      });
		hue_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	      {
	              @Override
	              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                      
	              }
	              @Override
	              public void onStartTrackingTouch(SeekBar seekBar) {
	                      
	              }
	              @Override
	              public void onStopTrackingTouch(SeekBar seekBar) {
	            	  if(checkbox_option==true){
	            		imageCfg.hue = seekBar.getProgress();
	            		mirror_dialog = ProgressDialog.show(SetColor.this, null, ""
		        				+ getResources().getString(R.string.isseting), false);
		        			mirror_dialog.setCancelable(true);
		        			mirror_dialog.setCanceledOnTouchOutside(false);
		        			new Thread() {
		        				public void run() {
		        					int ret = psmpc_image_cfg("" + S_C_ID, 2, imageCfg);
		        					if (ret == 0) {
		        						Message msg = new Message();
		        						msg.what = 0;
		        						seekbar_handle.sendMessage(msg);
		        					}
		        					else {
		        						Message msg = new Message();
		        						msg.what = 1;
		        						seekbar_handle.sendMessage(msg);
		        					}
		        				}
		        			}.start();
	            	  }
	              }
	      });
		saturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	      {
	              @Override
	              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                      
	              }
	              @Override
	              public void onStartTrackingTouch(SeekBar seekBar) {
	                      
	              }
	              @Override
	              public void onStopTrackingTouch(SeekBar seekBar) {
	            	  if(checkbox_option==true){
	            		imageCfg.saturation = seekBar.getProgress();
	            		mirror_dialog = ProgressDialog.show(SetColor.this, null, ""
		        				+ getResources().getString(R.string.isseting), false);
		        			mirror_dialog.setCancelable(true);
		        			mirror_dialog.setCanceledOnTouchOutside(false);
		        			new Thread() {
		        				public void run() {
		        					int ret = psmpc_image_cfg("" + S_C_ID, 2, imageCfg);
		        					if (ret == 0) {
		        						Message msg = new Message();
		        						msg.what = 0;
		        						seekbar_handle.sendMessage(msg);
		        					}
		        					else {
		        						Message msg = new Message();
		        						msg.what = 1;
		        						seekbar_handle.sendMessage(msg);
		        					}
		        				}
		        			}.start();
	            	  }
	              }
	      });
		contrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	      {
	              @Override
	              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                      
	              }
	              @Override
	              public void onStartTrackingTouch(SeekBar seekBar) {
	                      
	              }
	              @Override
	              public void onStopTrackingTouch(SeekBar seekBar) {
	            	  if(checkbox_option==true){
	            		imageCfg.contrast = seekBar.getProgress();
	            		mirror_dialog = ProgressDialog.show(SetColor.this, null, ""
		        				+ getResources().getString(R.string.isseting), false);
		        			mirror_dialog.setCancelable(true);
		        			mirror_dialog.setCanceledOnTouchOutside(false);
		        			new Thread() {
		        				public void run() {
		        					int ret = psmpc_image_cfg("" + S_C_ID, 2, imageCfg);
		        					if (ret == 0) {
		        						Message msg = new Message();
		        						msg.what = 0;
		        						seekbar_handle.sendMessage(msg);
		        					}
		        					else {
		        						Message msg = new Message();
		        						msg.what = 1;
		        						seekbar_handle.sendMessage(msg);
		        					}
		        				}
		        			}.start();
	            	  }
	              }
	      });
	}
	
	
	/**
	 * Takes the results of the reads. Cases 0 to 3 set the boxes to a mirror code, 4 and 5 report
	 * the first load, and 6 and 7 report the reload after a recover.
	 */
	Handler color_handle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Closing the gate first means the setChecked calls below trigger the box
				// listeners without starting a write.
				checkbox_option=false;
				vertical_mirror.setChecked(false);//图像不反转
				horizontal_mirror.setChecked(false);
				break;
			case 1:
				checkbox_option=false;
				vertical_mirror.setChecked(true);//上下反转
				horizontal_mirror.setChecked(false);
				break;
			case 2:
				checkbox_option=false;
				vertical_mirror.setChecked(false);//上下不反转，左右反转
				horizontal_mirror.setChecked(true);
				break;
			case 3:
				checkbox_option=false;
				vertical_mirror.setChecked(true);//都反转
				horizontal_mirror.setChecked(true);
				break;
			case 4:
				checkbox_option=false;
				if(color_dialog.isShowing()){
					color_dialog.dismiss();
				}
				bright_seekbar.setProgress(imageCfg.bright);
				hue_seekbar.setProgress(imageCfg.hue);
				saturation.setProgress(imageCfg.saturation);
				contrast.setProgress(imageCfg.contrast);
				// Opened only after every bar has been set, so the load's own updates never write.
				// Case 5 leaves it closed, so after a failed load no box or slider change reaches
				// the device.
				checkbox_option=true;
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.load_ok),
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				if(color_dialog.isShowing()){
					color_dialog.dismiss();
				}
				checkbox_option=false;
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.load_fail),
						Toast.LENGTH_SHORT).show();
				break;
			case 6:
				checkbox_option=false;
				// Case 6 follows a recover, so the spinner still up is the one Set_Recover showed.
				if(mirror_dialog.isShowing()){
					mirror_dialog.dismiss();
				}
				bright_seekbar.setProgress(imageCfg.bright);
				hue_seekbar.setProgress(imageCfg.hue);
				saturation.setProgress(imageCfg.saturation);
				contrast.setProgress(imageCfg.contrast);
				checkbox_option=true;
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_ok),
						Toast.LENGTH_SHORT).show();
				break;
			case 7:
				if(mirror_dialog.isShowing()){
					mirror_dialog.dismiss();
				}
				checkbox_option=true;
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_fail),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Gets mirror write results: arg1 10 means success; otherwise arg1 is the code that was
	 * refused and arg2 the axis of the box the user changed.
	 */
	Handler check_handle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 != 10) {
				// A failed write: the boxes are put back with the gate closed, so that is not written again.
				if(mirror_dialog.isShowing()){
					mirror_dialog.dismiss();
				}
				checkbox_option=false;
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_fail),
						Toast.LENGTH_SHORT).show();
			}
			// Each case rebuilds the state from before the click. Example: code 3 with axis 1
			// means horizontal was ticked while vertical was on, so the undo leaves vertical on
			// and horizontal off.
			switch (msg.arg1) {
			case 0:
				if(msg.arg2==0){
					vertical_mirror.setChecked(true);
					horizontal_mirror.setChecked(false);
				}
				else{
					vertical_mirror.setChecked(false);
					horizontal_mirror.setChecked(true);
				}
				break;
			case 1:
				if(msg.arg2==0){
					vertical_mirror.setChecked(false);
					horizontal_mirror.setChecked(false);
				}
				else{
					vertical_mirror.setChecked(true);
					horizontal_mirror.setChecked(true);
				}
				break;
			case 2:
				if(msg.arg2==0){
					vertical_mirror.setChecked(true);
					horizontal_mirror.setChecked(true);
				}
				else{
					vertical_mirror.setChecked(false);
					horizontal_mirror.setChecked(false);
				}
				break;
			case 3:
				if(msg.arg2==0){
					vertical_mirror.setChecked(false);
					horizontal_mirror.setChecked(true);
				}
				else{
					vertical_mirror.setChecked(true);
					horizontal_mirror.setChecked(false);
				}
				break;
			case 10:
				if(mirror_dialog.isShowing()){
					mirror_dialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_ok),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			// Both paths end with the gate open, so the next user change writes again.
			checkbox_option=true;
			super.handleMessage(msg);
		}
	};
	/**
	 * Handles ircut results. Case 0 (modes 0 and 2) sets saturation to 126, case 2 (mode 1) sets
	 * it to 0, and case 1 reports failure without touching the bar.
	 */
	Handler ircut_handle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			boolean gate;
			switch (msg.what) {
			case 0:
				if(ircut_dialog.isShowing()){
					ircut_dialog.dismiss();
				}
				gate=checkbox_option;
				checkbox_option=false;
				// The bar and the kept saturation move here, so the next write sends what the bar
				// shows. setProgress does not fire onStopTrackingTouch, so nothing is written to
				// the device. The gate is left as it was, closed if the load failed.
				saturation.setProgress(126);
				imageCfg.saturation=126;
				checkbox_option=gate;
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_ok),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if(ircut_dialog.isShowing()){
					ircut_dialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_fail),
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				if(ircut_dialog.isShowing()){
					ircut_dialog.dismiss();
				}
				gate=checkbox_option;
				checkbox_option=false;
				saturation.setProgress(0);
				imageCfg.saturation=0;
				checkbox_option=gate;
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_ok),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Case 0 follows a successful mode 3 call and starts a mode 1 read on a new thread. The
	 * recover spinner stays up until color_handle case 6 or 7 closes it.
	 */
	Handler recover_handle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				new Thread() {
					public void run() {
						int ret = psmpc_image_cfg("" + S_C_ID, 1, imageCfg);
						if (ret == 0) {
							switch (imageCfg.mirror) {
							case 0:
								Message msg0 = new Message();
								msg0.what = 0;
								color_handle.sendMessage(msg0);
								break;
							case 1:
								Message msg1 = new Message();
								msg1.what = 1;
								color_handle.sendMessage(msg1);
								break;
							case 2:
								Message msg2 = new Message();
								msg2.what = 2;
								color_handle.sendMessage(msg2);
								break;
							case 3:
								Message msg3 = new Message();
								msg3.what = 3;
								color_handle.sendMessage(msg3);
								break;
							default:
								break;
							}
							// Sent after the mirror message, and a Handler processes messages in
							// the order they are sent, so the boxes are set with the gate closed
							// before case 6 sets the bars and reopens it.
							Message msg = new Message();
							msg.what = 6;
							color_handle.sendMessage(msg);
						}
						else {
							Message msg = new Message();
							msg.what = 7;
							color_handle.sendMessage(msg);
						}
					}
				}.start();
				break;
			case 1:
				if(mirror_dialog.isShowing()){
					mirror_dialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_fail),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Reports slider writes. Failure closes the spinner and shows a toast, but it does not move
	 * the bar or the imageCfg field back.
	 */
	Handler seekbar_handle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(mirror_dialog.isShowing()){
					mirror_dialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_ok),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if(mirror_dialog.isShowing()){
					mirror_dialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), ""+getResources().getString(R.string.set_fail),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Shows the loading spinner, then reads the settings on a worker thread and posts the mirror
	 * code and then 4, or only 5 on failure.
	 */
	private void To_Get_Color() {
		color_dialog = ProgressDialog.show(this, null, "" + getResources().getString(R.string.isloading),false);
		color_dialog.setCancelable(true);
		color_dialog.setCanceledOnTouchOutside(false);
		new Thread() {
			public void run() {
				int ret = psmpc_image_cfg("" + S_C_ID, 1, imageCfg);
				if (ret == 0) {
					// A mirror value outside 0 to 3 posts no box message, so both boxes keep their
					// layout state while case 4 still loads the bars.
					switch (imageCfg.mirror) {
					case 0:
						Message msg0 = new Message();
						msg0.what = 0;
						color_handle.sendMessage(msg0);
						break;
					case 1:
						Message msg1 = new Message();
						msg1.what = 1;
						color_handle.sendMessage(msg1);
						break;
					case 2:
						Message msg2 = new Message();
						msg2.what = 2;
						color_handle.sendMessage(msg2);
						break;
					case 3:
						Message msg3 = new Message();
						msg3.what = 3;
						color_handle.sendMessage(msg3);
						break;	
					default:
						break;
					}
					Message msg = new Message();
					msg.what = 4;
					color_handle.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 5;
					color_handle.sendMessage(msg);
				}
			}
		}.start();
	}
	/**
	 * imageCfg.mirror is set before the write and put back if the write fails, so later writes of
	 * the whole imageCfg do not send the refused value.
	 */
	public void Goto_Set_Mirror(final int mirror,final int axis){
		   // The old code is kept so the worker can restore it. For example, ticking vertical
		   // while horizontal is on sends 3, and a refusal puts back 2.
		   final int old = imageCfg.mirror;
		   imageCfg.mirror = mirror;
			mirror_dialog = ProgressDialog.show(SetColor.this, null, ""
					+ getResources().getString(R.string.isseting), false);
			mirror_dialog.setCancelable(true);
			mirror_dialog.setCanceledOnTouchOutside(false);
			new Thread() {
				public void run() {
					int ret = psmpc_image_cfg("" + S_C_ID, 2, imageCfg);
					if (ret == 0) {
						Message msg = new Message();
						// 10 is chosen outside the mirror codes 0 to 3, so check_handle can tell
						// success from a failure report by arg1 alone.
						msg.arg1 = 10;
						check_handle.sendMessage(msg);
					}
					else {
						Message msg = new Message();
						// Restored on the worker thread before the failure is posted, so the next
						// write of the whole object already carries the old code.
						imageCfg.mirror = old;
						msg.arg1=mirror;
						msg.arg2=axis;
						check_handle.sendMessage(msg);
					}
				}
			}.start();
		 }
	/**
	 * Asks for confirmation, then calls mode 3. On success the settings are reloaded through
	 * recover_handle, and on failure the spinner closes and a toast is shown.
	 */
	public void  Set_Recover(){
		// The negative button has no listener, so cancelling only closes the dialog and calls
		// nothing on the device.
		dialog=new AlertDialog.Builder(this)
		.setTitle(""+getResources().getString(R.string.recover))
		.setPositiveButton(""+getResources().getString(R.string.queding),new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				mirror_dialog = ProgressDialog.show(SetColor.this, null, ""
        				+ getResources().getString(R.string.isseting), false);
        		mirror_dialog.setCancelable(true);
        		mirror_dialog.setCanceledOnTouchOutside(false);
        		new Thread() {
        			public void run() {
        				// imageCfg is passed here too, but the reload that follows refills it from
        				// the device before anything is shown.
        				int ret = psmpc_image_cfg("" + S_C_ID, 3, imageCfg);
        				if (ret == 0) {
        					Message msg = new Message();
        					msg.what = 0;
        					recover_handle.sendMessage(msg);
        				}
        				else {
        					Message msg = new Message();
        					msg.what = 1;
        					recover_handle.sendMessage(msg);
        				}
        			}
        		}.start();
			}
		})
		.setNegativeButton(""+getResources().getString(R.string.quxiao), null)
		.show();
		
	 }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// However the screen closes, its watcher stops with it.
		mHomeWatcher.stopWatch();
	}

	/**
	 * Both are implemented in native code. Every caller here treats a return of 0 as success and
	 * any other value as failure.
	 */
	public native int psmpc_image_cfg(String ddns, int mode,Object cfg);
	public native int psmpc_ircut(String ddns,int mode);
}
