package standin;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a board whose STM32 (or STM8L) has the ST USART bootloader in ROM (AN3155 / AN2659)
 * and a flash memory, erased 0xFF. The application answers the ids and SET_BOOTLOADER_ON (0x28),
 * which jumps to the bootloader; an STM32 also starts it from a reset (pin 0x80 released from low)
 * while BOOT0 (pin 0x20) is driven high, as Bootloader does. The bootloader answers 0x7F with ACK
 * and runs GET, ERASE or EXTENDED ERASE (global), WRITE, READ and GO a frame a step, checking the
 * complements and XOR checksums; GO starts the application again.
 */
public class BootloaderBoard extends Board {
	private static final byte ACK = 0x79, NACK = 0x1F;

	/** The bootloader version GET reports; above 0x20 it erases with EXTENDED ERASE (0x44), else ERASE (0x43). */
	public int version;
	private final boolean stm8l;
	private final Map<Integer, Byte> memory = new HashMap<Integer, Byte>();
	private boolean boot, resetLow;
	private int command = -1, step, address, jump = -1;

	/** An STM32 (board id 0x10, version 0x31) or an STM8L (board id 0x14, version 0x13). */
	public BootloaderBoard(boolean stm8l) {
		this.stm8l = stm8l;
		version = stm8l ? 0x13 : 0x31;
		boardId = stm8l ? 0x14 : 0x10;
	}

	/** The flash from address: what was written, 0xFF where erased. */
	public synchronized byte[] flash(int address, int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			Byte b = memory.get(address + i);
			data[i] = b == null ? (byte) 0xFF : b;
		}
		return data;
	}

	/** The address of the last GO, -1 before any. */
	public int jumpAddress() {
		return jump;
	}

	@Override
	public synchronized void onGPIOOut(int direction, int out) {
		boolean low = (direction & ~out & 0x80) != 0;
		if (!stm8l && resetLow && !low)
			boot = (direction & out & 0x20) != 0;
		resetLow = low;
	}

	@Override
	public synchronized byte[] onFrame(byte[] frame) {
		if (!boot) {
			if (frame[0] == 0x28)
				boot = true;
			return new byte[0];
		}
		int c = command;
		command = -1;
		if (c < 0) {
			if (frame.length == 1 && frame[0] == 0x7F)
				return new byte[] { ACK };
			if (frame.length != 2 || frame[1] != (byte) ~frame[0])
				return new byte[] { NACK };
			int erase = version > 0x20 ? 0x44 : 0x43;
			switch (frame[0]) {
			case 0x00:
				byte[] codes = stm8l ? new byte[] { 0x00, 0x11, 0x21, 0x31, (byte) erase }
						: new byte[] { 0x00, 0x01, 0x02, 0x11, 0x21, 0x31, (byte) erase, 0x63, 0x73, (byte) 0x82, (byte) 0x92 };
				byte[] get = new byte[codes.length + 4];
				get[0] = ACK;
				get[1] = (byte) codes.length;
				get[2] = (byte) version;
				System.arraycopy(codes, 0, get, 3, codes.length);
				get[get.length - 1] = ACK;
				return get;
			case 0x11:
			case 0x21:
			case 0x31:
				break;
			default:
				if (frame[0] != erase)
					return new byte[] { NACK };
			}
			command = frame[0];
			step = 0;
			return new byte[] { ACK };
		}
		if (c == 0x43 || c == 0x44) {
			boolean global = c == 0x43 ? frame.length == 2 && frame[0] == (byte) 0xFF && frame[1] == 0x00
					: frame.length == 3 && frame[0] == (byte) 0xFF && frame[1] == (byte) 0xFF && frame[2] == 0x00;
			if (!global)
				return new byte[] { NACK };
			memory.clear();
			return new byte[] { ACK };
		}
		if (step == 0) {
			if (frame.length != 5 || xor(frame, 4) != frame[4])
				return new byte[] { NACK };
			address = (frame[0] & 0xFF) << 24 | (frame[1] & 0xFF) << 16 | (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
			if (c == 0x21) {
				jump = address;
				boot = false;
			} else {
				command = c;
				step = 1;
			}
			return new byte[] { ACK };
		}
		int n = (frame[0] & 0xFF) + 1;
		if (c == 0x31) {
			if (frame.length != n + 2 || xor(frame, n + 1) != frame[n + 1])
				return new byte[] { NACK };
			for (int i = 0; i < n; i++)
				memory.put(address + i, frame[i + 1]);
			return new byte[] { ACK };
		}
		if (frame.length != 2 || frame[1] != (byte) ~frame[0])
			return new byte[] { NACK };
		byte[] read = new byte[n + 1];
		read[0] = ACK;
		System.arraycopy(flash(address, n), 0, read, 1, n);
		return read;
	}

	private static byte xor(byte[] data, int length) {
		byte x = 0;
		for (int i = 0; i < length; i++)
			x ^= data[i];
		return x;
	}
}
