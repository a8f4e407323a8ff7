package standin;

import java.nio.charset.Charset;

/**
 * Stand-in for the capsense poster boards. In setting mode (application id 0x44, Multi-NDEF) it
 * keeps the links of SET_ATTRIBUTE frames [29, 44, length, index, ASCII, sum], answered [29] when
 * the length and the sum (low byte of length + index + link bytes) hold, else NACK [1F]. As the
 * interactive poster its keys are its sensors: the UART board (0x41) sends [41, keys, 41 ^ keys]
 * on the next read after a press; the GPIO boards (0x40, 0x4F) pull the pressed keys' pins low.
 */
public class PosterBoard extends Board {
	/** The links by index, null where none came. */
	public final String[] links = new String[8];
	private byte[] keyFrame = new byte[0];

	public PosterBoard(int applicationId) {
		this.applicationId = applicationId;
	}

	/** The keys held now, bit k for key k (0 when none). */
	public void press(int keys) {
		if (applicationId != 0x41) {
			chip.setGPIOIn(keys, false);
			chip.setGPIOIn(~keys & 0xFF, true);
		} else if (keys != 0)
			synchronized (this) {
				keyFrame = new byte[] { 0x41, (byte) keys, (byte) (0x41 ^ keys) };
			}
	}

	@Override
	public synchronized byte[] onRead() {
		byte[] frame = keyFrame;
		keyFrame = new byte[0];
		return frame;
	}

	@Override
	public byte[] onFrame(byte[] frame) {
		if (frame.length < 5 || frame[0] != 0x29 || frame[1] != 0x44)
			return new byte[0];
		int length = frame[2] & 0xFF;
		int sum = 0;
		for (int i = 2; i < frame.length - 1; i++)
			sum += frame[i] & 0xFF;
		if (frame.length != length + 5 || (byte) sum != frame[frame.length - 1])
			return new byte[] { 0x1F };
		links[frame[3]] = new String(frame, 4, length, Charset.forName("US-ASCII"));
		return new byte[] { 0x29 };
	}
}
