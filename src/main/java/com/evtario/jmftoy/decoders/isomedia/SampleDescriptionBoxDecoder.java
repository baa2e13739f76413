/*
 * Decodes an 'stsd' box by reading its entry count and then parsing each sample entry as a box
 * placed right after the previous one, using BoxIterator.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.isomedia.BoxIterator;

import java.io.IOException;
import java.util.Set;

public class SampleDescriptionBoxDecoder extends FullBoxDecoder {

	public CommonDecoder[] entries;

	public SampleDescriptionBoxDecoder(ByteSequence buffer, Set<Long> unrecognizedBoxTypes) throws DecodeException {
		super(buffer);
		
		long count = getEntryCount();
		// Entries start after the 32-bit count, converted from bits to bytes.
		long cursor = (boff_afterFull+32)/8;
		// every entry is a box and needs at least its 8-byte header
		if (count > (this.buffer.getLength() - cursor) / 8) {
			// The check rejects counts that could not fit even as bare 8-byte headers before
			// allocating the array.
			throw new DecodeException(
					new IOException("entry count exceeds box size"), buffer);
		}
		int n = (int) count;
		entries = new CommonDecoder[n];
		
		for (int i=0; i<n; ++i) {
			// Unlike the data reference box, a failed entry parse propagates out of this
			// constructor.
			entries[i] = BoxIterator.parseBox(
					new ShiftedSequence(buffer, cursor),
					unrecognizedBoxTypes);
			// The entry's length moves the cursor to the next entry.
			cursor += entries[i].getLength();
		}
	}

	public long getEntryCount() {
		return long_(boff_afterFull, 32);
	}

	public final static long
	BOX_TYPE = 0x73747364L;	// 'stsd'

}
