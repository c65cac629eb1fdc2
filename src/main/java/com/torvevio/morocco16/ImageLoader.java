/*
 * Decodes a drawable resource in two passes: first only its bounds, then the pixels at a
 * power-of-two sample size chosen from those bounds and the target size. The result is set on the
 * view.
 */
package com.torvevio.morocco16;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Loads the screens' background images. A large image is decoded at a reduced size, so that it is
 * not much bigger than the view (or the screen, while the view is not laid out yet).
 */
final class ImageLoader {

	private ImageLoader() {
	}

	/**
	 * Leaves the view as it is when the drawable cannot be decoded or does not fit in memory.
	 */
	static void loadBackground(ImageView view, Resources resources, int resId) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Bounds only: no pixels are allocated, only outWidth and outHeight are filled.
		BitmapFactory.decodeResource(resources, resId, bounds);

		int width = view.getWidth();
		int height = view.getHeight();
		if (width <= 0 || height <= 0) {
			DisplayMetrics metrics = resources.getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			}
		}
		catch (OutOfMemoryError e) {
		}
	}

	/**
	 * The largest power of two that keeps both sides of the decoded image at least as large as
	 * the target.
	 */
	private static int sampleSize(int imageWidth, int imageHeight, int targetWidth, int targetHeight) {
		int sampleSize = 1;
		if (targetWidth > 0 && targetHeight > 0) {
			// Example: a 4000x3000 image for a 1000x700 target. Halving gives 2000x1500 and then
			// 1000x750, both large enough, but 500x375 is not, so the sample size is 4.
			while (imageWidth / (sampleSize * 2) >= targetWidth &&
					imageHeight / (sampleSize * 2) >= targetHeight) {
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}
}
