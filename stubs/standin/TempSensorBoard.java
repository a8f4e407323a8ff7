package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the temperature sensor board (application id 0x20): ADC [2D] is answered
 * [2D, degrees, tenths] from the temperature, SET_ATTRIBUTE [29, 2D] by its data logger
 * [29, 2D, (degrees, tenths)...] from the log; both bytes signed, -3.5 gives -3, -5.
 */
public class TempSensorBoard extends Board {
	public volatile float temperature;
	/** The logged samples, oldest first. */
	public final List<Float> log = Collections.synchronizedList(new ArrayList<Float>());

	public TempSensorBoard(float temperature) {
		this.temperature = temperature;
		applicationId = 0x20;
	}

	@Override
	public byte[] onFrame(byte[] frame) {
		if (frame.length == 1 && frame[0] == 0x2D)
			return new byte[] { 0x2D, degrees(temperature), tenths(temperature) };
		if (frame.length == 2 && frame[0] == 0x29 && frame[1] == 0x2D) {
			synchronized (log) {
				byte[] reply = new byte[2 + log.size() * 2];
				reply[0] = 0x29;
				reply[1] = 0x2D;
				for (int i = 0; i < log.size(); i++) {
					reply[2 + i * 2] = degrees(log.get(i));
					reply[3 + i * 2] = tenths(log.get(i));
				}
				return reply;
			}
		}
		return new byte[0];
	}

	private static byte degrees(float t) {
		return (byte) (int) t;
	}

	private static byte tenths(float t) {
		return (byte) Math.round((t - (int) t) * 10);
	}
}
