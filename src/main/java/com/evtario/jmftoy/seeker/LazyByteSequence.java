/*
 * Presents buffers supplied one at a time by anotherBuffer as one continuous ByteSequence, and
 * pulls a new buffer only when an offset past what is loaded is asked for. Each buffer becomes a
 * Knob based at the running length and is appended to a synchronized list. findKnob maps an offset
 * to its knob, trying the cached knob and its successor before a binary search and then loading
 * more buffers. An EOFException from anotherBuffer marks the sequence closed, which makes the
 * length final. Reads, writes, properties and true offsets all go to the knob that findKnob
 * returns.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class LazyByteSequence implements ByteSequence {

	/**
	 * Total length of the buffers pulled so far, which is also the base of the next knob; buffers
	 * of 100 and 50 bytes give knobs at 0 and 100 and a length of 150.
	 */
	protected long length;

	protected List knobs = Collections.synchronizedList(new ArrayList());
	/**
	 * Index of cache within knobs; -1 before any lookup.
	 */
	int knobNum = -1;
	
	FrankensteinByteSequence.Knob cache = null;
	
	boolean closed = false;


	/**
	 * Must return the next buffer in order and signal the end with EOFException, which is what
	 * closes the sequence.
	 */
	protected abstract ByteSequence anotherBuffer() throws IOException; 
	
	/* (non-Javadoc)
	 * @see com.evtario.jmftoy.ByteSequence#getByte(long)
	 */
	public byte getByte(long offset) throws IOException {
		return findKnob(offset).getByte(offset);
	}

	
	/* (non-Javadoc)
	 * @see com.evtario.jmftoy.ByteSequence#getUnsignedByte(long)
	 */
	public int getUnsignedByte(long offset) throws IOException {
		// Masking turns a signed byte into 0..255, e.g. -1 becomes 255.
		return (0xFF & getByte(offset));
	}
	
	/* (non-Javadoc)
	 * @see com.evtario.jmftoy.ByteSequence#setByte(long, byte)
	 */
	public void setByte(long offset, byte newValue) throws IOException {
		findKnob(offset).setByte(offset, newValue);
	}
	
	/* (non-Javadoc)
	 * @see com.evtario.jmftoy.ByteSequence#getLength()
	 */
	public long getLength() {
		// Probing past the end reads every remaining buffer; the EOF closes the sequence.
		if (!closed) hasByteAt(Long.MAX_VALUE);
		if (closed) return length;
		// Reached only when the probe ends without an EOFException, for instance on some other
		// IOException.
		throw new UnsupportedOperationException("getLength is ephemeral");
	}

	/* (non-Javadoc)
	 * @see com.evtario.jmftoy.ByteSequence#hasByteAt(long)
	 */
	public boolean hasByteAt(long offset) {
		try {
			// The lookup may pull in more buffers; any IOException, including end of data, means
			// false, and runtime exceptions are printed before returning false.
			findKnob(offset);
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.evtario.jmftoy.ByteSequence#shrunk(long)
	 */
	public ByteSequence shrunk(long newLength) throws DecodeException {
		return new Subsequence(this, 0, newLength);
	}

	/* (non-Javadoc)
	 * @see com.evtario.jmftoy.ByteSequence#getTrueOffset(long)
	 */
	public long getTrueOffset(long fakeOffset) {
		try {
			return findKnob(fakeOffset).getTrueOffset(fakeOffset);
		} catch (IOException e) {
			// Rethrown unchecked because this signature declares no IOException.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see com.evtario.jmftoy.ByteSequence#read(long, byte[], int, int)
	 */
	public int read(long pos, byte[] buffer, int offset, int length)
		throws IOException {
		
		FrankensteinByteSequence.Knob knob = findKnob(pos);
		return knob.read(pos, buffer, offset, length);
	}

	 
	public ByteSequence harden(long pos, long length) throws IOException {
		// Works from the knobs already loaded and hands the whole list over, without calling
		// findKnob first.
		return FrankensteinByteSequence.harden(knobs, pos, length);
	}
	
	/* (non-Javadoc)
	 * @see com.evtario.jmftoy.ByteSequence#compareTo(com.evtario.jmftoy.ByteSequence)
	 */
	public boolean compareTo(ByteSequence arg) {
		throw new UnsupportedOperationException("blah! I say");
	}
	
	public Object getProperty(long offset, Object key) throws IOException {
		return findKnob(offset).getProperty(offset, key);
	}

	protected FrankensteinByteSequence.Knob manufactureKnob(long base, ByteSequence x) {
		return new FrankensteinByteSequence.Knob(base, x);
	}
	
    /**
     * discovers the knob that encompasses a particular true offset, or else builds
     * a new one and returns that.
     * 
     * @param offset
     * @return existing or newly manufactured knob
     * @throws IOException
     */
	protected FrankensteinByteSequence.Knob findKnob(long offset) throws IOException {
		// Locking the list keeps cache, knobNum and appended knobs consistent across threads.
		synchronized (knobs) {		
			//check cache
			if (cache != null) {
				if (cache.encompasses(offset)) 
					return cache;
				
				// then check successor, if possible
				if (knobNum + 1 < knobs.size()) {
					FrankensteinByteSequence.Knob k2 = (FrankensteinByteSequence.Knob) knobs.get(knobNum + 1);
					if (k2.encompasses(offset)) {
						knobNum++;
						return cache = k2;
					}
				}
			}
			// A negative result means no loaded knob holds the offset.
			knobNum = Util.binaryIndex(knobs, offset, new FrankensteinByteSequence.KnobFinder());
				
			if (knobNum >= 0) {
				return cache = (FrankensteinByteSequence.Knob) knobs.get(knobNum);
			} 

			// not found, pull in more of the sequence
			try {
				while (true) {			
					// Each new knob starts at the current total length, so knobs are contiguous
					// and in ascending order.
					cache = manufactureKnob(length, anotherBuffer());
					knobs.add(cache);
	
					// running length of what has been pulled in so far
					length += cache.src.getLength();
					
					if (cache.encompasses(offset)) {
						return cache;
					}
					knobNum++;
				}
			} catch (EOFException oef) {
				// The EOF is rethrown so callers such as hasByteAt report the offset as absent.
				closed = true;
				throw oef;
			}
		}
	}
}
