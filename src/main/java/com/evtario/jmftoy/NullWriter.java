/*
 * Ignores every write, flush and close, so anything sent through it goes nowhere.
 */
package com.evtario.jmftoy;

import java.io.Writer;

/**
 * Discards everything written to it.
 */
public class NullWriter extends Writer {
	public void write(char[] cbuf, int off, int len) {
	}

	public void flush() {
	}

	public void close() {
	}
}
