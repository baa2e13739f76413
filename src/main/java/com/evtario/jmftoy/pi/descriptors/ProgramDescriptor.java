package com.evtario.jmftoy.pi.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.descriptors.dvb.DataBroadcastIdDescriptor;
import com.evtario.jmftoy.pi.descriptors.dvb.StreamIdentifierDescriptor;
import com.evtario.jmftoy.pi.descriptors.dvb.SubtitlingDescriptor;
import com.evtario.jmftoy.pi.descriptors.dvb.TeletextDescriptor;
import com.evtario.jmftoy.pi.descriptors.etv.ETVApplicationInformationDescriptor;
import com.evtario.jmftoy.pi.descriptors.etv.ETVBIFPlatformDescriptor;
import com.evtario.jmftoy.pi.descriptors.etv.ETVIntegratedSignalingDescriptor;
import com.evtario.jmftoy.pi.etv.EISSSection;

import java.io.IOException;
import java.util.List;

import javax.swing.tree.TreeNode;

import lombok.SneakyThrows;

/**
 * <p>Abstract parent for MPEG2 Program Table items and any other class that
 * contains a chunk of buffer that matches a program descriptor template.  Objects of this
 * class will be used almost exclusively through its subclasses.</p>
 * 
 */
public abstract class ProgramDescriptor extends LeafPacketInterpreter {
    protected ProgramDescriptor(TreeNode parent) {
        super(parent);
    }

    /**
     * Checked exceptions raised while parsing escape undeclared, so callers get DecodeException or
     * IOException without a throws clause.
     */
    @SneakyThrows
    public static List<PacketInterpreter> scanDescriptors(TreeNode parent,
	    ByteSequence buffer) {
	// Each sub-buffer that the parser hands to the factory becomes one child node, and its
	// concrete class is picked from its tag byte.
	return EISSSection.parseSubobjects(parent, buffer,
		new ParentPacketInterpreter.ItemFactory() {
		    public PacketInterpreter manufacture(TreeNode parent,
			    ByteSequence buffer)
		    throws DecodeException, IOException {
			return manufactureDescriptor(buffer, parent);
		    }
		});
    }
    
    private static ProgramDescriptor manufactureDescriptor(ByteSequence subBuffer, TreeNode parent)
	throws IOException, DecodeException
    {
	// The tag is the first byte, read unsigned, so tags of 0x80 and above match their cases as
	// positive values, for example 0xa1 as 161 rather than -95.
	int descriptorTag = subBuffer.getUnsignedByte(0);
	switch(descriptorTag) {
	case 0x0002: // video_stream_descriptor
	    return new VideoStreamDescriptor(parent, subBuffer);
	case 0x0005: // registration_descriptor
	    return new RegistrationDescriptor(parent, subBuffer);
	case 0x0006: // data_stream_alignment_descriptor
	    return new DataStreamAlignmentDescriptor(parent, subBuffer);
	case 0x0009: // CA_descriptor
	    return new CADescriptor(parent, subBuffer);
	case 0x000a: // ISO_639_language_descriptor
	    return new ISO639LanguageDescriptor(parent, subBuffer);
	case 0x000b: // system_clock_descriptor
	    return new SystemClockDescriptor(parent, subBuffer);
	case 0x000d: // copyright_descriptor
	    return new CopyrightDescriptor(parent, subBuffer);
	case 0x000e: // maximum_bitrate_descriptor
	    return new MaximumBitrateDescriptor(parent, subBuffer);
	case 0x0010: // smoothing_buffer_descriptor
	    return new SmoothingBufferDescriptor(parent, subBuffer);
	case 0x0011: // STD_descriptor
	    return new STDDescriptor(parent, subBuffer);
	    
	// DVB options
	case 0x0052: // stream_identifier_descriptor
	    return new StreamIdentifierDescriptor(parent, subBuffer);
	case 0x0056: // teletext_descriptor
	    return new TeletextDescriptor(parent, subBuffer);
	case 0x0059: // subtitling_descriptor
	    return new SubtitlingDescriptor(parent, subBuffer);
	case 0x0066: // data_broadcast_id_descriptor
	    return new DataBroadcastIdDescriptor(parent, subBuffer);
	    
	// ATSC options
	case 0x0081: // AC-3_audio_descriptor
	    // AC-3 is the only tag whose decode failure is absorbed. A DecodeException from any other
	    // constructor propagates to the caller.
	    try {
		return new AC3AudioDescriptor(parent, subBuffer);
	    } catch (DecodeException ex) {
		// not decodable as AC-3; fall back to UnknownProgramDescriptor
		return new UnknownProgramDescriptor(parent, subBuffer);
	    }
	case 0x0086: // caption_service_descriptor
	    return new CaptionServiceDescriptor(parent, subBuffer);
	    
	// ETV options
	case 0x00a1: // ETV_BIF_platform_descriptor
	    return new ETVBIFPlatformDescriptor(parent, subBuffer);
	case 0x00a2: // ETV integrated signaling descriptor
	    return new ETVIntegratedSignalingDescriptor(parent, subBuffer);
	case 0x00e0: // ETV application information descriptor
	    return new ETVApplicationInformationDescriptor(parent, subBuffer);
	    
	// fallback
	default:
	    return new UnknownProgramDescriptor(parent, subBuffer);
	}
    }
    
    /**
     * Equality is byte-for-byte on the descriptor buffers and ignores the subclass. A failed AC-3
     * decode shown as unknown still equals an AC-3 descriptor with the same bytes.
     */
    public boolean equals(Object o) {
	if (!(o instanceof ProgramDescriptor)) {
	    return false;
	}
	ProgramDescriptor desc = (ProgramDescriptor)o;
	ByteSequence b1 = getBuffer();
	ByteSequence b2 = desc.getBuffer();
	// Comparing lengths first means the loop never reads past the end of the shorter buffer.
	if (b1.getLength() != b2.getLength()) {
	    return false;
	}
	try {
	    for(long l = 0; l < b1.getLength(); l++) {
		if (b1.getByte(l) != b2.getByte(l)) {
		    return false;
		}
	    }
	    return true;
	} catch (IOException ex) {
	    // A read failure on either buffer counts as not equal rather than propagating.
	    return false;
	}
    }
    
    /** @return the buffer from this descriptor */
    public abstract ByteSequence getBuffer();
    
    /**
     * Gets the total length in bytes of just the descriptor buffer contained
     * by this object.
     */
    public long getLength() {
        return getBuffer().getLength();
    }
    
    /**
     * This gives the two header fields every descriptor starts with, so subclasses can put it
     * first in their readouts.
     */
    public static String basicReport(CommonDecoder decoder) {
        return report(decoder, "Descriptor tag") +
        	report(decoder, "Descriptor length");
    }
}
