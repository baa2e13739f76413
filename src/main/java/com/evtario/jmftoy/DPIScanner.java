/*
 * Dumps the SCTE-35 splice information in a transport stream as labelled text on standard output.
 * main builds the packet list from argv[0] and registers a ProgramAssociationAnalyzer whose
 * ProgramDecider passes elementary streams to decideElementaryStream. For each SCTE-35 stream,
 * that method registers one DPIPacketScanner with the running ScanTransportPackets. Each scanner
 * decodes every packet on its PID as a splice_info_section and prints its header, any
 * splice_insert fields and its descriptors. The pidStreamAssemblers map is the state shared across
 * decisions, and it keeps a PID from getting a second scanner.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.MultiPidReport;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.analysis.ProgramElementDecider;
import com.evtario.jmftoy.analysis.TransportStreamScanner;
import com.evtario.jmftoy.decoders.scte35.SpliceBreakDurationDecoder;
import com.evtario.jmftoy.decoders.scte35.SpliceDescriptorDecoder;
import com.evtario.jmftoy.decoders.scte35.SpliceInfoSectionDecoder;
import com.evtario.jmftoy.decoders.scte35.SpliceInsertCommandDecoder;
import com.evtario.jmftoy.decoders.scte35.SpliceTimeDecoder;
import com.evtario.jmftoy.decoders.scte35.UnknownSpliceDescriptorDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class DPIScanner extends ProgramElementDecider.Simple {
	public DPIScanner() {
	}
	
    /**
     * For each ES that carries SCTE-35 splice information, analyze it.
     * 
     * Detail: the per-PID scanners are kept in 'this', so each PID gets only one.
     */
    public void decideElementaryStream(ProgramElement elt, ScanTransportPackets scanner, int PCR_PID) {
    	if (elt.decoder.isSCTE35()) {
	    	int pid = elt.decoder.getElementaryPID();
	    	Integer PID = new Integer(pid);
	    	
	    	// If this PID already has a scanner, stop here; a second callback would print every
	    	// section on it twice.
	    	if (pidStreamAssemblers.containsKey(PID))
	    		return;
	    	
	        TransportStreamScanner tss = new DPIPacketScanner(pid);
	        
	        pidStreamAssemblers.put(PID, tss);
	        // Registering with the scanner passed in is what makes the new DPIPacketScanner
	        // receive packets; the map entry only records that the PID is taken.
	        scanner.addCallback( tss );
    	}
    }
    
	/**
	 * Maps an Integer PID to its DPIPacketScanner; only key membership is consulted.
	 */
	private TreeMap pidStreamAssemblers = new TreeMap();
	
/**
 * Inner class, so each instance belongs to the DPIScanner that made it; it holds only its PID and
 * decodes each packet afresh, carrying no state between packets.
 */
public class DPIPacketScanner implements TransportStreamScanner {
	int pid;

	public DPIPacketScanner(int pid) {
		this.pid = pid;
	}

	public void processGarbage(PacketInterpreter p) {
	}
	
