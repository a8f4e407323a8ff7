package com.welsaza.library.nfc.tech.chip.mcu;

/**
 * Commands for the board's MCU. Application commands go as [code, data...]; the bootloader ones
 * follow the STM32 USART bootloader protocol (AN3155): code and its complement, then arguments.
 */
public enum STM32Commands {
	GET_FIRMWARE_VERSION(0x24, false),
	GET_APPLICATION_ID(0x25, false),
	GET_BOARD_ID(0x26, false),
	EINK(0x27, false),
	SET_BOOTLOADER_ON(0x28, false),
	SET_ATTRIBUTE(0x29, false),
	UART(0x2A, false),
	SPI(0x2B, false),
	I2C(0x2C, false),
	ADC(0x2D, false),
	ENTER_BOOTLOADER(0x7F, false),		// bootloader's autobaud byte, answered by ACK
	BOOTLOADER_GET(0x00, true),
	BOOTLOADER_READ_MEMORY(0x11, true),
	BOOTLOADER_GO(0x21, true),
	BOOTLOADER_WRITE_MEMORY(0x31, true),
	BOOTLOADER_ERASE_MEMORY(0x43, true),
	BOOTLOADER_EXTENDED_ERASE_MEMORY(0x44, true);

	private final byte mCode;
	private final boolean mBootloader;

	STM32Commands(int code, boolean bootloader) {
		mCode = (byte) code;
		mBootloader = bootloader;
	}

	public byte getCode() {
		return mCode;
	}

	public boolean isBootloader() {
		return mBootloader;
	}
}
