/*
 * Walks a buffer of consecutive capture records and turns each record into a numbered packet node
 * under parent. Each call to manufactureForCache decodes the record at cursor, moves cursor
 * forward by that node's length and increments packetNumber, so records are read strictly in order
 * and numbered from 0.
 */
package com.evtario.jmftoy.pi.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.PacketInterpreter;

import javax.swing.tree.TreeNode;

public class Pcap2PacketIterator extends CachingIterator<PacketInterpreter.Numbered>  {

    protected TreeNode parent;
    protected long cursor = 0;
    protected ByteSequence buffer;
    protected long packetNumber = 0;
    protected int encapsulationType;
    
    public Pcap2PacketIterator(TreeNode parent, ByteSequence buffer, int encapsulationType) {
        this.buffer =  buffer;
        this.parent = parent;
        this.encapsulationType = encapsulationType;
    }

    /* (non-Javadoc)
     * @see com.evtario.jmftoy.CachingIterator#manufactureForCache()
     */
    @Override                                                                                                                                                                             
    protected PacketInterpreter.Numbered manufactureForCache() {
        // Running out of bytes ends the iteration by returning null.
        if (! buffer.hasByteAt(cursor)) {
            return null;
        } else {
            ShiftedSequence subBuffer = new ShiftedSequence(buffer, cursor);
            PacketInterpreter.Numbered rval;
            try {
                rval = new Pcap2PacketWrapper(parent, subBuffer, packetNumber, encapsulationType);
            } catch (DecodeException e) {
                // A record that fails to decode still becomes a node with the number it would have
                // had. Numbering stays consecutive, and the walk moves past the record by the
                // node's length.
                rval =  new ExceptionNode(parent, packetNumber, e, subBuffer);
            }
            packetNumber++;
            cursor += rval.getLength();
            return rval;
        }
    }
}
