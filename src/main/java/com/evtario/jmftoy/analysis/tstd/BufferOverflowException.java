/*
 * Subtype of BufferingException that passes its message and pcr through unchanged.
 */
package com.evtario.jmftoy.analysis.tstd;

public class BufferOverflowException extends BufferingException {
	public BufferOverflowException(String s, double pcr)
	{
		super(s, pcr);
	}
}
