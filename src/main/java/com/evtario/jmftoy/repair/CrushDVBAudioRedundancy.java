/*
 * Rewrites an MPEG transport stream by deleting from each program map every AC-3 entry that
 * carries a DVB audio descriptor, while keeping all other entries. A PID-keyed handler map starts
 * with a PAT handler on PID 0, which installs a PMT handler for each PMT PID; that handler
 * rebuilds the PMT's entry list. This class registers no handler for elementary-stream PIDs, so
 * the PMT entry is what changes. needsCrush runs a variant that only sets flags, and main writes
 * output only when it returns true.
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

public class CrushDVBAudioRedundancy extends CrushWhatever {
	/**
	 * PID 0 starts with a PAT handler; PMT handlers exist only after a PAT packet has been
	 * processed.
	 */
	public CrushDVBAudioRedundancy() {
		PATBonk patBonk = new PATBonk() {
			public void foundPMTPID(Integer PID) {
				perPID.put(PID, new PMTBonk());
			}
		};
		perPID.put(0, patBonk);
	}
	public class PMTBonk implements Bonk {
		public void bonk(MPEGTransportPacket pkt) throws Exception {
			// Only the packet that starts a PMT section is parsed; the other packets are written
			// untouched.
			if(!pkt.getPayloadUnitStartIndicator()) return;
			PacketPayload payload = pkt.payload;
			int pointerField = payload.getBuffer().getUnsignedByte(0);
			// The section starts 1 + pointer-field bytes into the payload.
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
	public static class ScanPMTForCrushableAudio {
		protected FrankensteinByteSequence newBuffer = new FrankensteinByteSequence();
		public void scanEntries(ByteSequence tgt) throws DecodeException {
			int scan = 0;
			// Unlike the scan in CrushAudio, repeated PIDs are not filtered here; every entry is
			// classified.
			while(scan < tgt.getLength()) {
				ProgramMapTableDecoder.ProgramElementDescriptor decoder = new ProgramMapTableDecoder.ProgramElementDescriptor(new Subsequence(tgt,scan));
				scan += decoder.getLength();
				if(isBadPIDInfo(decoder)) {
					badPIDInfo(decoder);
				} else {
					goodPIDInfo(decoder);
				}
			}
		}
		/**
		 * This is the single test for dropping an entry; the scanner in PATScanner overrides only
		 * the callbacks, not this test.
		 */
		public boolean isBadPIDInfo(ProgramMapTableDecoder.ProgramElementDescriptor decoder) {
			return isDVBAudioDescriptor(decoder);
		}
		public void goodPIDInfo(ProgramMapTableDecoder.ProgramElementDescriptor decoder) {
			newBuffer.add(decoder.buffer);						
		}
		/**
		 * Left empty: a bad entry is simply not added to newBuffer, which removes it from the
		 * rewritten PMT.
		 */
		public void badPIDInfo(ProgramMapTableDecoder.ProgramElementDescriptor decoder) {
		}
		public boolean isDVBAudioDescriptor( ProgramMapTableDecoder.ProgramElementDescriptor decoder ) {
			// Both conditions are needed, so an AC-3 entry without a DVB audio descriptor is kept.
			return decoder.isAC3() && decoder.anyDVBAudioDescriptor();
		}
	}
	public static void main(String[] argv) throws IOException {
		String fname = argv[0];
		RandomAccessFile raf = new RandomAccessFile(fname,"r");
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
	/**
	 * Stops after the first PMT that scans without a DecodeException and returns true only when
	 * that PMT has both a kept entry and a dropped one, so a PMT that would be left empty is not
	 * crushed.
	 */
	public static boolean needsCrush(RandomAccessFile input) throws IOException {
		FileByteSequence fbs = new FileByteSequence(input,"unspecified");
		TransportPacketList tpl = new TransportPacketList(null,fbs);
		CrushDVBAudioRedundancy x = new CrushDVBAudioRedundancy();
		PATScanner y = x.new PATScanner();
		// Replaces the default PAT handler so that PMTs are classified without being rewritten.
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
	public static void crushAudio(RandomAccessFile input, OutputStream ostr) throws IOException {
		FileByteSequence fbs = new FileByteSequence(input,"unspecified");
		TransportPacketList tpl = new TransportPacketList(null,fbs);
		CrushDVBAudioRedundancy x = new CrushDVBAudioRedundancy();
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
					// A packet whose handler throws is left out of the output.
					continue;
				}
				ostr.write(buffer.buffer);
			}
		}
	}
	protected class PATScanner extends CrushWhatever.PATBonk {
		public boolean scanned;
		public boolean good;
		public boolean needsCrushing;
		public void foundPMTPID(Integer PID) {
			CrushDVBAudioRedundancy.this.perPID.put(PID, new PMTBonk() {
				// Overrides the rewrite: the entries only set the flags, and setPIDInfoBuffer is
				// never called.
				public void parsePidInfoBuffer(ByteSequence pidInfo, ProgramMapTableDecoder pmt) throws IOException {
					try {
						ScanPMTForCrushableAudio scan = new ScanPMTForCrushableAudio() {
							public void badPIDInfo(ProgramMapTableDecoder.ProgramElementDescriptor decoder) {
								needsCrushing = true;
							}
							public void goodPIDInfo(ProgramMapTableDecoder.ProgramElementDescriptor decoder) {
								good = true;
							}
						};
						scan.scanEntries(pidInfo);
						// Reached only after a complete scan, so a failed PMT decode lets
						// needsCrush keep reading packets.
						scanned = true;
					} catch (DecodeException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
