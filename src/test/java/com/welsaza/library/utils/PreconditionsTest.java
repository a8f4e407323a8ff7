/*
 * Checks Preconditions: a zero size throws NullPointerException, and a position index may run from
 * 0 up to the size, while an element index must stop one short of it.
 */
package com.welsaza.library.utils;

import static org.junit.Assert.fail;

import org.junit.Test;

/** What the input checks let through and what they throw. */
public class PreconditionsTest {

	@Test
	public void zeroSizeThrowsNullPointer() {
		Preconditions.checkNotZeroSize(1);
		try {
			Preconditions.checkNotZeroSize(0);
			fail();
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void positionMayEqualSizeButElementMayNot() {
		Preconditions.checkPositionIndex(0, 4);
		Preconditions.checkPositionIndex(4, 4);
		Preconditions.checkElementIndex(3, 4);
		// Each row holds an index, a size and the check to call, 0 for the position check and 1
		// for the element check.
		int[][] outside = { { -1, 4, 0 }, { 5, 4, 0 }, { -1, 4, 1 }, { 4, 4, 1 } };
		for (int[] c : outside) {
			try {
				if (c[2] == 0)
					Preconditions.checkPositionIndex(c[0], c[1]);
				else
					Preconditions.checkElementIndex(c[0], c[1]);
				fail("index " + c[0]);
			} catch (IndexOutOfBoundsException expected) {
			}
		}
	}
}
