/*
 * Checks an MPEG transport stream against fixed VOD layout rules and sends each violation to a
 * DiagnosticSink as a VODError. Each transport packet goes through processTransportPacket, which
 * feeds the video and audio elementary stream assemblers and then checks PAT, PMT, packet order,
 * PCR and random access flags. The assemblers call back into processVideoPacket and
 * processAC3Packet for picture-level and AC3-level checks. Flags gathered during the scan, such as
 * the PMT PID, wrong PIDs and the error count, are reported only in transportPostprocess, which
 * must run after the last packet. main wires this class into a ScanTransportPacketsAndReport run
 * from a file and then prints per-PID reports.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FindMotorolaLandmine;
import com.evtario.jmftoy.MPEGCRC;
import com.evtario.jmftoy.NullWriter;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Spot0LengthAdaptations;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.decoders.video.SequenceHeaderDecoder;
import com.evtario.jmftoy.pi.MPEGPASection;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.MPEGTransportStream;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.ScanTransportPacketsAndReport;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.ac3.AC3SyncFrame;
import com.evtario.jmftoy.pi.ac3.BitStreamInformation;
import com.evtario.jmftoy.pi.ac3.SyncInfo;
import com.evtario.jmftoy.pi.video.GOPHeader;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.SequenceDisplayExtension;
import com.evtario.jmftoy.pi.video.SequenceExtension;
import com.evtario.jmftoy.pi.video.SequenceHeader;
import com.evtario.jmftoy.pi.video.SequenceScalableExtension;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Checks a transport stream against the VOD layout rules (PIDs, PAT/PMT,
 * video and AC3 parameters) and reports violations to a DiagnosticSink.
 */
public class VODTransportStream implements TransportStreamScanner,VideoPacketScanner,AC3PacketScanner {

	/**
	 * Set when the PAT lists more than one non-NIT entry; it suppresses the PMT PID warning in
	 * transportPostprocess.
	 */
	private boolean tooManyPrograms = false;
	/**
	 * PMT PID taken from the most recent single-program PAT; it stays -1 until such a PAT is seen,
	 * so packet 1 can only match it if packet 0 was that PAT.
	 */
	private int PMTPID = -1;
	/**
	 * Cleared by checkPMT as soon as any element's video-ness disagrees with whether it is the PCR
	 * PID.
	 */
	private boolean pcrPidIsVideo = true;
	/**
	 * Last video elementary PID in a PMT that differed from VIDEO_PID; -1 means none was seen.
	 */
	private int bogusVideoPID = -1;
	private int bogusAudioPID = -1;
	/**
	 * Counts packets with transport_error_indicator set; it is reported once in
	 * transportPostprocess.
	 */
	long errorCount = 0;

	public static final int VIDEO_PID = 481;
	public static final int AUDIO_PID = 482;
	public static final int CANONICAL_PMT_PID = 480;
	
	/**
	 * Callback on the video assembler that records the stream ID of the first video PES packet and
	 * builds the video-level checks for it.
	 */
	private class DetermineVideoStreamID implements ElementaryPacketScanner {
		int streamID = -1;
		public void preprocess(){}
		public void processElementaryPacket(PESPacket pkt) {
			if(streamID<0) {
				streamID = pkt.getStreamID();
				// Video-level checks (GOP, picture, sequence) are built once the first video PES
				// packet has revealed its stream ID; they join after this dispatch began, so they are
				// handed this first packet.
				makeVSA(streamID).processElementaryPacket(pkt);
				// Masking with 0xf0 accepts exactly 224..239, for example 0xE5 & 0xf0 = 0xE0
				// passes, while 0xC0 & 0xf0 = 0xC0 fails.
				if((streamID&0xf0)!=224) {
					Long packetNumber = null;
					String err = MessageFormat.format("Wrong video stream ID ({0} <= {1} <= {2} test failed)",
							   new Object[]{
							   Integer.valueOf(224),
							   Integer.valueOf(streamID),
			        		   Integer.valueOf(239),
			        		   });
					try {
						packetNumber = MPEGTransportPacket.lookupPacketNumber(pkt.decoder.buffer);
					} catch (IOException e) {
						e.printStackTrace();
					}
					addMessage(err,packetNumber);
				}
			}
		}
		public void processElementaryGarbage(PacketInterpreter.Numbered pkt) {}
		public void postprocess(){}
	}
	private ElementaryStreamAssembler videoESA = new ElementaryStreamAssembler(VIDEO_PID);
	private ElementaryStreamAssembler audioESA = new ElementaryStreamAssembler(AUDIO_PID);
        private AC3StreamAssembler ac3sa = new AC3StreamAssembler(0xbd);

