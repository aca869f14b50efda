package com.zalralix.util;

/**
 * An optional value: either none or one value.
 */
public interface MiOpt<T> {

	boolean isNone();

	/**
	 * Throws an McError when none.
	 */
	T get();

}
