/*
 * Checked exception carrying a message and the pcr value given at construction.
 */
package com.evtario.jmftoy.analysis.tstd;

public class BufferingException extends Exception {
	final double pcr;
	public BufferingException(String s, double pcr) { super(s); this.pcr = pcr; }
}