	/**
	 * Pictures counted since the last GOP header; -1 before the first GOP so that no GOP count
	 * check runs before a full GOP has been counted.
	 */
	int GOPFrameCount = -1;

	protected DiagnosticSink pw;

	protected AggregateTransportStats ats;

	/**
	 * Chains a new VideoStreamAssembler behind the video PES assembler and hangs this checker and
	 * a per-stream landmine finder off it; each call adds another chain, so it is reached only
	 * once per stream through the streamID<0 guard.
	 */
	private VideoStreamAssembler makeVSA(int streamid_) {
		VideoStreamAssembler vsa = new VideoStreamAssembler(streamid_);
		videoESA.addCallback(vsa);
		vsa.addCallback(this);
		vsa.addCallback(new FindMotorolaLandmine.PerStream(VIDEO_PID,vsa.streamID,pw));
		return vsa;
	}

	/**
	 * The sink must be set before any packet arrives, because makeVSA passes pw to the landmine
	 * finder when the first video PES appears.
	 */
	public VODTransportStream(DiagnosticSink pw_, AggregateTransportStats ats_) {
		pw = pw_;
		ats = ats_;
		videoESA.addCallback(new DetermineVideoStreamID());
		audioESA.addCallback(ac3sa);
		ac3sa.addCallback(this);
	}

    public static boolean kludge() {
	long t = System.currentTimeMillis();
	return t < 1074191547000L;
    }


	public void processGarbage(PacketInterpreter p) {
	}

