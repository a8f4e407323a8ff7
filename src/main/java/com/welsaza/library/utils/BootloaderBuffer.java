package com.welsaza.library.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An Intel HEX file of the work folder, held as records of contiguous data (a gap in the
 * addresses starts a new record) and the start address of record 05 or 03.
 */
public class BootloaderBuffer {
	private static List<Integer> mAddr = new ArrayList<Integer>();
	private static List<byte[]> mData = new ArrayList<byte[]>();
	private static Integer mJump;
	private static long mFileSize;

	public static void storeFileToBuffer(String name) throws IOException {
		clearBuffer();
		File file = new File(FileUtils.DEFAULT_WORK_FOLDER + name);
		BufferedReader br = new BufferedReader(new FileReader(file));
		mFileSize = file.length();

		ByteArrayOutputStream run = null;
		int base = 0, next = 0;
		try {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0)
					continue;

				byte[] b = line.charAt(0) == ':' ? Tools.parseHexStringToByteArray(line.substring(1)) : null;
				if (b == null || b.length < 5 || b.length != (b[0] & 0xFF) + 5
						|| Tools.checkSum(b, 0, b.length) != 0)
					throw new IOException("Bad hex line: " + line);

				int value = b.length >= 7 ? ((b[4] & 0xFF) << 8) | (b[5] & 0xFF) : 0;
				switch (b[3]) {
				case 0x00:
					int addr = base + (((b[1] & 0xFF) << 8) | (b[2] & 0xFF));
					if (run == null || addr != next) {
						endRun(run);
						run = new ByteArrayOutputStream();
						mAddr.add(addr);
					}
					run.write(b, 4, b[0] & 0xFF);
					next = addr + (b[0] & 0xFF);
					break;
				case 0x01:
					endRun(run);
					return;
				case 0x02:
					base = value << 4;
					break;
				case 0x03:
					mJump = (value << 4) + (((b[6] & 0xFF) << 8) | (b[7] & 0xFF));
					break;
				case 0x04:
					base = value << 16;
					break;
				case 0x05:
					mJump = Tools.parseByteArrayToInt(new byte[] { b[4], b[5], b[6], b[7] });
					break;
				}
			}
			endRun(run);
		} finally {
			br.close();
		}
	}

	private static void endRun(ByteArrayOutputStream run) {
		if (run != null)
			mData.add(run.toByteArray());
	}

	public static void clearBuffer() {
		mAddr.clear();
		mData.clear();
		mJump = null;
		mFileSize = 0;
	}

	public static long getFileSize() {
		return mFileSize;
	}

	public static int getAllDataLengthRecords() {
		int length = 0;
		for (byte[] data : mData)
			length += data.length;
		return length;
	}

	/** 0 when there is no such record: Bootloader reads record 0 even after a failed load. */
	public static int getDataLengthRecord(int i) {
		return i < mData.size() ? mData.get(i).length : 0;
	}

	public static byte[] getDataRecord(int i) {
		return mData.get(i);
	}

	/** Big-endian, 4 bytes. */
	public static byte[] getAddrRecord(int i) {
		return Tools.parseFixIntToByteArray(mAddr.get(i), 4);
	}

	/** The file's start address, or record i's address when the file gives none; 4 bytes. */
	public static byte[] getJumpRecord(int i) {
		return Tools.parseFixIntToByteArray(mJump != null ? mJump : mAddr.get(i), 4);
	}
}
