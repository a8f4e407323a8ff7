package com.welsaza.app.eink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The panel's bit packing and the black-and-white dithering. */
@RunWith(RobolectricTestRunner.class)
public class EInkImageTest {

	@Test
	public void packsBackToFrontLeftmostPixelLowWhiteSet() {
		Bitmap bmp = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		bmp.setPixel(0, 0, Color.BLACK); // pixel 0: last byte, bit 0
		bmp.setPixel(9, 0, Color.BLACK); // pixel 9: byte 2, bit 1
		bmp.setPixel(1, 1, Color.rgb(127, 128, 128)); // pixel 17, just below mid grey: byte 1, bit 1
		bmp.setPixel(2, 1, Color.rgb(128, 128, 128)); // mid grey is white
		bmp.setPixel(15, 1, Color.BLACK); // pixel 31: byte 0, bit 7
		assertArrayEquals(new byte[] { 0x7F, (byte) 0xFD, (byte) 0xFD, (byte) 0xFE },
				EInkImage.prepareXBM(bmp, 16, 2));
	}

	@Test
	public void ditheringKeepsTheGreyLevelInBlackAndWhite() {
		Bitmap grey = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		grey.eraseColor(Color.rgb(64, 64, 64));
		Bitmap bw = EInkImage.Dithering(grey);
		int white = 0;
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				int c = bw.getPixel(x, y);
				assertTrue(c == Color.BLACK || c == Color.WHITE);
				if (c == Color.WHITE)
					white++;
			}
		}
		// A quarter of the luminance: about 64 of 256 pixels white.
		assertTrue("white " + white, white >= 56 && white <= 72);
	}
}
