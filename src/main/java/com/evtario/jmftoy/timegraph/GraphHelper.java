package com.evtario.jmftoy.timegraph;

import com.evtario.jmftoy.decoders.TimeStamp;

import java.lang.reflect.Array;

/**
 * Static helper for graphing operations which are agnostic of abscissa and
 * ordinate data types.
 */
public class GraphHelper {
	

	/**
	 * This class is basically a namespace, so we shan't be constructing one.
	 * @throws Exception thrown unconditionally
	 */
	private GraphHelper() throws Exception {
		// Throwing keeps even reflective construction from producing an instance.
		throw new Exception("utility class");
	}
	
	
	/**
	 * @param a
	 * @param minA
	 * @param spanA
	 * @param screenSpan
	 * @return integer interpolation of a; delta a is likely to be useful.
	 */
	public static int interpolateI_(int a, int minA, int spanA, int screenSpan) {
		// Multiplying before dividing keeps integer precision; (a - minA) * screenSpan must fit an
		// int and spanA must be nonzero. a 50, minA 0, spanA 200 and screenSpan 400 give 100.
		return ((a - minA)) * screenSpan / spanA;
	}
	
	/**
	 * @param spanA
	 * @param minA
	 * @param a
	 * @param screenSpan
	 * @return long interpolation of a; delta a is likely to be useful.
	 */
	public static int interpolateL_(long a, long minA, long spanA, int screenSpan) {
		long dAScreen = (a - minA) * screenSpan / spanA;
		return (int) dAScreen; // trust we don't truncate
	}
	
	/**
	 * Convenience method for interpolating a double.
	 * @param y
	 * @param minY
	 * @param spanY
	 * @param screenHeight
	 * @return interpolation of y; y_ is likely to be useful.
	 */
	public static int interpolateD_(double y, double minY, double spanY, int screenHeight) {
		// The cast truncates toward zero. A spanY of 0 gives an infinite or NaN quotient, which
		// becomes Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
		return (int) ((y - minY) * screenHeight / spanY);
	}
	
	/**
	 * @param sy0 the screen y origin
	 * @param screenHeight
	 * @param y_
	 * @return the Y value in screen coordinates having gone so far from
	 *         the y origin (y0) at logical zero
	 */
	public static int yFlip(int sy0, int screenHeight, int y_) {
		// Screen y grows downward, so y_ 0 lands on the bottom row sy0 + screenHeight - 1. With
		// sy0 10 and screenHeight 100, y_ 0 gives 109 and y_ 99 gives 10.
		return sy0 + screenHeight - 1 - y_;
	}
	

	/**
	 * @param x long integer abscissa to be represented on screen
	 * @param minX smallest possible x value
	 * @param spanX span of x values
	 * @param sx0 the screen x origin
	 * @param screenWidth width in screen coordinates
	 * @return the screen x value
	 */
	public static int interpolateLX(long x, long minX, long spanX, int sx0, int screenWidth) {
		int x_ = interpolateL_(x, minX, spanX, screenWidth);
		return sx0 + x_;
	}
	
	/**
	 * @param ts_ the time to be represented on screen
	 * @param minX the time at the origin
	 * @param spanX a positive span of time
	 * @param xOff the (screen) x offset to the origin of all times
	 * @param width the width in pixels to use
	 * @return the x screen coordinate of ts_
	 */
	public static int interpolateTimeStampX(TimeStamp ts_, TimeStamp minX, long spanX, int xOff, int width) {
		// Multiplying before dividing keeps precision; spanX must be nonzero.
		int dW = (int) (( ts_.minus(minX) * width) / spanX);
		return xOff + dW;
	}
	
	/**
	 * Interpolates an integer ordinate and flips it into screen coordinates.
	 * @param y
	 * @param minY
	 * @param spanY
	 * @param sy0
	 * @param screenHeight
	 * @return the screen y value
	 */
	public static int interpolateIY(int y, int minY, int spanY, int sy0, int screenHeight) {
		int y_ = interpolateI_(y, minY, spanY, screenHeight);
		return yFlip(sy0, screenHeight, y_);
	}
	
