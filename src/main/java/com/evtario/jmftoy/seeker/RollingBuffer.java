/*
 * Holds up to 65536 bytes in one array, appending with load and dropping from the front with
 * consume; base marks the oldest live byte and count the live bytes.
 */
package com.evtario.jmftoy.seeker;

import java.io.IOException;

/**
 * Fixed-size byte buffer that is filled at one end and consumed from the other.
 */
public class RollingBuffer {
    byte[] buffer = new byte[65536];
    int base = 0;
    int count = 0;

    public void load(byte[] buf, int off, int length) throws IOException {
	if (count + length > buffer.length) {
	    throw new IOException("buffer overflow");
	}
	else if (base + count + length > buffer.length) {
	    // Shifts live bytes to the front so the new data fits after them.
	    System.arraycopy(buffer, base, buffer, 0, count);
	    base = 0;
	}
	try {
	    System.arraycopy(buf, off, buffer, base + count, length);
	} catch (ArrayIndexOutOfBoundsException e) {
	    throw e;
	}
	count += length;
    }

    protected void consume(int n) {
	base += n;
	count -= n;
	// Restarting at zero when empty delays the next shift.
	if (0 == count) base = 0;
    }
}
