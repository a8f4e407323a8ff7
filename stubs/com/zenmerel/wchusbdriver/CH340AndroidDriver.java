package com.zenmerel.wchusbdriver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

/**
 * Stand-in for the vendor's CH340 USB-serial driver (com.zenmerel.wchusbdriver.CH340AndroidDriver),
 * which no package registry serves. Written from its callers (Main, MyApp, CH340Operation): only
 * the members they use, over android.hardware.usb and the CH340's plain vendor requests.
 */
public class CH340AndroidDriver {
	private static final int VENDOR_ID = 0x1A86, PRODUCT_ID = 0x7523;
	private static final int REQ_WRITE_REG = 0x9A, REQ_SERIAL_INIT = 0xA1, REQ_MODEM_OUT = 0xA4;
	private static final int READ_TIMEOUT = 100;

	/**
	 * True while the device is open for reading; clearing it makes ReadData return -1.
	 */
	public boolean READ_ENABLE = false;

	private UsbManager usbManager;
	private Context context;
	private String permissionAction;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint endpointIn;

	public CH340AndroidDriver(UsbManager manager, Context context, String permissionAction, Handler handler) {
		usbManager = manager;
		this.context = context;
		this.permissionAction = permissionAction;
	}

	/**
	 * Looks for a CH340 among the attached devices. Returns 0 when it is open, 1 when permission
	 * has been asked with a broadcast of the permission action, 2 when no CH340 is attached and -1
	 * when it could not be opened.
	 */
	public int ResumeUsbList(Handler handler) {
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (device.getVendorId() != VENDOR_ID || device.getProductId() != PRODUCT_ID)
				continue;
			if (!usbManager.hasPermission(device)) {
				usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(permissionAction), 0));
				return 1;
			}
			if (connection == null && !openDevice(device))
				return -1;
			return 0;
		}
		return 2;
	}

	private boolean openDevice(UsbDevice device) {
		UsbDeviceConnection c = usbManager.openDevice(device);
		UsbInterface intf = device.getInterface(0);
		if (c == null || !c.claimInterface(intf, true))
			return false;
		for (int i = 0; i < intf.getEndpointCount(); i++) {
			UsbEndpoint ep = intf.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_IN)
				endpointIn = ep;
		}
		connection = c;
		usbInterface = intf;
		READ_ENABLE = true;
		return true;
	}

	public boolean isConnected() {
		return connection != null;
	}

	private boolean controlOut(int request, int value, int index) {
		return connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
				request, value, index, null, 0, 1000) >= 0;
	}

	/**
	 * Resets the serial engine and raises DTR and RTS (the modem lines are active low).
	 */
	public boolean UartInit() {
		return controlOut(REQ_SERIAL_INIT, 0, 0) && controlOut(REQ_MODEM_OUT, ~0x60 & 0xFFFF, 0);
	}

	/**
	 * Baud rate into the prescaler/divisor registers (0x12/0x13, 48 MHz clock), and the line into
	 * the LCR registers (0x18/0x25). Data bits outside 5..8 give 8, parity
	 * is 0 none, 1 odd, 2 even, 3 mark, 4 space; the CH340 has no flow control here, so
	 * flowControl is left off.
	 */
	public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
		int ps = 3;
		while (ps > 0 && 48000000 / ((1 << (12 - 3 * ps)) * baudRate) > 256)
			ps--;
		int div = 48000000 / ((1 << (12 - 3 * ps)) * baudRate);
		int lcr = 0xC0 | (dataBit >= 5 && dataBit <= 8 ? dataBit - 5 : 3);
		if (stopBit == 2)
			lcr |= 0x04;
		if (parity >= 1 && parity <= 4)
			lcr |= new int[] { 0x08, 0x18, 0x28, 0x38 }[parity - 1];
		return controlOut(REQ_WRITE_REG, 0x1312, (256 - div) << 8 | ps)
				&& controlOut(REQ_WRITE_REG, 0x2518, lcr);
	}

	/**
	 * Reads up to length bytes from the bulk IN endpoint; returns the count read, -1 when nothing
	 * was read or the device is not open for reading.
	 */
	public int ReadData(byte[] data, int length) {
		if (!READ_ENABLE || connection == null)
			return -1;
		return connection.bulkTransfer(endpointIn, data, length, READ_TIMEOUT);
	}

	public void CloseDevice() {
		READ_ENABLE = false;
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
		}
	}
}
