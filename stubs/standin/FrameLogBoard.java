package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the boards that only take frames (room controller, NFC springboard, peripheral
 * UART / SPI / I2C, melody): every UART frame is kept, nothing is answered.
 */
public class FrameLogBoard extends Board {
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());

	@Override
	public byte[] onFrame(byte[] frame) {
		frames.add(frame);
		return new byte[0];
	}
}
