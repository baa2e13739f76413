/*
 * Decodes a DVB event information table section into a tree node. Each event in its event loop
 * becomes a child Event, and each event's descriptors become that event's children. The
 * constructor splits the table with parseSubobjects and a factory that builds one Event per item.
 * getReadout lists the section header fields, followed by the CRC check from UnknownPSI.
 */
package com.evtario.jmftoy.pi.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.dvb.EventInformationTableDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.UnknownPSI;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;

import java.awt.Component;
import java.io.IOException;

import javax.swing.tree.TreeNode;

public class EventInformationTable
    extends ParentPacketInterpreter
{
    EventInformationTableDecoder dec;
    public static final String DESCRIPTION =
        "event information table";

    public EventInformationTable(TreeNode parent,
                                 ByteSequence buffer)
        throws DecodeException,
               IOException
    {
        super(parent);
        dec = new EventInformationTableDecoder(buffer);
        // The decoder must be set up first, because the events buffer is cut from the decoded
        // section. A DecodeException from any event ends the constructor, so no table node is
        // built.
        children = parseSubobjects(this, dec.getEventsBuffer(),
                                   new ParentPacketInterpreter.ItemFactory() {
                                           public PacketInterpreter manufacture(TreeNode parent,
                                                                                ByteSequence buffer)
                                               throws DecodeException
                                           {
                                               return new Event(parent, buffer);
                                           }
                                       }
                                   );
    }
    
    public long getLength() {
        return getBuffer().getLength();
    }
    
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("event information table\n==\n");
        // The common PSI fields come in two parts, with the table-specific service id placed
        // between them. This follows the order of the fields in the section header.
        msg.append(UnknownPSI.part1(dec) +
                   report(dec, "service id") +
                   UnknownPSI.part2(dec) +
                   report(dec, "transport stream id") +
                   report(dec, "original network id") +
                   report(dec, "segment last section number") +
                   report(dec, "last table id"));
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
     * One entry of the event loop. Its children are the descriptors found in its descriptor loop.
     */
    public static class Event
        extends ParentPacketInterpreter
    {

        /**
         * This decoder covers only the bytes of this event, so getLength and the hex dump cover
         * just this entry.
         */
        EventInformationTableDecoder.EventDecoder dec;

        public Event(TreeNode parent, ByteSequence buffer)
            throws DecodeException
        {
            super(parent);
            dec = new EventInformationTableDecoder.EventDecoder(buffer);
            children =
                ProgramDescriptor.scanDescriptors(this,
                                                  dec.getDescriptorsBuffer());
        }

        public long getLength() {
            return getBuffer().getLength();
        }
        
        public Component getReadout() {
            StringBuffer msg = new StringBuffer();
            msg.append("event\n==\n");
            msg.append(report(dec, "event ID") +
                       report(dec, "start time") +
                       report(dec, "duration") +
                       report(dec, "running status") +
                       report(dec, "free CA mode") +
                       report(dec, "descriptors loop length"));
            return scrolledTextWithHex(msg, getBuffer());
        }
        
        public ByteSequence getBuffer() {
            return dec.buffer;
        }

        /**
         * Labels the node with the event's ID, so events can be told apart in the tree.
         */
        public String treeLabel() {
            return "event " + dec.getEventId();
        }

    }

}
