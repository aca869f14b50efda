/*
 * A List subtype with no added methods, implemented by the list McTypeSafe creates.
 */
package com.zalralix.util.typesafe;

import java.util.List;

public interface MiList<E> extends List<E> {

}
