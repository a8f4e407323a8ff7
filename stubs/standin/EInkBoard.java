package standin;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the E-Ink boards with their 2.7" panel (264 x 176 pixels, 5808 bytes). V2.30 / V2.31
 * (application id 0x31 / 0x32) take EINK frames [27, index, up to 60 bytes] placed at index * 60,
 * label text [27, F7, x, y, ASCII] in packets, the last one ending in NULs, and [27, FF], which
 * shows the panel; V1.10 (0x30) takes SET_ATTRIBUTE frames [29, 'B', index, 48 bytes] placed at
 * index * 48. The MCU keeps its ready line (GPIO in 0x80) high, as it is ready again as soon as a
 * packet is taken.
 */
public class EInkBoard extends Board {
	private final byte[] image = new byte[5808];
	/** The label texts, "x,y:text" a text: its packets joined up to the NUL that ends it. */
	public final List<String> texts = Collections.synchronizedList(new ArrayList<String>());
	private final StringBuilder text = new StringBuilder();
	/** Set by [27, FF]. */
	public volatile boolean shown;

	public EInkBoard(int applicationId) {
		this.applicationId = applicationId;
	}

	public synchronized byte[] image() {
		return image.clone();
	}

	@Override
	public void onGPIOOut(int direction, int out) {
		chip.setGPIOIn(0x80, true);
	}

	@Override
	public synchronized byte[] onFrame(byte[] frame) {
		if (frame[0] == 0x27 && frame.length == 2 && frame[1] == (byte) 0xFF)
			shown = true;
		else if (frame[0] == 0x27 && frame[1] == (byte) 0xF7 && frame.length > 4) {
			String part = new String(frame, 4, frame.length - 4, Charset.forName("US-ASCII"));
			text.append(part.replace("\0", ""));
			if (part.indexOf('\0') >= 0) {
				texts.add((frame[2] & 0xFF) + "," + (frame[3] & 0xFF) + ":" + text);
				text.setLength(0);
			}
		}
		else if (frame[0] == 0x27 && frame.length > 2)
			System.arraycopy(frame, 2, image, (frame[1] & 0xFF) * 60, frame.length - 2);
		else if (frame[0] == 0x29 && frame.length == 51 && frame[1] == 'B')
			System.arraycopy(frame, 3, image, (frame[2] & 0xFF) * 48, 48);
		chip.setGPIOIn(0x80, true);
		return new byte[0];
	}
}
