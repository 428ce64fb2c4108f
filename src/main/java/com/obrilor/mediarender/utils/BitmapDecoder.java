package com.obrilor.mediarender.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {
	/*** private methods ***/

	/**
	 * get bitmap sample Option provide memory-safe to decode
	 */
	private static Options getSampleOptions(String file) {
		try (InputStream stream = FileUtils.openInputStream(file)) {
			return computeSampleOptions(stream);
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Computes a sample size that keeps the decoded image within the desired size
	 * A few argument explain:
	 * desired_width: the desired width of output image
	 * desired_height: the desired height of output image
	 * portrait: is the image portrait(width < height)
	 * reqWidth: define the maximum of image width in aspect ratio
	 * reqHeight: define the maximum of image height in aspect ratio
	 */
	private static Options computeSampleOptions(InputStream stream) {
		int desired_width = 1080;
		int desired_height = 1920;
		int reqWidth = desired_width;
		int reqHeight = desired_height;
		

		if (stream == null) {
			return null;
		}

		Options options = new Options();
		// Bounds-only pass fills outWidth/outHeight without allocating pixels. It consumes the
		// stream, so callers reopen or reset it before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, options);

		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		int sampleSize = 1;

		// A header that could not be read gives null, and callers then skip decoding.
		if (imageWidth <= 0 || imageHeight <= 0) {
			return null;
		} else {
			float imageRatio = imageWidth / (float) imageHeight;
			boolean portrait = imageRatio < 1f;
			if ("persimmon".equalsIgnoreCase(Build.BOARD)) {
				// smaller desired size on this board
				desired_width = 720;
				desired_height = 1280;
			}
			// Landscape images swap the limits, so they are checked against 1920x1080 instead of
			// 1080x1920.
			if (portrait) {
				reqWidth = desired_width;
				reqHeight = desired_height;
			} else {
				reqWidth = desired_height;
				reqHeight = desired_width;
			}

			float desiredImageRatio = portrait ? reqHeight / (float) reqWidth
					: reqWidth / (float) reqHeight;

			if (imageWidth > reqWidth || imageHeight > reqHeight) {

				// When the image's ratio is no wider than the target's, the width limit is derived
				// from the height limit, so height governs.
				if (!(imageRatio > desiredImageRatio)) {
					reqWidth = (int) (reqHeight * imageRatio);
				}

				// Halving keeps the sample size a power of two. For example, 4000x3000 landscape
				// gives reqWidth 1080*1.33=1440, then 4000→2000→1000 and sampleSize 4.
				while (imageWidth > reqWidth) {
					imageWidth /= 2;
					sampleSize *= 2;
				}
			}
		}

		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inSampleSize = sampleSize;
		options.inScaled = true;
		options.inPreferredConfig = Config.ARGB_8888;
		options.inPurgeable = true;
		return options;
	}
	
	public static Bitmap decodeFile(String file) {
		Options options = getSampleOptions(file);
		
		if (options == null) {
			return null;
		}
		try (InputStream inputStream = FileUtils.openInputStream(file)) {
			return BitmapFactory.decodeStream(inputStream, null, options);
		} catch (IOException e) {
			return null;
		}
	}
	
	public static Bitmap decodeBytes(byte[] bytes) {
		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
		Options options = computeSampleOptions(byteInputStream);
		if (options == null) {
			return null;
		}
		// Rewinds to position 0 so the full decode rereads the header consumed by the bounds pass.
		byteInputStream.reset();
		return BitmapFactory.decodeStream(byteInputStream, null, options);
	}

}
