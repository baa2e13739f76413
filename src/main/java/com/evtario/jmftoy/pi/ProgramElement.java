/*
 * Decodes one program map table elementary stream entry and shows it as a tree node whose children
 * are the descriptors found in the entry's ES info bytes. The constructor decodes the buffer,
 * scans the ES info buffer into descriptor nodes and installs them as children, so decoding errors
 * surface at construction. The readout and the tree label both use interpretStreamType to name the
 * stream type. Equality compares the decoded buffers.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;

import java.awt.Component;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * ProgramElement
 * 
 */
public class ProgramElement extends ParentPacketInterpreter
{
    /**
     * Holds the decoded entry; the readout, label, length and equality all read from it.
     */
    public ProgramMapTableDecoder.ProgramElementDescriptor decoder;

    List<PacketInterpreter> descriptors;

    public static final String DESCRIPTION = Messages.getString("ProgramElement.0"); //$NON-NLS-1$

    public ProgramElement(TreeNode parent, ByteSequence buffer)
        throws DecodeException
    {
        super(parent);

        decoder = new ProgramMapTableDecoder.ProgramElementDescriptor(buffer);

        // Descriptor nodes are created with this node as their parent, over only the ES info
        // portion of the entry.
        descriptors = ProgramDescriptor.scanDescriptors
            (this, decoder.getESBuffer());

        // Replaces the shared immutable empty default so the tree shows the descriptors;
        // descriptors and children are then the same list object.
        setChildren(descriptors);
    }

    public Component getReadout()
    {
        String msg = DESCRIPTION + "\n==\n" + reportGuts(); //$NON-NLS-1$

        return scrolledTextWithHex(msg, getBuffer());
    }

    public String reportGuts()
    {
        return
            "Stream type : " //$NON-NLS-1$
            + decoder.getStreamType()
            + " means " //$NON-NLS-1$
            + interpretStreamType(decoder.getStreamType())
            + '\n'
            + report(decoder, "Elementary PID") //$NON-NLS-1$
            + report(decoder, "ES info length") //$NON-NLS-1$
            ;
    }

    /**
     * Maps a stream_type value to a short name: 0 to 27 and 0x86 have fixed names, and anything
     * else falls to the default, for example 27 gives "H.264", 0x86 gives "SCTE35", 0x90 gives
     * "user private #144" and 28 gives "reserved #28".
     */
    public static String interpretStreamType(int streamType)
    {
        switch (streamType)
        {
            case 0:  return "{reserved}"; //$NON-NLS-1$
            case 1:  return "11172 video"; //$NON-NLS-1$
            case 2:  return "13818 video"; //$NON-NLS-1$
            case 3:  return "11172 audio"; //$NON-NLS-1$
            case 4:  return "13818 audio"; //$NON-NLS-1$
            case 5:  return "private"; //$NON-NLS-1$
            case 6:  return "private[PES]"; //$NON-NLS-1$
            case 7:  return "MHEG"; //$NON-NLS-1$
            case 8:  return "H.222.0"; //$NON-NLS-1$
            case 9:  return "H.222.1"; //$NON-NLS-1$
            case 10: return "ISO/IEC 13818-6 type A"; //$NON-NLS-1$
            case 11: return "ISO/IEC 13818-6 type B"; //$NON-NLS-1$
            case 12: return "ISO/IEC 13818-6 type C"; //$NON-NLS-1$
            case 13: return "ISO/IEC 13818-6 type D"; //$NON-NLS-1$
            case 14: return "ISO/IEC 13818-1 auxiliary"; //$NON-NLS-1$
            case 15: return "audio/ADTS"; //$NON-NLS-1$
            case 16: return "14496-2 visual"; //$NON-NLS-1$
            case 17: return "14496-3/LATM"; //$NON-NLS-1$
            case 18: return "FlexMux/PES"; //$NON-NLS-1$
            case 19: return "FlexMux/14496"; //$NON-NLS-1$
            case 20: return "SDP"; //$NON-NLS-1$
            case 21: return "Metadata PES"; //$NON-NLS-1$
            case 22: return "Metadata_sections"; //$NON-NLS-1$
            case 23: return "metadata ISO13818-6 data carousel"; //$NON-NLS-1$
            case 24: return "metadata ISO13818-6 object carousel"; //$NON-NLS-1$
            case 25: return "metadata ISO13818-6 SDP"; //$NON-NLS-1$
            case 26: return "IPMP"; //$NON-NLS-1$
            case 27: return "H.264"; //$NON-NLS-1$
            case 0x86:
                return "SCTE35"; //$NON-NLS-1$
            default:
                if (streamType >= 0x80) return "user private #" + streamType; //$NON-NLS-1$
                return "reserved #" + streamType; //$NON-NLS-1$
        }
    }

    public String treeLabel()
    {
        // Example: elementary PID 256 with stream type 2 yields "PID256 13818 video".
        return "PID" + decoder.getElementaryPID() //$NON-NLS-1$
               + ' '
               + interpretStreamType(decoder.getStreamType())
               ;
    }

    /**
     * Reports the size of the decoder's buffer, the same bytes the readout shows in hex.
     */
    public long getLength()
    {
        return getBuffer().getLength();
    }

    protected ByteSequence getBuffer()
    {
        return decoder.buffer;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof ProgramElement)
        {
            ProgramElement elt = (ProgramElement) obj;

            // Two elements are equal when their decoded buffers are equal, whatever their parents.
            return decoder.buffer.equals(elt.decoder.buffer);
        }

        return false;
    }
}
