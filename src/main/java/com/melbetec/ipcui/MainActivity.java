/*
 * Hosts the app's three-tab screen and its self-update flow. Tapping a bottom-bar item swaps
 * MainFragment, PhoFragment or AboFragment into the mult container, recolours the bar and resets
 * three flags so that only the other two items respond. On creation, when MyApplication.update is
 * set, a background thread fetches update JSON, compares version strings and posts to
 * update_handle, which offers an optional or a mandatory update. Confirming starts downLoadApk,
 * whose thread reports through show_progressdialog_handle and down_progress_handle until an
 * install prompt leads to installApk. Home, Back and onDestroy go through the HomeWatcher and the
 * native mpclient_exit.
 */
package com.melbetec.ipcui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handlers are created with the activity on the main thread, so their handleMessage runs
 * there; worker threads leave results in fields such as url, word, ServerVersion, progressMax,
 * currentValue and file before posting a message.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends FragmentActivity {

	public static boolean net_show = true;

	String ver = null;
	String url;
	String word;
	PopupWindow network_pop;
	AboFragment abofragment;
	MainFragment mainfragment;
	PhoFragment phofragment;
	LinearLayout Device_Click, File_Click, About_Click;
	ImageView Device_Button, File_Button, About_Button;
	TextView Device_Text, File_Text, About_Text;
	FrameLayout fl;
	/**
	 * B_dialog is the mandatory-update dialog, S_dialog the optional one, and install_dialog the
	 * prompt shown once the download completes.
	 */
	AlertDialog B_dialog, S_dialog, install_dialog;
	HomeWatcher mHomeWatcher;
	public ProgressDialog dialog;
	View network_view;
	private Handler mHandler;

	OutputStream output;
	String ServerVersion = null;
	String AppVersion = null;
	/**
	 * Created anew by show_progressdialog_handle for each download; down_progress_handle and
	 * update_handle case 4 then use it.
	 */
	ProgressDialog pBar;
	ProgressDialog check_dialog;
	/**
	 * progressMax holds the server's content length, or -1 when none was sent; currentValue is the
	 * running byte count of the download in progress.
	 */
	int progressMax = 0;
	int currentValue = 0;
	File file;


	/**
	 * Each flag is true while its tab may be opened; the tab on screen has its flag false and its
	 * item non-clickable, so a second tap does not rebuild the same fragment.
	 */
	private boolean mainOption = false;
	private boolean phoOption = false;
	private boolean aboOption = false;

	@SuppressLint("Wakelock")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on for as long as this window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
	
		Device_Click = (LinearLayout) findViewById(R.id.device_click);
		File_Click = (LinearLayout) findViewById(R.id.file_click);
		About_Click = (LinearLayout) findViewById(R.id.about_click);
		// The Device tab is shown first, so its item starts non-clickable and mainOption stays
		// false; the two other flags are set true after the first commit.
		Device_Click.setClickable(false);


		Device_Button = (ImageView) findViewById(R.id.imageButton1);
		File_Button = (ImageView) findViewById(R.id.imageButton2);
		About_Button = (ImageView) findViewById(R.id.imageButton3);

		Device_Text = (TextView) findViewById(R.id.device_text);
		File_Text = (TextView) findViewById(R.id.file_text);
		About_Text = (TextView) findViewById(R.id.about_text);

		fl = (FrameLayout) findViewById(R.id.mult);
		// Registers this activity with SysApplication, whose exit() the Home and Back paths call
		// to leave the app.
		SysApplication.getInstance().addActivity(this);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		MainFragment mainfragment = new MainFragment();
		ft.replace(R.id.mult, mainfragment);
		ft.commit();
		Device_Button.setImageResource(R.drawable.device_press);
		Device_Text.setTextColor(Color.parseColor("#00B2EE"));
		phoOption = true;
		aboOption = true;
		mHomeWatcher = new HomeWatcher(this);
		mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {

			@Override
			public void onHomePressed() {
				// A Home press shuts the app down instead of sending it to the background: the
				// native client is stopped first, then the application exits.
				mpclient_exit();
				SysApplication.getInstance().exit();
			}

			@Override
			public void onHomeLongPressed() {

			}
		});
		mHomeWatcher.startWatch();

		File_Click.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only true while another tab is shown, so this body runs once per switch to the
				// File tab.
				if (phoOption == true) {

					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					PhoFragment phofragment = new PhoFragment();
					ft.replace(R.id.mult, phofragment);
					ft.commit();
					File_Text.setTextColor(Color.parseColor("#00B2EE"));
					Device_Text.setTextColor(Color.parseColor("#000000"));
					About_Text.setTextColor(Color.parseColor("#000000"));
					Device_Button.setImageResource(R.drawable.device_unpress);
					File_Button.setImageResource(R.drawable.file_press);
					About_Button.setImageResource(R.drawable.about_unpress);

					// After the switch, File is the only tab that cannot be opened again; the
					// other two become clickable.
					phoOption = false;
					aboOption = true;
					mainOption = true;
					Device_Click.setClickable(true);
					File_Click.setClickable(false);
					About_Click.setClickable(true);
				}
			}
		});

		Device_Click.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (mainOption == true) {

					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					MainFragment mainfragment = new MainFragment();
					ft.replace(R.id.mult, mainfragment);
					ft.commit();
					File_Text.setTextColor(Color.parseColor("#000000"));
					Device_Text.setTextColor(Color.parseColor("#00B2EE"));
					About_Text.setTextColor(Color.parseColor("#000000"));
					Device_Button.setImageResource(R.drawable.device_press);
					File_Button.setImageResource(R.drawable.file_unpress);
					About_Button.setImageResource(R.drawable.about_unpress);
					mainOption = false;
					aboOption = true;
					phoOption = true;
					Device_Click.setClickable(false);
					File_Click.setClickable(true);
					About_Click.setClickable(true);

				}

			}
		});

		About_Click.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (aboOption == true) {
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					AboFragment abofragment = new AboFragment();
					ft.replace(R.id.mult, abofragment);
					ft.commit();
					File_Text.setTextColor(Color.parseColor("#000000"));
					Device_Text.setTextColor(Color.parseColor("#000000"));
					About_Text.setTextColor(Color.parseColor("#00B2EE"));
					Device_Button.setImageResource(R.drawable.device_unpress);
					File_Button.setImageResource(R.drawable.file_unpress);
					About_Button.setImageResource(R.drawable.about_press);
					aboOption = false;
					phoOption = true;
					mainOption = true;
					Device_Click.setClickable(true);
					File_Click.setClickable(true);
					About_Click.setClickable(false);
				}

			}
		});
		


		// The flag is cleared just after the check thread starts, so later creations of this
		// activity skip the check while it stays false.
		if (MyApplication.update == true) {// app更新操作
			Log.e("", "1111111111");
			Update_App();
			MyApplication.update = false;

		}
	}

	public void Update_App() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				// readParse blocks on the network, which is why the whole check runs on this
				// worker thread.
				String json = readParse();
				Log.e("", "" + json);
				try {
					JSONObject ja = new JSONObject(json);
					// The JSON must carry "jab" (the APK address), "v" (the server version) and
					// "new" (the text shown in the dialogs); a missing key throws JSONException
					// and ends the check silently.
					url = ja.getString("jab");
					ServerVersion = ja.getString("v");
					word = ja.getString("new");
					Log.e("", "" + word);
					AppVersion = getVersion();
					// Both versions are compared as two slices: characters at index 6 and 7, and
					// everything from index 9 to the end.
					String aVersion_M = AppVersion.substring(6, 8);
					String aVersion_S = AppVersion.substring(9);
					if (ServerVersion != null) {
						String sVersion_M = ServerVersion.substring(6, 8);
						String sVersion_S = ServerVersion.substring(9);
						// With equal first slices and different second slices, what 1 (optional)
						// is sent; if the first slices differ, what 2 (mandatory) is sent whatever
						// the second slices hold; identical versions send nothing.
						if (!aVersion_M.equals("" + sVersion_M)
								|| !aVersion_S.equals("" + sVersion_S)) {
							if (aVersion_M.equals("" + sVersion_M)
									&& !aVersion_S.equals("" + sVersion_S)) {
								Message msg = new Message();
								msg.what = 1;
								update_handle.sendMessage(msg);
							} else {
								Message msg = new Message();
								msg.what = 2;
								update_handle.sendMessage(msg);
							}

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();

	}

	/**
	 * Case 1 offers an optional update, case 2 forces one, case 3 starts installation, and case 4
	 * reports a failed download.
	 */
	Handler update_handle = new Handler() {
		public void handleMessage(Message msg) {
			String local_version;
			switch (msg.what) {
			case 1:
				SharedPreferences sp = getSharedPreferences("Version",
						Context.MODE_PRIVATE);
				// With no stored value the fallback cannot match a server version, so the first
				// offer of any version is shown.
				local_version = sp.getString("version", "defaultname");
				Log.e("", local_version + "");
				if (local_version == null
						|| !local_version.equals("" + ServerVersion)) {
					S_dialog = new AlertDialog.Builder(MainActivity.this)
							.setTitle(
									""
											+ getResources().getString(
													R.string.whether_update))
							.setMessage("" + word)
							.setPositiveButton(
									""
											+ getResources().getString(
													R.string.queding),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											downLoadApk();
										}
									})
							.setNegativeButton(
									""
											+ getResources().getString(
													R.string.quxiao),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											// Declining records ServerVersion, so this same
											// version is not offered again; a different server
											// version no longer matches and is offered.
											@SuppressWarnings("static-access")
											SharedPreferences sp = MainActivity.this
													.getSharedPreferences(
															"Version",
															MODE_PRIVATE);
											SharedPreferences.Editor editor = sp
													.edit();
											editor.putString("version", ""
													+ ServerVersion);
											editor.commit();
										}
									}).show();
				}

				break;
			case 2:

				// The dialog cannot be cancelled and its only button starts the download, so the
				// user cannot leave it without updating.
				B_dialog = new AlertDialog.Builder(MainActivity.this)
						.setCancelable(false)
						.setTitle(
								""
										+ getResources().getString(
												R.string.must_update))
						.setMessage("" + word)
						.setNegativeButton(
								""
										+ getResources().getString(
												R.string.queding),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										downLoadApk();
									}
								}).show();
				break;

			case 3:
				// Posted from the install prompt's button, so installation starts on the main
				// thread.
				installApk();
				break;

			case 4:
				// Posted by downLoadApk when reading or writing fails; the progress dialog is
				// closed before the toast.
				pBar.dismiss();
				Toast.makeText(getApplicationContext(), ""
						+ getResources().getString(R.string.lianjiefail), Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}

	};

	protected void downLoadApk() {
		// Resets the byte count so that an earlier attempt does not add to this one's progress.
		currentValue = 0;
		new Thread() {
			public void run() {
				try {
					// The qualified name is needed because the local URL variable shadows the url
					// field that the check thread filled.
					URL url = new URL("" + MainActivity.this.url);
					try {
						HttpURLConnection urlcon = (HttpURLConnection) url
								.openConnection();
						// HttpURLConnection reports -1 when the response carries no length.
						progressMax = urlcon.getContentLength();
						Message msg = new Message();
						// Posted before any data is read, so the progress dialog exists before the
						// first progress message reaches the queue; the receiving handler ignores
						// what.
						msg.what = -1;
						show_progressdialog_handle.sendMessage(msg);
						InputStream is = urlcon.getInputStream();
						// Always the same path on external storage: an older copy is deleted, and
						// the parent folder is created if missing.
						file = new File(Environment
								.getExternalStorageDirectory()
								+ "/QQZM/familyab.apk");
						if (file.exists()) {
							file.delete();
						}
						file.getParentFile().mkdirs();
						file.createNewFile();
						output = new FileOutputStream(file);
						// Data is read in chunks of at most 5120 bytes, each chunk posting one
						// progress message.
						byte buffer[] = new byte[5120];

						int temp;

						while ((temp = is.read(buffer)) != -1) {

							// Example: for a 12000-byte file read as 5120, 5120 and 1760 bytes,
							// the messages carry 5120, 10240 and 12000, and only the last equals
							// arg2 and leads to the install prompt.
							currentValue = currentValue + temp;
							output.write(buffer, 0, temp);

							Message msg1 = new Message();
							msg1.what = 1;
							msg1.arg1 = currentValue;
							msg1.arg2 = progressMax;
							down_progress_handle.sendMessage(msg1);
						}
						output.flush();
						// Sent without a length, the download is complete when the stream ends.
						if (progressMax == -1) {
							Message msg2 = new Message();
							msg2.what = 1;
							msg2.arg1 = currentValue;
							msg2.arg2 = currentValue;
							down_progress_handle.sendMessage(msg2);
						}
					} catch (IOException e) {
						e.printStackTrace();
						// A failed download closes its dialog and says so.
						Message msg3 = new Message();
						msg3.what = 4;
						update_handle.sendMessage(msg3);
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} finally {
					// Closes the file stream on every path out of the download.
					try {
						output.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}.start();
	}

	/**
	 * Builds a new horizontal dialog for each message, with its maximum taken from progressMax at
	 * that moment.
	 */
	Handler show_progressdialog_handle = new Handler() {

		public void handleMessage(Message msg) {

			pBar = new ProgressDialog(MainActivity.this);
			pBar.setTitle(""
					+ getResources().getString(R.string.zhengzaixiazai));
			pBar.setMessage(""
					+ getResources().getString(R.string.pleast_wait));
			pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pBar.setMax(progressMax);
			pBar.setCancelable(false);
			pBar.show();
			super.handleMessage(msg);
		}

	};

	Handler down_progress_handle = new Handler() {

		public void handleMessage(Message msg) {

			// arg1: the count when this chunk was written, arg2: the length expected, so the last
			// chunk alone asks to install.
			pBar.setProgress(msg.arg1);
			// When no length was sent, arg2 is -1 on every chunk, so only the extra message posted
			// after the stream ends matches here.
			if (msg.arg1 == msg.arg2) {

				if (pBar.isShowing()) {
					pBar.dismiss();
				}
				install_dialog = new AlertDialog.Builder(MainActivity.this)
						.setMessage(
								""
										+ getResources().getString(
												R.string.down_install))
						.setCancelable(false)
						.setPositiveButton(
								""
										+ getResources().getString(
												R.string.queding),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int whichButton) {

										try {
											// Any failure in this reflection is only logged; the
											// install message is posted either way.
											Field field = dialog.getClass()
													.getSuperclass()
													.getDeclaredField(
															"mShowing");
											field.setAccessible(true);
											// 通过反射将mShowing变量设为true
											field.set(dialog, true);
										} catch (Exception e) {
											e.printStackTrace();
										}
										Message msg = new Message();
										msg.what = 3;
										update_handle.sendMessage(msg);
									}
								}).show();
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Message 1 shows a cancelable spinner; 2, 3 and 4 close it and then report no new version,
	 * offer an optional update (declining records nothing), or force one. Messages 2 to 4 need
	 * check_dialog, so message 1 must be handled first.
	 */
	Handler check_handle = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				check_dialog = ProgressDialog.show(MainActivity.this, null,
						""
								+ getResources().getString(
										R.string.checking_version), true,
						false);
				check_dialog.setCanceledOnTouchOutside(false);
				check_dialog.setCancelable(true);
			} else if (msg.what == 2) {
				if (check_dialog.isShowing()) {
					check_dialog.dismiss();
				}
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(
								""
										+ getResources().getString(
												R.string.no_new_version))
						.setMessage(
								""
										+ getResources().getString(
												R.string.already_new_version))
						.show();
			} else if (msg.what == 3) {
				if (check_dialog.isShowing()) {
					check_dialog.dismiss();
				}
				S_dialog = new AlertDialog.Builder(MainActivity.this)
						.setTitle(
								""
										+ getResources().getString(
												R.string.whether_update))
						.setMessage("" + word)
						.setPositiveButton(
								""
										+ getResources().getString(
												R.string.queding),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										downLoadApk();
									}
								})
						.setNegativeButton(
								""
										+ getResources().getString(
												R.string.quxiao),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			} else if (msg.what == 4) {
				if (check_dialog.isShowing()) {
					check_dialog.dismiss();
				}
				B_dialog = new AlertDialog.Builder(MainActivity.this)
						.setCancelable(false)
						.setTitle(
								""
										+ getResources().getString(
												R.string.must_update))
						.setMessage("" + word)
						.setNegativeButton(
								""
										+ getResources().getString(
												R.string.queding),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										downLoadApk();
									}
								}).show();
			}
		}

	};

	public void installApk() {
		// The installer opens only for a downloaded file that passes the signature check; a
		// rejected archive is deleted.
		if (file == null || !isSignedLikeThisApp(file)) {
			if (file != null && file.exists()) {
				file.delete();
			}
			return;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// A file Uri with the package-archive MIME type hands the APK to the system installer.
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * True only when the archive parses, carries at least one signature, declares this app's
	 * package name, and its signature array equals the installed app's element by element and in
	 * the same order.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the installed versionName for the fixed package name, or an empty string if that
	 * package is not found.
	 */
	public String getVersion() {
		String version = "";
		try {
			version = getPackageManager().getPackageInfo("com.melbetec.ipcui", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Blocks the calling thread while it collects the whole response body in reads of up to 1024
	 * bytes. Errors are logged and whatever was read before them is returned, decoded with the
	 * platform default charset.
	 */
	public static String readParse() {
		URL url;
		byte[] data = new byte[1024];
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			url = new URL("http://update.example/update/app.php");
			try {
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// Only the read timeout is set: a read that waits five seconds for data throws,
				// and the bytes read so far are kept.
				conn.setReadTimeout(5 * 1000);
				try {
					InputStream inStream = conn.getInputStream();
					int len;
					while ((len = inStream.read(data)) != -1) {
						outStream.write(data, 0, len);
					}
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return new String(outStream.toByteArray());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation; confirming stops the HomeWatcher and then leaves the app the
		// same way a Home press does.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			new AlertDialog.Builder(this).setTitle(
					""
							+ getResources()
									.getString(R.string.tuichu))
					.setPositiveButton(
							""
									+ getResources().getString(
											R.string.queding),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									mHomeWatcher.stopWatch();
									mpclient_exit();
									SysApplication.getInstance().exit();

								}
							})
					.setNegativeButton(
							""
									+ getResources().getString(
											R.string.quxiao), null)
					.show();
			// Consuming the key keeps the default handling from finishing the activity.
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the watcher that onCreate started.
		mHomeWatcher.stopWatch();
		finish();
	}

	/**
	 * Declared native; its body lives in a native library, and both exit paths call it before
	 * SysApplication.exit().
	 */
	public native void mpclient_exit();

}
