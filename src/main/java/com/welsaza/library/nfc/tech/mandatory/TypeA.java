/*
 * Drives an NFC-A tag through the inherited mNfcA handle: onNewIntent accepts tags that report
 * NFC-A, nfcCommunicate builds a frame from a CommandsHandler, nfcTransceive sends it, and
 * checkDataReceive turns the reply or failure into the one-byte mResponseFlags status. Two static
 * semaphores, shared by every instance, serialize the work: nfcCommunicate holds the long-term
 * permit and nfcTransceive takes the short one inside it. isTagAlive and isSendCompleted read the
 * flags left by the last exchange, so cleanFlags or onNewIntent must reset them before a new tag
 * is trusted.
 */
package com.welsaza.library.nfc.tech.mandatory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.TagLostException;

import com.welsaza.library.nfc.CommandsHandler;
import com.welsaza.library.nfc.Nfc;
import com.welsaza.library.nfc.tech.Commands;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.SICLog;
import com.welsaza.library.utils.Tools;

import java.io.IOException;
import java.util.concurrent.Semaphore;

public class TypeA extends Nfc {
	
	/**
	 * Held for one connect-transceive-close cycle; being static, transfers from every instance
	 * wait on it.
	 */
	private static final Semaphore mCriticalState = new Semaphore(1);
	/**
	 * Held across a whole nfcCommunicate call, including frame building and the reply check.
	 */
	private static final Semaphore mCriticalLongTermState = new Semaphore(1);
	/**
	 * Set by EEPROM commands so checkDataReceive records 0x7F instead of the first reply byte, and
	 * cleared there after one use.
	 */
	protected static   boolean mE2Response = false;
	
	/**
	 * Status of the last exchange: the first byte of a reply, or one of 0x7B to 0x7F as listed in
	 * getFlagString; 0x7C means nothing recorded yet.
	 */
	protected byte mResponseFlags = (byte) 0x7C;
	
	/**
	 * Set when checkDataReceive gets a null reply while the flag is not 0x7B; reset at the start
	 * of the single-data nfcCommunicate.
	 */
	public static boolean leaveFlag = false;
	
	/**
	 * Milliseconds passed to mNfcA.setTimeout, applied only when connect opens a new connection.
	 */
	private int mTimeout = 500;
	private boolean mMultiTransceive = false;
	
	public TypeA(Activity activity) {
		super(activity);
	}
	
	public TypeA(Context context) {
		super(context);
	}
	
	// 處理 NFC event.
	public boolean onNewIntent(Activity activity, Intent intent) {
		// Reset before the tag is handled so a 0x7D or 0x7E left by the previous tag does not make
		// isTagAlive report the new one as lost.
		mResponseFlags = (byte)0x7C;
		super.onNewIntent(activity, intent);
			
				// 確認是否為 TYPE A.
		if (((mRFTechnology & TAG_NFC_A) == TAG_NFC_A)) {
			return true;
		} 
		
		return false;
	}

	public boolean isTagAlive() {
		boolean status;
		try {
			
			System.out.println("-----isTagAlive for ");
			// The connection state is only printed; the result depends on the flags below and on
			// whether this call throws, as it does when mNfcA is null.
			status = mNfcA.isConnected();
			System.out.println("-----isTagAlive;" +status);
			if ((mResponseFlags == (byte)0x7D) || (mResponseFlags == (byte)0x7E)) {
				return false;
			}
				
		} catch (Exception e) {
			
			return false;
		}
		
		return true;
	}
	
	// 假裝傳送.
	public void requestTag() {
		Thread requestThread = new Thread (new Runnable() {
			@Override
			public void run() {
				// Runs on its own thread so the caller is not blocked by the wait or the
				// transceive. The 100 ms timeout applies only if this call opens the connection.
				setTimeout(100);
				nfcTransceive(new byte[] {(byte)0xB0} );
			}
		});
		requestThread.start();
	}

	
	
