package com.evrivio.cam.talks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image helpers for the camera frames and the photo. Turns are clockwise, in multiples of 90.
 */
public class ImageUtils {

	/**
	 * Side of the thumbnails that matchOrientation compares.
	 */
	private static int compareSize = 32;

	/**
	 * Converts an NV21 frame of width x height into an outWidth x outHeight bitmap, taking the
	 * nearest source pixel for each output pixel.
	 */
	public static Bitmap decodeYuvScaled(byte[] data, int width, int height, int outWidth, int outHeight, Bitmap.Config config) {
		int[] pixels = new int[outWidth * outHeight];
		int frameSize = width * height;
		for (int outY = 0; outY < outHeight; outY++) {
			int y = outY * height / outHeight;
			for (int outX = 0; outX < outWidth; outX++) {
				int x = outX * width / outWidth;
				// NV21: the Y plane, then one V,U pair for each 2x2 block.
				int luma = Math.max(0, (data[y * width + x] & 0xff) - 16);
				int chroma = frameSize + (y / 2) * width + (x / 2) * 2;
				int v = (data[chroma] & 0xff) - 128;
				int u = (data[chroma + 1] & 0xff) - 128;
				int r = clamp(Math.round(1.164f * luma + 1.596f * v));
				int g = clamp(Math.round(1.164f * luma - 0.813f * v - 0.391f * u));
				int b = clamp(Math.round(1.164f * luma + 2.018f * u));
				pixels[outY * outWidth + outX] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(pixels, outWidth, outHeight, config);
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	/**
	 * Mirrors the bitmap left to right when flip is true, then turns it clockwise by degrees.
	 * smooth filters the result. Returns the bitmap itself when there is nothing to do.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees, boolean flip, boolean smooth) {
		if (degrees % 360 == 0 && !flip) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		if (flip) {
			matrix.postScale(-1, 1);
		}
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, smooth);
	}

	/**
	 * The size of width:height's ratio that fits inside the box, or covers it when fill is true.
	 * Without enlarge the size is never larger than width x height.
	 */
	public static Point fitSize(int boxWidth, int boxHeight, int width, int height, boolean enlarge, boolean fill) {
		float widthScale = (float) boxWidth / width;
		float heightScale = (float) boxHeight / height;
		float scale = fill ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale);
		if (!enlarge && scale > 1) {
			scale = 1;
		}
		return new Point(Math.round(width * scale), Math.round(height * scale));
	}

	/**
	 * Decodes the image at uri to the given width, keeping its ratio, in config. The width is
	 * lowered when the bitmap would take more than a quarter of the memoryClass MB heap.
	 */
	public static Bitmap decodeScaledBitmap(int memoryClass, Uri uri, Context context, int width, Bitmap.Config config) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeStream(context, uri, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Cannot decode " + uri);
		}

		int bytesPerPixel = (config == Bitmap.Config.RGB_565) ? 2 : 4;
		long maxPixels = memoryClass * 1024L * 1024L / 4 / bytesPerPixel;
		int height = Math.round((float) width * options.outHeight / options.outWidth);
		if ((long) width * height > maxPixels) {
			float shrink = (float) Math.sqrt((double) maxPixels / ((long) width * height));
			width = (int) (width * shrink);
			height = (int) (height * shrink);
		}

		// Decodes at the largest power-of-two reduction that still covers the width.
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= width) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = config;
		Bitmap decoded = decodeStream(context, uri, options);
		if (decoded == null) {
			throw new IOException("Cannot decode " + uri);
		}
		Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
		if (scaled != decoded) {
			decoded.recycle();
		}
		return scaled;
	}

	private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream stream = context.getContentResolver().openInputStream(uri);
		if (stream == null) {
			throw new IOException("Cannot open " + uri);
		}
		try {
			return BitmapFactory.decodeStream(stream, null, options);
		} finally {
			stream.close();
		}
	}

	/**
	 * Finds the turn and mirror that make the photo look most like the upright detection frame.
	 * Returns {degrees, 0} when the photo must be mirrored, {degrees, -1} when not; ties keep the
	 * first tried, so a blank frame gives {0, -1}.
	 */
	public static int[] matchOrientation(Bitmap detectBitmap, Bitmap photo) {
		int[] result = { 0, -1 };
		int[] target = thumbnailPixels(detectBitmap);
		Bitmap photoThumb = Bitmap.createScaledBitmap(photo, compareSize, compareSize, true);
		long bestDistance = -1;
		for (int flip = 0; flip < 2; flip++) {
			for (int degrees = 0; degrees < 360; degrees += 90) {
				int[] candidate = thumbnailPixels(rotateBitmap(photoThumb, degrees, flip == 1, false));
				long distance = 0;
				for (int i = 0; i < target.length; i++) {
					distance += Math.abs(((target[i] >> 16) & 0xff) - ((candidate[i] >> 16) & 0xff))
							+ Math.abs(((target[i] >> 8) & 0xff) - ((candidate[i] >> 8) & 0xff))
							+ Math.abs((target[i] & 0xff) - (candidate[i] & 0xff));
				}
				if (bestDistance == -1 || distance < bestDistance) {
					bestDistance = distance;
					result[0] = degrees;
					result[1] = (flip == 1) ? 0 : -1;
				}
			}
		}
		return result;
	}

	private static int[] thumbnailPixels(Bitmap bitmap) {
		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, compareSize, compareSize, true);
		int[] pixels = new int[compareSize * compareSize];
		thumb.getPixels(pixels, 0, compareSize, 0, 0, compareSize, compareSize);
		return pixels;
	}

	/**
	 * The bitmap's config, or ARGB_8888 when it has none that can be named.
	 */
	public static Bitmap.Config configOf(Bitmap bitmap) {
		Bitmap.Config config = bitmap.getConfig();
		return (config != null) ? config : Bitmap.Config.ARGB_8888;
	}
}
