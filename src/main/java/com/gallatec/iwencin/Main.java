/*
 * Main screen. At startup it sizes the window, paints the layout gradient and sets up the two
 * transparent surfaces, the NFC reader, the chart drawer and the CH340 USB driver, then starts USB
 * reading if a device is found. Its components are public static fields so other classes can reach
 * them; for example, the chart drawer updates mainLinearLayout. A new intent reads NFC again and
 * retries USB. The first window focus records the surface height and handles the launching intent
 * once. Leaving or destroying the screen clears the read flags, so reading can be started again
 * later.
 */
package com.gallatec.iwencin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannenex.receiver.nfcReceiverClass;
import com.welsaza.app.siccommands.SIC3410Commandsable;
import com.welsaza.library.nfc.tech.chip.SIC431x;
import com.zenmerel.wchusbdriver.CH340AndroidDriver;
import com.zenmerel.wchusbdriver.CH340Operation;

public class Main extends SIC3410Commandsable {

	public static WindowManager wm;										// 窗口管理
	/**
	 * wmWidth is set to 200 rather than read from the display, and surfaceViewHeight stays 0 until
	 * the window first gains focus.
	 */
	public static int wmWidth = 0, wmHeight = 0,surfaceViewHeight = 0;

	public static normalStaticConversition normalStatic;

	public static SurfaceView mainSurfaceView;							// 声明SurfaceView
	public static SurfaceHolder sfh;									// 处理View
	public static Canvas canvas;

	public static SurfaceView bottomSurfaceView;							// 声明SurfaceView
	public static SurfaceHolder bottonsfh;									// 处理View
	public static Canvas bottonCanvas;
	
	public static DrawTemperatureChar draw;

	public static TextView temperatureView, temperatureCountView,
			temperatureCountView3;

	public static LinearLayout mainLinearLayout;

	public static CH340Operation ch340Operation;
	
	public static nfcReceiverClass nfcReceiverObject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initialization();
		openReadUsbDevice();
	}

	@SuppressLint("InlinedApi")
	private void initialization() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wmHeight = getWindowManager().getDefaultDisplay().getHeight();
		// A width of 200 gives a grid right edge of 150 in the chart drawer.
		wmWidth = 200;

		mainLinearLayout = (LinearLayout) this.findViewById(R.id.mainLinearLayout);
		setLayoutBackground(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.rgb(0, 50, 140), Color.GRAY }, mainLinearLayout);

		// 初始化图片和数据处理
		mainSurfaceView = (SurfaceView) findViewById(R.id.MainSurfaceView);
		bottomSurfaceView = (SurfaceView) findViewById(R.id.bottomSurfaceView);
		
		// Together with the transparent pixel format, this places each surface above the window,
		// so the layout gradient shows through wherever the canvas is cleared.
		bottomSurfaceView.setZOrderOnTop(true); 
		mainSurfaceView.setZOrderOnTop(true);		
		
		sfh = mainSurfaceView.getHolder();
		bottonsfh = bottomSurfaceView.getHolder();
		
		sfh.setFormat(PixelFormat.TRANSPARENT);
		bottonsfh.setFormat(PixelFormat.TRANSPARENT);

		// 初始化nfc
		mNfc = new SIC431x(this);
		mNfc.requestTag();

		// 设置ui
		temperatureView = (TextView) this.findViewById(R.id.temperatureView);
		temperatureCountView3 = (TextView) findViewById(R.id.temperatureCountView3);
		temperatureCountView = (TextView) this.findViewById(R.id.temperatureCountView2);

		// 初始化绘图
		draw = new DrawTemperatureChar(sfh,bottonsfh);
		

		// 初始化usb
		MyApp.uartInterface_340 = new CH340AndroidDriver((UsbManager) getSystemService(Context.USB_SERVICE),
						this, MyApp.ACTION_USB_PERMISSION,
						mainHandlerObject.mainHandler);
		
		// 初始化 CH340Operation
		ch340Operation = new CH340Operation(mainHandlerObject.mainHandler, this);
		
		// Runs last, after the drawer, NFC and USB objects exist.
		normalStatic = new normalStaticConversition(this);
	}

	/**
	 * @param orientation
	 * @param colorValue
	 * @param v
	 * 设置layout layout所使用的背景颜色
	 */
	public static void setLayoutBackground(GradientDrawable.Orientation orientation,int[] colorValue, View v) {
		GradientDrawable gradientDrawable = new GradientDrawable(orientation,
				colorValue);
		v.setBackgroundDrawable(gradientDrawable);
	}

	private void openReadUsbDevice() {
		// A result of 2 means no USB device, as the log line says; reading is not started in that
		// case.
		if(ch340Operation.ResumeUsbList() == 2){
			System.out.println("usb do not have");
		}
		else{
			// READ_ENABLE_340 makes sure reading starts only once, until onDestroy or
			// onUserLeaveHint clears the flag.
			if (!MyApp.READ_ENABLE_340) {
				MyApp.READ_ENABLE_340 = true;
				ch340Operation.ReadCH340();
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		readNfcData(mainHandlerObject.mainHandler);
		openReadUsbDevice();
	}

	@Override
	public void onResume() {
		super.onResume();
		mainSurfaceView.setZOrderOnTop(true);
		// Gets the holder again and makes it transparent once more on each resume.
		sfh = mainSurfaceView.getHolder();
		sfh.setFormat(PixelFormat.TRANSPARENT);
	}

	// 窗口焦点改变时会被调用
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The surface has no height before layout, so it is read here instead of in onCreate.
		surfaceViewHeight = mainSurfaceView.getHeight();
		// firstReadNfc lets the launching intent be handled only once; onDestroy sets it back to
		// true.
		if (MyApp.firstReadNfc) {
			MyApp.firstReadNfc = false;

			// 得到用于处理NFC启动时方法
			Intent intent = getIntent();
			// 启动NFC的方法
			super.onNewIntent(intent);
			// 处理NFC
			readNfcData(mainHandlerObject.mainHandler);
			// Sends the NFC-attached action code to the main handler once the first read has been
			// started.
			mainHandlerObject.mainHandler.sendMessage(Message.obtain(null,MyApp.ACTION_NFCDEVICEATTACH));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears every read flag, so a new instance can start USB and NFC reading from scratch.
		MyApp.READ_ENABLE_340 = false;
		READ_ENABLE_NFC = false;
		if(MyApp.uartInterface_340.READ_ENABLE)
			MyApp.uartInterface_340.READ_ENABLE = false;
		MyApp.firstReadNfc = true;
		finish();
	}

	@Override
	protected void onUserLeaveHint() {
		// Closes the USB device when the user leaves, so openReadUsbDevice can reopen it on the
		// next intent.
		if(MyApp.READ_ENABLE_340){
			ch340Operation.closeDevice();
			MyApp.READ_ENABLE_340 = false;
		}
		if(READ_ENABLE_NFC){
			READ_ENABLE_NFC = false;
		}
		super.onUserLeaveHint();
	}

}
