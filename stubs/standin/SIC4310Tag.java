package standin;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in for a SIC4310 NFC tag chip in the phone's field, seen through the Android NFC tag service
 * (android.nfc.INfcTag): registers 0x00..0x0E, GPIO, the UART FIFOs to the board's MCU (a Board),
 * and a type 2 EEPROM holding NDEF. tag() / intent() are one touch; remove() takes the tag away.
 * The UART takes 1 ms a byte (about 9600 baud): a board's answer reaches the uplink FIFO once the
 * frame and the answer have crossed it. TRxRU (B3) waits for it, once the frame is out, at most the
 * response time of register 0x03 (2^n ms); an answer that comes later waits for RxUR (B2).
 */
public class SIC4310Tag extends INfcTag.Default {
	public static final byte[] UID = { 0x39, 0x43, 0x10, 0x01, 0x02, 0x03, 0x04 };
	private static final int BLOCKS = 52;
	private static final int[] RESET = { 0x00, 0x1F, 0x00, 0x04, 0x08, 0x01, 0x10, 0x08, 0x03, 0x07, 0x00, 0x00, 0x00, 0x11, 0x00 };
	private static final long BYTE_NANOS = 1000000;

	/** A board's answer on its way up the UART. */
	private static class Answer {
		final long sent, due;
		final byte[] bytes;

		Answer(long sent, byte[] bytes) {
			this.sent = sent;
			this.due = sent + bytes.length * BYTE_NANOS;
			this.bytes = bytes;
		}
	}

	private final Board board;
	private final int[] regs = new int[15];
	private final ByteArrayOutputStream uplink = new ByteArrayOutputStream();
	private final ArrayDeque<Answer> arriving = new ArrayDeque<Answer>();
	private final byte[] eeprom = new byte[BLOCKS * 4];
	private int gpioDriven, gpioLevel;
	private int handle;
	private boolean present;
	private int timeout = 500;
	private int compatBlock = -1;

	public SIC4310Tag(Board board) {
		this.board = board;
		board.chip = this;
		reset();
		System.arraycopy(UID, 0, eeprom, 0, 3);
		eeprom[3] = (byte) (0x88 ^ UID[0] ^ UID[1] ^ UID[2]);
		System.arraycopy(UID, 3, eeprom, 4, 4);
		eeprom[8] = (byte) (UID[3] ^ UID[4] ^ UID[5] ^ UID[6]);
		System.arraycopy(new byte[] { (byte) 0xE1, 0x10, 0x18, 0x00, 0x03, 0x00, (byte) 0xFE }, 0, eeprom, 12, 7);
	}

	/** A touch: a new android.nfc.Tag (NfcA, and Ndef when block 3 holds the capability container). */
	public synchronized Tag tag() {
		if (!present)
			reset();
		present = true;
		Bundle a = new Bundle();
		a.putShort("sak", (short) 0x00);
		a.putByteArray("atqa", new byte[] { 0x44, 0x00 });
		handle++;
		if (!isNdef(handle))
			return new Tag(UID, new int[] { TagTechnology.NFC_A }, new Bundle[] { a }, handle, handle, this);
		Bundle n = new Bundle();
		n.putParcelable(Ndef.EXTRA_NDEF_MSG, ndefMessage());
		n.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, (eeprom[14] & 0xFF) * 8 - 2);
		n.putInt(Ndef.EXTRA_NDEF_CARDSTATE, ndefIsWritable(handle) ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
		n.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		return new Tag(UID, new int[] { TagTechnology.NFC_A, TagTechnology.NDEF }, new Bundle[] { a, n }, handle, handle, this);
	}

	/** A touch as the foreground dispatch hands it to onNewIntent. */
	public Intent intent() {
		Tag tag = tag();
		Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
		intent.putExtra(NfcAdapter.EXTRA_ID, tag.getId());
		NdefMessage message = ndefMessage();
		if (message != null)
			intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
		return intent;
	}

	/** The tag leaves the field: it loses power, later calls fail as tag lost. */
	public synchronized void remove() {
		present = false;
	}

	public synchronized int register(int addr) {
		arrive(System.nanoTime());
		return read(addr);
	}

