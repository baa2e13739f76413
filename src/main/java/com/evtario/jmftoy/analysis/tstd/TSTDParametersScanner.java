/*
 * Scans a transport stream and writes T-STD buffer parameters for each video stream to a Writer.
 * PID 0 packets rebuild the map from PMT PIDs to PMTGob, packets on those PIDs rebuild each gob's
 * per-stream analyzers from its PMT, and every other packet is offered to all gobs. Tables count
 * as changed only when their raw section bytes differ from the stored copy. Each analyzer gathers
 * PES payload from a payload-unit start, reparses it after every packet until it finds the headers
 * it needs, writes one report and then stops.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramMapAnalyzer;
import com.evtario.jmftoy.analysis.TransportStreamScanner;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.PASectionDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.decoders.h264.SequenceParameterSetDecoder;
import com.evtario.jmftoy.decoders.video.SequenceExtensionDecoder;
import com.evtario.jmftoy.pi.MPEGPASection;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.h264.H264Iterator;
import com.evtario.jmftoy.pi.h264.SequenceParameterSet;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.SequenceExtension;
import com.evtario.jmftoy.pi.video.SequenceHeader;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TSTDParametersScanner implements TransportStreamScanner {
	/**
	 * Raw bytes of the last PAT section seen; null until the first one, which therefore always
	 * counts as new.
	 */
	protected byte[] PATarray=null;
	/**
	 * Keyed by PMT PID and replaced as a whole when the PAT changes; the TreeMap offers packets to
	 * gobs in ascending PID order.
	 */
	protected Map<Integer,PMTGob> perPMT=new TreeMap<Integer,PMTGob>();
	/**
	 * May be null, in which case reportWrite writes nothing.
	 */
	protected final Writer report;

	public TSTDParametersScanner(Writer report){
		this.report=report;
		reportWrite("T-STD parameters\nISO 13818-1  section 2.4.2\nISO 13818-2  table 8-13 and 8-14\n\n");
	}
	public void reportWrite(String msg) {
		// An IOException is printed, not rethrown, so a failing writer does not stop the scan.
		try {
			if (null!=report)
				report.write(msg);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void processGarbage(PacketInterpreter p) {
		
	}

	/**
	 * Order matters: PID 0 first, then PMT PIDs, then elementary streams, so a packet on a PMT PID
	 * never reaches a stream analyzer. Exceptions are caught per packet so that one bad packet
	 * does not end the scan.
	 */
	public void processTransportPacket(MPEGTransportPacket pkt,ScanTransportPackets scanner){
		try {
			int pid=pkt.getPID();
			if (0==pid){
				maybeProcessPAT( pkt);
				return;
			}
			PMTGob gob=perPMT.get(pid);
			if (null!=gob) {
				maybeProcessPMT( pkt,gob);
				return;
			}
			// Each gob ignores PIDs that are not in its own perStream map.
			for (PMTGob pmtGob:perPMT.values()) {
				pmtGob.maybeParsePacket(pkt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void maybeProcessPAT(MPEGTransportPacket pkt) throws IOException, DecodeException {
		MPEGPASection PAT=ProgramAssociationAnalyzer.grabAssociation(pkt);
		byte[] newPATarray=copyBuffer(PAT.decoder.buffer);
		// Identical PAT bytes leave every gob, and the analyzers and done flags inside it,
		// untouched.
		if (null==PATarray || !Arrays.equals(newPATarray,PATarray)) {
			reportWrite("found new PAT at packet index "+pkt.getIndex()+"\n");
			Map<Integer,PMTGob> newPerPMT=new TreeMap<Integer,PMTGob>();
			int n=PAT.decoder.getPIDCount();
			for (int i=0;i<n;++i) {
				PASectionDecoder.PATPID PMTptr=PAT.decoder.getPID(i);
				// The NIT entry names no PMT, so it gets no gob.
				if (!PMTptr.isNIT()) {
					int PMTpid=PMTptr.getPID();
					// Reusing an existing gob keeps its PMT bytes, so an unchanged PMT is not
					// reported again after a new PAT; PMT PIDs missing from the new PAT are
					// dropped.
					PMTGob gob=perPMT.get(PMTpid);
					if (null==gob)
						gob=new PMTGob();
					newPerPMT.put(PMTpid,gob);
				}
			}
			perPMT=newPerPMT;
			PATarray=newPATarray;
		}
	}
	/**
	 * Copies the whole sequence into a fresh array so the stored bytes can be compared with later
	 * sections; the length is cast to int.
	 */
	public static byte[] copyBuffer(ByteSequence buffer) throws IOException {
		byte[] newPATarray=new byte[(int)buffer.getLength()];
		AbstractByteSequence.fullRead(buffer, newPATarray);
		return newPATarray;
	}

	public void maybeProcessPMT(MPEGTransportPacket pkt, PMTGob gob) throws DecodeException, IOException {
		// Adaptation-only packets carry no section.
		if (!pkt.decoder.hasPayload())
			return;
		MPEGProgramMapTable PMT=ProgramMapAnalyzer.getProgramMap(pkt);
		if (PMT==null) {
			new Exception("Why is PMT null?").printStackTrace();
			return;
		}
		byte[] newPMTarray=copyBuffer(PMT.decoder.buffer);
		// A gob's first PMT always counts as new because PMTarray is still null.
		if (!gob.samePMT(newPMTarray)) {
			reportWrite("found new PMT at packet index "+pkt.getIndex()+"\n");
			List<Object> streams=PMT.decoder.getPidInfo();
			// A new map discards the old analyzers, so a changed PMT yields fresh analyzers that
			// report again.
			Map<Integer,StreamAnalyzer> newPerStream=new TreeMap<Integer,StreamAnalyzer>();
			for (Object stream:streams) {
				if (stream instanceof ProgramMapTableDecoder.ProgramElementDescriptor) {
					ProgramMapTableDecoder.ProgramElementDescriptor desc=(ProgramMapTableDecoder.ProgramElementDescriptor)stream;
					PESAnalyzer analyzer=null;
					if (desc.isMPEG12()) {
						analyzer=new VideoStreamAnalyzer();
					}
					else if (desc.isMPEGAudio()||desc.isAC3()) {
						reportWrite(genericAudioReport());
					}
					else if (desc.isH264()) {
						analyzer=new H264StreamAnalyzer();
					}
					if (null!=analyzer) {
						newPerStream.put(desc.getElementaryPID(),analyzer);
					}
				}
			}
			gob.perStream=newPerStream;
			gob.PMTarray=newPMTarray;
		}
	}

	public static interface StreamAnalyzer {
		void process(MPEGTransportPacket pkt);
	}
	public String genericAudioReport() {
		StringBuilder rval=new StringBuilder();
		rval.append("\n" + "Audio parameters" + "\n");
		rval.append("Rx_n = 2e6" + "\n");
		rval.append("BS_n = 3584" + "\n");
		return rval.toString();	

	}
	/**
	 * Per-program state: the last PMT bytes and the analyzer for each elementary PID.
	 */
	public static class PMTGob {
		public byte[] PMTarray;
		public Map<Integer,TSTDParametersScanner.StreamAnalyzer> perStream=new TreeMap<Integer,StreamAnalyzer>();
		public boolean samePMT(byte[] newPMTarray){
			return null!=PMTarray && Arrays.equals(newPMTarray,PMTarray);			
		}
		public void maybeParsePacket(MPEGTransportPacket pkt){
			int pid=pkt.getPID();
			StreamAnalyzer analyzer=perStream.get(pid);
			if (null!=analyzer) {
				analyzer.process(pkt);
			}
		}
	}

	public void transportPostprocess() {
		
	}

	
	/**
	 * Inner, not static, so that reports go through the enclosing scanner's writer.
	 */
	public abstract class PESAnalyzer implements StreamAnalyzer{
		protected FrankensteinByteSequence buffer=null;
		protected boolean done=false;
		public void process(MPEGTransportPacket pkt) {
			if (done)
				return;
			// Each payload-unit start discards what was gathered before, and packets before the
			// first start are skipped.
			if (pkt.getPayloadUnitStartIndicator())
				buffer=new FrankensteinByteSequence();
			if (null==buffer)
				return;
			if (pkt.decoder.hasPayload())
				try {
					buffer.add(pkt.decoder.getPayloadBuffer());
				} catch (Exception e) {
					e.printStackTrace();
				}
			if (null!=buffer)
				parsePartialPayload(buffer);
		}
		protected abstract void parsePartialPayload(ByteSequence buffer);
	}
	public class VideoStreamAnalyzer extends PESAnalyzer {
		public SequenceHeader sh=null;
		public SequenceExtension sext=null;
		@Override
		protected void parsePartialPayload(ByteSequence buffer) {
			try {
				// A fresh decoder and State are built on each call; sh and sext are fields, so
				// they persist across calls, while ph must be found in the current buffer.
				ElementaryPacketDecoder pes=new ElementaryPacketDecoder(buffer,true);
				MPEGVideoStream.State state=new MPEGVideoStream.State();
				MPEGVideoStream.VideoPacketIterator_ iter=new MPEGVideoStream.VideoPacketIterator_(pes.getPayloadBuffer(), null, state,null);
				PictureHeader ph=null;
				while (iter.hasNext()) {
					PacketInterpreter pi=iter.next();
					if (pi instanceof SequenceHeader)
						sh=(SequenceHeader)pi;
					else if (pi instanceof SequenceExtension)
						sext=(SequenceExtension)pi;
					else if (pi instanceof PictureHeader)
						ph=(PictureHeader)pi;
				}
				// A report needs a sequence header and a picture header; the sequence extension is
				// optional.
				if ( null!=sh && null!=ph) {
					reportWrite(TSTDParametersReport(state));
					done=true;
				}
			} catch (DecodeException e) {
				e.printStackTrace();
			}
		}
		private String TSTDParametersReport(MPEGVideoStream.State state) {
			StringBuilder rval=new StringBuilder();
			// Default profile_and_level value used when no sequence extension has been seen.
			int profileAndLevel=0x48;
			if (sext!=null)
				profileAndLevel=sext.decoder.getProfileAndLevelIndication();
			int level=SequenceExtensionDecoder.extractLevel(profileAndLevel);
			try{
				// Dividing by 8 turns bits/s into bytes/s; if R_max returned 15000000, this gives
				// 1875000 and Rx_n = 2250000.
				int R_max=TSTDConstants.R_max(profileAndLevel)/8;
				rval.append("\nVideo parameters\n");
				double Rx_n=1.20*R_max;
				rval.append(MessageFormat.format("Rx_n = {0} ( = 1.2 * {1} )\n",Rx_n,R_max));
				// The VBV size is counted in 16*1024-bit units, so a value of 112 gives 1835008
				// bits and EBS_n = 229376 bytes.
				int vbv_buffer_size=16*1024*state.getVBVBufferSize();
				rval.append(MessageFormat.format("EBS_n = {0} ( = {1} /8 )\n",vbv_buffer_size/8,vbv_buffer_size));
				try {
					// With R_max = 1875000, BS_mux = 7500 after truncation and BS_oh = 2500.
					int BS_mux=(int)(R_max*0.004);
					double BS_oh=R_max/750.0;
					// Main and Low add the unused VBV headroom in bytes, so with VBV_max =
					// vbv_buffer_size = 1835008, MBS_n = 10000. Other levels throw, and the stack
					// trace is appended to the report in place of the line.
					switch(level) {
					case 4://High Level
					case 6://High 1440
						double MBS_n=BS_mux+BS_oh;
						rval.append(MessageFormat.format("MBS_n = {0} ( = {1} + {2} )\n",MBS_n,BS_mux,BS_oh));
						break;
					case 8://Main
					case 10://Low
						int VBV_max=TSTDConstants.VBV_max(profileAndLevel);
						MBS_n=BS_mux + BS_oh + (VBV_max - vbv_buffer_size)/8.0;
						rval.append(MessageFormat.format("MBS_n = {0} ( = {1} + {2} + ({3} - {4})/8 )\n",MBS_n,BS_mux,BS_oh,VBV_max,vbv_buffer_size));
						break;
					default: 
						throw new IllegalArgumentException("Unrecognized level "+level);
					}
				} catch (Exception e) {
					rval.append(ExceptionPanel.stringStackTrace(e));
				}
				rval.append(" (assuming leak method)\n");	
				try {
					switch(level){
					case 4://High Level
					case 6://High 1440
						// bit_rate is in units of 400 bits/s, and dividing by 8 gives bytes/s;
						// Rbx_n below is then capped at R_max.
						int R_es=state.getBitRate()*400/8;
						rval.append(MessageFormat.format("R_es = {0}\n",R_es));
						double Rbx_n=Math.min(1.05*R_es, R_max);
						rval.append(MessageFormat.format("Rbx_n = {0} ( = min( 1.05*{1}, {2}) )\n",Rbx_n,R_es,R_max));
						break;
					case 8://Main
					case 10://Low
						rval.append(MessageFormat.format("Rbx_n = {0}\n",R_max));
						break;
					default:
						throw new IllegalArgumentException("Unrecognized level "+level);
					}					
				} catch (Exception e) {
					rval.append(ExceptionPanel.stringStackTrace(e));
				}
			} catch(Exception e) {
				rval.append(ExceptionPanel.stringStackTrace(e));
			}
			rval.append("\n");
			return rval.toString();
		}
	}
	public class H264StreamAnalyzer extends PESAnalyzer {
		public SequenceParameterSet sps=null;
		@Override
		protected void parsePartialPayload(ByteSequence buffer) {
			try {
				ElementaryPacketDecoder pes=new ElementaryPacketDecoder(buffer,true);
				Iterator<PacketInterpreter> iter=new H264Iterator(pes.getPayloadBuffer());
				while (iter.hasNext()) {
					PacketInterpreter pi=iter.next();
					if (pi instanceof SequenceParameterSet)
						sps=(SequenceParameterSet)(pi);
				}
				// Written only once, since done stops further processing.
				if (null!=sps) {
					reportWrite(TSTDParametersReport());
					done=true;
				}
			} catch (DecodeException e) {
				e.printStackTrace();
			}
		}
		public String TSTDParametersReport() {
			StringBuilder rval=new StringBuilder();
			rval.append("\nVideo parameters\n");
			// With NAL HRD parameters present, only the formula text is written; otherwise MaxCPB
			// comes from the level table.
			if ((null!=((SequenceParameterSetDecoder)sps.dec).vuiParameters) && (null!=((SequenceParameterSetDecoder)sps.dec).vuiParameters.nalHrdParameters)) {
				rval.append("CpbSize[?] bits = cp_size_value_minus * 2**(4+cpb_size_scale)\n");
			}
			else {
				int maxCPB=maxCPB_();
				rval.append("MaxCPB = "+ maxCPB +"\n");
				switch (sps.dec.getProfileIdc()) {
				case 66://BaseLine
				case 77://Main
				case 88://Extended
					// Profiles 66, 77 and 88 use a fixed factor of 1200; the others use
					// cpbBrNalfactor.
					rval.append("CpbSize[?] = "+ 1200*maxCPB + " bits = 1200*MaxCPB\n");
					break;
				default:
					int cpbBrNalFactor=cpbBrNalFactor();
					rval.append("cpbBrNalFactor = "+ cpbBrNalFactor+"\n");
					rval.append("CpbSize[?] bits = cpbBrNalFactor * MaxCPB\n");
					break;
				}
			}
			rval.append("\n");
			return rval.toString();
		}
		public int cpbBrNalFactor(){
			return cpbBrNalfactor(sps.dec.getProfileIdc());
		}
		public int maxCPB_(){
			return maxCPB(sps.dec.getLevelIdc(),sps.dec.getConstraintSetFlag(3));
		}
	}
	/**
	 * Each level_idc maps to the first threshold at or above it, so 15 gives 2000 and anything
	 * above 51 gives 240001. Level 11 gives 350 with constraint_set3_flag set and 500 without it.
	 */
	public static int maxCPB(int levelIdc,boolean constraintSet3Flag) {
		// table A-1
		if (levelIdc<=10)
			return 175;
		if (levelIdc<=11)
			if (constraintSet3Flag)
				return 350;
			else
				return 500;
		if (levelIdc<=12)
			return 1000;
		if (levelIdc<=13)
			return 2000;
		if (levelIdc<=20)
			return 2000;
		if (levelIdc<=21)
			return 4000;
		if (levelIdc<=22)
			return 4000;
		if (levelIdc<=30)
			return 10000;
		if (levelIdc<=31)
			return 14000;
		if (levelIdc<=32)
			return 20000;
		if (levelIdc<=40)
			return 25000;
		if (levelIdc<=41)
			return 62500;
		if (levelIdc<=42)
			return 62500;
		if (levelIdc<=50)
			return 135000;
		if (levelIdc<=51)
			return 240000;
		return 240001;
	}
	/**
	 * Unlisted profiles return -1, which the report prints as is.
	 */
	public static int cpbBrNalfactor(int profileIdc){
		// table A-2
		switch (profileIdc){
		case 100://High
			return 1500;
		case 110://High 10
			return 3600;
		case 122://High 4:2:2
			return 4800;
		}
		return -1;
	}
}