	/**
	 * Interpolates a double ordinate and flips it into screen coordinates.
	 * @param y
	 * @param minY
	 * @param spanY
	 * @param sy0
	 * @param screenHeight
	 * @return the screen y value
	 */
	public static int interpolateDY(double y, double minY, double spanY, int sy0, int screenHeight) {
		int y_ = interpolateD_(y, minY, spanY, screenHeight);
		return yFlip(sy0, screenHeight, y_);
	}
	
	
	/**
	 * Common user-friendly time scales presented as seconds.
	 */
	public final static int[] SECONDS_SCALES = new int[] { 1, 5, 10, 20,
	         30, 60, 120, 300, 600, 1200, 1800, (60 * 60)
	};
	
	/**
	 * After passing the end of SECONDS_SCALES, the last scale is multiplied
	 * by the decimal scales 2, 5, 10, 20, ...
	 * @param si an index into time scales we like
	 * @return the scaled timescale
	 */
	public static int timeScale(int si) {
		if(si < SECONDS_SCALES.length) return SECONDS_SCALES[si];
		int last = SECONDS_SCALES.length - 1;
		// Past the table the last entry, 3600, is scaled: si 12 gives 7200, 13 gives 18000 and 14
		// gives 36000. A negative si throws ArrayIndexOutOfBoundsException.
		return SECONDS_SCALES[last] * decimalScaleI(si - last);
	}
	
	/**
	 * Decimal scales up to index 12, then three and nine times that,
	 * then nine times that multiplied by the time scales.
	 * @param si an index into time scales we like
	 * @return the scaled timescale
	 */
	public static long PCRScale(int si) {
		// Index 12 is 10000, so 13 gives 30000 and 14 gives 90000.
		if(si <= 12) return decimalScaleL(si);
		long rval = decimalScaleL(12);
		si -= 12;
		switch(si) {
		case 1: return 3*rval;
		case 2: return 9*rval;
		}
		rval *= 9;
		// Subtracting 2 more starts timeScale at index 1, skipping its factor 1 so 90000 is not
		// repeated: si 15 gives 450000 and 16 gives 900000.
		si -= 2;
		return rval * timeScale(si);
	}

	/**
	 * @param idx any integerish scale (these scale sequentially
	 * ... 0.1 0.2 0.5 1 2 5 10 20 50 ...)
	 * @return the corresponding scale relative to 1
	 */
	@SuppressWarnings("hiding")
	static double scaleD(int idx) {
		double rval = 1;
		// Negative indices divide down: -1 gives 0.5, -2 gives 0.2 and -3 gives 0.1.
		for(;idx < 0; idx += 3) {
			rval /= 10.0;
		}
		for(;idx > 2; idx -= 3) {
			rval *= 10.0;
		}
		
		// After the loops idx is 0, 1 or 2, picking the factor 1, 2 or 5; idx 4 gives 20.
		switch(idx) {
		case 1:
			return rval * 2;
		case 2:
			return rval * 5;
		default:
			return rval;
		}
	}
	

	/**
	 * @param idx any integerish scale (these scale sequentially
	 * 1 2 5 10 20 50 100 200 500 ...)
	 * @return the corresponding scale relative to 1
	 */
	public static long decimalScaleL(int idx) {
		long rval = 1;
		// Negative indices skip the loop and return 1; idx 7 gives 200.
		for(;idx > 2; idx -= 3) {
			rval *= 10;
		}
		switch(idx) {
		case 1:
			return rval * 2;
		case 2:
			return rval * 5;
		default:
			return rval;
		}
	}

	/**
	 * @param idx any integerish scale (these scale sequentially
	 * 1 2 5 10 20 50 100 200 500 ...)
	 * @return the corresponding scale relative to 1
	 */
	public static int decimalScaleI(int idx) {
		int rval = 1;
		// This follows the same sequence as decimalScaleL but fits an int only up to index 28,
		// which gives 2000000000.
		for(;idx > 2; idx -= 3) {
			rval *= 10;
		}
		switch(idx) {
		case 1:
			return rval * 2;
		case 2:
			return rval * 5;
		default:
			return rval;
		}
	}

	/**
	 * Makes a copy of an array in an array twice as long.
	 * @param <T> the component type
	 * @param componentType
	 * @param src the source array (Object rather than T[] to permit primitive arrays)
	 * @return an expanded copy of src
	 */
	@SuppressWarnings("unchecked")
	public static <T> Object expandedCopy(Class<T> componentType, Object src) {
		int length = Array.getLength(src);
		// componentType must match the element type of src, such as double.class for a double[],
		// or arraycopy throws. An empty src yields an empty copy.
		Object next = Array.newInstance(componentType , length * 2);
		System.arraycopy(src, 0, next, 0, length);
		return next;
	}
	

}
