package com.welsaza.library.nfc.tech.chip.mcu;

import android.app.Activity;

import com.welsaza.library.nfc.tech.chip.SIC431x;
import com.welsaza.library.nfc.tech.chip.SICCommands;
import com.welsaza.library.utils.Tools;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Talks to the board's STM32 / STM8 through the chip's UART: application frames and the USART
 * bootloader protocol.
 */
public class SIC431xForST extends SIC431x {

	private static final byte ACK = 0x79;
	private static final int CHUNK_SIZE = 64;

	public SIC431xForST(Activity activity) {
		super(activity);
	}

	// Sends [code, data...] (TxRU) without waiting for an answer.
	public void uartCommunicate(STM32Commands command, byte[]... data) {
		nfcCommunicate(SICCommands.TXRU, frame(new byte[] { command.getCode() }, data));
	}

	/**
	 * Sends the command by TRxRU and returns the reply [flag, bytes from the MCU...] (null when the
	 * tag did not answer). A bootloader command goes in its protocol's steps, each waiting the
	 * response time; an ACK missing stops it. The reply is the last step's.
	 */
	public byte[] uartCommunicateWithReceiver(STM32Commands command, byte[]... data) {
		if (!command.isBootloader())
			return transceive(frame(new byte[] { command.getCode() }, data));

		byte[] receive = transceive(new byte[] { command.getCode(), (byte) ~command.getCode() });

		switch (command) {
		case BOOTLOADER_ERASE_MEMORY:
		case BOOTLOADER_EXTENDED_ERASE_MEMORY:
			// data[0]: STM32Registers, checksum included.
			if (isBootloaderSuccess())
				receive = transceive(data[0]);
			break;
		case BOOTLOADER_WRITE_MEMORY:
			// data[0]: address (4 bytes), data[1]: the bytes to write.
			if (isBootloaderSuccess())
				receive = transceive(withChecksum(data[0]));
			if (isBootloaderSuccess())
				receive = transceive(withChecksum(frame(new byte[] { (byte) (data[1].length - 1) }, data[1])));
			break;
		case BOOTLOADER_READ_MEMORY:
			// data[0]: address (4 bytes), data[1][0]: number of bytes to read.
			if (isBootloaderSuccess())
				receive = transceive(withChecksum(data[0]));
			if (isBootloaderSuccess()) {
				byte n = (byte) (data[1][0] - 1);
				receive = collect(transceive(new byte[] { n, (byte) ~n }), (n & 0xFF) + 3);
			}
			break;
		case BOOTLOADER_GO:
			// data[0]: jump address (4 bytes).
			if (isBootloaderSuccess())
				receive = transceive(withChecksum(data[0]));
			break;
		default:
			break;
		}
		return receive;
	}

	// The MCU's last answer starts with the bootloader's ACK.
	public boolean isBootloaderSuccess() {
		return mUartReceive != null && mUartReceive.length > 1 && mUartReceive[1] == ACK;
	}

	// The text in ASCII to the LCD board.
	public void setLCDText(String text) throws IOException {
		nfcCommunicateWithException(SICCommands.TXRU, Tools.parseASCIIStringToByteArray(text));
	}

	// The file in 64-byte chunks, the last one shorter; empty when it cannot be read.
	public byte[][] divideFile(String path) {
		try {
			File file = new File(path);
			byte[] content = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(content);
			} finally {
				in.close();
			}

			byte[][] chunks = new byte[(content.length + CHUNK_SIZE - 1) / CHUNK_SIZE][];
			for (int i = 0; i < chunks.length; i++)
				chunks[i] = Arrays.copyOfRange(content, i * CHUNK_SIZE, Math.min(content.length, (i + 1) * CHUNK_SIZE));
			return chunks;
		} catch (IOException e) {
			return new byte[0][];
		}
	}

	// Sends chunk index (TxRU) and returns the next index.
	public int fileTansfer(byte[][] chunks, int index) throws IOException {
		nfcCommunicateWithException(SICCommands.TXRU, chunks[index]);
		return index + 1;
	}

	private byte[] transceive(byte[] frame) {
		mUartReceive = nfcCommunicate(SICCommands.TRXRU, frame);
		return mUartReceive;
	}

	// The ACK and the bytes read can outlast the response time: the uplink FIFO is read (RxUR) onto
	// the reply until it holds length bytes or the timeout has passed.
	private byte[] collect(byte[] reply, int length) {
		long end = System.currentTimeMillis() + getTimeout();
		while (reply != null && reply.length < length && System.currentTimeMillis() < end) {
			byte[] more = nfcCommunicate(SICCommands.RXUR, (byte[]) null);
			if (more == null)
				break;
			reply = frame(reply, Arrays.copyOfRange(more, 1, more.length));
		}
		mUartReceive = reply;
		return reply;
	}

	private static byte[] frame(byte[] head, byte[]... data) {
		int length = head.length;
		for (byte[] d : data)
			length += d.length;

		byte[] buffer = new byte[length];
		System.arraycopy(head, 0, buffer, 0, head.length);
		length = head.length;
		for (byte[] d : data) {
			System.arraycopy(d, 0, buffer, length, d.length);
			length += d.length;
		}
		return buffer;
	}

	// The bytes followed by their XOR.
	private static byte[] withChecksum(byte[] data) {
		byte xor = 0;
		for (byte b : data)
			xor ^= b;
		return frame(data, new byte[] { xor });
	}
}
