package com.welsaza.library.utils;

public class Preconditions {
	/** Callers catch the NullPointerException as "nothing was entered". */
	public static void checkNotZeroSize(int size) {
		if (size == 0)
			throw new NullPointerException("size is zero");
	}

	public static <T> T checkNotNull(T reference) {
		if (reference == null)
			throw new NullPointerException();
		return reference;
	}

	/** index may be 0 to size. */
	public static void checkPositionIndex(int index, int size) {
		if (index < 0 || index > size)
			throw new IndexOutOfBoundsException("index " + index + ", size " + size);
	}

	/** index may be 0 to size - 1. */
	public static void checkElementIndex(int index, int size) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("index " + index + ", size " + size);
	}

	public static void checkNotDivideByZero(int divisor) {
		if (divisor == 0)
			throw new ArithmeticException("divide by zero");
	}
}