	// 傳送數次指令, return 值也有數個, 各別代表傳送指令後的回應值.
	public byte[][] nfcTransceive(byte[]... multi_data) {
		// Waits for a static permit shared by every instance. The permit is always released below
		// because all exceptions are caught before it.
		mCriticalState.acquireUninterruptibly();
		int index = 0;
		// Sized to the input count; after a failure the remaining slots stay null, so callers get
		// null replies instead of an exception.
		byte[][] receive_data = new byte[multi_data.length][];
		try {
			// All frames share one connection; if any transceive throws, close is skipped and the
			// link is left as it is.
			connect();  
			
			for (byte[] data: multi_data) {
				receive_data[index++] = mNfcA.transceive(data);
			}
			
			close();

		} catch (Exception e) {
			// connect and close rethrow exceptions with no message, so their failures become 0x7D;
			// a transceive error whose message contains "Transceive failed" becomes 0x7E.
			if (e.getMessage() != null) {
				SICLog.e("TypeA$nfcTransceive", e.getMessage());
				if (e.getMessage().contains("Transceive failed")) {
					mResponseFlags = (byte)0x7E;
				} else {
					mResponseFlags = (byte)0x7D;
				}
			} else {
				mResponseFlags = (byte)0x7D;	
			}
		}
		
		mCriticalState.release();
		
		return receive_data;
	}

	// 傳送單一指令, multi transceive 模式下不關閉連線.
	public byte[] nfcTransceive(byte[] send_data) {
		mCriticalState.acquireUninterruptibly();
		byte[] receive_data = null;
		try {
			connect();
			
			receive_data = mNfcA.transceive(send_data);
			
			// With multi-transceive on, the link stays open for the next call and the caller must
			// call close itself.
			if (!isMultiTransceive()) {
				close();
			}

		} catch (Exception e) {
			if (e.getMessage() != null) {
				
				SICLog.e("TypeA$nfcTransceive", e.getMessage());
				if (e.getMessage().contains("Transceive failed")) {
					mResponseFlags = (byte)0x7E;
				} else {
					mResponseFlags = (byte) 0x7D;
					
				}
				
			} else {
				mResponseFlags = (byte) 0x7D;
			}
			
		}
		
		mCriticalState.release();
		return receive_data;
	}
	
	public void connect() throws IOException, NullPointerException {
		try {
			// The timeout is applied only to a fresh connection, so a later setTimeout takes
			// effect after close.
			if (!mNfcA.isConnected()) {
				mNfcA.connect();
				mNfcA.setTimeout(mTimeout);
			}
		} catch (IOException e) {
			throw new IOException();
		} catch (NullPointerException e) {
			throw new NullPointerException();
		}
	}
	
	public void close() throws IOException, NullPointerException {
		try {
			if (mNfcA.isConnected()) mNfcA.close();
		} catch (IOException e) {
			throw new IOException();
		} catch (NullPointerException e) {
			throw new NullPointerException();
		}
	}
	
	
	// 讀取 data: 位址時掉這支.
	public byte[] nfcCommunicate(CommandsHandler command, byte[] data) {
		byte[] receive = null;
		// Acquired before the checks, so each early return below has to release it.
		mCriticalLongTermState.acquireUninterruptibly();
		leaveFlag = false;
		
		byte[] buffer = command.getBuffer(data);
		
		// A 0x7D or 0x7E flag from an earlier exchange blocks sending until cleanFlags or
		// onNewIntent resets it.
		if (!isTagAlive()) {
			SICLog.e("TypeA$nfcCommunicate", "Block data transmission");
			mCriticalLongTermState.release();
			return receive;
		}
		
		if (buffer == null) {
			SICLog.i("TypeA$nfcCommunicate", "Please check data input.");
			mCriticalLongTermState.release();
			return receive;
		}
		
		// Cleared only after the alive check, so that check still sees the previous exchange's
		// outcome.
		cleanFlags();
		mE2Response = false;
		
		SICLog.i("TypeA$nfcCommunicate", "Buffer (" + buffer.length + ") : " + Tools.parseByteArrayToHexString(buffer));
		
		try {
			
			// Two-level commands ignore buffer and send the level 1 then level 2 frames on one
			// connection, keeping only the level 2 reply at index 1.
			if (command.equals(Commands.ANTICOLLISION)) {
				byte[] buffer_lv1 = Commands.ANTICOLLISION_LEVEL1.getBuffer(null);
				byte[] buffer_lv2 = Commands.ANTICOLLISION_LEVEL2.getBuffer(null);
				receive = nfcTransceive(buffer_lv1, buffer_lv2)[1];
			} else if (command.equals(Commands.SELECTED)) {
				byte[] buffer_lv1 = Commands.SELECTED_LEVEL1.getBuffer(null);
				byte[] buffer_lv2 = Commands.SELECTED_LEVEL2.getBuffer(null);
				receive = nfcTransceive(buffer_lv1, buffer_lv2)[1];
			} else if (command.equals(Commands.COMPATIBILITY_WRITE_EEPROM)) {
				mE2Response = true;
				// The same data feeds both frames; the address frame goes first, then the data
				// frame.
				byte[] buffer_address = Commands.COMPATIBILITY_WRITE_EEPROM_ADDRESS.getBuffer(data);
				byte[] buffer_data = Commands.COMPATIBILITY_WRITE_EEPROM_DATA.getBuffer(data);
				receive = nfcTransceive(buffer_address, buffer_data)[1];
			} else if (command.equals(Commands.WRITE_EEPROM)) {
				mE2Response = true;
				receive = nfcTransceive(buffer);
			} else if (command.equals(Commands.READ_EEPROM)) {
				mE2Response = true;
				receive = nfcTransceive(buffer); 
			} else {
				receive = nfcTransceive(buffer);
			}
			
			// A null reply is handled inside checkDataReceive, so the flag already set by
			// nfcTransceive stays unless it is still 0x7C.
			checkDataReceive(receive);
			
		} catch (Exception e) {
			mResponseFlags = (byte) 0x7D; 
			SICLog.e("TypeA$nfcCommunicate", "NFC communicate exception.");
		}
		
		mCriticalLongTermState.release();
		return receive;
	}
	
