/*
 * Process-wide state used by the other classes through static fields: read and first-read flags,
 * message codes for the main handler, sample lists and buffers, storage paths, and small helpers.
 * The helpers create a directory, load a bitmap from a file, and set the music stream volume.
 */
package com.gallatec.iwencin;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Environment;

import com.zenmerel.wchusbdriver.CH340AndroidDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MyApp extends Application {

	// 首次读取NFC的标志，程序销毁时重置
	public static boolean firstReadNfc = true;

	/**
	 * Passed to the CH340 driver in Main as the USB permission action.
	 */
	public static final String ACTION_USB_PERMISSION = "com.zenmerel.wchusbdriver.USB_PERMISSION";

	public static boolean nfcReceiveFlag = false, READ_ENABLE_340 = false;

	/**
	 * All twelve FLAG_ and ACTION_ codes are distinct, so one handler can tell them apart.
	 */
	public static final int FLAG_CLEANSCREEN = 3, FLAG_TEMPERATURESIGN = 1,
			FLAG_NFCSCANSTART = 4, FLAG_UPDATAUI = 5;

	public static final int FLAG_NFCREADDATA = 10,FLAG_DRAWFORSTOP = 11,FLAG_TEMPDATA = 12;

	public static final int ACTION_NFCDEVICEATTACH = 1000;
	public static final int ACTION_NFCDEVICELEAVE = 1001;
	public static final int ACTION_NFCRECEIVEDATA = 1011;
	public static final int ACTION_USBRECEIVERDATA = 1100;
	public static final int ACTION_DRAWSURFACEBACKGROUND = 1101;
	
	public static CH340AndroidDriver uartInterface_340;										// 声明CH340的驱动

	public static ArrayList<Short> frontTenDataList = new ArrayList<Short>(),
			musicData = new ArrayList<Short>(), stateAndData = new ArrayList<Short>(),
			tempTest = new ArrayList<Short>(),
			tempTest1 = new ArrayList<Short>();
	
	public static ArrayList<String> menuListViewData;
	public static boolean bottomSurfaceclear = false;

	public static String AnalysisResult;
	public static int fronDataSize = 80;

	public static int dataStartPosition = 0;

	public static int DataElementSize = 200;

	public static int samplingRate = 44100;

	/**
	 * Sized when the class loads, so changing DataElementSize later does not resize it.
	 */
	public static short[] tempMusicData = new short[DataElementSize];

	/** 上一次读取的数量 */
	public static int actualNumBytes;
	public static FileInputStream fis = null;
	public static byte[] writeBuffer = new byte[3];
	/* 读取数据存储的字符，最多可以存储512字节 */
	public static byte[] readBuffer = new byte[512];

	/**
	 * Read once when the class loads.
	 */
	public static final String INTNEL_SD_DIR = Environment 
			.getExternalStorageDirectory().getPath();

	public static final String IDOCDMT_SD_DIR = INTNEL_SD_DIR + "/iDocDMT";
	public static final String PHOTO_SD_DIR = IDOCDMT_SD_DIR + "/photo";

	public static final String HISTORY_RECORDS = IDOCDMT_SD_DIR + "/records";

	public static boolean eraseFlag = false, rectificationFlag = false;

	public static int num = 0, position = 0;

	/**
	 * 目录不存在时创建该目录，并返回true；否则返回false。
	 */
	public static boolean createDir(String url) {
		// Returns true only if the path did not exist before the call. mkdir creates only the last
		// path element, so IDOCDMT_SD_DIR must exist before PHOTO_SD_DIR or HISTORY_RECORDS can be
		// created.
		boolean flag = false;
		File filetmp = new File(url);
		try {
			if (!filetmp.exists()) {
				filetmp.mkdir();
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	// 抽取 Bitmap
	public static Bitmap getLoacalBitmap(String url) {
		// Returns null on an IOException, and also when BitmapFactory cannot decode the file.
		Bitmap bitmap;
		try {
			// The stream is closed once decoded; the static fis keeps the last one.
			fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis); // 把流转化为Bitmap图片
			fis.close();

			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void adjustTheVolume(int firstPickNumber,
			AudioManager mAudioManager, int maxVolume) {

		// 1 sets the volume to maxVolume and 0 mutes it; other values leave it as it is. In every
		// case it then raises the volume one step and shows the system volume UI, so 0 ends one
		// step above mute.
		if (firstPickNumber == 1) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
		} else if (firstPickNumber == 0) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	}


}
