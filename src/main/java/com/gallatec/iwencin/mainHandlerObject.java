/*
 * Turns temperature readings into label text and a scrolling chart through one static Handler. NFC
 * frames and USB readings both end in showTemperatureMap, which updates the labels and appends a
 * point to the shared temperatureData buffer. It then redraws a strip of the chart surface. The
 * other message codes either draw the chart background or, when the tag leaves, reset the count
 * and the buffer.
 */
package com.gallatec.iwencin;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

public class mainHandlerObject {
	private static byte[] nfcData;
	private static ArrayList<List<Double>> temperatureData = new ArrayList<List<Double>>();
	private static double priorTemperature = 0.00;
	private static List<Double> list;
	public static long receiverTemperatureCount = 0; 
	public static int oldX = 0;
	public static getDate myGetDate = new getDate();
	/**
	 * Built with no Looper argument, so it handles messages on the looper of the thread that first
	 * loads this class; the background NFC reader posts here instead of touching views itself.
	 */
	public static Handler mainHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			double temperature;
			switch (msg.what) {
			case MyApp.ACTION_NFCRECEIVEDATA:
				nfcData = (byte[]) msg.obj;
				showTemperatureMap(nfcData, -1);
				break;
			case MyApp.ACTION_USBRECEIVERDATA:
				temperature = (Double) msg.obj;
				showTemperatureMap(null, temperature);
				break;
			case MyApp.ACTION_NFCDEVICEATTACH:
			case MyApp.ACTION_DRAWSURFACEBACKGROUND:
				drawSurfaceBackground();
				break;
			case MyApp.ACTION_NFCDEVICELEAVE:
				receiverTemperatureCount = 0;
				temperatureData.clear();
				Main.temperatureCountView3.setText("共测量");
				clearDraw(Main.sfh);
				clearDraw(Main.sfh);
				clearDraw(Main.sfh);
				clearDraw(Main.bottonsfh);
				break;
			}
		}
	};
	
	public static void showTemperatureMap(byte[] tempData, double usbData) {
		if (MyApp.bottomSurfaceclear) { 
			MyApp.bottomSurfaceclear = false;
		}
		double tempResult = 0;
		Main.temperatureCountView3.setText("测量第");
		receiverTemperatureCount++;
		int tempInt;
		// For NFC input, byte 1 holds the reading, and a negative byte is masked to 0..255: -56
		// becomes 200, which shows as (250+200)/10 = 45.0°C. A USB reading is used as is.
		if (usbData == -1) { //without usb
			if (tempData[1] < 0) {
				tempInt = tempData[1] & 0xFF;
				tempResult = tempInt;
			} else {
				tempResult = tempData[1];
			}
		} else {//with usb
			tempResult = usbData;
		}

		if (Main.temperatureView.getText().equals("")) {
			Main.temperatureView.setText(String.valueOf((250.0 + tempResult) / 10) + "°C");
		} else if (Math.abs(tempResult - priorTemperature) < 50) {
			Main.temperatureView.setText(String.valueOf((250.0 + tempResult) / 10) + "°C");
		}
		Main.temperatureCountView.setText(String.valueOf(receiverTemperatureCount));

		priorTemperature = tempResult;

		list = myGetDate.get();
		list.add(250.0 + tempResult - 370);
		// Caps the buffer at the width rounded down to a multiple of 30, minus 60, so 1080 px
		// gives 1020 points; once it is full the oldest point is dropped, which makes the chart
		// scroll.
		if (temperatureData.size() < (((Main.wmWidth/30)*30) - 60)) {
			temperatureData.add(list);
		} else {
			temperatureData.remove(0);
			temperatureData.add(list);
		}

		// The point is buffered even when drawing is skipped because the height is unknown or
		// another app is on top.
		if (Main.surfaceViewHeight>0)  {
			if (Main.normalStatic.isApplicationInForeground()) {
					// Only a 200-pixel-wide strip starting at oldX is locked; startDraw posts it.
					Main.canvas = Main.sfh.lockCanvas(new Rect(oldX, 0, oldX + 200, Main.wmHeight));
					Main.draw.startDraw(Main.canvas, temperatureData, 200, Main.surfaceViewHeight, MyApp.eraseFlag);
			}
		}
	}

	public static void drawSurfaceBackground() {
		Main.bottonCanvas = Main.bottonsfh.lockCanvas(new Rect(0, 0, Main.wmWidth, Main.surfaceViewHeight));
		Main.draw.drawBottomChart(Main.bottonCanvas, Main.wmWidth,Main.surfaceViewHeight);
	}

	public static void clearDraw(SurfaceHolder sfh) {
		MyApp.bottomSurfaceclear = true;
	}
}