	private int read(int addr) {
		switch (addr) {
		case 0x00:
			return (regs[0] & 0x05) | 0x18 | (uplink.size() == 0 ? 0x02 : 0);
		case 0x01:
			// UART_RDY follows the oscillator (OSC_EN, bit 0 of 0x0D).
			return (regs[1] & ~0x08) | ((regs[0x0D] & 0x01) << 3);
		case 0x0B:
			// Outputs read back their level; an input reads what drives it, else its pull-up.
			return ((regs[8] & regs[0x0A]) | (~regs[8] & ((gpioDriven & gpioLevel) | (~gpioDriven & regs[0x0C])))) & 0xFF;
		}
		return regs[addr];
	}

	/** Sets a register as the chip would hold it (0x0B drives every input pin to value). */
	public synchronized void setRegister(int addr, int value) {
		if (addr == 0x0B) {
			gpioDriven = 0xFF;
			gpioLevel = value;
		} else
			regs[addr] = value & 0xFF;
	}

	/** Drives the GPIO input pins of mask high or low from outside (buttons, the board's MCU). */
	public synchronized void setGPIOIn(int mask, boolean high) {
		gpioDriven |= mask;
		gpioLevel = high ? gpioLevel | mask : gpioLevel & ~mask;
	}

	/** The EEPROM itself, 4 bytes a block: 0-2 UID and lock, 3 capability container, 4.. NDEF TLVs. */
	public byte[] eeprom() {
		return eeprom;
	}

	/** The NDEF message in the EEPROM's TLVs, null when none or empty. */
	public synchronized NdefMessage ndefMessage() {
		int i = 16;
		while (i < eeprom.length - 1 && eeprom[i] != 0x03 && eeprom[i] != (byte) 0xFE)
			i += (eeprom[i] == 0x00) ? 1 : 2 + (eeprom[i + 1] & 0xFF);
		if (i >= eeprom.length - 1 || eeprom[i] != 0x03 || eeprom[i + 1] == 0)
			return null;
		int length = eeprom[i + 1] & 0xFF, start = i + 2;
		if (length == 0xFF) {
			length = ((eeprom[i + 2] & 0xFF) << 8) | (eeprom[i + 3] & 0xFF);
			start = i + 4;
		}
		try {
			return new NdefMessage(Arrays.copyOfRange(eeprom, start, Math.min(eeprom.length, start + length)));
		} catch (FormatException e) {
			return null;
		}
	}

	private void reset() {
		for (int i = 0; i < regs.length; i++)
			regs[i] = RESET[i];
		uplink.reset();
		arriving.clear();
		compatBlock = -1;
	}

	private byte[] flag(byte... data) {
		byte[] reply = new byte[data.length + 1];
		reply[0] = (byte) read(0);
		System.arraycopy(data, 0, reply, 1, data.length);
		return reply;
	}

	/** The frame goes down the UART and the board's answer follows it up; null with the UART off. */
	private Answer uart(byte[] frame) {
		if ((regs[0x0D] & 0x01) == 0)
			return null;
		Answer answer = new Answer(System.nanoTime() + frame.length * BYTE_NANOS, board.receive(frame));
		if (answer.bytes.length > 0)
			arriving.add(answer);
		return answer;
	}

	/** The answers in by time, in their order, go into the uplink FIFO. */
	private void arrive(long time) {
		while (!arriving.isEmpty() && arriving.peek().due - time <= 0) {
			byte[] bytes = arriving.poll().bytes;
			uplink.write(bytes, 0, bytes.length);
		}
	}

