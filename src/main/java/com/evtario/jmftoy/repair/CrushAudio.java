/*
 * Rewrites an MPEG transport stream so that each program map keeps only one AC-3 audio entry. A
 * per-PID handler map drives the rewrite. PID 0 gets a PAT handler, which installs a PMT handler
 * for each PMT PID it finds. That handler keeps the first AC-3, video and unrecognized entries,
 * drops the other audio entries and routes their PIDs to CrushPID, so the PAT must be seen before
 * a PMT can be rewritten. needsCrush first runs the same chain with handlers that only set flags,
 * and main writes output only when it returns true.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PacketPayload;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.TreeSet;

public class CrushAudio extends CrushWhatever {
	public CrushAudio(Bonk bonk) {
		super(bonk);
	}
	/**
	 * Setup used for rewriting: only PID 0 has a handler until the PAT reveals the PMT PIDs.
	 */
	public CrushAudio() {
		this.perPID.put(Integer.valueOf(0),  new PATBonk2());
	}
	public static abstract class ScanPMT {
		public void scanEntries(ByteSequence tgt) throws DecodeException {
			// The entries are consecutive descriptors, and each entry's own length moves scan on
			// to the next one.
			int scan = 0;
			boolean foundAC3 = false;
			TreeSet<Integer> pidsThisScan = new TreeSet<Integer>(); // drop redundant pids, even if to the same audio
			while(scan < tgt.getLength()) {
				ProgramMapTableDecoder.ProgramElementDescriptor decoder = new ProgramMapTableDecoder.ProgramElementDescriptor(new Subsequence(tgt,scan));
				scan += decoder.getLength();
				Integer PID = decoder.getElementaryPID();
				// A PID already seen in this PMT is ignored, so a repeated entry is neither kept
				// nor counted as extra audio.
				if(!pidsThisScan.add(PID)) continue;
				// AC-3 is tested before video and generic audio, so the first AC-3 entry wins and
				// any later one is extraneous. Example: entries for video, AC-3 on PID A, AC-3 on
				// PID B, then PID A again give videoPID, firstAC3PID, extraneousAudioPID, and then
				// a skip.
				if(decoder.isAC3()) {
					if(foundAC3) {
						extraneousAudioPID(decoder);
					} else {
						foundAC3 = true;
						firstAC3PID(decoder);
					}
				} else if(decoder.isVideo()) {
					videoPID(decoder);
				} else if(decoder.isAudio()) {
					extraneousAudioPID(decoder);
				} else {
					unrecognizedPID(decoder);								
				}
			}
			// This runs after the whole loop, so the callbacks for every other entry have already
			// fired.
			if(!foundAC3) noAC3Found();
		}
		protected abstract void noAC3Found();
		protected abstract void firstAC3PID(ProgramMapTableDecoder.ProgramElementDescriptor decoder);
		protected abstract void unrecognizedPID(ProgramMapTableDecoder.ProgramElementDescriptor decoder);
		protected abstract void videoPID(ProgramMapTableDecoder.ProgramElementDescriptor decoder);
		protected abstract void extraneousAudioPID(ProgramMapTableDecoder.ProgramElementDescriptor decoder);
	}
	public class ScanPMTForCrushableAudio extends ScanPMT {
		/**
		 * Collects, in their original order, the bytes of the entries that stay in the rewritten
		 * PMT.
		 */
		protected FrankensteinByteSequence newBuffer = new FrankensteinByteSequence();
		protected void noAC3Found() {
			System.err.println("uhoh, PMT lacked AC3");
		}
		protected void firstAC3PID(ProgramMapTableDecoder.ProgramElementDescriptor decoder) {
			CrushAudio.this.perPID.put(decoder.getElementaryPID(), null); // no bonk: packets pass through unchanged
			newBuffer.add(decoder.buffer);						
		}
		protected void unrecognizedPID(ProgramMapTableDecoder.ProgramElementDescriptor decoder) {
			CrushAudio.this.perPID.put(decoder.getElementaryPID(), null); // no bonk: packets pass through unchanged
			newBuffer.add(decoder.buffer);						
		}
		protected void videoPID(ProgramMapTableDecoder.ProgramElementDescriptor decoder) {
			CrushAudio.this.perPID.put(decoder.getElementaryPID(), null); // no bonk: packets pass through unchanged
			newBuffer.add(decoder.buffer);						
		}
		/**
		 * The entry is not added to newBuffer, so it disappears from the PMT while its packets are
		 * handed to CrushPID.
		 */
		protected void extraneousAudioPID(ProgramMapTableDecoder.ProgramElementDescriptor decoder) {
			CrushAudio.this.perPID.put(decoder.getElementaryPID(), new CrushPID());
		}
	}
	public class PATBonk2 extends PATBonk {
		public void foundPMTPID(Integer PID) {
			// Each PMT PID listed in the PAT gets the rewriting handler.
			CrushAudio.this.perPID.put(PID, new PMTRewriteBonk());
		}
	}
	private class PMTRewriteBonk implements Bonk {
		@Override
		public void bonk(MPEGTransportPacket pkt) throws Exception {
			// Only a packet that starts a section is parsed; continuation packets of the PMT are
			// written as they are.
			if(!pkt.getPayloadUnitStartIndicator()) return;
			PacketPayload payload = pkt.payload;
			// The first payload byte is the pointer field, and the section starts 1 + pointer
			// bytes in; for example, pointer 0 gives offset 1.
			int pointerField = payload.getBuffer().getUnsignedByte(0);
			int newOffset = 0 + 1 + pointerField;
			ByteSequence subBuffer = new ShiftedSequence(payload.getBuffer(), newOffset);
			ProgramMapTableDecoder child = new ProgramMapTableDecoder( subBuffer );
			ByteSequence tgt = child.getPIDInfoBuffer();
			parsePidInfoBuffer(tgt,child);
		}
		public void parsePidInfoBuffer(ByteSequence pidInfo, ProgramMapTableDecoder pmt) throws IOException {
			try {
				ScanPMTForCrushableAudio x = new ScanPMTForCrushableAudio();
				x.scanEntries(pidInfo);
				// Skipped when a DecodeException stops the scan, so the entry list stays as it was
				// decoded.
				pmt.setPIDInfoBuffer(x.newBuffer);
			} catch (DecodeException e) {
				e.printStackTrace();
			}
		}
	}
	public static void main(String[] argv) throws IOException {
		String fname = argv[0];
		RandomAccessFile raf = new RandomAccessFile(fname,"r");
		// Files without redundant audio are left alone and no output file is opened.
		if(!needsCrush(raf)) {
			System.out.println(fname+" does not need crushing.");
			return;
		}
		String ofname = maybePopupDialog(argv);
		FileOutputStream ostr = new FileOutputStream(ofname);
		long start = System.currentTimeMillis();
		raf.length();
		crushAudio(raf,ostr);
		ostr.close();
		long elapsed = System.currentTimeMillis() - start;
		System.out.println(Util.elapsedTimeReport(raf, elapsed));
		raf.close();
	}
	public static void crushAudio(RandomAccessFile input, OutputStream ostr) throws IOException {
		FileByteSequence fbs = new FileByteSequence(input,"unspecified");
		TransportPacketList tpl = new TransportPacketList(null,fbs);
		CrushAudio x = new CrushAudio();
		for(Iterator iterator=tpl.iterator();iterator.hasNext();) {
			PacketInterpreter.Numbered pi = (PacketInterpreter.Numbered) iterator.next();
			if( pi instanceof MPEGTransportPacket ) {
				ByteArraySequence buffer;
				try {
					MPEGTransportPacket orig = (MPEGTransportPacket) pi;
					// Handlers act on a new packet built over copyBuffer's result, and that buffer
					// is the one written out.
					buffer = copyBuffer(orig.decoder.buffer);
					MPEGTransportPacket pkt = new MPEGTransportPacket( null, buffer, orig.index );
					int pid = pkt.getPID();
					CrushWhatever.Bonk b = x.perPID.get(pid);
					if(null!=b) b.bonk(pkt);
				} catch(Exception e) {
					e.printStackTrace();
					// continue skips the write, so a packet whose handler throws is dropped from
					// the output.
					continue;
				}
				ostr.write(buffer.buffer);
			}
		}
	}
	/**
	 * Stops after the first PMT that scans without error and returns true only when that PMT has
	 * an AC-3 entry plus at least one extra audio entry.
	 */
	public static boolean needsCrush(RandomAccessFile input) throws IOException {
		FileByteSequence fbs = new FileByteSequence(input,"unspecified");
		TransportPacketList tpl = new TransportPacketList(null,fbs);
		CrushAudio x = new CrushAudio((Bonk)null);
		PATScannerBonk y = x.new PATScannerBonk();
		x.perPID.put(0, y);
		for(Iterator<PacketInterpreter.Numbered> iter=tpl.iterator();iter.hasNext() && !y.scanned;) {
			PacketInterpreter pi = iter.next();
			if( pi instanceof MPEGTransportPacket ) {
				try {
					MPEGTransportPacket pkt = (MPEGTransportPacket) pi;
					CrushWhatever.Bonk b = x.perPID.get(pkt.getPID());
					if(null!=b) b.bonk(pkt);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return y.good && y.needsCrushing;
	}
	private class PATScannerBonk extends PATBonk2 {
		boolean scanned = false;
		boolean good = false;
		boolean needsCrushing = false;
		public void foundPMTPID(Integer PID) {
			CrushAudio.this.perPID.put(PID, new PMTRewriteBonk() {
				// Overrides the rewrite: the entries are only classified into flags, and
				// setPIDInfoBuffer is never called.
				public void parsePidInfoBuffer(ByteSequence pidInfo, ProgramMapTableDecoder pmt) {
					try {
						ScanPMT x = new ScanPMT() {
							protected void noAC3Found() {
								good = false;
							}
							protected void firstAC3PID(ProgramMapTableDecoder.ProgramElementDescriptor decoder) {
								good = true;
							}
							protected void unrecognizedPID(ProgramMapTableDecoder.ProgramElementDescriptor decoder) {
							}
							protected void videoPID(ProgramMapTableDecoder.ProgramElementDescriptor decoder) {
							}
							protected void extraneousAudioPID(ProgramMapTableDecoder.ProgramElementDescriptor decoder) {
								needsCrushing = true;
							}
						};
						x.scanEntries(pidInfo);
						// Set only after a full scan, so a PMT that fails to decode lets the loop
						// in needsCrush go on to the next PMT packet.
						scanned=true;
					} catch (DecodeException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
