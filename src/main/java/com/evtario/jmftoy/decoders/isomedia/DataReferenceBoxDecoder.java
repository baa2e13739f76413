/*
 * Decodes a 'dref' box by reading its entry count and then parsing each entry as a box laid end to
 * end after the count. Every entry gets a decoder: an entry that fails to parse, or that lies past
 * the buffer end, is kept as a plain CommonDecoder, so the array stays full and the cursor still
 * advances.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.isomedia.BoxIterator;

import java.io.IOException;
import java.util.Set;

public class DataReferenceBoxDecoder extends FullBoxDecoder {

	private CommonDecoder[] entries;
	
	public DataReferenceBoxDecoder(ByteSequence buffer, Set<Long> unrecognizedBoxTypes) throws DecodeException {
		super(buffer);
		
		long count = getEntryCount();
		// Entries begin after the 32-bit count, and the offset is converted from bits to bytes.
		long cursor = (boff_afterFull+32) / 8;
		// every entry is a box and needs at least its 8-byte header
		if (count > (this.buffer.getLength() - cursor) / 8) {
			// For example, 40 remaining bytes allow at most 5 entries, so a larger count is
			// rejected before the array is allocated.
			throw new DecodeException(
					new IOException("entry count exceeds box size"), buffer);
		}
		int n = (int) count;
		entries = new CommonDecoder[n];
		for (int i=0; i<n; ++i) {
			ShiftedSequence subBuf = new ShiftedSequence(buffer, cursor);
			
			if (buffer.hasByteAt(cursor)) {
				try {
					entries[i] = BoxIterator.parseBox(subBuf, unrecognizedBoxTypes);
				} catch (DecodeException e) {
					// A box that fails to decode is kept as a generic decoder over the same bytes.
					entries[i] = new CommonDecoder(subBuf);
				}
			} else {
					entries[i] = new CommonDecoder(subBuf);	// no bytes
			}
			
			// The next entry begins where this entry's buffer ends.
			cursor += entries[i].buffer.getLength();
		}
	}

	public long getEntryCount() {
		return long_(boff_afterFull, 32);
	}

	public CommonDecoder getDataEntryBox(int idx) {
		return entries[idx];
	}
	
	//--------------------
	
	public static class DataEntryBoxDecoder extends FullBoxDecoder {

		public DataEntryBoxDecoder(ByteSequence buffer) throws DecodeException {
			super(buffer);
		}
		
	}
	
	//--------------------
	
	public final static long
	BOX_TYPE = 0x64726566L;	// 'dref'
	
}
