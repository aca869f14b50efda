/*
 * Creates ArrayDeque and ArrayList subclasses that also implement MiDeque and MiList, so callers
 * get the standard collections through those types. The deque's removeTS hands the call to
 * removeFirstOccurrence, and the list copies the given collection when it is built.
 */
package com.zalralix.util.typesafe;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;

public final class McTypeSafe {

	private McTypeSafe() {
	}

	private static final class McArrayDeque<E> extends ArrayDeque<E> implements MiDeque<E> {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean removeTS(final E element) {
			return removeFirstOccurrence(element);
		}

	}

	private static final class McArrayList<E> extends ArrayList<E> implements MiList<E> {

		private static final long serialVersionUID = 1L;

		private McArrayList(final Collection<? extends E> collection) {
			super(collection);
		}

	}

	public static <E> MiDeque<E> createArrayDeque() {
		return new McArrayDeque<E>();
	}

	public static <E> MiList<E> createArrayList(final Collection<? extends E> collection) {
		return new McArrayList<E>(collection);
	}

}
