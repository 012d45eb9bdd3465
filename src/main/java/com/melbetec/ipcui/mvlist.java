/*
 * Lists the .zmv recordings in subfolders of the QQZM folder on external storage, one or two
 * levels below it, showing each one's path under QQZM and its size. getMV walks the folders and
 * fills Mdata, and the SimpleAdapter shows it through the mvkey and mvSize keys. A tap opens
 * localplay on the full path with localplay.end_option set. A long press offers deletion, which
 * removes the file and the list row and then refreshes the adapter through delete_mv_handle.
 */
package com.melbetec.ipcui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class mvlist extends Activity {
	Button mvRET;
	ListView mvLV;
	/**
	 * The same list the adapter displays, so removals here show once notifyDataSetChanged runs.
	 */
	List<Map<String ,Object>> Mdata;
	Map<String, Object> Mcell;
	SimpleAdapter spa;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.mvlist);
		mvRET = (Button)findViewById(R.id.mvret);
		mvLV = (ListView)findViewById(R.id.mvlistview);
		SysApplication.getInstance().addActivity( mvlist.this );
		mvRET.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				mvlist.this.finish();
			}
			
		});
		Mdata = getMV();
		spa = new SimpleAdapter(this,	Mdata,
				R.layout.mvlistview,
				new String[]{"mvkey","mvSize"},
				new int[]{R.id.mvtext,R.id.mvsize});	
		mvLV.setAdapter(spa);
		mvLV.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Set before starting localplay so that its exit skips the filelist message.
				localplay.end_option = true;
				TextView te = (TextView)arg1.findViewById(R.id.mvtext);
				// The row text is the path relative to QQZM, which is turned back into an absolute
				// path below.
				String relPath = te.getText().toString();
				String path =Environment.getExternalStorageDirectory().getPath()+"/QQZM/"+relPath;
				Intent Tvintent = new Intent();
				Bundle bd = new Bundle();
				bd.putString("path",path);
				Tvintent.putExtras(bd);
				Tvintent.setClass(mvlist.this, localplay.class); 
				mvlist.this.startActivity(Tvintent);
			}
		});
		mvLV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Copied to a final local for the dialog callback. It is the row position, which
				// matches the index in Mdata because the adapter shows Mdata in order.
				final int b = arg2;
				AlertDialog.Builder dialog = new AlertDialog.Builder(mvlist.this)
				.setTitle(Mdata.get(arg2).get("mvkey")+"")
				.setIcon(android.R.drawable.ic_delete)
				.setPositiveButton(getResources().getString(R.string.shanchu)+"",new DialogInterface.OnClickListener() {
	                 	@Override
	                 	public void onClick(DialogInterface dialog, int which) {
	                 		File f =new File(Environment.getExternalStorageDirectory().getPath()+"/QQZM/"+Mdata.get(b).get("mvkey").toString());
	                 		f.delete();
	                 		// Removing from Mdata, the adapter's own list, and then notifying
	                 		// keeps the rows and the data in step.
	                 		Mdata.remove(b);
	                 		Message msg = new Message();
	                 		delete_mv_handle.sendMessage(msg);
	             		}
				});
				dialog.setNegativeButton(getResources().getString(R.string.quxiao)+"", null).show();
				return true;
			}    
		});
	}
	/**
	 * Calls notifyDataSetChanged so the ListView redraws after a row is removed from Mdata.
	 */
	Handler delete_mv_handle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			spa.notifyDataSetChanged();
			super.handleMessage(msg);
		}  
	};
	
	/**
	 * Holds the last formatted size, and each listed file's entry copies it after that file's size
	 * is read.
	 */
	String size ;
	/**
	 * Files directly inside QQZM are not listed. Only entries inside its subfolders, and inside
	 * their subfolders, are checked with getMvFile.
	 */
	private List<Map<String, Object>> getMV() {
		Mdata = new ArrayList<Map<String, Object>>();
		File f = new File(Environment.getExternalStorageDirectory().getPath()+"/QQZM/");			
		File af[] = f.listFiles();
		// the recordings folder may not exist yet
		if(af == null){
			return Mdata;
		}
		
		for(int i=0;i<af.length;i++){
			File fi = af[i];
			if(fi.isDirectory()){
				File cmv[] = fi.listFiles();
				for(int k=0;k<cmv.length;k++){
					File cf = cmv[k];
					Mcell = new HashMap<String,Object>();
					if(getMvFile(cf.getPath())){
		    			try {
		    				FileInputStream fis = new FileInputStream(cf.getPath());
		    				try {
		    					 // The size comes from available() on a fresh stream, which for a
		    					 // local file gives its remaining byte count. The stream is closed
		    					 // right after.
		    					 long s = fis.available();
		    					 fis.close();
		    					 size = FormatSize(s);
		    					 Log.e("大小",size+"");
		    				} catch (IOException e) {
		    					e.printStackTrace();
		    				}
		    			} catch (FileNotFoundException e) {
		    				e.printStackTrace();
		    			}
		    			// split treats its argument as a regular expression. Element 1 is the part
		    			// after the QQZM prefix, e.g. ".../QQZM/cam1/a.zmv" gives "cam1/a.zmv".
		    			String mv_path[] = cf.getPath().split(Environment.getExternalStorageDirectory().getPath()+"/QQZM/");	    				
						Mcell.put("mvkey",mv_path[1]);
						Mcell.put("mvSize", size+"");
						Mdata.add(Mcell);
		    		}
					// A folder inside a subfolder is searched one level deeper with the same
					// steps. Folders below that are not visited.
					if(cf.isDirectory()){
						File cmfmv[] = cf.listFiles();
						for(int h=0;h<cmfmv.length;h++){
							File cfmf = cmfmv[h];
							Mcell = new HashMap<String,Object>();
							if(getMvFile(cfmf.getPath())){
				    			try {
				    				FileInputStream fis = new FileInputStream(cfmf.getPath());
				    				try {
				    					 long s = fis.available();
				    					 fis.close();
				    					 size = FormatSize(s);
				    					 Log.e("大小",size+"");
				    				} catch (IOException e) {
				    					e.printStackTrace();
				    				}
				    			} catch (FileNotFoundException e) {
				    				e.printStackTrace();
				    			}
				    			String mv_path[] = cfmf.getPath().split(Environment.getExternalStorageDirectory().getPath()+"/QQZM/");	    				
								Mcell.put("mvkey",mv_path[1]);
								Mcell.put("mvSize", size+"");
								Mdata.add(Mcell);
				    		}
						}
					}
				}
			}
		}
		return Mdata;
	}
	/**
	 * Picks the largest unit that keeps the value at 1 or more and formats it with two decimals.
	 * For example, 1536 gives 1536 / 1024 = 1.5, shown as "1.50K", and 500 gives "500.00B". For 0,
	 * the pattern drops the zero integer part, giving ".00B".
	 */
	private String FormatSize(long fileS) {
	    	 String fileSizeString = "";
	    	 DecimalFormat df = new DecimalFormat("#.00");   
	    	 if (fileS < 1024) {
	    		  fileSizeString = df.format((double) fileS) + "B";   
	    	 } else if (fileS < 1048576) {  
	    		  fileSizeString = df.format((double) fileS / 1024) + "K";    
	    	 } else if (fileS < 1073741824) {   
	    		  fileSizeString = df.format((double) fileS / 1048576) + "M";   
	    	 } else {     
	    		 fileSizeString = df.format((double) fileS / 1073741824) + "G";  
	    	 }     
	    	 return fileSizeString; 
	     }
	private boolean getMvFile(String fname){
		boolean re = false;
		// The text after the last dot is compared ignoring case. With no dot, lastIndexOf is -1,
		// so the whole path is compared.
		if(fname.substring(fname.lastIndexOf(".")+1, fname.length()).toLowerCase().equals("zmv")){
			re = true;
		}else{
			re = false;
		}
		return re;
	}
}
