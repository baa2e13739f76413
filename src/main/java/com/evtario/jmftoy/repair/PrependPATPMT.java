/*
 * Repairs a transport stream file that does not open with a program association packet followed by
 * its program map packet. It writes a new file that starts with copies of the first usable such
 * pair and then repeats every transport packet of the input. needsFixing decides whether any work
 * is needed; main then scans for the pair and writes the output through copyToFile, one 188-byte
 * buffer at a time.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.MPEGPASection;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * simply
 * java com.evtario.jmftoy.repair.PrependPATPMT infile.tp outfile.tp
 */
public class PrependPATPMT
{

	public static void main(String[] argv) 
		throws IOException
	{
		final String inFile;
		final String outFile;
		
		if (argv.length != 2)
			{
			    String msg="Usage: \n  java "+PrependPATPMT.class.getName()+" infile outfile";
				System.err.println(msg);
				throw new IllegalArgumentException(msg);
			}
		inFile = argv[0];
		outFile = argv[1];
		
		final FileByteSequence buffer = new FileByteSequence(new RandomAccessFile(inFile,"r"),inFile);
		final TransportPacketList packets = new TransportPacketList(null, buffer);
		// When the file already starts correctly, nothing is written and no output file is
		// created.
		final boolean needsFixing = needsFixing(packets);
		if ( !needsFixing )
			{
				System.err.println(inFile + " does not need repair.");
				return;
			}
		
		MPEGTransportPacket pat = null;
		MPEGTransportPacket pmt = null;

		Integer pmtpid = null;

		// Stops once a PMT packet is found; PID 0 packets are tried as PAT only until one decodes,
		// and the PMT PID taken from it is then compared with every packet from that same one
		// onward.
		for (final Iterator iter = packets.iterator();
			 iter.hasNext() && pmt == null; )
			{
				final MPEGTransportPacket pkt = (MPEGTransportPacket) iter.next();
				if ( null == pat && pkt.getPID() == 0 )
					{
						try
							{
								final MPEGPASection assoc = ProgramAssociationAnalyzer.grabAssociation(pkt);
								if (null == assoc)
									{
										System.err.println("unusable PAT in packet #"+pkt.index);
									}
								else
									{
										pat = pkt;
										// Only the first PMT PID listed in the association is
										// followed.
										pmtpid = assoc.decoder.firstPMTPID();
									}
							}
						catch (DecodeException e)
							{
								System.err.println("bad PAT in packet #"+pkt.index);
								e.printStackTrace();
							}
					}
				if ( pmtpid != null )
					{
						if ( pmtpid.intValue() == pkt.getPID() )
							{
								pmt = pkt;
							}
					}
			}

		// Reached also when no PAT decoded at all; the run ends before the output file is opened.
		if ( pmt == null )
			{
				throw new IllegalStateException("Unable to get a PMT for " + inFile);
			}
		
		final FileOutputStream ostr = new FileOutputStream(outFile);
		final byte[] tmp = new byte[188];
				
		// Output layout: PAT copy, PMT copy, then every transport packet of the input, so the
		// original pair is still present where it was and the output is two packets longer than
		// what it copies.
		copyToFile( pat.decoder.buffer, tmp, ostr );
		copyToFile( pmt.decoder.buffer, tmp, ostr );
		for (Iterator iter = packets.iterator(); iter.hasNext(); )
			{
				 final PacketInterpreter pi = (PacketInterpreter) iter.next();
				if (pi instanceof MPEGTransportPacket)
					{
						final MPEGTransportPacket pkt = (MPEGTransportPacket) pi;
						copyToFile( pkt.decoder.buffer, tmp, ostr );
					}
			}
	}

	/**
	 * Fills the shared 188-byte scratch array from the packet's bytes and writes the whole array,
	 * so each call emits exactly 188 bytes.
	 */
	private static void copyToFile(ByteSequence buffer, byte[] tmp, FileOutputStream ostr) throws IOException {
		AbstractByteSequence.fullRead(buffer, tmp );
		ostr.write(tmp); 
	}
	
	/**
	 * The file counts as sound only when packet 0 has PID 0 with a decodable association that
	 * names a PMT PID, and packet 1 carries that PID; any exception while checking is printed and
	 * counts as needing repair.
	 */
	private static boolean needsFixing(TransportPacketList packets)
	{

		try
			{
				MPEGTransportPacket first =(MPEGTransportPacket) packets.get(0);

				if (first.decoder.getPID() != 0 )
					{
						return true;
					}
					
				MPEGPASection pat = ProgramAssociationAnalyzer.grabAssociation( first );

				if (pat == null)
					{
						return true;
					}
					
				Integer pmtpid = pat.decoder.firstPMTPID();

				if (pmtpid == null)
					{
						return true;
					}

				MPEGTransportPacket second = (MPEGTransportPacket) packets.get(1);
				
				if ( pmtpid.intValue() != second.getPID() ) 
					{
						return true;
					}

				return false;
			}
		catch (Exception ex)
			{
				ex.printStackTrace();
				return true;
			}
		
	}

}
