package standin;

/**
 * Stand-in for the NFC thermometer board read by Main (nfcReceiverClass): it ignores the "70"
 * request and answers every uplink read with the raw temperature byte, so the reply is [0x1A, raw].
 */
public class ThermometerBoard extends Board {
	/** The raw reading; a run may change it at any time. */
	public volatile int raw;

	public ThermometerBoard(int raw) {
		this.raw = raw;
	}

	@Override
	public byte[] onFrame(byte[] frame) {
		return new byte[0];
	}

	@Override
	public byte[] onRead() {
		return new byte[] { (byte) raw };
	}
}
