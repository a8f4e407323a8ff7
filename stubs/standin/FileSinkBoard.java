package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the file transfer board: FileTransfer sends a file as raw 64-byte chunks, the last
 * one shorter; the chunks are put together and a short chunk ends the file.
 */
public class FileSinkBoard extends Board {
	/** The files received whole, in order. */
	public final List<byte[]> files = Collections.synchronizedList(new ArrayList<byte[]>());
	private final ByteArrayOutputStream current = new ByteArrayOutputStream();

	@Override
	public synchronized byte[] onFrame(byte[] frame) {
		current.write(frame, 0, frame.length);
		if (frame.length < 64) {
			files.add(current.toByteArray());
			current.reset();
		}
		return new byte[0];
	}

	/** The bytes of the file still coming in. */
	public synchronized byte[] received() {
		return current.toByteArray();
	}
}
