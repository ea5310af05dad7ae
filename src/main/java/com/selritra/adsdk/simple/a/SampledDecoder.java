/*
 * Reads only the image bounds first, then decodes at the smallest power-of-two sample that fits
 * the size. Any failure in the decode, OutOfMemoryError included, returns null.
 */
package com.selritra.adsdk.simple.a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file sampled down to fit within a size.
 */
final class SampledDecoder {

	static Bitmap decode(String path, Size size, Bitmap.Config config) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Worked example: 300×200 into 100×50. Sample 1 is too wide at 300; sample 2 is still too
		// wide at 150; sample 4 gives 75×50, which fits.
		while (opts.outWidth / sample > size.width || opts.outHeight / sample > size.height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		opts.inPreferredConfig = config;
		try {
			return BitmapFactory.decodeFile(path, opts);
		} catch (Throwable exp) {
			exp.printStackTrace();
			return null;
		}
	}
}
