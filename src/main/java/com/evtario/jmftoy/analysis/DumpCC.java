/*
 * Scans an MPEG transport stream file and reports the line-21 caption bytes of each video stream.
 * main wraps the file in a transport packet list and runs ScanTransportPackets, whose program
 * analysis chain hands video streams to this scanner; makeVideoPacketScanner creates one PerStream
 * per PID and stream pair. Each PerStream feeds its packets to a CaptionAnalyzer and finishes it
 * at end of stream. After the scan, the elapsed time is printed and every stream goes through a
 * Report, a Swing text window by default or standard output with "-2".
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.GenericVideoScanner;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DumpCC
extends GenericVideoScanner<DumpCC.PerStream>
{

	@Override
	public PerStream makeVideoPacketScanner(int PID, int streamID)
	{
		return new PerStream(PID,streamID);
	}
	public static void main(String[] args)
	throws IOException
	{
		// Copied into a LinkedList so the option and file name can be taken off the front;
		// getFirst throws if no arguments are given.
		LinkedList<String> argv = new LinkedList<String>(Arrays.asList(args));
		Report report=new Report()
		{
			public void go(PerStream ps)
			{
				JFrame fr = new JFrame(ps.tag()+"  line21");
				StringBuffer buf=new StringBuffer();
				byte[] ba = ps.ca.line21.toByteArray();
				for (byte b : ba)
				{
					// Masking with 0x7f drops the top bit of each byte, so 0xC1 is shown as 'A'.
					buf.append((char) (b & 0x7f));						
				}
				JTextArea view = new JTextArea(buf.toString(),25,80);
				view.setWrapStyleWord(true);
				view.setLineWrap(true);
				fr.getContentPane().add(new JScrollPane(view,
						JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
						JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
				fr.pack();
				fr.setVisible(true);
			}
		};
		String argv0 = argv.getFirst();
		// The "-2" option swaps in the console report and is removed so that the file name comes
		// next.
		if ("-2".equals(argv0))
		{
			report=new Report()
			{
				public void go(PerStream ps)
				{
					System.out.println(ps.tag());
					byte[] ba = ps.ca.line21.toByteArray();
					for (byte aBa: ba)
					{
						// write sends the masked value as one raw byte rather than printing it as
						// a number.
						System.out.write(aBa & 0x7f);
					}
					System.out.println();
				}
			};
			argv.removeFirst();
		}
		String fname=argv.removeFirst();
		RandomAccessFile f=new RandomAccessFile(fname, "r");
		FileByteSequence buffer=new FileByteSequence(f,fname);
		List packets=new TransportPacketList(null,buffer);
		ScanTransportPackets scanner=new ScanTransportPackets(packets );
		DumpCC x=new DumpCC();
		scanner.addCallback(new ProgramAssociationAnalyzer(
				new ProgramDecider(
						null
						,x
						,null
						)
				,null
		));
		Util.Timer timer=new Util.Timer();

		// Reports run only after the scan returns, so each PerStream has had its caption parse
		// finished.
		scanner.run();
		long elapsed = timer.elapsed();
		System.out.println(Util.elapsedTimeReport(packets,elapsed));
		for (PerStream ps:x.allStreams())
		{
			report.go(ps );
		}
	}
	public static class PerStream
	implements VideoPacketScanner
	{
		public MPEGVideoStream.CaptionAnalyzer ca=new MPEGVideoStream.CaptionAnalyzer();
		protected final int pid;
		protected final int streamID;

		public PerStream(int pid,int streamID)
		{
			this.pid=pid;
			this.streamID=streamID;
		}

		public void preprocess()
		{
		}

		public void processVideoPacket(PacketInterpreter pkt,MPEGVideoStream.State st)
		{
			ca.parse(pkt);
		}

		public void skipGarbage(ByteSequence buffer)
		{
			// garbage is ignored
		}

		public void videoPostprocess()
		{
			ca.finishParse();
		}
		public String tag()
		{
			return "PID "+pid+" ; stream "+streamID;
		}
	}
	public static interface Report
	{
		void go(PerStream ps);
	}
}
