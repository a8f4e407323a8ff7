/*
 * Checks CurveColorChoice's two colour mappings against exact RGB triples: getColor over value
 * bands of 25, and GetTemperatureColor between 30 and 42 °C.
 */
package com.quavaVo.widget;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The curve's colour bands, at both ends of each. */
public class CurveColorChoiceTest {
	private final CurveColorChoice choice = new CurveColorChoice();

	@Test
	public void eachBandOfTheCurveRampsOneChannel() {
		// Each band moves one channel by 10 per unit: green rises to 250 by 25, blue falls from
		// 245 at 26 to 5 at 50, and red rises from 10 at 51. Value 101 is past the bands and gives
		// pure red.
		int[][] cases = { // value, r, g, b
				{ 0, 0, 0, 255 }, { 25, 0, 250, 255 },
				{ 26, 0, 255, 245 }, { 50, 0, 255, 5 },
				{ 51, 10, 255, 0 }, { 75, 250, 255, 0 },
				{ 76, 255, 245, 0 }, { 100, 255, 5, 0 },
				{ 101, 255, 0, 0 } };
		for (int[] c : cases)
			assertArrayEquals("value " + c[0], new int[] { c[1], c[2], c[3] }, choice.getColor(c[0]));
	}

	@Test
	public void temperatureLevelsBlendBetween30And42() {
		assertArrayEquals(new int[] { 0, 0, 192 }, choice.GetTemperatureColor(29.5f));
		assertArrayEquals(new int[] { 0, 0, 223 }, choice.GetTemperatureColor(30.5f));
		assertArrayEquals(new int[] { 64, 255, 0 }, choice.GetTemperatureColor(36.5f));
		assertArrayEquals(new int[] { 160, 0, 0 }, choice.GetTemperatureColor(41.5f));
		assertArrayEquals(new int[] { 128, 0, 0 }, choice.GetTemperatureColor(42f));
	}
}
