package com.welsaza.app.eink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.IOException;

/**
 * Image helpers for the 2.7" E-Ink panel (264 x 176, one bit a pixel).
 */
public class EInkImage {

	/**
	 * Decodes the file with the largest power-of-two inSampleSize that keeps both sides at least
	 * reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight)
			inSampleSize *= 2;
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Degrees the photo must be turned, read from its EXIF orientation; 0 when it has none.
	 */
	public static int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotate;
	}

	public static Bitmap rotateImage(Bitmap src, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	/**
	 * Scales the image to cover width x height and cuts the centre out.
	 */
	public static Bitmap cropImage(Bitmap src, int width, int height) {
		return ThumbnailUtils.extractThumbnail(src, width, height);
	}

	/**
	 * Floyd-Steinberg error diffusion of the luminance to black and white.
	 */
	public static Bitmap Dithering(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int[] pixels = new int[w * h];
		float[] lum = new float[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++)
			lum[i] = 0.299f * Color.red(pixels[i]) + 0.587f * Color.green(pixels[i]) + 0.114f * Color.blue(pixels[i]);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				float value = lum[i] < 128 ? 0 : 255;
				float err = lum[i] - value;
				pixels[i] = value == 0 ? Color.BLACK : Color.WHITE;
				if (x + 1 < w) lum[i + 1] += err * 7 / 16;
				if (y + 1 < h) {
					if (x > 0) lum[i + w - 1] += err * 3 / 16;
					lum[i + w] += err * 5 / 16;
					if (x + 1 < w) lum[i + w + 1] += err * 1 / 16;
				}
			}
		}
		Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		dst.setPixels(pixels, 0, w, 0, 0, w, h);
		return dst;
	}

	/**
	 * Packs width x height pixels into width * height / 8 bytes in the panel's order, the same
	 * that EInkLabel makes of an .xbm file: XBM bytes (rows top to bottom, leftmost pixel in the
	 * low bit) stored back to front and inverted, so a set bit is a white pixel (luminance 128 or
	 * more).
	 */
	public static byte[] prepareXBM(Bitmap bmp, int width, int height) {
		int size = width * height / 8;
		byte[] xbm = new byte[size];
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			if (Color.red(c) + Color.green(c) + Color.blue(c) >= 3 * 128)
				xbm[size - 1 - i / 8] |= 1 << (i % width % 8);
		}
		return xbm;
	}

	public static Bitmap resizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}

	public static Bitmap toGrayscale(Bitmap src) {
		Bitmap gray = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(gray).drawBitmap(src, 0, 0, paint);
		return gray;
	}
}
