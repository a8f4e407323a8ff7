package com.welsaza.library.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Tools {
	private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

	/** Workers call this too, so the toast is posted to the main thread. */
	public static void showToast(final Context context, final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToast(final Context context, final int resId) {
		showToast(context, context.getString(resId));
	}

	public static String getDateAndTimeString() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** Uppercase hex without separators, e.g. "B102"; null gives "". */
	public static String parseByteArrayToHexString(byte[] data) {
		return data == null ? "" : parseByteArrayToString(data, 16);
	}

	public static String parseByteToHexString(byte data) {
		return parseByteArrayToString(new byte[] { data }, 16);
	}

	public static String parseByteToBinaryString(byte data) {
		return parseByteArrayToString(new byte[] { data }, 2);
	}

	/** Hex without separators, two digits a byte, e.g. "B102". */
	public static byte[] parseHexStringToByteArray(String text) {
		return parseStringToByteArray(text, 16);
	}

	/**
	 * Each byte as unsigned digits of the radix, zero-padded to the width of 255 (hex 2, dec 3,
	 * oct 3, bin 8) and joined without separators, as the format boxes show them.
	 */
	public static String parseByteArrayToString(byte[] data, int radix) {
		int width = Integer.toString(0xFF, radix).length();
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			String digits = Integer.toString(b & 0xFF, radix).toUpperCase(Locale.US);
			for (int i = digits.length(); i < width; i++)
				sb.append('0');
			sb.append(digits);
		}
		return sb.toString();
	}

	/** Reverse of parseByteArrayToString; null when the text is not whole bytes of 0 to 255. */
	public static byte[] parseStringToByteArray(String text, int radix) {
		int width = Integer.toString(0xFF, radix).length();
		// ASCII digits only: parseInt alone would also take a sign or other scripts' digits.
		if (text.length() % width != 0 || !text.matches("[0-9A-Fa-f]*"))
			return null;
		byte[] data = new byte[text.length() / width];
		try {
			for (int i = 0; i < data.length; i++) {
				int value = Integer.parseInt(text.substring(i * width, (i + 1) * width), radix);
				if (value < 0 || value > 0xFF)
					return null;
				data[i] = (byte) value;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return data;
	}

	/** One byte a character, so the length stays the text's. */
	public static byte[] parseASCIIStringToByteArray(String text) {
		return text.getBytes(LATIN_1);
	}

	public static String parseByteArrayToASCIIString(byte[] data) {
		return new String(data, LATIN_1);
	}

	/** Big-endian. */
	public static int parseByteArrayToInt(byte[] data) {
		int value = 0;
		for (byte b : data)
			value = (value << 8) | (b & 0xFF);
		return value;
	}

	/** Big-endian in as few bytes as hold the value, e.g. 0xFF gives { FF }. */
	public static byte[] parseFixIntToByteArray(int value) {
		int length = 1;
		while (length < 4 && (value >>> (length * 8)) != 0)
			length++;
		return parseFixIntToByteArray(value, length);
	}

	/** Big-endian in length bytes, e.g. 0x08000100 in 4 gives { 08 00 01 00 }. */
	public static byte[] parseFixIntToByteArray(int value, int length) {
		byte[] data = new byte[length];
		for (int i = length - 1; i >= 0; i--, value >>>= 8)
			data[i] = (byte) value;
		return data;
	}

	/** Low byte of the sum of data[from] to data[to - 1]. */
	public static byte checkSum(byte[] data, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++)
			sum += data[i] & 0xFF;
		return (byte) sum;
	}
}
