/*
 * Subtype of BufferingException that passes its message and pcr through unchanged.
 */
package com.evtario.jmftoy.analysis.tstd;

public class BufferUnderflowException extends BufferingException {
	public BufferUnderflowException(String s, double pcr)
	{
		super(s, pcr);
	}
}
