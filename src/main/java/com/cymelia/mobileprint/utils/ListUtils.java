package com.cymelia.mobileprint.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Performs operations on Lists
 * 
 */
public class ListUtils {

	/**
	 * A one-parameter predicate I.e. a function that tests a parameter and returns either true or false.
	 */
	public static interface Predicate<Item> {
		boolean test(Item item);
	}

	/**
	 * Filter a list down based on a predicate
	 * 
	 * @param list The source list
	 * @param predicate The filter that will decide if an item should be included or not
	 * @return A new list holding the items that pass the filter
	 */
	public static <A> List<A> filter(List<? extends A> list, Predicate<A> predicate) {
		// A new list is returned even when nothing passes, so callers always get a non-null,
		// possibly empty list. The source list is never modified.
		List<A> result = new ArrayList<A>();
		for (A item : list) {
			if (predicate.test(item)) {
				result.add( item );
			}
		}
		return result;
	}

	/**
	 * Pick only the first item from a list that matches a criteria
	 * 
	 * @param list The source list
	 * @param predicate The criteria to apply
	 * @return The first matching item, or null if none matches
	 */
	public static <A> A findFirst(List<? extends A> list, Predicate<A> predicate) {
		// Stays null when no item matches, so a matching null element looks the same to the caller
		// as no match at all.
		A result = null;
		for (A item : list) {
			if (predicate.test( item )) {
				result = item;
				break;
			}
		}
		return result;
	}
	
	
}
