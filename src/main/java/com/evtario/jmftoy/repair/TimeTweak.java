package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileCopyByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.decoders.scte35.SpliceInfoSectionDecoder;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

/** Shift the PCR, the PTS and DTS of PES streams, and the PTS adjustment
 * of SCTE-35 splice info sections, so that they count from the first PCR
 * seen on the PCR PID.
 */
public class TimeTweak
{
	/**
	 * Rebases the PCR base against the first PCR seen on the PCR PID. `base` stays null until that
	 * first PCR arrives, and the other Bonks check it to know the clock has started.
	 */
	public static class PCRBonk
	implements Bonk
	{
		TimeStamp base = null;
		
		public void bonk(MPEGTransportPacketDecoder pkt)
			throws DecodeException, IOException
		{
			TransportPacketAdaptationDecoder adaptation = pkt.getAdaptation();

			// once we see a PCR, the clock starts running.
			if ((null != adaptation) && adaptation.getPCRFlag())
			{
				TimeStamp pcr = adaptation.getProgramClockReferenceBase();
				if (null == base)
				{
					// The first PCR becomes the origin and is written back as zero.
					base = pcr;
					adaptation.setProgramClockReferenceBase(0L);
					System.out.println("base PCR is " + pcr);
				}
				else
				{
					// Later PCRs become offsets from the origin. For example, base 900000 and pcr
					// 990000 give 90000. Only the base part is rewritten.
					adaptation.setProgramClockReferenceBase(pcr.minus(base));
				}
			}
		}
	}
	
	public static interface Bonk
	{
		public void bonk(MPEGTransportPacketDecoder pkt)
			throws Exception;
	}	
	
	/** deal with PTS and DTS together */
	public static class PESBonk
	implements Bonk
	{
		PCRBonk reference;
		
		public PESBonk(PCRBonk reference)
		{
			this.reference = reference;
		}
		
		public void bonk(MPEGTransportPacketDecoder x)
			throws Exception
		{
			// PES packets that arrive before the first PCR are left unshifted.
			if (null == reference .base)
			{
				/* no PCR seen yet - nothing to shift against */
				return;
			}
			
			// Only a packet that starts a PES packet carries the PES header where PTS and DTS
			// live.
			if (x.getPayloadUnitStartIndicator() && x.hasPayload())
			{
				ElementaryPacketDecoder pes = new ElementaryPacketDecoder(x.getPayloadBuffer(), true);
				if (pes.hasPTS())
				{
					// PTS, DTS and the PCR base all count the 90 kHz clock, so the same base can
					// be subtracted from each.
					pes.setPTS(pes.getPTS().minus(reference.base.asLong()));
				}
				if (pes.hasDTS())
				{
					pes.setDTS(pes.getDTS().minus(reference.base.asLong()));
				}
			}
		}
	}

	public static class SCTE35Bonk
	implements Bonk
	{
		PCRBonk reference;
		
		public SCTE35Bonk(PCRBonk reference)
		{
			this.reference = reference;
		}
		
		public void bonk(MPEGTransportPacketDecoder x)
			throws Exception
		{
			if (null == reference.base)
			{
				/* no PCR seen yet - nothing to shift against */
				return;
			}
			
			if (x.getPayloadUnitStartIndicator() && x.hasPayload())
			{
				ByteSequence buf = x.getPayloadBuffer();
				// The first payload byte is the pointer field, the count of bytes before the
				// section starts. A pointer of 0 puts the section at offset 1.
				int pointerField = buf.getUnsignedByte(0L);
				
				ByteSequence subBuffer = new ShiftedSequence(buf, 1 + pointerField);
				SpliceInfoSectionDecoder dec = new SpliceInfoSectionDecoder(subBuffer);
				dec.setPTSAdjustment(
					dec.getPTSAdjustment().minus(reference.base.asLong())
				);
				dec.recalcCRC();
			}
		}
	}
	
	private PCRBonk pcrBonk = new PCRBonk();
	private int pcr_pid;
	private TreeMap<Integer, Bonk> bonkers;

	public TimeTweak(
		Iterable<MPEGTransportPacketDecoder> bag
	)
	{
		// Throws IllegalArgumentException when no PMT turns up within the search limit.
		this(TimeTweak.pmtOrBust(bag));
	}

	public TimeTweak(
		MPEGProgramMapTable child
	)
	{
		/* start by decoding the PMT. */
		pcr_pid = child.decoder.getPCRPID();
		bonkers = new TreeMap<Integer, Bonk>();
		
		// Only PES and SCTE-35 streams get a Bonk. Packets on other PIDs pass through unchanged.
		for (PacketInterpreter si : child.streamInfo)
		{
			ProgramElement elt = (ProgramElement) si;
			int pid = elt.decoder.getElementaryPID();

			if (elt.decoder.isPES())
			{
				System.out.println("PID " + pid + " is PES");
				bonkers.put(pid, new PESBonk(pcrBonk));
			}
			else if (elt.decoder.isSCTE35())
			{
				System.out.println("PID " + pid + " is SCTE35");
				bonkers.put(pid, new SCTE35Bonk(pcrBonk));
			}
		}
	}
		
	public void process(MPEGTransportPacketDecoder pkt)
	{
		/* if we see a PCR, rebase it against the first one */
		if (pcr_pid == pkt.getPID())
		{
			try
			{
				pcrBonk.bonk(pkt);
			}
			catch (Exception ex)
			{
				// A failing packet is reported and processing moves on to the next step and
				// packet.
				ex.printStackTrace();
			}
		}

		/* if we might need changes to PTS and/or DTS... */
		Bonk bonk = bonkers.get(pkt.getPID());
		if (bonk != null)
		{
			try
			{
				bonk.bonk(pkt);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/** 
	 * @param argv:
	 * <tt>infile</tt> -- MPEG transport stream to be tweaked.
	 * The output is written to /var/tmp/debug.mpeg.
	 */
	public static void main(String[] argv)
	throws IOException
	{
		String ifname = argv[0];
		String ofname = "/var/tmp/debug.mpeg";
		
		// Any earlier output is removed before copying starts.
		new File(ofname).delete();
		
		FileCopyByteSequence fbs = new FileCopyByteSequence(
			new File(ifname), new File(ofname));
		TransportPacketBag bag = new TransportPacketBag(fbs);
		TimeTweak tt = new TimeTweak(bag);
		
		for (MPEGTransportPacketDecoder pkt : bag)
			tt.process(pkt);
		
		// Completes the output only after every packet has been processed.
		fbs.finishCopy();
		
		System.out.println("finished copying");
	}
	
	public static MPEGProgramMapTable pmtOrBust(
		Iterable<MPEGTransportPacketDecoder> bag
	)
	{		
		// Number of packets searched for the PMT.
		int patience = 1000000;
		
		MPEGProgramMapTable child = PictureHunter.findPMT(bag, patience);
		if (null == child)
			throw new IllegalArgumentException(
				"no PCR pid found in first " + patience + " packets");

		return child;
	}
	

}
