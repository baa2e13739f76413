/*
 * Presents a byte sequence with the PES headers at the listed offsets removed, and builds it
 * lazily. Each access first appends fragments of the underlying sequence to soFar until the
 * requested offset is covered, then answers from soFar. The fragments are the gaps between
 * headers, followed by the remainder in 4096-byte chunks. cutOuts is read in list order and needs
 * to ascend, since lastHeaderEnd only moves forward. getOffsetPreCutOut maps a position in the cut
 * view back to the underlying sequence through a property the wrapped sequence answers.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PESCutoutBuffer implements ByteSequence {

	protected final List<Long> cutOuts;
	protected FrankensteinByteSequence soFar = new FrankensteinByteSequence();
	/**
	 * Decoded header length for each cut-out, in the order the cut-outs are processed.
	 */
	protected List<Integer> PESHeaderLengths = new ArrayList<Integer>();
	protected int cutOutCursor = 0;
	protected long lastHeaderEnd = 0;
	protected final ByteSequence under;

	public PESCutoutBuffer(ByteSequence under_, List<Long> cutOuts) {
		super();
		// This wrapper answers CUTOUT_OFFSET with the offset it is asked about, and
		// getOffsetPreCutOut reads that value back through soFar.
		under = new ShiftedSequence(under_,0) {
			public Object getLocalProperty(long offset, Object key) {
				if(key.equals(CUTOUT_OFFSET))
					return offset;
				else return super.getLocalProperty(offset, key);
			}
		};
		this.cutOuts = cutOuts;
	}

	public boolean compareTo(ByteSequence arg) {
		throw new java.lang.UnsupportedOperationException();
	}

	public byte getByte(long offset) throws IOException {
		loadFragsTillOffset(offset);
		return soFar.getByte(offset);
	}

	protected void loadFragsTillOffset(long offset) {
		while(!soFar.hasByteAt(offset)) {
			ByteSequence newFrag = fetchNewFragment();
			if(newFrag == null) {
				return;
			} else soFar.add(newFrag);
		}
	}

	/**
	 * Returns the next stretch of the underlying sequence that lies outside the
	 * PES headers to be cut out, or null when nothing is left.
	 */
	protected ByteSequence fetchNewFragment() {
		Subsequence rval = null;
		while(cutOutCursor < cutOuts.size()) {
			// headers remain to be cut out
			long hdrOffset = cutOuts.get(cutOutCursor);
			// The stretch from the previous header's end up to this header becomes the fragment.
			// Adjacent headers yield no stretch, so the loop moves on to the next cut-out.
			if(hdrOffset > lastHeaderEnd) {
				rval = new Subsequence(under, lastHeaderEnd, hdrOffset-lastHeaderEnd);
			}
			int hdrLength = 0;
			try {
				ElementaryPacketDecoder dec = new ElementaryPacketDecoder(new ShiftedSequence(under, hdrOffset),true);
				hdrLength = dec.getHeaderLength();
			} catch (DecodeException e) {
				e.printStackTrace();
			}
			PESHeaderLengths.add(hdrLength);
			// With 14-byte headers at 0 and 200, the first call skips bytes 0 to 13, returns bytes
			// 14 to 199 and leaves lastHeaderEnd at 214.
			lastHeaderEnd = hdrOffset + hdrLength;
			cutOutCursor++;
			if(rval != null) return rval;
		} // cutOutCursor >= cutOuts.size()
		{
			if(under.hasByteAt(lastHeaderEnd)) {
				int chunk = 4096;
				// A full 4096-byte chunk is taken while the byte just past it exists; otherwise
				// the rest up to the end is taken.
				if(under.hasByteAt(lastHeaderEnd+chunk)) {
					rval = new Subsequence(under, lastHeaderEnd, chunk);
					lastHeaderEnd += chunk;
				} else {
					long underLength = under.getLength();
					rval = new Subsequence(under, lastHeaderEnd, underLength - lastHeaderEnd);
					lastHeaderEnd = underLength;
				}
				return rval;
			} else return null;
			
		}
	}

	public long getLength() {
		under.getLength();
		ByteSequence next;
		// The length is known only after every fragment has been loaded.
		while(null != (next=fetchNewFragment())) {
			soFar.add(next);
		}
		return soFar.getLength();
	}

	public Object getProperty(long offset, Object key) throws IOException {
		loadFragsTillOffset(offset);
		return soFar.getProperty(offset,key);
	}
	
	public static final Object CUTOUT_OFFSET = new Object();
	
	public long getOffsetPreCutOut(long offset) throws IOException {
		return (Long) getProperty(offset,CUTOUT_OFFSET);
	}

	public long getTrueOffset(long fakeOffset) {
		loadFragsTillOffset(fakeOffset);
		return soFar.getTrueOffset(fakeOffset);
	}

	public int getUnsignedByte(long offset) throws IOException {
		return 0xFF & getByte(offset);
	}

	public ByteSequence harden(long pos, long length) throws IOException {
		// Loads fragments through the last requested byte before delegating to soFar.
		loadFragsTillOffset(pos+length-1);
		return soFar.harden(pos, length);
	}

	public boolean hasByteAt(long offset) {
		loadFragsTillOffset(offset);
		return soFar.hasByteAt(offset);
	}

	public int read(long pos, byte[] buffer, int offset, int length)
			throws IOException {
		loadFragsTillOffset(pos+length-1);
		return soFar.read(pos, buffer, offset, length);
	}

	public void setByte(long offset, byte newValue) throws IOException {
		loadFragsTillOffset(offset);
		soFar.setByte(offset, newValue);
	}

	public ByteSequence shrunk(long newLength) throws DecodeException {
		loadFragsTillOffset(newLength-1);
		return soFar.shrunk(newLength);
	}

}
