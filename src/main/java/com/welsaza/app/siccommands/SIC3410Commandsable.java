/*
 * An activity that owns the SIC431x reader and passes its resume, pause and new-intent events on
 * to it. The reader is created and told to wait for a tag in onCreate. It is kept in a static
 * field that the fragments read through getNFC. readNfcData starts a polling thread that reports
 * tag loss and selected replies to the caller's Handler.
 */
package com.welsaza.app.siccommands;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welsaza.library.nfc.tech.chip.SIC431x;
import com.welsaza.library.nfc.tech.mandatory.TypeA;

public class SIC3410Commandsable extends Activity {
	public static final int ACTION_NFCDEVICELEAVE = 1001;// 卡离开
	
	public static final int ACTION_NFCRECEIVEDATA = 1011;// NFC接收到卡的数据
	/**
	 * volatile so the polling thread sees a false written by another thread at its next loop
	 * check.
	 */
	public static volatile boolean READ_ENABLE_NFC = false;
	public static SIC431x mNfc;
	/**
	 * Reset to true in each onCreate and returned by getFlag.
	 */
	public static boolean mFlags = true;
	public static byte[] mReceive;

	public Thread thread = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFlags = true;
		mNfc = new SIC431x(this);
		// 等待配卡
		mNfc.requestTag();

	}

	public void onResume() {
		super.onResume();
		mNfc.onResume(this);
	}

	public void onPause() {
		super.onPause();
		mNfc.onPause(this);
	}

	public void onNewIntent(Intent intent) {
		mNfc.onNewIntent(this, intent);
	}

	public SIC431x getNFC() {
		return mNfc;
	}

	public boolean getFlag() {
		return mFlags;
	}

	/**
	 * Polls about once a second on a new thread. A lost tag or TypeA.leaveFlag sends
	 * ACTION_NFCDEVICELEAVE after 500 ms and ends the loop. Replies starting with 0x1A or 0x88 are
	 * forwarded with ACTION_NFCRECEIVEDATA. Setting READ_ENABLE_NFC false stops the loop after the
	 * current pass.
	 */
	public void readNfcData(final Handler mhandler) {
		
		new Thread(new Runnable() {
			public void run() {
				try {
					// Forces the flag on at the start. A second call while a poller is running
					// starts another thread that polls alongside it.
					if (!READ_ENABLE_NFC)
						READ_ENABLE_NFC = true;

					while (READ_ENABLE_NFC) {
						// Overwritten on every pass, and the same static array may already have
						// been handed to a Handler in an earlier message.
						mReceive = getNFC().receiveDataFromUART();// 收卡发送的数据

						if (!getNFC().isTagAlive()) {
							Thread.sleep(500);
							System.out.println("NFC 发送可Clear命令");
							mhandler.sendMessage(Message.obtain(null,
										ACTION_NFCDEVICELEAVE));
							READ_ENABLE_NFC = false;
							break;
						}
						// Bit 0 or bit 2 set, for example 0x01 or 0x05, clears the flags before
						// the leave check.
						if ((getNFC().getResponseFlags() & 0x01) == 1
								|| (getNFC().getResponseFlags() & 0x04) == 4) {
							getNFC().clearFlagsRegister();
						}

						if (TypeA.leaveFlag) {
							Thread.sleep(500);
							System.out.println("NFC 发送可Clear命令");
							// 卡已经离开
							mhandler.sendMessage(Message.obtain(null,
									ACTION_NFCDEVICELEAVE));
							READ_ENABLE_NFC = false;
							break;
						}

						System.out.println("----mReceiver[0] = "+mReceive[0]);
						System.out.println("----mReceiver[1] = "+mReceive[1]);
						// The message carries the mReceive array itself as obj, and the 1 s sleep
						// below sets the poll rate.
						if (mReceive[0] == 0x1A|| mReceive[0] == (byte) 0x88) {
							mhandler.sendMessage(Message.obtain(null,
									ACTION_NFCRECEIVEDATA, mReceive));
						}
						Thread.sleep(1000);

					}
				} catch (Exception e) {
					// Any exception, including one from reading mReceive[0] or [1], ends polling
					// with only a stack trace. READ_ENABLE_NFC stays true and no leave message is
					// sent.
					e.printStackTrace();
				}
			}
		}).start();

	}
	 
}