	// 讀取 data: 位址時掉這支.
	public byte[][] nfcCommunicate(CommandsHandler command, byte[]... multi_data) {
		// Unlike the single-data form, the alive and empty checks run before the permit is taken,
		// and leaveFlag is not reset.
		byte[][] receive = null;
		byte[][] buffer = new byte[multi_data.length][];
		int index = 0;
		
		if (!isTagAlive()) {
			SICLog.e("TypeA$nfcCommunicate", "Block data transmission");
			return receive;
		}
		
		if (buffer.length == 0) {
			SICLog.i("TypeA$nfcCommunicate", "Please check data input.");
			return receive;
		}
		
		mCriticalLongTermState.acquireUninterruptibly();
		
		
		for (byte[] data: multi_data) {
			buffer[index] = command.getBuffer(data);
			SICLog.i("TypeA$nfcCommunicate", "Buffer (" + buffer.length + ") : " + Tools.parseByteArrayToHexString(buffer[index]));
			index++;
		}
		
		cleanFlags();
		mE2Response = false;
		
		try {
			
			if (command.equals(Commands.ANTICOLLISION)) {
				byte[] buffer_lv1 = Commands.ANTICOLLISION_LEVEL1.getBuffer(null);
				byte[] buffer_lv2 = Commands.ANTICOLLISION_LEVEL2.getBuffer(null);
				receive = nfcTransceive(buffer_lv1, buffer_lv2);
			} else if (command.equals(Commands.SELECTED)) {
				byte[] buffer_lv1 = Commands.SELECTED_LEVEL1.getBuffer(null);
				byte[] buffer_lv2 = Commands.SELECTED_LEVEL2.getBuffer(null);
				receive = nfcTransceive(buffer_lv1, buffer_lv2);
			} else if (command.equals(Commands.COMPATIBILITY_WRITE_EEPROM)) {
				mE2Response = true;
				// Needs at least two inputs: the first builds the address frame, the second the
				// data frame.
				byte[] buffer_address = Commands.COMPATIBILITY_WRITE_EEPROM_ADDRESS.getBuffer(multi_data[0]);
				byte[] buffer_data = Commands.COMPATIBILITY_WRITE_EEPROM_DATA.getBuffer(multi_data[1]);
				receive = nfcTransceive(buffer_address, buffer_data);
			} else if (command.equals(Commands.WRITE_EEPROM)) {
				mE2Response = true;
				receive = nfcTransceive(buffer);
			} else if (command.equals(Commands.READ_EEPROM)) {
				mE2Response = true;
				receive = nfcTransceive(buffer); 
			} else {
				receive = nfcTransceive(buffer);
			}
			
			// Replies are checked in order, so the final flag reflects the last one; example:
			// EEPROM replies {0x0A} and {0x0F} give 0x7F, because mE2Response is consumed, then
			// 0x0F.
			checkDataMultiReceive(receive);
			
		} catch (Exception e) {
			mResponseFlags = (byte) 0x7D; 
			SICLog.e("TypeA$nfcCommunicate", "NFC communicate exception.");
		}
		
		mCriticalLongTermState.release();
		return receive;
	}
	
	// 讀取 data: 數個 bytes 位址時掉這支.
	public byte[] nfcCommunicateWithException(CommandsHandler command, byte[] data) throws TagLostException {
		// Throws when the exchange ended with NAK 0x0F or with a lost or failed flag, so callers
		// need not read getResponseFlags.
		byte[] receive = nfcCommunicate(command, data);
		
		if (!isSendCompleted()) {
			throw new TagLostException();
		}
		
		return receive;
	}

