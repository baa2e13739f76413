/*
 * Decodes a DVB service description table section into a tree node with one Service child for each
 * entry in its service loop. Each Service has the descriptors of its own loop as children. The
 * loop is located by offsets: it starts after the fixed header and stops before the trailing CRC.
 * Services are read one after another, each starting at the end of the one before it.
 */
package com.evtario.jmftoy.pi.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.dvb.ServiceDescriptionTableDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.UnknownPSI;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

public class ServiceDescriptionTable
    extends ParentPacketInterpreter
{
    ServiceDescriptionTableDecoder dec;
    public static final String DESCRIPTION =
        "service description table";

    public ServiceDescriptionTable(PacketInterpreter parent,
                                   ByteSequence buffer)
        throws DecodeException,
               IOException
    {
        super(parent);
        // The decoder has to be assigned before the next statement, because getLength reads the
        // section length through it.
        this.dec = new ServiceDescriptionTableDecoder(buffer);
        // Skips 11 header bytes and drops the 4-byte CRC. For a 40-byte section this gives a
        // 25-byte loop, covering offsets 11 to 35.
        ByteSequence loopBuf =
            new Subsequence(buffer,
                            11,
                            getLength() - 11 - 4 // headers and crc
                            );
        children = parseServices(loopBuf);
    }
    
    /**
     * Walks the loop with a cursor that advances by each service's decoded length. If the loop is
     * empty it returns an empty list. Services decoded before a failure are kept in the list.
     */
    public List parseServices(ByteSequence buffer) {
        List rval = new ArrayList();
        long scan = 0;
        try {
            while (buffer.hasByteAt(scan)) {
                ByteSequence subBuf = new ShiftedSequence(buffer, scan);
                Service svc = new Service(this, subBuf);
                rval.add(svc);
                scan += svc.getLength();
            }
        } catch (DecodeException e) {
            // dump whatever is left of the loop once a service fails to decode
            ByteSequence subBuf =
                new Subsequence(buffer, scan, buffer.getLength() - scan);
            rval.add(new HexDump(e.getLocalizedMessage(), this, subBuf));
        }
        return rval;
    }
    
    public long getLength() {
        return getBuffer().getLength();
    }
    
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("service description table\n==\n" +
                   UnknownPSI.part1(dec) +
                   report(dec, "transport stream id") +
                   UnknownPSI.part2(dec) +
                   report(dec, "original network id"));
        UnknownPSI.reportCRC(msg, dec);
        return scrolledTextWithHex(msg, getBuffer());
    }
    
    private ByteSequence getBuffer() {
        return dec.buffer;
    }
    
    public String treeLabel() {
        return DESCRIPTION;
    }

    /**
     * One service loop entry. Its length comes from its own decoder, which sets where the next
     * service begins.
     */
    public static class Service
        extends ParentPacketInterpreter
    {
        ServiceDescriptionTableDecoder.Service dec;

        public Service(TreeNode parent, ByteSequence buffer)
            throws DecodeException
        {
            super(parent);
            dec = new ServiceDescriptionTableDecoder.Service(buffer);

            children =
                ProgramDescriptor.scanDescriptors(this,
                                                  dec.getDescriptorsBuffer());
        }

        public long getLength() {
            return getBuffer().getLength();
        }
        
        public Component getReadout() {
            StringBuffer msg = new StringBuffer();
            msg.append("service\n==\n" +
                       report(dec, "service id") +
                       report(dec, "EIT schedule flag") +
                       report(dec, "EIT present following flag") +
                       report(dec, "running status") +
                       report(dec, "free CA mode") +
                       report(dec, "descriptors loop length"));
            return scrolledTextWithHex(msg, getBuffer());
        }
        
        public ByteSequence getBuffer() {
            return dec.buffer;
        }

        /**
         * Labels the node with the service ID.
         */
        public String treeLabel() {
            return "service " + dec.getServiceId();
        }
    }
}
