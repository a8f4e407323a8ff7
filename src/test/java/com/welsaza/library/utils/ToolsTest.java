/*
 * Checks the Tools conversions: byte arrays to and from text in radix 16, 10, 8 and 2 with a fixed
 * width per byte, text at one byte per character, big-endian ints, and the low-byte checksum over
 * a range of a frame.
 */
package com.welsaza.library.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The parsers behind the format boxes, the frame checksum and the address bytes. */
public class ToolsTest {
	private static final byte[] BYTES = { 0x00, 0x7F, (byte) 0x80, (byte) 0xFF };

	@Test
	public void eachRadixOfTheFormatBoxesRoundTrips() {
		// Each byte takes two hex digits, three decimal or octal digits, or eight binary digits.
		// Bytes are read unsigned, so 0x80 is 128 in decimal and 200 in octal.
		String[][] forms = { { "16", "007F80FF" }, { "10", "000127128255" }, { "8", "000177200377" },
				{ "2", "00000000011111111000000011111111" } };
		for (String[] form : forms) {
			int radix = Integer.parseInt(form[0]);
			assertEquals(form[1], Tools.parseByteArrayToString(BYTES, radix));
			assertArrayEquals(BYTES, Tools.parseStringToByteArray(form[1], radix));
		}
		assertArrayEquals(new byte[] { (byte) 0xB1, 0x0A }, Tools.parseStringToByteArray("b10a", 16));
		byte[] ascii = Tools.parseASCIIStringToByteArray("A\u00e9");
		assertArrayEquals(new byte[] { 0x41, (byte) 0xE9 }, ascii);
		assertEquals("A\u00e9", Tools.parseByteArrayToASCIIString(ascii));
	}

	@Test
	public void textThatIsNotWholeBytesGivesNull() {
		// Null for text that is not whole bytes: an odd hex length, a non-digit, a value above 255
		// (decimal 256, octal 400), a 2 in binary, or a sign.
		assertNull(Tools.parseStringToByteArray("B10", 16));
		assertNull(Tools.parseStringToByteArray("0G", 16));
		assertNull(Tools.parseStringToByteArray("256", 10));
		assertNull(Tools.parseStringToByteArray("400", 8));
		assertNull(Tools.parseStringToByteArray("00000002", 2));
		assertNull(Tools.parseStringToByteArray("+F", 16));
		assertEquals("", Tools.parseByteArrayToHexString(null));
	}

	@Test
	public void intsGoBigEndianAndBack() {
		byte[] addr = Tools.parseFixIntToByteArray(0x08000100, 4);
		assertArrayEquals(new byte[] { 0x08, 0x00, 0x01, 0x00 }, addr);
		assertEquals(0x08000100, Tools.parseByteArrayToInt(addr));
		// With no width given, the fewest bytes are used: 0xFF fits in one, while 0x100 needs two.
		assertArrayEquals(new byte[] { (byte) 0xFF }, Tools.parseFixIntToByteArray(0xFF));
		assertArrayEquals(new byte[] { 0x01, 0x00 }, Tools.parseFixIntToByteArray(0x100));
		// Bytes are read unsigned, so FF FE gives 0xFFFE rather than a negative number.
		assertEquals(0xFFFE, Tools.parseByteArrayToInt(new byte[] { (byte) 0xFF, (byte) 0xFE }));
	}

	@Test
	public void linkFrameChecksumIsTheLowByteOfLengthIndexAndText() {
		// MultiNDEFEditor's frame for "ab" at index 2: [68, 2, 2, 'a', 'b', sum of bytes 1 to 4].
		byte[] frame = { 68, 2, 2, 'a', 'b', 0 };
		assertEquals((byte) (2 + 2 + 'a' + 'b'), Tools.checkSum(frame, 1, frame.length - 1));
		// The end index is exclusive: bytes 1 and 2 give 0xFF + 0x02 = 0x101, whose low byte is
		// 0x01, and the 0x7E at index 3 is left out.
		assertEquals(0x01, Tools.checkSum(new byte[] { 0x44, (byte) 0xFF, 0x02, 0x7E }, 1, 3));
	}
}