    /**
     * Entry point for every transport packet. Both assemblers see the packet before any PID checks
     * so the elementary-level callbacks run in stream order. An IOException or DecodeException is
     * printed and ends the remaining checks for that packet only.
     */
    public void processTransportPacket(MPEGTransportPacket pkt, ScanTransportPackets scanner) {
        try {
            if (pkt.decoder.getTransportErrorIndicator()) {
                addMessage("transport_error_indicator = 1", pkt.index);
                errorCount++;
            }
            videoESA.processTransportPacket(pkt, scanner);
            audioESA.processTransportPacket(pkt, scanner);

            Long packetNumber = pkt.index;
            int pktPid = pkt.getPID();
            // PID 0 is checked first, so when packet 0 is the PAT, PMTPID is already set when
            // packet 1 is compared with it below.
            if (pktPid == 0) {
                checkPAT(pkt);
            } else if (pktPid == PMTPID) {
                checkPMT(pkt);
            } else if (pktPid == 1) {
                addMessage("Warning: CAT section was present", packetNumber);
            } else if (pktPid == bogusVideoPID || pktPid == VIDEO_PID) {
                // A video packet that starts a PES must carry a PCR in its adaptation field;
                // packets without the start flag are not checked here.
                if ((pkt.decoder.getPayloadUnitStartIndicator()) && (!hasPCR(pkt.decoder))) {
                    addMessage("Every video PES header must come in a packet with a PCR", packetNumber);
                }
                checkRAI1(pkt, packetNumber);
            }
            if (hasZeroLengthAdaptation(pkt)) {
                addMessage("0-length adaptation", packetNumber);
            }

            // begin with PAT
            if (pkt.index == 0) {
                if (pktPid != 0) {
                    String err = MessageFormat.format("First packet should be a PAT (PID {0}!=0)",
                            new Object[] { Integer.valueOf(pktPid)});
                    addMessage(err, packetNumber);
                }
            }

            // follow w/ PMT
            if (pkt.index == 1) {
                if (pktPid != PMTPID) {
                    String err = MessageFormat.format("Second packet should be a PMT (PID {0}!={1})",
                            new Object[] { Integer.valueOf(pktPid),
                    				       Integer.valueOf(CANONICAL_PMT_PID),
                    });
                    addMessage(err, packetNumber);
                }
            }

            // follow that w/ video
            if (pkt.index == 2) {
                if (pktPid != VIDEO_PID) {
                    String err = MessageFormat.format("Third packet should be a video packet (PID {0}!={1})",
                            new Object[] { Integer.valueOf(pktPid), Integer.valueOf(VIDEO_PID)});
                    addMessage(err, packetNumber);
                } else {
                    if (!hasPCR(pkt.decoder)) {
                        addMessage("First video packet must have adaptation field with PCR", packetNumber);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DecodeException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Flags a video packet whose PES payload starts a sequence, with an MPEG-2 sequence header
	 * (0xb3) or an H.264 sequence parameter set, but whose adaptation field lacks
	 * random_access_indicator; any parse failure is printed and leaves has_seq false.
	 */
	public void checkRAI1(MPEGTransportPacket pkt, Long packetNumber) throws java.io.IOException, DecodeException {
		boolean has_seq = false;

		if(pkt.decoder.getPayloadUnitStartIndicator()) {

			try {
				ByteSequence payloadBuffer = pkt.decoder.getPayloadBuffer();
				ElementaryPacketDecoder pes = new ElementaryPacketDecoder(payloadBuffer,true);

				int phl = pes.getHeaderLength();
				ShiftedSequence pesPayload =  new ShiftedSequence(payloadBuffer,phl);

				has_seq = hasStartCode(pesPayload,0xb3) || hasSequenceParameterSet(pesPayload);
			} catch(Exception x) {
				x.printStackTrace();
			}
		}
		boolean random_access = pkt.decoder.hasAdaptation() && pkt.decoder.getAdaptation().getRandomAccessIndicator();

		if(has_seq && !random_access) {
			addMessage("Transport packet at the start of a GOP must have random_access_indicator set to 1",
				   packetNumber);
					ByteSequence payloadBuffer = pkt.decoder.getPayloadBuffer();
					ElementaryPacketDecoder pes = new ElementaryPacketDecoder(payloadBuffer,true);

					int phl = pes.getHeaderLength();
					ShiftedSequence pesPayload =  new ShiftedSequence(payloadBuffer,phl);
					boolean m2sh = hasStartCode(pesPayload,0xb3);
					boolean h264sps = hasSequenceParameterSet(pesPayload);

					has_seq = m2sh || h264sps;
		}
	}

	/**
	 * Detects H.264 only when the payload opens with the four bytes described below; the search
	 * for a NAL unit of type 7 then starts just past them, so a sequence parameter set in an
	 * access unit that lacks that leading delimiter is not found.
	 */
	public static boolean hasSequenceParameterSet(ByteSequence buf) {
		if(!buf.hasByteAt(3)) {
			return false;
		}
		CommonDecoder dec = new CommonDecoder(buf);

		// start code followed by an access unit delimiter NAL header
		long h264_start_code = 0x00000109;
		if(dec.long_(0,32)==h264_start_code) {
			ShiftedSequence ss = new ShiftedSequence(buf,4);

			return hasNALUnitType(ss,7);
		}
		return false;
	}

	public static boolean hasNALUnitType(ByteSequence buf,int unitType) {
		// Each pass jumps to the next start code and then skips three bytes, so the same prefix is
		// not found again; a start code too near the end to hold a header byte is skipped.
		for(long cursor=0;buf.hasByteAt(cursor);cursor+=3) {
			cursor = Util.findNextStartCode(buf,cursor);

			if(!buf.hasByteAt(cursor+3)) {
				continue;
			}

			CommonDecoder dec = new CommonDecoder(new ShiftedSequence(buf,cursor));

			// three bits,NAL ref,five bits,NAL type
			if(dec.integer(27,5)==unitType) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Both overloads wrap the text in a VODError tagged with the packet number, or null for
	 * stream-wide warnings.
	 */
	private void addMessage(String message,Long packetNumber) {
		pw.diagnostic(new VODError(message,packetNumber));
	}

	private void addMessage(String message,String message2,Long packetNumber) {
		pw.diagnostic(new VODError(message,message2,packetNumber));
	}

	/**
	 * Treats the offset returned by Util.findNextStartCode as the first byte of a three-byte
	 * prefix, so the code value is read at cursor+3; for example, 00 00 01 B3 at offset 0 with
	 * startCode 0xb3 returns true. It returns false at the first prefix that has no code byte
	 * after it.
	 */
	public static boolean hasStartCode(ByteSequence buffer,int startCode) throws java.io.IOException {
		long cursor = 0;
		while(buffer.hasByteAt(cursor)) {
			cursor = Util.findNextStartCode(buffer,cursor);

			if(!buffer.hasByteAt(cursor+3)) {
				return false;
			}
			int sc = buffer.getUnsignedByte(cursor+3);
			if(sc==startCode) {
				return true;
			}
			cursor += 4;
		}
		return false;
	}

	public static boolean hasPCR(MPEGTransportPacketDecoder decoder) throws java.io.IOException, DecodeException {
		return decoder.hasAdaptation() && decoder.getAdaptation().getPCRFlag();
	}

	/**
	 * The assemblers are flushed first so that data still pending reaches the video and AC3 checks
	 * before the stream-wide summary warnings are written.
	 */
	public void transportPostprocess() {
		videoESA.transportPostprocess();
		audioESA.transportPostprocess();

		final double MAX_TRANSPORT_RATE = 3.75;

		// The small epsilon keeps a rate that rounds to exactly 3.75 from being reported.
		if(ats.megabitsPerSecond>MAX_TRANSPORT_RATE+0.000001) {
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(6);
			addMessage("Warning: transport rate "+nf.format(ats.megabitsPerSecond)+"Mbps > "+MAX_TRANSPORT_RATE+"Mbps",null);
		}

		if(tooManyPrograms) {
			addMessage("Warning: this transport stream contains more than one program",null);
		} else if(PMTPID!=CANONICAL_PMT_PID) {
			addMessage("Warning: PMT PID is supposed to be 480, not "+PMTPID,null);
		}
		if(bogusVideoPID!=-1) {
			addMessage("Warning: video PID is supposed to be 481, not "+bogusVideoPID,null);
		}
		if(bogusAudioPID!=-1) {
			addMessage("Warning: audio PID is supposed to be 482, not "+bogusAudioPID,null);
		}
		
		if(!pcrPidIsVideo) {
			addMessage("Warning: PCR PID != video pid",null);
		}

		if(errorCount>0) {
			addMessage("Warning: "+errorCount+" errors marked in transport packets",null);
		}
	}
	

	/**
	 * A present adaptation field whose length byte is 0 counts as zero-length; a packet without
	 * one is not flagged.
	 */
	private static boolean hasZeroLengthAdaptation(MPEGTransportPacket pkt_) throws java.io.IOException, DecodeException {
		TransportPacketAdaptationDecoder adaptation = pkt_.decoder.getAdaptation();
		return adaptation!=null && 0 == adaptation.getAdaptationFieldLength();
	}

	/**
	 * Checks one PMT packet: the CRC, whether the PCR PID is the video PID, the expected video and
	 * AC3 PIDs, and that no other stream types appear; nothing is checked when ProgramMapAnalyzer
	 * returns null.
	 */
	private void checkPMT(MPEGTransportPacket pkt) throws java.io.IOException, DecodeException {
		MPEGProgramMapTable pmt = ProgramMapAnalyzer.getProgramMap(pkt);
		
		if(pmt==null) {
			return;
		}
		if(!MPEGCRC.check(pmt.decoder.buffer)) {
			addMessage("bad CRC in PMT",Long.valueOf(pkt.index));
		}

		int pcrpid = pmt.decoder.getPCRPID();

		List<PacketInterpreter> pidInfos = MPEGProgramMapTable.scanPIDDescriptors(null,pmt.decoder.getPIDInfoBuffer());
		for(PacketInterpreter pidInfo : pidInfos) {

			if(!(pidInfo instanceof ProgramElement)) {
				addMessage("corrupted program element in PMT",Long.valueOf(pkt.index));
			}
			else {
				ProgramElement elt = (ProgramElement) pidInfo;
				int pid = elt.decoder.getElementaryPID();

				// A video element that is not the PCR PID, or a non-video element that is, clears
				// the flag; each PMT can only clear it, never set it back.
				if(elt.decoder.isVideo()!=(pcrpid==pid)) {
					pcrPidIsVideo = false;
				}

				if(elt.decoder.isVideo()) {
					if(pid!=VIDEO_PID) {
						bogusVideoPID = pid;
					}
				}
				else if(elt.decoder.getStreamType()==0x81) {
					if(pid!=AUDIO_PID) {
						bogusAudioPID = pid;
					}
					if(!elt.decoder.anyAC3RegistrationDescriptor()) {
						addMessage("AC3 program element lacks registration descriptor",Long.valueOf(pkt.index));
					}
				}
				else {
					addMessage("PMT includes improper stream type "+elt.decoder.getStreamType()+" in PID "+pid,Long.valueOf(pkt.index));
				}
			}
		}
	}


	/**
	 * Learns the PMT PID from a PAT. Only leading NIT entries are skipped, so [NIT, prog] gives
	 * i=1 and a count of 2 = 1+1, a single program, while [prog1, prog2] gives i=0 and 2 != 1,
	 * which sets tooManyPrograms and leaves PMTPID unchanged.
	 */
	private void checkPAT(MPEGTransportPacket pkt) throws java.io.IOException, DecodeException {
		MPEGPASection pat = ProgramAssociationAnalyzer.grabAssociation(pkt);
		if(pat != null) {
			if(!MPEGCRC.check(pat.decoder.buffer)) {
				addMessage("bad CRC in PAT",Long.valueOf(pkt.index));
			}
			
			// skip NIT
			int i=0;
			for(;i<pat.decoder.getPIDCount() && pat.decoder.getPID(i).isNIT();i++){}

			if(pat.decoder.getPIDCount()!=1+i) {
				tooManyPrograms = true;
			} else {
				int newPID = pat.decoder.getPID(i).getPID();
				if(PMTPID>=0 && newPID!=PMTPID) {
					addMessage("Warning: PMT changes PID",Long.valueOf(pkt.index));
				}
				PMTPID = newPID;
			}
		}
	}

    boolean prevPacketWasGOP = false;

    /**
     * Up to four recent video-level packets, newest first; properGOPPrelude reads it before the
     * current packet is added.
     */
    LinkedList<PacketInterpreter> lastFewVideoPackets = new LinkedList<PacketInterpreter>();

	public void preprocess(){}

    /**
     * Called by the video stream assembler for each parsed header. The packet number comes from
     * whatever CommonDecoder field the packet exposes, or is null. The list of recent packets is
     * updated last, so the GOP prelude check sees only the packets before the GOP header.
     */
    public void processVideoPacket(PacketInterpreter pkt, MPEGVideoStream.State st) {
		CommonDecoder dec = getDecoder(pkt);

		Long packetNumber;

		try {
			packetNumber = dec==null ? null : MPEGTransportPacket.lookupPacketNumber(dec.buffer);
		} catch (IOException e) {
			packetNumber = null;
		}
		if(prevPacketWasGOP) {
			prevPacketWasGOP = false;
			if(!isIFrame(pkt)) {
				addMessage("GOP must begin with an I frame",packetNumber);
			}
		}

		if(pkt instanceof SequenceExtension) {
			SequenceExtension ext = (SequenceExtension) pkt;
			if(ext.decoder.getProfileAndLevelIndication()!=0x48) {
				addMessage("Warning: profile and level aren't Main",packetNumber);
			}
			if(ext.decoder.getChromaFormat()!=1) {
				addMessage("Warning: chroma must be 4:2:0",packetNumber);
			}
		} else if(pkt instanceof GOPHeader) {
			GOPHeader gop = (GOPHeader) pkt;

			if(!properGOPPrelude()) {
				addMessage("GOP Header must be immediately preceeded by SequenceHeader and optional extensions",packetNumber);
			}

			// The stream reports bit rate in units of 400 bit/s: a value of 7950 gives 3,180,000,
			// which passes, and 7951 gives 3,180,400, which is flagged.
			int bitRate = 400*st.getBitRate();
			if(bitRate>3180000) {
				addMessage("video bit rate should be 3.18Mbps or less, not "+bitRate,packetNumber);
			}

			if(!goodSize(st)) {
				addMessage("Bad video size ("+st.getHorizontalSize()+"x"+st.getVerticalSize()+" ! IN (528x480, 352x480)",packetNumber);
			}

			// The count is checked when the next GOP header arrives, so it covers the GOP just
			// ended; the first GOP header only starts counting, and the last GOP in the stream is
			// never checked.
			if(GOPFrameCount>=0) {
				// Frame rate code 1 requires 12 pictures per GOP and code 4 requires 15; any other
				// code is reported instead of counted.
				switch(st.frameRateCode) {
				case 1:
					complainIfWrongPictureCount(gop,12,packetNumber);
					break;
				case 4:
					complainIfWrongPictureCount(gop,15,packetNumber);
					break;
				default:
					addMessage("Unexpected frame rate "+SequenceHeaderDecoder.interpretFrameRate(st.frameRateCode),packetNumber);
					break;
				}
			}
			GOPFrameCount = 0;
			prevPacketWasGOP=true;
		} else if(pkt instanceof PictureHeader) {
			GOPFrameCount++;
		} else if(pkt instanceof SequenceScalableExtension) {
			addMessage("Sequence scalable extension not permitted in VOD",packetNumber);
		}

		lastFewVideoPackets.addFirst(pkt);
		if(lastFewVideoPackets.size()>4) {
			lastFewVideoPackets.removeLast();
		}
	}

	private void complainIfWrongPictureCount(GOPHeader gop,int expectedPictures,Long packetNumber) {
		if(GOPFrameCount != expectedPictures) {
			addMessage(MessageFormat.format("GOP should contain {0} pictures",Integer.valueOf(expectedPictures)),
				MessageFormat.format("not {0} before {1}",
					  Integer.valueOf(GOPFrameCount),
					  gop.interpretTimeCode()),
					  packetNumber);
		}
	}

	/**
	 * Uses reflection to take the first public field, including inherited ones, whose type is a
	 * CommonDecoder; getFields has no fixed order, so a class with several such fields may yield
	 * any of them. It returns null when there is none.
	 */
	private static CommonDecoder getDecoder(PacketInterpreter pkt) {
		for(Field f : pkt.getClass().getFields()) {
			try {
				if(!CommonDecoder.class.isAssignableFrom(f.getType())) {
					continue;
				}
				return (CommonDecoder) f.get(pkt);
			} catch (IllegalAccessException e) {
			}
		}
		return null;
	}

	/**
	 * Walks the recent packets from newest to oldest past a run of sequence and sequence display
	 * extensions. The run must contain at least one sequence extension and be followed by a
	 * SequenceHeader. Newest-first [DisplayExt, SeqExt, SeqHeader] gives j=2 and true; a bare
	 * SequenceHeader with no extension, or four extensions filling the list, gives false.
	 */
	private boolean properGOPPrelude() {
		boolean sawExtension = false;
		int j = 0;
		for(;j<lastFewVideoPackets.size();j++) {
			Object pkt = lastFewVideoPackets.get(j);
			if(pkt instanceof SequenceExtension) {
				sawExtension = true;
			}
			if(! ( (pkt instanceof SequenceExtension) || (pkt instanceof SequenceDisplayExtension) ) ) {
				break;
			}
		}
		if(sawExtension
		   && j<lastFewVideoPackets.size()
		   && lastFewVideoPackets.get(j) instanceof SequenceHeader) {
			return true;
		}
		return false;
	}

	public void videoPostprocess(){}


	/**
	 * Only 528x480 and 352x480 are accepted.
	 */
	private static boolean goodSize(MPEGVideoStream.State st) {
		return st.getVerticalSize()==480 && (st.getHorizontalSize()==528 || st.getHorizontalSize()==352);
	}

	private static boolean isIFrame(PacketInterpreter pkt) {
		if(!(pkt instanceof PictureHeader)) {
			return false;
		}
		PictureHeader pic = (PictureHeader) pkt;
		return pic.decoder.getPictureCodingType()==1;
	}
	public void skipGarbage(ByteSequence buffer) {}

	/**
	 * Checks each AC3 sync frame: the bit rate must equal the VOD rate for its channel mode, and
	 * fscod must be 0, the 48 kHz code in AC3.
	 */
	public void processAC3Packet(PacketInterpreter pkt) {

		if(pkt instanceof AC3SyncFrame) {
			AC3SyncFrame frame = (AC3SyncFrame) pkt;

			Long packetNumber = null;
			try {
				packetNumber = MPEGTransportPacket.lookupPacketNumber(frame.getBuffer());
			} catch (IOException e) {
				e.printStackTrace();
			}

			SyncInfo si = frame.syncinfo;
			BitStreamInformation bsi = frame.bsi;

			int properBitRateKHz = properVODBitRateFor(bsi);

			int bitRateKHz = si.decoder.getBitRateKHz();

			if(bitRateKHz!=properBitRateKHz) {
				addMessage("Wrong AC3 bit rate: "+bitRateKHz+" != "+properBitRateKHz,packetNumber);
			}

			if(si.decoder.getFSCod()!=0) {
				addMessage("AC3 must have 48KHz sample rate for VOD",packetNumber);
			}
		}
	}

	public void ac3Postprocess() { }

        /**
         * Modes 0 and 2 map to 192 kHz and mode 7 to 384 kHz; any other mode gives -1, which no
         * real bit rate equals, so every frame in that mode is reported.
         */
        private static int properVODBitRateFor(BitStreamInformation bsi) {
        	switch(bsi.decoder.getAcmod()) {
		case 0:
		case 2:   
			return 192;
		case 7:
			return 16*24;
		default:
			return -1;
		}
	}

	public static class VODError extends DiagnosticSink.ErrorDiagnostic {

		public VODError(String s,Long pn) {
			super(s,null,pn);
		}

		public VODError(String s,String s2,Long pn) {
			super(s,s2,pn);
		}
	}


	/**
	 * Runs the VOD report for each PID collected by MultiPidReport, marking the one whose PID is
	 * VIDEO_PID; an exception in one PID's report is printed and the loop goes on to the rest.
	 */
	public void report2(AggregateTransportStats ats_,DiagnosticSink pw,MultiPidReport mpr) {
		Iterator<PidReport> iter = mpr.iterator();

		while(iter.hasNext()) {
			PidReport report = iter.next();

			try {
				report.goVOD(pw,ats_,VIDEO_PID==report.PID);
			} catch(Exception x) {
				x.printStackTrace();
			}
		}
	}

	/**
	 * The file path is the first argument, or the second when -stdout is first; with -stdout
	 * diagnostics go to the console, otherwise to a diagnostics panel. The composite report goes
	 * to a NullWriter and is discarded.
	 */
	public static void main(String[] argv_) throws java.io.IOException {
		ArrayList<String> argv = new ArrayList<String>(Arrays.asList(argv_));

		boolean stdout=false;
		if("-stdout".equals(argv.get(0))) {
			argv.remove(0);
			stdout=true;
		}
		PrintWriter roundFile = new PrintWriter(new NullWriter());

		RandomAccessFile f = new RandomAccessFile(argv.get(0),"r");

		FileByteSequence buffer = new FileByteSequence(f,argv.get(0));

		List<PacketInterpreter.Numbered> packets = new TransportPacketList(null,buffer);

		MultiPidReport mpr = new MultiPidReport();

		AggregateTransportStats ats = new AggregateTransportStats();
		ScanTransportPacketsAndReport scanner = new ScanTransportPacketsAndReport(packets,mpr,ats);

		scanner.compositeReportWriter = roundFile;

		DiagnosticSink sink;
		if(stdout) {
			PrintWriter pw = new PrintWriter(System.out, true);
			sink = new CheckPTSDrift.DiagnosticWriterSink(pw);
		} else {
			sink = DiagnosticsPanel.jigger("VOD transport stream");
		}
		VODTransportStream x = new VODTransportStream(sink,ats);
		// This checker is registered before the per-PID, continuity and adaptation scanners, so
		// for each packet it sees the packet first among those added here.
		scanner.addCallback(x);
		scanner.addCallback(new PayloadPerPid(roundFile,mpr,ats));
		scanner.addCallback(new ForEachPID(new MPEGTransportStream.PIDAnalyzerForEachPID(mpr)));
		scanner.addCallback(new Spot0LengthAdaptations(sink));
 		scanner.addCallback(new TransportContinuity(sink,mpr));

		long start = System.currentTimeMillis();
		scanner.run();
		System.out.println();
		long elapsed = System.currentTimeMillis()-start;

		// Per-PID reports depend on data gathered by the whole scan, so they run only after
		// scanner.run returns.
		x.report2(ats,sink,mpr);

		System.out.println(Util.elapsedTimeReport(packets,elapsed));
	}
}
