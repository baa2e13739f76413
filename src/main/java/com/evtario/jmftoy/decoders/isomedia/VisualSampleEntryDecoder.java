/*
 * Decodes a visual sample entry. Its fixed fields (size, resolution, frame count, compressor name
 * and depth) sit at bit offsets past the data-reference index. The constructor then parses every
 * trailing box up to the end of the buffer and stores the results in optionals, so later reads of
 * the list do no parsing.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.isomedia.BoxIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class VisualSampleEntryDecoder extends SampleEntryDecoder {
	private final int boff_atWidth;
	private final int boff_afterCN;
	public List<CommonDecoder> optionals;

	public VisualSampleEntryDecoder(ByteSequence entryBuffer, Set<Long> unrecognizedBoxTypes)
	throws DecodeException {
		super(entryBuffer);

		// Skips 128 bits after boff_afterDRI to reach the width. boff_afterCN then passes width
		// and height (32 bits), two 32-bit resolutions, a 32-bit gap, the 16-bit frame count and
		// the 256-bit (32-byte) compressor name.
		boff_atWidth = boff_afterDRI + 16 + 16 + 96;
		boff_afterCN = boff_atWidth + 96 + 32 + 16 + 256;
		// The 16-bit depth and a further 16 bits come before the optional boxes.
		final int boff_atOptional = boff_afterCN + 32;

		// potential boxes
		optionals = new ArrayList<CommonDecoder>();
		// The bit offset becomes a byte cursor, because the shifted sequences below are addressed
		// in bytes.
		long cursor = boff_atOptional / 8;
		while (buffer.hasByteAt(cursor)) {
			CommonDecoder dec;
			try {
				dec = BoxIterator.parseBox(new ShiftedSequence(buffer, cursor), unrecognizedBoxTypes);
			} catch (DecodeException de) {
				// A box that fails to parse is kept as a raw CommonDecoder at this position, so
				// the walk can still step past it by its length.
				dec = new CommonDecoder(new ShiftedSequence(buffer, cursor));
			}
			optionals.add(dec);
			cursor += dec.getLength();
		}
	}


	public int getWidth() {
		return integer(boff_atWidth, 16);
	}
	public int getHeight() {
		return integer(boff_atWidth + 16, 16);
	}
	public float getHorizResolution() {
		return fixed(boff_atWidth + 32, 32, 16);
	}
	public float getVertResolution() {
		return fixed(boff_atWidth + 64, 32, 16);
	}
	public int getFrameCount() {
		return integer(boff_atWidth + 96 + 32, 16);
	}
	public String getCompressorName() {
		int off = (boff_atWidth + 96 + 32 + 16) / 8;
		try {
			// Reads a fixed 32-byte field. A read failure returns a marker string carrying the
			// exception message instead of throwing.
			return AbstractByteSequence.asString(new Subsequence(buffer, off, 32L));
		} catch (IOException ioe) {
			return "*BLAM*" + ioe.getMessage();
		}
	}
	public int getDepth() {
		return integer(boff_afterCN, 16);
	}
}
