/*
 * Makes the PES packet length field of each PES stream agree with the data actually present,
 * writing the result to a copy of the input. With no arguments it only opens a Swing window
 * holding a `ManyTool` for this class. Otherwise it reads the first PMT, within at most 1,000,000
 * packets, to learn which elementary PIDs carry PES. It then makes one repair pass per PID over
 * the same packet list. Progress and errors go to the writer from `JTextAreaWritable.jigger`. The
 * copy is finished only after every PID has been handled.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FileCopyByteSequence;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.ManyTool;
import com.evtario.jmftoy.PUSIIterator;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JFrame;

public class UnBorkPESLength
{
	public static void main(String[] argv)
	throws IOException
	{
		if (argv.length < 1)
		{
			JFrame f = new JFrame("multitool");
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			
			ManyTool mt = new ManyTool(UnBorkPESLength.class);
			f.getContentPane().add(mt);
			
			f.pack();
			f.setVisible(true);
			
			return;
		}
		
		String ifname = argv[0];
		String ofname = Util.outputFilenameFor(ifname);
		
		Writer w = JTextAreaWritable.jigger("Un-Bork PES length");
		PrintWriter pw = new PrintWriter(w);
		
		pw.println("repairing " + ifname);
		pw.println("fixed file goes in " + ofname);
		
		RandomAccessFile raf = new RandomAccessFile(ifname, "r");
		FileByteSequence fbs = new FileByteSequence(raf, ifname);
		
		FileCopyByteSequence copy = new FileCopyByteSequence(fbs, new File(ofname));
		
		// One list over the copying sequence serves both the PMT search and every repair pass.
		TransportPacketList packetList = new TransportPacketList(null, copy);
		int patience = 1000000;
				
		// A `TreeSet` drops duplicate PIDs and yields them in ascending order, which sets the
		// order of the log lines and passes.
		Set<Integer> PESPIDs = extractPESPIDs(packetList, patience);
		
		pw.print("PIDs to repair:");
		for (Integer pid : PESPIDs)
			pw.print(" " + pid);
		pw.println(".\n");
		
		for (Integer pid : PESPIDs)
			repairOnePID(packetList, pid, pw);
		
		pw.println("completing copy.");
		copy.finishCopy();
		pw.println("victory!");
	}
	
	public static Set<Integer> extractPESPIDs(
		Iterable<PacketInterpreter.Numbered> packetList,
		int               patience
	)
	throws EOFException
	{
		Set<Integer> PESPIDs = new TreeSet<Integer>();

		ProgramMapTableDecoder pmt = MPEGProgramMapTable.getFirstPMT(packetList, patience);
		
		// Only program element descriptors are considered; any other `getPidInfo` entry is
		// skipped.
		for (Object x : pmt.getPidInfo())
		{
			if (x instanceof ProgramMapTableDecoder.ProgramElementDescriptor)
			{
				ProgramMapTableDecoder.ProgramElementDescriptor elt =
					(ProgramMapTableDecoder.ProgramElementDescriptor) x;
				if (elt.isPES())
					PESPIDs.add(elt.getElementaryPID());
			}
		}
		
		return PESPIDs;
	}
	
	public static void repairOnePID(
		List<PacketInterpreter.Numbered> packetList,
		int             pid,
		PrintWriter     pw
	)
	{
		pw.println("repairing PID " + pid);
		
		PUSIIterator<PacketInterpreter.Numbered> iter =
			new PUSIIterator<PacketInterpreter.Numbered>(packetList, null, pid);
		
		while (iter.hasNext())
		{
			PacketInterpreter.Numbered numbered = iter.next();
			// Only `HexDump` entries expose a raw buffer whose length can be checked, so other
			// entries are passed over.
			if (! (numbered instanceof HexDump))
				continue;
			
			HexDump hexDump = (HexDump) numbered;
			
			ByteSequence buffer = hexDump.buffer;
			
			try
			{
				ElementaryPacketDecoder dec = 
					new ElementaryPacketDecoder(buffer,
						ElementaryPacketDecoder.MAGIC_PUSI);
				
				if (0 == dec.getPESPacketLength())
				{
					/* a PES packet length of 0 means the length is
					 * left unspecified; nothing to repair.
					 */
					continue;
				}
				
				// The 6 bytes are the start code prefix, stream id and the length field itself,
				// which the PES length does not count. For example, a 190-byte buffer is
				// consistent only with a length field of 184.
				if (buffer.getLength() == (6 + dec.getPESPacketLength()))
					continue;
				
				pw.println("ERROR " + buffer.getLength() + " == 6+" + dec.getPESPacketLength());
				pw.println("packet offset " + buffer.getTrueOffset(0));

				// The buffer length is taken as the truth. A 190-byte buffer whose field reads 200
				// is rewritten to 184.
				long newLength = buffer.getLength() - 6;
				pw.println("repairing to 6+" + newLength);
				
				dec.setPESPacketLength((int) newLength);
			}
			catch (DecodeException ex)
			{
				// A packet that fails to decode is logged with its file offset, and the loop goes
				// on to the next one.
				ex.printStackTrace(pw);
				pw.println("was unable to parse packet at byte " + buffer.getTrueOffset(0));
			}
		}
		
		pw.println();
	}
}
