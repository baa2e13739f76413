/*
 * Wraps a decoded splice info section as a tree node whose children are the splice command
 * interpreter, if there is one, followed by one interpreter per descriptor. The constructor
 * decodes the buffer and picks a typed interpreter for time signal, splice insert and segmentation
 * descriptor decoders, and falls back to a hex dump for any other decoder. The readout lists the
 * section header and inlines the command's report when the command supports nested reports. It
 * then adds the descriptor loop length, the CRC check and, when it can be found, the transport
 * packet index.
 */
package com.evtario.jmftoy.pi.scte35;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.scte35.SegmentationDescriptorDecoder;
import com.evtario.jmftoy.decoders.scte35.SpliceInfoSectionDecoder;
import com.evtario.jmftoy.decoders.scte35.SpliceInsertCommandDecoder;
import com.evtario.jmftoy.decoders.scte35.TimeSignalDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.UnknownPSI;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SpliceInfoSection extends ParentPacketInterpreter {

	SpliceInfoSectionDecoder dec;
	public static final String DESCRIPTION="splice info section";
	PacketInterpreter command;
	List<PacketInterpreter> descriptors;
	
	public SpliceInfoSection(PacketInterpreter parent, ByteSequence buffer) throws DecodeException, IOException {
		super(parent);
		this.dec=new SpliceInfoSectionDecoder(buffer);
		this.children=new ArrayList<PacketInterpreter>();
		if(null!=dec.spliceCommand) {
			if(dec.spliceCommand instanceof TimeSignalDecoder) {
				command=new TimeSignal(this, (TimeSignalDecoder)dec.spliceCommand);
			}
			else if(dec.spliceCommand instanceof SpliceInsertCommandDecoder) {
				command=new SpliceInsert(this, (SpliceInsertCommandDecoder)dec.spliceCommand);
			}
			else {
				// An unrecognised command gets a hex dump of the whole section buffer, whereas an
				// unknown descriptor below dumps only its own decoder's buffer.
				command=new HexDump("unknown "+dec.spliceCommand.getClass().getName(),this,dec.buffer);
			}
			// Adding the command first keeps it ahead of the descriptors in the child order.
			children.add(command);
		}
		else {
			command=null;
		}
		descriptors=new ArrayList<PacketInterpreter>(dec.descriptors.size());
		for(CommonDecoder d : dec.descriptors) {
			PacketInterpreter pi;
			if(d instanceof SegmentationDescriptorDecoder) {
				pi=new SegmentationDescriptor(this, (SegmentationDescriptorDecoder)d);
			}
			else {
				pi=new HexDump("unknown "+d.getClass().getName(),this,d.buffer);
			}
			descriptors.add(pi);
			
		}
		children.addAll(descriptors);
	}

	public ByteSequence getBuffer() {
		return dec.buffer;
	}

	public long getLength() {
		return getBuffer().getLength();
	}

	public Component getReadout() {
		StringBuffer msg = new StringBuffer("splice info section\n==\n");
		msg.append(
				report(dec, "table id")
				+ report(dec, "section syntax indicator")
				+ report(dec, "private indicator")
				+ report(dec, "section length")
				+ report(dec, "protocol version")
				+ report(dec, "encrypted packet")
				+ report(dec, "encryption algorithm")
				+ report(dec, "PTS adjustment")
				+ report(dec, "CW index")
				+ report(dec, "splice command length")
				+ "splice command type : " +  dec.getSpliceCommandType()
				);
		String s=interpretSpliceCommandType(dec.getSpliceCommandType());
		// Types 0, 5 and 6 get a name in parentheses; any other type prints only its number, so
		// type 4 yields "splice command type : 4".
		if(null!=s) msg.append(" (means " + s + ")");
		msg.append("\n");
		// Output right after the splice command type line
		// if possible.
		if(command instanceof PacketInterpreter.NestableReport) {
			PacketInterpreter.NestableReport x=(PacketInterpreter.NestableReport)command;
			msg.append(Util.indent("    ", x.nestedReport()));
		}
		msg.append("\n");
		msg.append(report(dec, "descriptor loop length"));
		UnknownPSI.reportCRC(msg, dec.getCRC(), dec.buffer);

		try {
			Long z=MPEGTransportPacket.lookupPacketNumber(dec.buffer);
			if(null!=z) {
				msg.append("transport packet index: "+z+"\n");
			}
		}
		catch(IOException e) {
			// Don't worry about it.
			// Was just trying to help.
		}
		return scrolledTextWithHex(msg, getBuffer());
	}

	/**
	 * Maps a splice command type number to a label, and returns null for types other than 0, 5 and
	 * 6.
	 */
	private static String interpretSpliceCommandType(int spliceCommandType) {
		switch(spliceCommandType) {
		case 0: return "splice_null";
		case 5: return "splice_insert";
		case 6: return "time signal";
		}
		return null;
	}

	@Override
	public String treeLabel() {
		return 
		"splice info section <"
		+ interpretSpliceCommandType(dec.getSpliceCommandType())
		+">";
	}
}
