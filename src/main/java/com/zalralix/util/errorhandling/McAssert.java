/*
 * Throws McError when two objects differ by Objects.equals, adding both values to the message; two
 * nulls count as equal.
 */
package com.zalralix.util.errorhandling;

import java.util.Objects;

public final class McAssert {

	private McAssert() {
	}

	public static void assertEquals(final Object expected, final Object actual, final String message) {
		if (!Objects.equals(expected, actual)) {
			throw McError.create(message + " (expected: " + expected + ", actual: " + actual + ")");
		}
	}

}
