/*
 * Keeps a running count, sum, minimum and maximum; finish computes the mean.
 */
package com.evtario.jmftoy.analysis;

public class Stats101 {
	
	int count = 0;
	double sumX = 0;
	double min;
	double max;
	public double meanX;
	
	public void add(double x) {
		sumX += x;
		// The first value sets both min and max.
		if (count < 1) max = min = x;
		else {
			if (min > x) min = x;
			if (max < x) max = x;
		}
		count++;
	}
	
	public void finish() {
		// With no values, 0.0/0 gives NaN.
		meanX = sumX/count;
	}

}
