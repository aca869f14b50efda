/*
 * Holds an optional value, with one shared NONE instance marking absence by identity, so opt(null)
 * gives a present value of null rather than none, and get throws McError only on NONE.
 */
package com.zalralix.util;

import com.zalralix.util.errorhandling.McError;

public final class McOpt<T> implements MiOpt<T> {

	private static final McOpt<?> NONE = new McOpt<Object>(null);

	private final T value;

	private McOpt(final T value) {
		this.value = value;
	}

	public static <T> MiOpt<T> opt(final T value) {
		return new McOpt<T>(value);
	}

	@SuppressWarnings("unchecked")
	public static <T> MiOpt<T> none() {
		return (MiOpt<T>) NONE;
	}

	@Override
	public boolean isNone() {
		return this == NONE;
	}

	@Override
	public T get() {
		if (isNone()) {
			throw McError.create("Attempt to get the value of an empty MiOpt");
		}
		return value;
	}

}
