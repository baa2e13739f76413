/*
 * Provides shared behaviour for ByteSequence implementations built on getByte, getLength and read,
 * plus static helpers that copy, fill, read fully, save to a stream or file, and fetch a label.
 * Equality and toString walk the bytes one at a time through getByte. The bulk helpers go through
 * read in chunks and use hasByteAt to know when to stop.
 */
package com.evtario.jmftoy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;

public abstract class AbstractByteSequence implements ByteSequence {

	/**
	 * Serves as a lookup key by object identity; getBufferLabel passes it to getProperty.
	 */
	public static final Object BUFFER_LABEL = new Object();

	/**
	 * Masks the signed byte to the range 0..255, so a byte of -1 comes back as 255.
	 */
	public int getUnsignedByte(long offset) throws IOException {
		return 0xff & getByte(offset);
	}

	/**
	 * Returns a Subsequence view over this sequence rather than copying the range.
	 */
	public ByteSequence harden(long pos, long length) throws IOException {
		return new Subsequence(this, pos, length);
	}
	public boolean hasByteAt(long offset) { return offset<getLength(); }
	public boolean equals(Object obj) {
		if (! (obj instanceof ByteSequence) ) return false;
		ByteSequence arg = (ByteSequence)obj;
		return compareTo(arg);
	}
	/**
	 * The lengths must match before any byte is compared; an IOException is wrapped in an
	 * unchecked exception because this signature declares no checked exception.
	 */
	public boolean compareTo(ByteSequence arg) {
		long length = getLength();
		if (arg.getLength() != length) return false;
		try {
			for (int i=0; i<length; i++) {
				if (getByte(i) != arg.getByte(i)) return false;
			}
		} catch (IOException e) {
			throw new UndeclaredThrowableException(e);
		}
		return true;
	}
	public String toString() {
		StringBuffer rval = new StringBuffer(getClass().getName()+"["+getLength()+"]{ ");
		try {
			for (int i=0; i<getLength(); i++) {
				if (i>0) rval.append(", ");
				rval.append(getByte(i));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		rval.append(" }");
		return rval.toString();
	}

	public static void overwrite(ByteSequence dst, ByteSequence src) throws IOException {
		for (long i=0; src.hasByteAt(i); i++) {
			dst.setByte(i, src.getByte(i));
		}
	}
	public static void fill(ByteSequence dst, byte x) throws IOException {
		for (long i=0; dst.hasByteAt(i); i++) {
			dst.setByte(i, x);
		}
	}

	/**
	 * Calls read repeatedly until length bytes have arrived, the sequence ends, or a read returns
	 * less than 1; returns the count, which may be short.
	 */
	public static int fullRead(ByteSequence seq, long pos, byte[] buffer, int offset, int length) throws IOException {
		int delta;
		for (delta=0; delta<length && seq.hasByteAt(delta+pos); ) {
			int x = seq.read(pos+delta, buffer, offset+delta, length-delta);
			if (x<1) break;
			delta+=x;
		}
		return delta;
	}
	public static int fullRead(ByteSequence seq, byte[] buffer) throws IOException {
		return fullRead(seq, 0, buffer, 0, buffer.length);
	}
	public static void saveStreamTo(ByteSequence buffer, File dst) throws IOException {
		FileOutputStream ostr = new FileOutputStream(dst);
		AbstractByteSequence.saveStreamTo(buffer, ostr);
		ostr.close();
	}
	public static void saveStreamTo(ByteSequence buffer, OutputStream ostr) throws IOException {
		byte[] buf = new byte[65536];
		long cursor = 0;
		while(buffer.hasByteAt(cursor)) {
			int len = buffer.read(cursor, buf, 0, buf.length);
			// hasByteAt promised data here, so an empty read is raised as an error instead of
			// looping forever.
			if (len<1) throw new IOException("You said you had a byte @"+cursor);
			ostr.write(buf, 0, len);
			cursor += len;
		}
	}
	/**
	 * Looks the label up at offset 0 with the BUFFER_LABEL key; any failure, including a value
	 * that is not a String, is printed and gives null.
	 */
	public static String getBufferLabel(ByteSequence buffer) {
		try {
			return (String)buffer.getProperty(0, BUFFER_LABEL);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	public static String asString(ByteSequence buffer) throws IOException {
		byte[] b = new byte[(int)buffer.getLength()];
		AbstractByteSequence.fullRead(buffer, b);
		return new String(b);
	}
}