	public void processTransportPacket(MPEGTransportPacket pkt, ScanTransportPackets scanner) {
		// Packets on other PIDs are ignored, so each scanner prints only its own stream.
		if (pkt.getPID() != pid)
			return;
		System.out.println("MPEGTransportPacket pid: " + pkt.getPID() + " payload sz = " + pkt.payload.getBuffer().getLength());
		
		try {
			// Skips the first payload byte, the pointer_field position at an MPEG-2 section start,
			// so decoding begins at table_id.
			ByteSequence b = new Subsequence(pkt.payload.getBuffer(), 1L);
			SpliceInfoSectionDecoder decoder = new SpliceInfoSectionDecoder(b);
			
			System.out.println("============================================================================");
			System.out.println("SpliceInfoSection: table_id: " + decoder.getTableID());
			System.out.println("SpliceInfoSection: section_syntax_indicator: " + decoder.getSectionSyntaxIndicator());
			System.out.println("SpliceInfoSection: private_indicator: " + decoder.getPrivateIndicator());
			System.out.println("SpliceInfoSection: section_length: " + decoder.getSectionLength());
			System.out.println("SpliceInfoSection: protocol_version: " + decoder.getProtocolVersion());
			System.out.println("SpliceInfoSection: encrypted_packet: " + decoder.getEncryptedPacket());
			System.out.println("SpliceInfoSection: pts_adjustment: " + decoder.getPTSAdjustment());
			// Printed in hex, so a splice_insert shows as 0x5.
			System.out.println("SpliceInfoSection: splice_command_type: 0x" + Integer.toHexString(decoder.getSpliceCommandType()));
			
			// 0x05 is splice_insert in SCTE-35; other command types print only the header and the
			// descriptor list.
			if (decoder.getSpliceCommandType() == 0x05) {
				SpliceInsertCommandDecoder insertDecoder = (SpliceInsertCommandDecoder)decoder.spliceCommand;
				
				System.out.println("SpliceInsertCommand: splice_event_id: " + insertDecoder.getSpliceEventID());
				System.out.println("SpliceInsertCommand: splice_event_cancel_indicator: " + insertDecoder.getSpliceEventCancelIndicator());

				// A cancelled event carries no further splice_insert fields, so only the event id
				// and cancel flag are printed.
				if (! insertDecoder.getSpliceEventCancelIndicator()) {
					System.out.println("SpliceInsertCommand: out_of_network_indicator: " + insertDecoder.getOutOfNetworkIndicator());
					System.out.println("SpliceInsertCommand: program_splice_flag: " + insertDecoder.getProgramSpliceFlag());
					System.out.println("SpliceInsertCommand: splice_immediate_flag: " + insertDecoder.getSpliceImmediateFlag());
					System.out.println("SpliceInsertCommand: duration_flag: " + insertDecoder.getDurationFlag());	
					
					// A splice time exists only for a program-wide splice that is not immediate,
					// and pts_time prints only when the time decoder is present and its
					// time_specified_flag is set.
					if (insertDecoder.getProgramSpliceFlag() && ! insertDecoder.getSpliceImmediateFlag()) {
						SpliceTimeDecoder timeDecoder = insertDecoder.timeDecoder;
						if (timeDecoder != null && timeDecoder.getTimeSpecifiedFlag()) {
							System.out.println("SpliceInsertCommand: pts_time: " + timeDecoder.getPTSTime());
						}
					}
					
					// break_duration exists only when duration_flag is set; the cast expects a
					// SpliceBreakDurationDecoder.
					if (insertDecoder.getDurationFlag()) {
						SpliceBreakDurationDecoder breakDecoder = (SpliceBreakDurationDecoder)insertDecoder.breakDurationDecoder;
						System.out.println("SpliceInsertCommand: auto_return: " + breakDecoder.getAutoReturn());
						System.out.println("SpliceInsertCommand: duration: " + breakDecoder.getDuration());
					}
							
					System.out.println("SpliceInsertCommand: unique_program_id: " + insertDecoder.getUniqueProgramId());
					System.out.println("SpliceInsertCommand: avail: " + insertDecoder.getAvailNum());
					System.out.println("SpliceInsertCommand: avail_count: " + insertDecoder.getAvailExpected());
				}
			}
			
			System.out.println("SpliceInsertCommand: descriptor_loop_length: " + decoder.getDescriptorLoopLength());
			// Each descriptor is read as an UnknownSpliceDescriptorDecoder for its tag; tag 0x00
			// is cast further to SpliceDescriptorDecoder to reach identifier and
			// provider_avail_id.
			if (decoder.descriptors.size() > 0) {
				for (Iterator iter = decoder.descriptors.iterator(); iter.hasNext(); ) {
					UnknownSpliceDescriptorDecoder d = (UnknownSpliceDescriptorDecoder) iter.next();
					System.out.println("SpliceInfoSection: splice_descriptor: descriptor_tag: 0x" + Integer.toHexString(d.getSpliceDescriptorTag()));
					// Tag 0x00 is the SCTE-35 avail_descriptor.
					if (d.getSpliceDescriptorTag() == 0x00) {
						System.out.println("SpliceInfoSection: splice_descriptor: identifier: 0x" + Integer.toHexString((int)d.getIdentifier()));
						System.out.println("SpliceInfoSection: splice_descriptor: provider_avail_id: " + ((SpliceDescriptorDecoder) d).getProviderAvailId());
					}
				}
			}
			System.out.println("============================================================================");
		}
		catch (Exception e) {
			// Any decode or cast failure prints a stack trace and drops the rest of this packet's
			// output; the scan goes on with the next packet.
			e.printStackTrace();
    	}
	}

	public void transportPostprocess()
	{
	}
}

    public static void main(String[] argv) throws IOException {
        RandomAccessFile f = new RandomAccessFile(argv[0], "r");
        FileByteSequence buffer = new FileByteSequence(f, argv[0]);

        List packets = new TransportPacketList(null, buffer);

        MultiPidReport mpr = new MultiPidReport();

        ScanTransportPackets scanner = new ScanTransportPackets(packets);
            
        DPIScanner x = new DPIScanner();
        
        // The MultiPidReport goes to the ProgramDecider as its first argument; main itself prints
        // nothing from it.
        scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(mpr, x, null), null));
        
        // Wall-clock milliseconds around the whole scan feed the rate line from
        // Util.elapsedTimeReport.
        long start = System.currentTimeMillis();
        scanner.run();
        long elapsed = System.currentTimeMillis() - start;
        System.out.println(Util.elapsedTimeReport(packets, elapsed));
        
        PrintWriter pw = new PrintWriter(System.out);
        pw.close();
    }

}
