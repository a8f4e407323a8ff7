package standin;

/**
 * Stand-in for a SIC4310 demo board: the MCU behind the chip's UART. A run picks one board and
 * plugs it into the tag stand-in (SIC4310Tag).
 */
public abstract class Board {
	/** The chip the board is wired to; set when the board is plugged in. */
	protected SIC4310Tag chip;

	/**
	 * One frame the phone sent down the UART (the payload of a TxRU or TRxRU). Returns the bytes the
	 * MCU answers into the uplink FIFO (an empty array for none).
	 */
	public abstract byte[] onFrame(byte[] frame);

	/** Bytes the MCU sends on its own when the phone reads the uplink FIFO (RxUR); none by default. */
	public byte[] onRead() {
		return new byte[0];
	}

	/** What the board reports to GET_FIRMWARE_VERSION (0x24), GET_APPLICATION_ID (0x25), GET_BOARD_ID (0x26). */
	public int firmwareVersion, applicationId, boardId;

	/** A frame from the UART: the id queries are answered [code, id] here, every other frame by onFrame. */
	public byte[] receive(byte[] frame) {
		if (frame.length == 1 && frame[0] >= 0x24 && frame[0] <= 0x26)
			return new byte[] { frame[0], (byte) (frame[0] == 0x24 ? firmwareVersion : frame[0] == 0x25 ? applicationId : boardId) };
		return onFrame(frame);
	}

	/** The chip's GPIO direction (0x08) or output (0x0A) register was written; pins driven = direction & out. */
	public void onGPIOOut(int direction, int out) {
	}
}
