/*
 * Decodes a DVB network information table section into a tree node. Its children are the network
 * descriptors, followed by one TransportStream node for each transport stream loop entry, each of
 * which has its own descriptors as children. Both loops are cut from the decoded section, so the
 * decoder must be built before either scan. getReadout shows the header fields, the two loop
 * lengths and the CRC check.
 */
package com.evtario.jmftoy.pi.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.dvb.NetworkInformationTableDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.UnknownPSI;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;

import java.awt.Component;
import java.io.IOException;
import java.util.List;

import javax.swing.tree.TreeNode;

public class NetworkInformationTable
    extends ParentPacketInterpreter
{
    NetworkInformationTableDecoder dec;
    public static final String DESCRIPTION =
        "network information table (DVB)";

    public NetworkInformationTable(TreeNode parent,
                                   ByteSequence buffer)
        throws DecodeException,
               IOException
    {
        super(parent);
        this.dec = new NetworkInformationTableDecoder(buffer);
        // The descriptor list becomes the children list, and the transport streams are appended to
        // it. Descriptors therefore always come first in the tree.
        children = ProgramDescriptor.scanDescriptors(this,
                                                     dec.getDescriptorsBuffer());
        children.addAll(scanTransportStreamLoop(dec.getTransportStreamLoop()));
    }

    /**
     * The anonymous factory builds one TransportStream for each item in the loop buffer.
     */
    public List scanTransportStreamLoop(ByteSequence buffer) {
        try {
            return parseSubobjects(this, buffer,
                                   new ParentPacketInterpreter.ItemFactory() {
                                           public PacketInterpreter manufacture(TreeNode parent,
                                                                                ByteSequence buffer)
                                               throws DecodeException
                                           {
                                               return new TransportStream(parent, buffer);
                                           }
                                       }
                                   );
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    public long getLength() {
        return getBuffer().getLength();
    }
    
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("network information table (DVB)\n==\n");
        msg.append(UnknownPSI.part1(dec) +
                   report(dec, "network id") +
                   UnknownPSI.part2(dec) +
                   report(dec, "network descriptors length") +
                   report(dec, "transport stream loop length"));
        UnknownPSI.reportCRC(msg, dec);
        return scrolledTextWithHex(msg, getBuffer());
    }
    
    public ByteSequence getBuffer() {
        return dec.buffer;
    }
    
    public String treeLabel() {
        return DESCRIPTION;
    }

    /**
     * Rethrows any throwable, checked ones included, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
        throws T
    {
        throw (T) thrown;
    }
    
    /**
     * One entry of the transport stream loop, decoded from a buffer that starts at that entry.
     */
    public static class TransportStream
        extends ParentPacketInterpreter
    {
        NetworkInformationTableDecoder.TransportStreamDecoder dec;
        
        public TransportStream(TreeNode parent,
                               ByteSequence buffer)
            throws DecodeException
        {
            super(parent);
            this.dec = new NetworkInformationTableDecoder.TransportStreamDecoder(buffer);
            // The children are the transport descriptors of this entry only.
            children = ProgramDescriptor.scanDescriptors(this,
                                                         dec.getTransportDescriptorsBuffer());
        }
        
        public long getLength() {
            return getBuffer().getLength();
        }
        
        public Component getReadout() {
            StringBuffer msg = new StringBuffer();
            msg.append("network information table (DVB)\n==\n");
            msg.append(report(dec, "transport stream ID") +
                       report(dec, "original network ID") +
                       report(dec, "transport descriptors length"));
            return scrolledTextWithHex(msg, getBuffer());
        }
        
        public ByteSequence getBuffer() {
            return dec.buffer;
        }
        
        /**
         * Labels the node with its transport stream ID.
         */
        public String treeLabel() {
            return "transport stream " + dec.getTransportStreamId();
        }
    }

}
