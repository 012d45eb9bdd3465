/*
 * Decodes image bytes in two passes: the first reads only the size, and the second decodes the
 * pixels at a reduced sample size.
 */
package com.melbetec.ipcui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {
	/**
	 * Decodes an encoded image, sampled down by powers of two until it fits width x height.
	 */
	public static Bitmap ReadBitmapById(Context context, byte[] data, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, the decoder fills outWidth and outHeight without allocating
		// pixels, which is all sampleToFit needs.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = sampleToFit(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * The power of two that brings bounds read with inJustDecodeBounds within width x height.
	 */
	public static int sampleToFit(BitmapFactory.Options options, int width, int height) {
		int sample = 1;
		// Integer division is used, and the sample keeps doubling while either side is too big:
		// 1920x1080 into 400x300 gives 960 at 2, 480 at 4, and 240x135 at 8, so the result is 8.
		while (options.outWidth / sample > width || options.outHeight / sample > height)
			sample *= 2;
		return sample;
	}
}
