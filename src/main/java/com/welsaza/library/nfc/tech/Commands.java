package com.welsaza.library.nfc.tech;

import com.welsaza.library.nfc.CommandsHandler;

/**
 * ISO 14443-3A and type 2 commands that TypeA sends.
 */
public enum Commands implements CommandsHandler {
	ANTICOLLISION(0x93, 0x20),
	ANTICOLLISION_LEVEL1(0x93, 0x20),
	ANTICOLLISION_LEVEL2(0x95, 0x20),
	SELECTED(0x93, 0x70),
	SELECTED_LEVEL1(0x93, 0x70),
	SELECTED_LEVEL2(0x95, 0x70),
	COMPATIBILITY_WRITE_EEPROM(0xA0),
	COMPATIBILITY_WRITE_EEPROM_ADDRESS(0xA0),
	COMPATIBILITY_WRITE_EEPROM_DATA(),
	WRITE_EEPROM(0xA2),
	READ_EEPROM(0x30);

	private final byte[] mHeader;

	Commands(int... header) {
		mHeader = new byte[header.length];
		for (int i = 0; i < header.length; i++)
			mHeader[i] = (byte) header[i];
	}

	public byte[] getBuffer(byte[] data) {
		int length = (data == null) ? 0 : data.length;

		switch (this) {
		case WRITE_EEPROM:
			// Block and four bytes.
			return (length == 5) ? join(mHeader, data) : null;
		case READ_EEPROM:
			// Block; the tag answers blocks block..block+3.
			return (length == 1) ? join(mHeader, data) : null;
		case COMPATIBILITY_WRITE_EEPROM:
			return (length == 5) ? join(mHeader, new byte[] { data[0] }) : null;
		case COMPATIBILITY_WRITE_EEPROM_ADDRESS:
			return (length >= 1) ? join(mHeader, new byte[] { data[0] }) : null;
		case COMPATIBILITY_WRITE_EEPROM_DATA:
			// 16 bytes, the last four of data first; the tag writes only those four.
			if (length < 4)
				return null;
			byte[] buffer = new byte[16];
			System.arraycopy(data, length - 4, buffer, 0, 4);
			return buffer;
		default:
			// Anticollision and select: the code followed by the data given, if any.
			return join(mHeader, data);
		}
	}

	private static byte[] join(byte[] header, byte[] data) {
		int length = (data == null) ? 0 : data.length;
		byte[] buffer = new byte[header.length + length];
		System.arraycopy(header, 0, buffer, 0, header.length);
		if (length > 0)
			System.arraycopy(data, 0, buffer, header.length, length);
		return buffer;
	}
}
