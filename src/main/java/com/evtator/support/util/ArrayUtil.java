/*
 * Arrays are treated as small sets: add and both addAll methods append only elements not already
 * present, with null matching null, and contains and containsAll test membership the same way.
 */
package com.evtator.support.util;

import java.util.Arrays;
import java.util.Collection;

public class ArrayUtil {
	
	/**
	 * Returns the same array when the element is present; otherwise returns a copy one slot
	 * longer, so callers must use the result.
	 */
	public static <E> E[] add(E[] array, E element) {
		if (contains(array, element)) {
			return array;
		} else {
			int len = array.length;
			array = Arrays.copyOf(array, len + 1);
			array[len] = element;
			return array;
		}
	}
	
	public static <E> E[] addAll(E[] array, E[] elements) {
		for (E e : elements) {
			array = add(array, e);
		}
		return array;
	}
	
	public static <E> E[] addAll(E[] array, Collection<E> elements) {
		for (E e : elements) {
			array = add(array, e);
		}
		return array;
	}
	
	public static <E> boolean contains(E[] array, E element) {
		for (E e : array) {
			if (e != null) {
				if (e.equals(element)) {
					return true;
				}
			} else if (element == null) {
				return true;
			}
		}
		return false;
	}
	
	public static <E> boolean containsAll(E[] array, Collection<E> elements) {
		for (E element : elements) {
			if (!contains(array, element)) {
				return false;
			}
		}
		return true;
	}
	
}
