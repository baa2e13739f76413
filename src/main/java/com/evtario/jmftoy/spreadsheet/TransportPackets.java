/*
 * Reads the file named by the first argument as a list of packets and prints one tab-separated row
 * per packet to a text-area writer titled "spreadsheet". The header comes first, then each MPEG
 * transport packet gets its header fields, and anything else is printed as a single "garbage" row.
 */
package com.evtario.jmftoy.spreadsheet;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Iterator;

// Show contents of an MPEG file as a tab-separated spreadsheet.

public class TransportPackets {
    public static void main(String[] argv) throws IOException {
	String fname = argv[0];
	TransportPacketList packets = new TransportPacketList(null,
							   new FileByteSequence(new RandomAccessFile(fname, "r"),
										fname));
	PrintWriter pw = new PrintWriter(JTextAreaWritable.jigger("spreadsheet"));
	// Column order here must match the field order of each transport row below.
	pw.println("type\tindex\t" +
 "transport_error_indicator\t" + 
 "payload_unit_start_indicator\t" + 
 "transport_priority\t" + 
 "PID\t" + 
 "transport_scrambling_control\t" + 
 "adaptation\t" + 
 "payload\t" +
 "continuity_counter");
	for (Iterator iter = packets.iterator(); iter.hasNext(); ) {
	    PacketInterpreter pkt = (PacketInterpreter) iter.next();
	    if (pkt instanceof MPEGTransportPacket) {
		MPEGTransportPacket p2 = (MPEGTransportPacket) pkt;
		MPEGTransportPacketDecoder decoder = p2.decoder;
		// Each flag prints as a letter when set and "_" otherwise, so a packet that starts a
		// payload unit, carries payload only, has PID 17, scrambling 0 and counter 3 prints
		// "transport", its index, then "_ S _ 17 0 _ P 3" separated by tabs.
		pw.println("transport\t" + p2.index + '\t' + 
			   (decoder.getTransportErrorIndicator() ? 'E' : '_') + '\t' +
			   (decoder.getPayloadUnitStartIndicator() ? 'S' : '_') + '\t' +
			   (decoder.getTransportPriority() ? 'P' : '_') + '\t' +
			   decoder.getPID() + '\t' +
			   decoder.getTransportScramblingControl() + '\t' +
			   (decoder.hasAdaptation() ? 'A' : '_') + '\t' +
			   (decoder.hasPayload() ? 'P' : '_') + '\t' +
			   decoder.getContinuityCounter());
	    } else {
		pw.println("garbage");
	    }
	}
    }
}
