package com.evtario.jmftoy.pi.ac3;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

/**
 * Produce a stream of {@link AC3SyncFrame}s, or classes that should produce 
 * 		pleasing 'bogus' reports, from a buffer
 */
public class AC3Iterator extends CachingIterator<PacketInterpreter.Numbered> {

	protected ByteSequence buffer;
	protected final PacketInterpreter parent;
	protected long cursor = 0;
	protected long packetNumber = 0;


	/**
	 * Wrap this around a big grab of AC-3 elementary stream
	 */
	public AC3Iterator(ByteSequence buf, PacketInterpreter parent) {
		buffer = buf;
		this.parent = parent;
	}


	/**
	 * @inheritDoc
	 */
	@Override protected PacketInterpreter.Numbered manufactureForCache() {
		if (! buffer.hasByteAt(cursor))
			return null;
		// j counts the bytes before the next sync word; 0 means a frame starts right at cursor.
		long j = AC3SyncFrame.find0xb77(new ShiftedSequence(buffer, cursor));
		long packetNumber_ = packetNumber++;
		PacketInterpreter.Numbered rval;
		
		// Gap bytes before a sync word become one bogus packet of exactly that size, so the next
		// call starts on the sync word.
		if (j > 0) {
			rval = new BogusPacket(
					"blargh", parent, //$NON-NLS-1$
					new Subsequence(buffer, cursor, j),
					packetNumber_);
		} else {
			rval = AC3SyncFrame.interpretAC3(parent, 
					new ShiftedSequence(buffer, cursor), 
					packetNumber_);
		}
		
		// The cursor moves by what the returned item covers, so successive items tile the buffer.
		// The packet number advances for bogus packets too.
		cursor += rval.getLength();
		return rval;
	}

}
