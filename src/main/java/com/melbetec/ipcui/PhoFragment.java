/*
 * Shows the image files found in one folder on external storage as a grid of thumbnails.
 * onCreateView scans the folder on a worker thread, builds a Mysimple adapter over the rows, and
 * posts to the chage handler, which attaches the adapter on the main thread. The cells list is
 * shared by that scan and by the listeners set in onResume. A long press deletes the file and its
 * row, a tap opens the picture in showimage, and the button opens mvlist.
 */
package com.melbetec.ipcui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoFragment extends Fragment {
	/**
	 * Scratch map reused by getSD; a fresh one is made for every file.
	 */
	Map<String, Object> cell;
	/**
	 * One map per row, holding the file path under "imageviewkey"; filled on the worker thread,
	 * then read and shrunk by the click listeners on the main thread.
	 */
	List<Map<String, Object>> cells;
	BaseAdapter adapter;
	Button mvbt;
	public Bitmap thumb;
	public ProgressDialog dialog;
	GridView gv;
	public Bitmap bit;

	/**
	 * Created with the fragment on the main thread, so handleMessage runs there; the worker thread
	 * may not touch gv itself. The message content is ignored.
	 */
	Handler chage = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			gv.setAdapter(adapter);

			super.handleMessage(msg);
		}

	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.phot, container, false);
		gv = (GridView) view.findViewById(R.id.gridView1);
		mvbt = (Button) view.findViewById(R.id.mvbutton);
		// When storage is not mounted no scan runs, gv gets no adapter and cells stays null.
		if (ExistSDCard()) {
			new Thread() {
				public void run() {

					// getSD assigns cells itself and returns that same list.
					cells = getSD();

					// The row value is a String path, so SimpleAdapter binds it through
					// setViewImage(ImageView, String), which Mysimple routes to the sampled
					// thumbnail decode.
					adapter = new Mysimple(view.getContext(), cells,
							R.layout.girdview, new String[] { "imageviewkey" },
							new int[] { R.id.girdimage });

					// 列表加载完成后通知主线程设置适配器
					Message msg = new Message();
					chage.sendMessage(msg);
				}
			}.start();
		}

		return view;

	}

	public void onResume() {

		super.onResume();
		// Listeners are set on every resume, each call replacing the previous one.
		mvbt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mvit = new Intent();
				mvit.setClass(PhoFragment.this.getActivity(), mvlist.class);
				PhoFragment.this.startActivityForResult(mvit, 0);

			}
		});

		gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Splitting the full path on the folder prefix leaves the file name at index 1:
				// "<root>/QQZM/cat.jpg" gives "" and "cat.jpg", and the dialog title shows
				// "cat.jpg".
				String[] pic_path = cells.get(position).get("imageviewkey")
						.toString().split(Environment.getExternalStorageDirectory().getPath()+"/QQZM/");
				// Copied into a final local so the inner dialog listener can use it.
				final int b = position;
				new AlertDialog.Builder(getActivity())
						.setTitle("" + pic_path[1])
						.setIcon(android.R.drawable.ic_delete)
						.setPositiveButton("" + getResources().getString(R.string.shanchu),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										File f = new File(cells.get(b)
												.get("imageviewkey").toString());
										f.delete();
										cells.remove(b);
										// The adapter holds this same cells list, so removing the
										// row and notifying is enough to redraw the grid.
										adapter.notifyDataSetChanged();
									}
								})
						.setNegativeButton("" + getResources().getString(R.string.quxiao), null)
						.show();
				return true;
			}
		});
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The file is decoded sampled down by powers of two until it fits the screen, as
				// showimage shows it, so the quality-100 JPEG bytes in the "bitmap" extra stay
				// small. It is recycled once the bytes are copied. A file that does not decode
				// opens nothing.
				String path = cells.get(position).get("imageviewkey").toString();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass returns no bitmap; it only fills outWidth and outHeight, which
				// the sample size is computed from.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				DisplayMetrics dm = getResources().getDisplayMetrics();
				options.inSampleSize = BitmapUtil.sampleToFit(options, dm.widthPixels, dm.heightPixels);
				options.inJustDecodeBounds = false;
				bit = BitmapFactory.decodeFile(path, options);
				if (bit == null) {
					return;
				}

				Intent ivit = new Intent();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bit.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] bitmapByte = baos.toByteArray();
				ivit.putExtra("bitmap", bitmapByte);
				bit.recycle();
				ivit.setClass(PhoFragment.this.getActivity(), showimage.class);
				PhoFragment.this.startActivity(ivit);

			}
		});
	}

	/**
	 * Adapter that changes only how image cells are bound.
	 */
	class Mysimple extends SimpleAdapter {

		public Mysimple(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {

			super(context, data, resource, from, to);
		}

		// Each cell shows its file through the fragment's sampled decode.
		@Override
		public void setViewImage(ImageView v, String value) {
			PhoFragment.this.setViewImage(v, value);
		}

	}

	@Override
	public void onStop() {

		super.onStop();
		System.gc();
	}

	/**
	 * Creates the folder if absent, then keeps each entry whose name ends in a picture extension.
	 * Filtering is by name alone; no file is opened. Row order follows listFiles.
	 */
	private List<Map<String, Object>> getSD() {
		cells = new ArrayList<Map<String, Object>>();

		File f = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/QQZM/");
		if (!f.exists()) {
			f.mkdirs();
		}

		File[] files = f.listFiles();

		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			// Made for every entry, but only added when the name matches.
			cell = new HashMap<String, Object>();
			if (getImageFile(file.getPath())) {

				cell.put("imageviewkey", file.getPath());
				cells.add(cell);
			}

		}

		return cells;
	}

	/**
	 * Takes the text after the last dot, lowercased: "Photo.JPG" gives "jpg" and matches. With no
	 * dot, lastIndexOf is -1, so the whole name is tested ("README" gives "readme", which fails).
	 */
	private boolean getImageFile(String fName) {
		boolean re;

		// 获取扩展名
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();

		if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			re = true;
		} else {
			re = false;
		}
		return re;
	}

	/**
	 * Two-pass thumbnail decode sized for an 80 by 80 cell. RGB_565 uses 2 bytes per pixel instead
	 * of 4. thumb keeps only the most recent thumbnail.
	 */
	public void setViewImage(ImageView v, String value) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(value, options);
		options.inSampleSize = calculateInSampleSize(options, 80, 80);

		options.inPreferredConfig = Bitmap.Config.RGB_565;

		options.inInputShareable = true;
		options.inPurgeable = true;

		options.inJustDecodeBounds = false;
		thumb = BitmapFactory.decodeFile(value, options);

		v.setImageBitmap(thumb);
	}

	/**
	 * Divides the shorter side by its requested size and rounds. 4000x3000 at 80x80: width is
	 * larger, so 3000/80 = 37.5 rounds to 38. 600x800: 600/80 = 7.5 rounds to 8. 90x30 gives 30/80
	 * rounded to 0, which BitmapFactory treats as 1. If both sides fit, it returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}

		}
		return inSampleSize;
	}

	/**
	 * True only for MEDIA_MOUNTED; a read-only mount counts as absent.
	 */
	private boolean ExistSDCard() {

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			return true;
		} else {
			return false;
		}
	}

}
