/*
 * Counts how often each int occurs, in a sorted map from the value to a one-element int array.
 */
package com.evtario.jmftoy.analysis;

import java.util.TreeMap;

@SuppressWarnings("unchecked")
public class SparseIntCounter extends TreeMap {
	public void count(int i) {
		Integer br = new Integer(i);
		int[] count = (int[]) get(br);
		if (count == null)  {
			put(br, count = new int[1]);
		}
		// The array is changed in place, so repeat counts need no second put.
		++count[0];
	}
}
