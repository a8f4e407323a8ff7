package com.welsaza.library.nfc;

/**
 * A command set (Commands, SICCommands) builds the frame TypeA sends.
 */
public interface CommandsHandler {

	// The frame for data, or null when the data does not fit the command.
	byte[] getBuffer(byte[] data);
}