	// 讀取 data: 數個 bytes 位址時掉這支.
	public byte[][] nfcCommunicateWithException(CommandsHandler command, byte[]... multi_data) throws TagLostException {
		byte[][] receive = nfcCommunicate(command, multi_data);
		
		if (!isSendCompleted()) {
			throw new TagLostException();
		}
		
		return receive;
	}

	// true : 還有 critical code 正在 active, false : 都 active完了, 可以下指令.
	protected boolean checkCriticalState() {
		return (mCriticalState.availablePermits() == 0) | (mCriticalLongTermState.availablePermits() == 0);
	}
	

	protected void checkDataReceive(byte[] buffer) {
		try {
			Preconditions.checkNotNull(buffer);
			
			// Example: a WRITE_EEPROM reply {0x0A} records 0x7F, while a plain reply {0x0A, 0x12}
			// records 0x0A (ACK).
			if (mE2Response) {
				mResponseFlags = 0x7F;
				mE2Response = false;
			} else if (buffer.length != 0) {
				mResponseFlags = buffer[0];
				SICLog.i("TypeA$nfcCommunicate", "Receive (" + buffer.length + ") : " + Tools.parseByteArrayToHexString(buffer));
			} else {
				mResponseFlags = (byte) 0x7D;
			}
		} catch (NullPointerException e) {
			
			// 旗標 0x7B 代表 Broadcom (Rev. A) 晶片, 需改用 Rev. C.
			if (mResponseFlags == 0x7B) {
				SICLog.e("TypeA$checkDataReceive", "Please change 4310chip to Rev C.");
			} else {
				
				SICLog.e("TypeA$checkDataReceive", "Data receive is null pointer exception.");

				leaveFlag = true;
			}
			
		}
		
		// A reply starting with 0x7C can't be told apart from the empty flag, so it is recorded as
		// 0x7E, as is a null reply that left the flag at 0x7C.
		if (mResponseFlags == 0x7C) mResponseFlags = 0x7E;
	}
	
	private void checkDataMultiReceive(byte[]... buffer) {
		for (byte[] b: buffer) {
			checkDataReceive(b);
		}
	}
	
	public void cleanFlags() {
		mResponseFlags = (byte)0x7C;
	}
	
	public boolean isSendCompleted() {
		// False on NAK 0x0F or whenever isTagAlive fails; 0x0F fits in a byte, so the comparison
		// is exact.
		return (mResponseFlags != 0xF) && isTagAlive();
	}
	
	public void setTimeout(int time) {
		mTimeout = time;
	}
	
	public byte[] getAtqa() {
		return mNfcA.getAtqa();
	}
	
	public int getMaxTransceiveLength() {
		return mNfcA.getMaxTransceiveLength();
	}
	
	public short getSak() {
		
		return mNfcA.getSak();
	}
	
	public int getTimeout() {
		return mTimeout;
	}
	
	
	// 開啟時傳送後不關閉連線, 需要配合 close() 使用.
	public boolean isMultiTransceive() {
		return mMultiTransceive;
	}
	
	public void setMultiTransceive(boolean multiTransceive) {
		mMultiTransceive = multiTransceive;
	}

	public byte getResponseFlags() {
		return mResponseFlags;
	}
	
	public static String getShortFlag(int flag) {
		// The byte casts keep these positive values unchanged; 0x7F has no short name and gets " -
		// ".
		switch (flag) {
			case (byte)0x0A:
				return "NFC ACK";
			case (byte)0xF:
				return "NFC NAK";
			case (byte)0x7B:
				return "Broadcom (Rev. A)";
			case (byte)0x7C:
				return "CLEAN";
			case (byte)0x7D:
				return "Tag lost";
			case (byte)0x7E:
				return "Exception";
		}

		return " - ";
	}

	public static String getFlagString(int flag) {
		switch (flag) {
			case (byte)0x0A:
				return "Positive acknowledge indicate operation is successful. (ACK)";
			case (byte)0xF:
				return "Negative acknowledge indicate accessing address is out of range or accessed block is locked.  (NAK)";
			case (byte)0x7B:
				return "This smart phone use broadcom chip. (Programmable)";
			case (byte)0x7C:
				return "Empty flag. (Programmable)";
			case (byte)0x7D:
				return "Tag was lost flag. (Programmable)";
			case (byte)0x7E:
				return "The transceiver has some problem. (Programmable)";
			case (byte)0x7F:
				return "4 bit response was ACK or NAK flag. (Programmable)";
		}

		return "Unknown Flag";
	}

}
