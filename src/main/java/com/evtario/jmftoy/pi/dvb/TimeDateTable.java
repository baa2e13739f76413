/*
 * Decodes a DVB time date table section into a leaf tree node. The readout shows only the common
 * PSI header fields and the UTC time. Unlike the other tables here, it reports no CRC.
 */
package com.evtario.jmftoy.pi.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.dvb.TimeDateTableDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;
import com.evtario.jmftoy.pi.UnknownPSI;

import java.awt.Component;
import java.io.IOException;

import javax.swing.tree.TreeNode;

public class TimeDateTable
    extends LeafPacketInterpreter
{
    TimeDateTableDecoder dec;
    public static final String DESCRIPTION =
        "time date table";

    public TimeDateTable(TreeNode parent,
                         ByteSequence buffer)
        throws DecodeException,
               IOException
    {
        // Decoding happens in the constructor, so a malformed section throws before any node
        // exists.
        super(parent);
        this.dec = new TimeDateTableDecoder(buffer);
    }
    
    public long getLength() {
        return getBuffer().getLength();
    }
    
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("time date table\n==\n");
        msg.append(UnknownPSI.part1(dec) +
                   report(dec, "UTC time"));
        return scrolledTextWithHex(msg, getBuffer());
    }
    
    public ByteSequence getBuffer() {
        return dec.buffer;
    }
    
    public String treeLabel() {
        return DESCRIPTION;
    }

}
