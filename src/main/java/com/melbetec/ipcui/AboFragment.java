/*
 * Settings-style screen of four single-row lists that open help, about and alarm screens or start
 * an update check. The check runs on a background thread: readParse fetches the server's JSON, and
 * Check_Version copies its url and word into the hosting MainActivity. It then compares the
 * installed versionName with the server's and reports the outcome as a message to MainActivity's
 * check_handle. The fragment must be hosted by MainActivity, because onCreate and the check both
 * cast getActivity() to it.
 */
package com.melbetec.ipcui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AboFragment extends Fragment {

	ListView lv1, lv2, lv3, lv4;
	List<HashMap<String, Object>> data;
	HashMap<String, Object> item;
	/**
	 * MainActivity's check_handle, which receives what codes 1 to 4 from this fragment.
	 */
	private Handler nHandler;
	String url, ServerVersion, AppVersion, word;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity ma = (MainActivity) getActivity();
		nHandler = ma.check_handle;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.abo, container, false);
		lv1 = (ListView) v.findViewById(R.id.abolistview1);
		lv2 = (ListView) v.findViewById(R.id.abolistview2);
		lv3 = (ListView) v.findViewById(R.id.alarm_set);
		lv4 = (ListView) v.findViewById(R.id.update_list);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// All four adapters share this one-map list and each shows a single key of it, so every
		// ListView has exactly one row and position 0 is the only one that can be clicked.
		data = new ArrayList<HashMap<String, Object>>();

		item = new HashMap<String, Object>();
		item.put("name1", "" + getResources().getString(R.string.shiyong));
		item.put("name2", "" + getResources().getString(R.string.guanyu));
		item.put("name", "" + getResources().getString(R.string.push_set));
		item.put("name3", "" + getResources().getString(R.string.check_version));
		data.add(item);
		SimpleAdapter sa3 = new SimpleAdapter(getActivity(), data, R.layout.alarm_set, new String[] { "name" },
				new int[] { R.id.alarm_set });
		lv3.setAdapter(sa3);
		SimpleAdapter sa = new SimpleAdapter(getActivity(), data, R.layout.abolist1, new String[] { "name1" },
				new int[] { R.id.aboview1 });
		lv1.setAdapter(sa);
		SimpleAdapter sa22 = new SimpleAdapter(getActivity(), data, R.layout.abolist2, new String[] { "name2" },
				new int[] { R.id.aboview1 });
		lv2.setAdapter(sa22);
		SimpleAdapter sa44 = new SimpleAdapter(getActivity(), data, R.layout.update_set, new String[] { "name3" },
				new int[] { R.id.update_list });
		lv4.setAdapter(sa44);

		lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long l) {
				if (i == 0) {
					Intent abointent = new Intent();
					abointent.setClass(getActivity(), abo_abo.class);
					startActivity(abointent);
				}
			}
		});

		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long l) {
				if (i == 0) {
					Intent abo1intent = new Intent();
					abo1intent.setClass(getActivity(), abo_abo1.class);
					startActivity(abo1intent);
				}
			}
		});
		lv3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long l) {
				if (i == 0) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), Set_Alarm.class);
					startActivity(intent);
				}
			}
		});
		lv4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long l) {
				if (i == 0) {
					// Code 1 goes out before the check thread starts, and code 2, 3 or 4 follows
					// once the reply is parsed.
					Message msg = new Message();
					msg.what = 1;
					nHandler.sendMessage(msg);

					Check_Version();
				}
			}
		});
	}

	public void Check_Version() {
		new Thread() {
			@Override
			public void run() {
				// Runs off the UI thread because readParse blocks on the network.
				String wr = readParse();
				Log.e("", "" + wr);
				JSONObject jo1;
				try {
					// A reply that is not valid JSON, including one where nothing was read, ends
					// in the JSONException handler and no result message is sent.
					jo1 = new JSONObject(wr);

					// MainActivity's dialogs show its word and downLoadApk fetches its url.
					url = ((MainActivity) getActivity()).url = jo1.getString("jab");
					ServerVersion = jo1.getString("v");
					word = ((MainActivity) getActivity()).word = jo1.getString("new");

					Log.e("", "" + word);
					AppVersion = getVersion();

					// Both version strings need at least 9 characters: characters 6 and 7 form the
					// major part and character 9 onward the minor part. For example, 1.2.3.04.7
					// gives 04 and 7.
					String aVersion_M = AppVersion.substring(6, 8);
					String aVersion_S = AppVersion.substring(9);
					if (ServerVersion != null) {
						String sVersion_M = ServerVersion.substring(6, 8);
						String sVersion_S = ServerVersion.substring(9);
						// Same major and minor sends 2, the same major with a different minor
						// sends 3, and a different major sends 4.
						if (aVersion_M.equals("" + sVersion_M) && aVersion_S.equals("" + sVersion_S)) {
							Message msg = new Message();
							msg.what = 2;
							nHandler.sendMessage(msg);
						} else if (aVersion_M.equals("" + sVersion_M) && !aVersion_S.equals("" + sVersion_S)) {
							Message msg = new Message();
							msg.what = 3;
							nHandler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = 4;
							nHandler.sendMessage(msg);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}.start();

	}

	/**
	 * Looks up this package's versionName and falls back to the initial empty value when the
	 * lookup throws.
	 */
	public String getVersion() {
		String version = "";
		try {
			PackageInfo pi = getActivity().getPackageManager().getPackageInfo("com.melbetec.ipcui", 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Reads the whole response body through a 1 KB buffer with a 5-second read timeout. Failures
	 * are only logged, so it returns whatever bytes arrived before the failure, possibly none.
	 */
	public static String readParse() {
		String path = "http://updates.example/update/app.php";
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		URL url;
		try {
			url = new URL(path);
			try {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(5 * 1000);
				InputStream inStream;
				try {
					inStream = conn.getInputStream();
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
		// The bytes are decoded with the platform default charset.
		return new String(outStream.toByteArray());// 通过out.toByteArray()获取到服务器返回的数据
	}

}
