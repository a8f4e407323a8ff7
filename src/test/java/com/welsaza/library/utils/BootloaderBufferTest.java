/*
 * Writes small HEX files into the work folder and checks how BootloaderBuffer turns them into
 * address records, merged data records, lengths and jump addresses, and that a bad checksum or a
 * missing file throws IOException.
 */
package com.welsaza.library.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** An Intel HEX file of the work folder into records and a jump address. */
@RunWith(RobolectricTestRunner.class)
public class BootloaderBufferTest {
	/**
	 * Upper address 0x0800, then two four-byte records at offsets 0 and 4; being contiguous, they
	 * merge into one eight-byte record at 0x08000000. Each checksum brings the record's byte sum
	 * to zero, for example 04+01+02+03+04 = 0x0E, and 0x0E + 0xF2 = 0x100.
	 */
	private static final String FIRST = ":020000040800F2\n:0400000001020304F2\n:0400040005060708DE\n";
	/**
	 * A second segment: upper address 0x0801 with two bytes at offset 0x10, so record 1 starts at
	 * 0x08010010.
	 */
	private static final String SECOND = ":020000040801F1\n:02001000AABB89\n";
	private static final String END = ":00000001FF\n";

	private static void write(String name, String text) throws IOException {
		new File(FileUtils.DEFAULT_WORK_FOLDER).mkdirs();
		FileWriter w = new FileWriter(FileUtils.DEFAULT_WORK_FOLDER + name);
		w.write(text);
		w.close();
	}

	@Test
	public void twoSegmentsAndAStartAddress() throws IOException {
		write("two.hex", FIRST + SECOND + ":0400000508000101ED\n" + END);
		BootloaderBuffer.storeFileToBuffer("two.hex");
		assertArrayEquals(new byte[] { 0x08, 0x00, 0x00, 0x00 }, BootloaderBuffer.getAddrRecord(0));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, BootloaderBuffer.getDataRecord(0));
		assertArrayEquals(new byte[] { 0x08, 0x01, 0x00, 0x10 }, BootloaderBuffer.getAddrRecord(1));
		assertEquals(2, BootloaderBuffer.getDataLengthRecord(1));
		// Eight bytes from the first segment plus two from the second.
		assertEquals(10, BootloaderBuffer.getAllDataLengthRecords());
		assertArrayEquals(new byte[] { 0x08, 0x00, 0x01, 0x01 }, BootloaderBuffer.getJumpRecord(1));

		// Without a start record the jump goes to the record's own address.
		write("nostart.hex", SECOND + END);
		BootloaderBuffer.storeFileToBuffer("nostart.hex");
		assertArrayEquals(new byte[] { 0x08, 0x01, 0x00, 0x10 }, BootloaderBuffer.getJumpRecord(0));
	}

	@Test
	public void badChecksumOrMissingFileThrows() throws IOException {
		// The same record as FIRST's first data line, but with its checksum one too high.
		write("bad.hex", ":0400000001020304F3\n" + END);
		for (String name : new String[] { "bad.hex", "missing.hex" }) {
			try {
				BootloaderBuffer.storeFileToBuffer(name);
				fail(name);
			} catch (IOException expected) {
			}
		}
	}
}
