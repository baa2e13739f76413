/*
 * Copies a transport stream to the second argument, or to a name derived from the first, repairing
 * table sections in stream order. A payload-unit-start packet on PID 0 has its PAT section
 * repaired, and the PAT's first PMT PID is remembered. Payload-unit-start packets on that PID are
 * then repaired as PMT sections. PMT repair therefore starts only once a PAT has been seen. A
 * small Swing progress window tracks the read position, and is closed once the copy is finished.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileCopyByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.PASectionDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Repair the reserved bits of the PAT and of the first PMT it names.
 */
public class UnborkDigicipher
{
	private UnborkDigicipher()
	throws Exception
	{
		throw new Exception("utility class");
	}
	
	public static void main(String[] argv)
	throws IOException
	{
		File f = new File(argv[0]);
		File o;
		
		if (argv.length < 2)
			o = new File(Util.outputFilenameFor(argv[0]));
		else
			o = new File(argv[1]);
		 
		FileCopyByteSequence fbs = new FileCopyByteSequence(f, o);
		TransportPacketBag bag = new TransportPacketBag(fbs);
		
		TransportPacketBagProgress prog = new TransportPacketBagProgress(
			"unbork digicipher", bag.getStreamLength());
		
		Integer PMT_PID = null;
		
		for (MPEGTransportPacketDecoder pkt : bag)
		{
			try
			{
				if (pkt.getPayloadUnitStartIndicator() && pkt.hasPayload())
				{
					ByteSequence payload = pkt.getPayloadBuffer();
					
					if (0 == pkt.getPID())
					{
						PASectionDecoder dec;
						
						// The first payload byte is the pointer field: the count of bytes before
						// the section begins. A pointer of 0 puts the section at offset 1.
						int pointerField = payload.getUnsignedByte(0);
						
						dec = new PASectionDecoder(new ShiftedSequence(payload, 1 + pointerField));
						dec.repairReservedBits();
						// This is updated on every PAT, so a later PAT naming a different PMT PID
						// redirects the PMT repairs.
						PMT_PID = dec.firstPMTPID();
					}					
					else if ((null != PMT_PID) && (PMT_PID == pkt.getPID()))
					{
						ProgramMapTableDecoder dec;
						
						int pointerField = payload.getUnsignedByte(0);
						
						dec = new ProgramMapTableDecoder(new ShiftedSequence(payload, 1 + pointerField));
						dec.repairReservedBits();
					}
				}
			}
			catch (DecodeException ex)
			{
				ex.printStackTrace();
			}
			
			// Runs for every packet, including ones whose decode failed, so the bar keeps moving.
			prog.update(pkt);
		}
		
		fbs.finishCopy();
		fbs.close();
		prog.popDown();
		
		// Ends the JVM explicitly instead of relying on the Swing event thread to wind down.
		System.exit(0);
	}
	
	public static class TransportPacketBagProgress
	{
		private JProgressBar progress;
		
		long size;
		
		TransportPacketBagProgress(
			String title,
			long   fileSize
		)
		{
			size = fileSize;
			// The scale runs 0 to 1000, so each step is one tenth of a percent of the stream.
			progress = new JProgressBar(0, 1000);
			
			JFrame f = new JFrame(title);
			f.getContentPane().add(progress);
			f.setSize(300, 20);
			f.pack();
			f.setVisible(true);
		}
		
		void update(MPEGTransportPacketDecoder dec)
		{
			long x = dec.buffer.getTrueOffset(0);
			
			// The product is computed in long arithmetic before dividing. With a size of 2,000,000
			// and an offset of 500,000, the value is 250.
			int value = (int) ((1000 * x) / size);
			// Only a changed value is set, so most packets cause no update to the bar.
			if (value != progress.getValue())
				progress.setValue(value);
		}
		
		public void popDown()
		{
			// Finds the frame built in the constructor from the bar it contains, then hides and
			// disposes of it.
			Frame fr = JOptionPane.getFrameForComponent(progress);
			fr.setVisible(false);
			fr.dispose();
			progress = null;
		}
	}


}
