/*
 * Yields libpcap records one at a time. Each manufactureForCache call decodes a record starting at
 * the cursor, then advances the cursor by that record's length and numbers records from zero.
 * Iteration ends with null once no byte exists at the cursor.
 */
package com.evtario.jmftoy.pi.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.EndianDecoder;
import com.evtario.jmftoy.decoders.pcap.PcapHeaderDecoder;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.PacketInterpreter;

import javax.swing.tree.TreeNode;

public class PcapPacketIterator extends CachingIterator<PacketInterpreter.Numbered> {
	protected TreeNode parent;
	/**
	 * Offset into buffer of the next record to decode.
	 */
	protected long cursor = 0;
	protected ByteSequence buffer;
	protected EndianDecoder endian;
	protected long packetNumber = 0;
	public final int encapsulationType;
	
	public PcapPacketIterator(TreeNode parent, ByteSequence buffer, EndianDecoder endian, int encapsulationType) {
		this.parent = parent;
		this.buffer = buffer;
		this.endian = endian;
        this.encapsulationType = encapsulationType;
	}

	public PcapPacketIterator(TreeNode parent, PcapHeaderDecoder dec) {
		this(parent, dec.packetsBuffer(), dec.dec, (int)dec.getNetwork());
	}
	
	@Override
	protected PacketInterpreter.Numbered manufactureForCache() {
        if(!buffer.hasByteAt(cursor)) {
            return null;
        }
        // The view starts at the cursor, so the wrapper decodes its record from offset 0.
        ShiftedSequence subBuffer = new ShiftedSequence(buffer, cursor);
		PacketInterpreter.Numbered rval;
        try {
        	rval =
				new PcapPacketWrapper(
					parent, subBuffer, endian, encapsulationType, packetNumber
                );
        } catch (DecodeException e) {
			// A record that fails to decode keeps its number as an ExceptionNode, and its reported
			// length decides how far the cursor moves.
			rval = new ExceptionNode(parent, packetNumber, e, subBuffer);
        }
        packetNumber++;
        // For example, with the cursor at 0 and a 74-byte record, the next record starts at offset
        // 74.
        cursor += rval.getLength();
        
		return rval;
	}

}
