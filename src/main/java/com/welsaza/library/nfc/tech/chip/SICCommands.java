package com.welsaza.library.nfc.tech.chip;

import com.welsaza.library.nfc.CommandsHandler;

/**
 * SIC431x commands: [code, data...]; the chip answers [flag, data...].
 */
public enum SICCommands implements CommandsHandler {
	TXRU(0xB1, -1),					// bytes to the UART
	RXUR(0xB2, 0),					// drain the UART uplink
	TRXRU(0xB3, -1),				// send, wait the response time, drain
	CLEAR_FLAGS(0xB4, 1),			// mask
	READ_REGISTER_PAGE(0xB5, 1),	// address
	WRITE_REGISTER_PAGE(0xB6, 2);	// address, value

	private final byte mCode;
	// Data bytes the command takes; -1 for one or more.
	private final int mLength;

	SICCommands(int code, int length) {
		mCode = (byte) code;
		mLength = length;
	}

	public byte[] getBuffer(byte[] data) {
		int length = (data == null) ? 0 : data.length;

		if ((mLength < 0) ? (length == 0) : (length != mLength))
			return null;

		byte[] buffer = new byte[length + 1];
		buffer[0] = mCode;
		if (length > 0)
			System.arraycopy(data, 0, buffer, 1, length);
		return buffer;
	}
}