	/** TRxRU: the frame, then at most the response time for its answer; the uplink FIFO as it is then. */
	private byte[] transceiveUART(byte[] frame) {
		Answer answer = uart(frame);
		if (answer == null)
			return drain();
		long end = answer.sent + (1L << Math.min(regs[3] & 0x0F, 12)) * BYTE_NANOS;
		if (answer.bytes.length > 0 && answer.due - end < 0)
			end = answer.due;
		try {
			// The tag is busy meanwhile, as on the air: no other command comes in between.
			for (long left; (left = end - System.nanoTime()) > 0;)
				Thread.sleep(left / 1000000, (int) (left % 1000000));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		long now = System.nanoTime();
		arrive(now - end < 0 ? now : end);
		return drain();
	}

	private byte[] drain() {
		byte[] data = uplink.toByteArray();
		uplink.reset();
		return flag(data);
	}

	private byte[] command(byte[] data) {
		if (compatBlock >= 0) {
			System.arraycopy(data, 0, eeprom, compatBlock * 4, 4);
			compatBlock = -1;
			return new byte[] { 0x0A };
		}
		byte[] args = Arrays.copyOfRange(data, 1, data.length);
		int a = (args.length > 0) ? args[0] & 0xFF : 0;
		switch (data[0] & 0xFF) {
		case 0xB0:
			return flag();
		case 0xB1:
			uart(args);
			return flag();
		case 0xB2:
			byte[] read = board.onRead();
			uplink.write(read, 0, read.length);
			return drain();
		case 0xB3:
			return transceiveUART(args);
		case 0xB4:
			regs[0] &= ~(a & 0x05);
			return flag();
		case 0xB5:
			return flag((byte) (a < regs.length ? read(a) : 0));
		case 0xB6:
			if (a < regs.length && a != 0x00 && a != 0x01 && a != 0x0B)
				regs[a] = args[1] & 0xFF;
			if (a == 0x08 || a == 0x0A)
				board.onGPIOOut(regs[8], regs[0x0A]);
			return flag();
		case 0x30:
			byte[] blocks = new byte[16];
			for (int i = 0; i < 16; i++)
				blocks[i] = eeprom[(a * 4 + i) % eeprom.length];
			return blocks;
		case 0xA2:
			if (a < 2 || a >= BLOCKS)
				return new byte[] { 0x00 };
			System.arraycopy(args, 1, eeprom, a * 4, 4);
			return new byte[] { 0x0A };
		case 0xA0:
			if (a < 2 || a >= BLOCKS)
				return new byte[] { 0x00 };
			compatBlock = a;
			return new byte[] { 0x0A };
		case 0x93:
			if (a == 0x20)
				return new byte[] { (byte) 0x88, UID[0], UID[1], UID[2], eeprom[3] };
			return new byte[] { 0x04 };
		case 0x95:
			if (a == 0x20)
				return new byte[] { UID[3], UID[4], UID[5], UID[6], eeprom[8] };
			return new byte[] { 0x00 };
		}
		return null;
	}

	/* android.nfc.INfcTag: what NfcA and Ndef call --------------------------- */

	@Override
	public synchronized TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
		if (!isPresent(nativeHandle))
			return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
		arrive(System.nanoTime());
		byte[] reply = (data.length == 0) ? null : command(data);
		return new TransceiveResult(reply == null ? TransceiveResult.RESULT_FAILURE : TransceiveResult.RESULT_SUCCESS, reply);
	}

	@Override
	public synchronized boolean isPresent(int nativeHandle) {
		return present && nativeHandle == handle;
	}

	@Override
	public int connect(int nativeHandle, int technology) {
		return isPresent(nativeHandle) ? 0 : -1;
	}

	@Override
	public int reconnect(int nativeHandle) {
		return isPresent(nativeHandle) ? 0 : -1;
	}

	@Override
	public synchronized boolean isNdef(int nativeHandle) {
		return eeprom[12] == (byte) 0xE1;
	}

	@Override
	public synchronized boolean ndefIsWritable(int nativeHandle) {
		return eeprom[15] == 0x00;
	}

	@Override
	public NdefMessage ndefRead(int nativeHandle) {
		return isPresent(nativeHandle) ? ndefMessage() : null;
	}

	/** Writes the message as the TLV 03 len message FE from block 4. */
	@Override
	public synchronized int ndefWrite(int nativeHandle, NdefMessage message) {
		byte[] m = message.toByteArray();
		int size = Math.min((eeprom[14] & 0xFF) * 8, eeprom.length - 16);
		ByteArrayOutputStream tlv = new ByteArrayOutputStream();
		tlv.write(0x03);
		if (m.length < 0xFF)
			tlv.write(m.length);
		else {
			tlv.write(0xFF);
			tlv.write(m.length >> 8);
			tlv.write(m.length);
		}
		tlv.write(m, 0, m.length);
		if (!isPresent(nativeHandle) || tlv.size() > size)
			return -1;
		if (tlv.size() < size)
			tlv.write(0xFE);
		System.arraycopy(tlv.toByteArray(), 0, eeprom, 16, tlv.size());
		return 0;
	}

	@Override
	public int setTimeout(int technology, int timeout) {
		this.timeout = timeout;
		return 0;
	}

	@Override
	public int getTimeout(int technology) {
		return timeout;
	}

	@Override
	public int getMaxTransceiveLength(int technology) {
		return 1024;
	}

	@Override
	public int[] getTechList(int nativeHandle) {
		return isNdef(nativeHandle) ? new int[] { TagTechnology.NFC_A, TagTechnology.NDEF } : new int[] { TagTechnology.NFC_A };
	}

	@Override
	public boolean isTagUpToDate(long cookie) {
		return true;
	}
}
