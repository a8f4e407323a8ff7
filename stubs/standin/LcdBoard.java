package standin;

import java.nio.charset.Charset;

/**
 * Stand-in for the LCD board: the ASCII text of the last frame (setLCDText) is what it shows.
 */
public class LcdBoard extends Board {
	public volatile String text = "";

	@Override
	public byte[] onFrame(byte[] frame) {
		text = new String(frame, Charset.forName("US-ASCII"));
		return new byte[0];
	}
}
