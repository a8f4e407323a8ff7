package com.welsaza.library.nfc.tech.chip.mcu;

/**
 * Argument bytes of the STM32 / STM8 bootloader erase commands (AN3155), checksum included.
 */
public class STM32Registers {

	// Erase Memory (0x43): 0xFF = global erase, then its complement.
	public static final byte[] EREASE_MEMORY_TOTAL_MASS = { (byte) 0xFF, 0x00 };

	// Extended Erase Memory (0x44): 0xFFFF = global mass erase, then the XOR checksum.
	public static final byte[] EXTENDED_EREASE_MEMORY_GLOBAL_MASS = { (byte) 0xFF, (byte) 0xFF, 0x00 };
}
