/*
 * A byte sequence built in memory from chunks that another thread adds while readers are already
 * using it. add copies each chunk into a Knob and places it right after the previous one, and
 * readers block in findKnob until the Knob covering their offset arrives or close is called.
 * advance drops leading Knobs the reader is done with, and waitTillBlocked lets the producer wait
 * until a reader is stuck waiting. The producer is expected to call add repeatedly and then close;
 * the total length is known only after close.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public class ScanningByteSequence extends AbstractByteSequence {

	protected LinkedList<Knob> knobs;
	protected long length = 0;
	protected boolean closed = false;
	/**
	 * Reads the whole source into memory when created and fails on a short read; source lengths
	 * must fit in an int.
	 */
	public static class Knob extends FrankensteinByteSequence.Knob {
		public Knob(long base, ByteSequence src) throws IOException {
			super(base, src);
			cache = new byte[(int) src.getLength()];
			if (cache.length != AbstractByteSequence.fullRead(src, cache))
				throw new IOException("short read");
		}

		byte[] cache;

		@Override
		public byte getByte(long offset) throws IOException {
			return cache[(int) (offset - base)];
		}
	}
	
	/**
	 * Each chunk starts at the current total length, so offsets stay contiguous; notifyAll wakes
	 * readers waiting in findKnob.
	 */
	public synchronized void add(ByteSequence arg) throws IOException {
		knobs.add(new Knob(length, arg));
		length += arg.getLength();

		this.notifyAll();
	}
	
	public ScanningByteSequence() {
		knobs = new LinkedList<Knob>();
	}
	
	/**
	 * Drops Knobs that end before forgetBefore; with Knobs [0,100) and [100,200), advance(150)
	 * removes only the first. The cache is cleared so that a dropped Knob cannot be returned.
	 */
	public synchronized void advance(long forgetBefore) {
		if (forgetBefore < 0) throw new IllegalArgumentException("delta may not be negative ("+forgetBefore+")");
		
		cached = null;
		while (!knobs.isEmpty()) {
			Knob k = knobs.getFirst();
			if (forgetBefore < k.base || k.encompasses(forgetBefore)) {
				break;
			}
			knobs.removeFirst();
		}

	}
	
	/**
	 * Returns at once if a reader is inside findKnob; otherwise waits up to 60 seconds for
	 * notifyAndBlock to signal.
	 */
	public void waitTillBlocked() {
		synchronized(lock) {
	        if (blocked) return;
	
	        try {
		        lock.wait(60000);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
		}
	}

	
	/**
	 * True while a reader is inside findKnob, including during a cache hit.
	 */
	public boolean blocked = false;
	private Object lock = new Object();
	private int cacheHits = 0;
	private int cacheMisses = 0;
    protected FrankensteinByteSequence.Knob cached;
    
    public synchronized void close() {
		closed = true;
		notifyAll();
	}

	
	private synchronized FrankensteinByteSequence.Knob findKnob(long offset) throws IOException {
		try {
			blocked = true;
			if (cached != null && cached.encompasses(offset)) {
				cacheHits++;
				return cached;
			}
			cacheMisses++;

			while (true) {
				Iterator<Knob> iter = knobs.iterator();
				while (iter.hasNext()) {
					Knob rval = iter.next();
					// Knobs are in ascending order, so an offset below a base means advance
					// already discarded that data.
					if (offset < rval.base) throw new IOException("oh crap, we've already advanced past "+offset);
	
					if (rval.encompasses(offset)) {
						cached = rval;
						return rval;
					}
				}
				
				// Only after close can a missing offset be treated as past the end; before that,
				// the reader waits for more chunks.
				if (closed) {
					throw new EOFException("seek past end of file ("+offset+")");
				}
				
				// Signals the producer, then releases this monitor until add or close wakes it, or
				// at most 5 seconds, and then scans again.
				notifyAndBlock();
			}
		} finally {
			blocked = false;
		}
	}

	private void notifyAndBlock() {
		try {
			synchronized(lock) {
				lock.notifyAll();
			}
			this.wait(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public byte getByte(long offset) throws IOException {
		FrankensteinByteSequence.Knob knob = findKnob(offset);
		return knob.getByte(offset);
	}

	@Override
	public void setByte(long offset, byte newValue) throws IOException {
		FrankensteinByteSequence.Knob knob = findKnob(offset);
		knob.setByte(offset, newValue);
	}

	@Override
	public long getLength() {
		if (closed)
			return length;
		else {
			// Before close the length is unknown, so the stack trace is printed and 1<<30
			// (1073741824) is returned instead.
			new IllegalStateException("illegal to ask for length before the stream is closed").printStackTrace();
			return 1<<30;
		}
	}

	public long bytesSoFar() {
		return length;
	}

	@Override
	public boolean hasByteAt(long offset) {
		// Offsets below the current length return true even if advance has dropped them; larger
		// offsets block until the data arrives, and after close they return false.
		if (offset < length) return true;
		try {
			findKnob(offset);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public ByteSequence shrunk(long newLength) throws DecodeException {
		throw new UnsupportedOperationException("not supported by my design");
	}

	@Override
	public long getTrueOffset(long fakeOffset) {
		FrankensteinByteSequence.Knob k;
		try {
			k = findKnob(fakeOffset);
			return k.getTrueOffset(fakeOffset);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("getTrueOffset("+fakeOffset+") past end of closed buffer");
		}
	}

	@Override
	public int read(long pos, byte[] buffer, int offset, int length)
			throws IOException {
		return findKnob(pos).read(pos, buffer, offset, length);
	}

	@Override
	public synchronized ByteSequence harden(long pos, long length)
			throws IOException {
		
		// wait until the last requested byte has arrived
		findKnob(pos + length - 1);

		// A Knob with base 100 and length 50, given pos 120 and length 100, yields subOffset 20
		// and clipped 30; the following Knobs supply the remaining 70 bytes.
		FrankensteinByteSequence rval = new FrankensteinByteSequence();
		Iterator<Knob> iter = knobs.iterator();
		while (iter.hasNext()) {
			Knob knob = iter.next();
			
			if (pos < knob.base) throw new IOException("I already threw away "+pos+" (<"+knob.base+")");
			
			if (knob.encompasses(pos)) {
				long subOffset = pos - knob.base;
				long clipped = Math.min(knob.src.getLength() - subOffset, length);
				rval.add(new Subsequence(knob.src, subOffset, clipped));
				break;
			}
		}
		
		// Whole chunks are added until the last one, which is cut to the remaining count.
		while (iter.hasNext() && length > rval.getLength()) {
			Knob knob = iter.next();
			long remaining = length - rval.getLength();
			if (remaining < knob.src.getLength()) {
				rval.add(new Subsequence(knob.src, 0, remaining));
			} else {
				rval.add(knob.src);
			}
		}
		return rval;
	}

	
	@Override
	public Object getProperty(long offset, Object key) throws IOException {
		return findKnob(offset).getProperty(offset, key);
	}


}
