/*
 * Polls an NFC tag chip over its UART bridge on a background thread and posts readings and tag
 * loss to mainHandlerObject's handler. MyApp.nfcReceiveFlag is both the run guard and the stop
 * switch. readNFCData starts a loop only while the flag is false, and the loop ends once tag loss,
 * an exception or other code clears it. The write methods pulse GPIO 8 before each command and
 * keep the reply in mReceive.
 */
package com.lannenex.receiver;

import android.os.Message;

import com.gallatec.iwencin.MyApp;
import com.gallatec.iwencin.mainHandlerObject;
import com.welsaza.library.nfc.tech.chip.SICCommands;
import com.welsaza.library.nfc.tech.chip.mcu.SIC431xForST;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.Tools;

public class nfcReceiverClass {
	private SIC431xForST mNfc;
	private byte[] mReceive;
	private String mData = "";
	private static int readCount = 0;

	public nfcReceiverClass(SIC431xForST mNfc) {
		this.mNfc = mNfc;
	}

	public void writeRegister() {
		readNFCData();
	}

	public void readNFCData() {
		// Prevents a second poller from starting while one is already running.
		if (!MyApp.nfcReceiveFlag) {
			new Thread(new Runnable() {
				public void run() {
					try {
						MyApp.nfcReceiveFlag = true;
						while (MyApp.nfcReceiveFlag) {
							mNfc.clearFlagsRegister();
							String command = "70";

							mNfc.sendDataViaUART(command.getBytes());
							mReceive = mNfc.receiveDataFromUART();
							if (!mNfc.isTagAlive()) {
								mainHandlerObject.mainHandler.sendMessage(Message.obtain(null, MyApp.ACTION_NFCDEVICELEAVE));
								// The flag is cleared here, as in the catch below, so that a later
								// readNFCData call can start a new poller.
								MyApp.nfcReceiveFlag = false;
								break;
							}
							// Only frames starting with 0x1A or 0x88 and carrying a reading reach
							// the handler as code 1011. Flags are cleared only after a 0x88 frame.
							if (mReceive.length > 1 && ((mReceive[0] == 0x1A) || (mReceive[0] == (byte) 0x88))) {
								mainHandlerObject.mainHandler.sendMessage(Message.obtain(null, MyApp.ACTION_NFCRECEIVEDATA, mReceive));
								if(mReceive[0]!=0x1A){
									mNfc.cleanFlags();
									mNfc.clearFlagsRegister();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						MyApp.nfcReceiveFlag = false;
					}
				}
			}).start();
		}
	}

	public void writeDataToSerial(String data) {
		mNfc.setPinGPIOOutputDirection(8);
		mNfc.setPinGPIOLogicHigh(8);
		mNfc.setPinGPIOLogicLow(8);
		mNfc.setPinGPIOInputDirection(8);
		mReceive = mNfc.nfcCommunicate(SICCommands.TXRU, getParseText(data));
	}

	public void writeDataToSerial1(String data) {
		mNfc.setPinGPIOOutputDirection(8);
		mNfc.setPinGPIOLogicHigh(8);
		mNfc.setPinGPIOLogicLow(8);
		mNfc.setPinGPIOInputDirection(8);
		mReceive = mNfc.nfcCommunicate(SICCommands.CLEAR_FLAGS, getParseText(data));
	}

	protected static byte[] getParseText(String data) {
		return Tools.parseStringToByteArray(data, 10);
	}

	/**
	 * Left-pads one-character values to two characters and stores addr+data in mData, so "5" and
	 * "A" give "050A". A null value or a failing check returns false and leaves mData unchanged.
	 */
	public boolean checkParameter(String addr, String data) {
		// Error check for each parameter
		try {
			Preconditions.checkNotZeroSize(addr.length());
			if (addr.length() == 1)
				addr = '0' + addr;
			Preconditions.checkNotZeroSize(data.length());
			if (data.length() == 1)
				data = '0' + data;
			mData = addr + data;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
