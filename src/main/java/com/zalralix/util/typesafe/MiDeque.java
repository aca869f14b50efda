package com.zalralix.util.typesafe;

import java.util.Deque;

public interface MiDeque<E> extends Deque<E> {

	/**
	 * Removes the first occurrence of element; unlike remove(Object), only takes an E.
	 */
	boolean removeTS(E element);

}
