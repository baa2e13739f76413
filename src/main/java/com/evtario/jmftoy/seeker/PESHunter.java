/*
 * Finds a complete PES packet of one PID in a transport stream near a file offset. Payloads of
 * that PID's transport packets are joined into one byte sequence, so a PES header split across
 * packets reads as contiguous bytes, and the start code is searched for in it. getPESPacketAfter2
 * does the joining and scanning itself. getPESPacketAfter and getPESPacketAtOrBefore instead hand
 * Hunter a PIDscanner, which fetches payloads forward or backward, and a PESPacketScanner, which
 * tests one candidate offset. The packet ends where its length field says, or at the next PES
 * start code when that field is zero.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.MPEGElementaryStream;

import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.NoSuchElementException;

/**
 * Finds elementary PES packets of a single PID within a transport stream.
 */

public class PESHunter {
	
	protected TransportPacketBag bag;
	public final int PID;


	public PESHunter(TransportPacketBag bag, int PID) {
		this.bag=bag;
		this.PID=PID;
	}
	
	/**
	 * Starts at the packet at or before offset so a header straddling it is seen, but only accepts
	 * headers whose true file offset is at or after offset; when the joined bytes run out, the
	 * next packet in the file is fetched and appended if it belongs to this PID.
	 */
	public ElementaryPacketDecoder getPESPacketAfter2(long offset) throws DecodeException, IOException {
		FrankensteinByteSequence fbs = new Hunter.FrankencachingByteSequence();

		long PESbase=0;
		
		long xScan = offset;
		MPEGTransportPacketDecoder pkt = bag.findPacketAtOrBefore(xScan);
		while(true) {
			maybeAddPacketPayload(fbs, pkt);
			while (fbs.hasByteAt(PESbase+3)) {
				long to = fbs.getTrueOffset(PESbase); 
				if (to >= offset && PESHeader(fbs,PESbase)) {
					// Parse length
					debug(Messages.getString("PESHunter.0")+PESbase+" : "+fbs.getTrueOffset(PESbase));
					int streamID = fbs.getByte(PESbase+3);
					int payloadOffset;
					int wanted = 6;
					// Pulls in further packets until the header bytes that fix the payload offset
					// are present. That is byte 5 for plain streams and byte 8 for the others.
					while (true) {
						if (fbs.hasByteAt(PESbase+wanted-1)) {
							if (!ElementaryPacketDecoder.hasOptionalPESHeader_(streamID)) {
								payloadOffset = 6;
								break;
							} else {
								if (fbs.hasByteAt(PESbase+8)) {
									payloadOffset = 9 + fbs.getUnsignedByte(PESbase+8);
									break;
								}
							}
							wanted = 9;
						} else {
							xScan = offsetAfterLast(pkt.buffer);
							pkt = bag.findPacketAt(xScan);
							maybeAddPacketPayload(fbs, pkt);
						}
					}

					// Bit offset PESbase*8+32 is byte 4, so this reads the 16-bit
					// PES_packet_length.
					int pktLength = new CommonDecoder(fbs).integer(PESbase*8+32, 16);
					debug(Messages.getString("PESHunter.2")+pktLength);
					// Zero means unbounded: the packet ends at the next PES start code, searched
					// from after its header while fetching packets as needed.
					if (pktLength == 0) {
						// Hunt forward for the next header
						while (true) {
							long scan = PESbase + payloadOffset;
							while (fbs.hasByteAt(scan+3)) {
								if (PESHeader(fbs,scan)) {
									return new ElementaryPacketDecoder(new Subsequence(fbs, PESbase, scan - PESbase)); 
								} else {
									scan+=1;
								}
							}
							xScan = offsetAfterLast(pkt.buffer);
							pkt = bag.findPacketAt(xScan);
							maybeAddPacketPayload(fbs, pkt);
						}
					}
					// the length field counts the bytes after the 6-byte header prefix
					pktLength += 6;
					// Fetches packets until the last byte is present; e.g. a field of 250 becomes
					// 256, so byte PESbase+255 must exist.
					while (! fbs.hasByteAt(PESbase + pktLength - 1)) { 
						xScan = offsetAfterLast(pkt.buffer);
						pkt = bag.findPacketAt(xScan);
						maybeAddPacketPayload(fbs, pkt);
					}
					return new ElementaryPacketDecoder(new Subsequence(fbs, PESbase, pktLength)); 
				}
				PESbase++;
			}
			xScan = offsetAfterLast(pkt.buffer);
			pkt = bag.findPacketAt(xScan);
		}
	}
	
	public ElementaryPacketDecoder getPESPacketAfter(long offset) {
		return (ElementaryPacketDecoder) Hunter.scanForward(
				new PIDscanner(offset,bag,PID),
				new PESPacketScanner(offset) {
					public boolean badOffset(long offset) {
						return offset < mark;
					} });
	}

	public ElementaryPacketDecoder getPESPacketAtOrBefore(long offset) {
		return (ElementaryPacketDecoder) Hunter.scanBackward(
				new PIDscanner(offset,bag,PID),
				new PESPacketScanner(offset) {
					public boolean badOffset(long offset) {
						return offset > mark;
					} });
	}

	private static void debug(String msg) {
	}

	/**
	 * Only payload-bearing packets of this PID are appended, so the sequence holds just this
	 * stream's bytes in file order.
	 */
	private void maybeAddPacketPayload(FrankensteinByteSequence fbs,
			MPEGTransportPacketDecoder pkt) throws IOException, DecodeException {
		if (pkt.getPID() == PID && pkt.hasPayload()) 
			fbs.add(pkt.getPayloadBuffer());
	}

	/**
	 * @return true if a PES header occurs at the specified offset in the buffer.
	 * @throws IOException 
	 */
	private static boolean PESHeader(ByteSequence fbs, long base)
			throws IOException {
		byte b0 = fbs.getByte(base);
		byte b1 = fbs.getByte(base+1);
		byte b2 = fbs.getByte(base+2);
		// Read unsigned so stream ids above 0x7F reach isPESPacketCode as positive codes.
		int  b3 = fbs.getUnsignedByte(base+3);
		if (b0 != 0 || b1 != 0 || b2 != 1)
			return false;
		return MPEGElementaryStream.isPESPacketCode(b3);
	}


	/**
	 * Test driver.
	 */
	public static void main(String[] argv) throws IOException, DecodeException {
		// Expects a file path, a PID and a byte offset; prints the packet found by both forward
		// searches and their two lengths for comparison.
		if (argv.length != 3) {
			usage(System.err);
			System.exit(1);
		}
		
		TransportPacketBag bag = new TransportPacketBag( new FileByteSequence( new RandomAccessFile(argv[0],"r"), argv[0]));
		int pid = Integer.parseInt(argv[1]);
		PESHunter x = new PESHunter(bag, pid);
		long offset = Long.parseLong(argv[2]);
		
		ElementaryPacketDecoder pesPacket = x.getPESPacketAfter2(offset);
		long length1 = pesPacket.buffer.getLength();
		System.out.println(HexDump.hexDump(pesPacket.buffer));
		System.out.println();
		pesPacket = x.getPESPacketAfter(offset);
		long length2 = pesPacket.buffer.getLength();
		System.out.println(HexDump.hexDump(pesPacket.buffer));
		System.out.println();
		System.out.println(length1+"\t"+length2);
	}
	
	private static void usage(PrintStream err) {
		err.println("Usage:");
		err.println("  java "+PESHunter.class.getName()+" xport.mpg pid offset");
	}

	private static class PIDscanner implements Hunter.BufferSource {
		/**
		 * early is where the next backward step starts and late where the next forward step
		 * starts; both begin at the given offset.
		 */
		long early, late;
		private final TransportPacketBag bag;
		private final int pid;
		
		public PIDscanner(long offset, TransportPacketBag bag, int pid) {
			late = early = offset;
			this.bag = bag;
			this.pid = pid;
		}
		
		public ByteSequence moreBefore() {
			try {
				while (true) {
					if (early < 0) 
						throw new NoSuchElementException("beginning of byte sequence reached");
					
					debug(Messages.getString("PESHunter.8")+early);
					MPEGTransportPacketDecoder pkt = bag.findPacketAtOrBefore(early);
					// Steps to the packet before this one; late is widened so a later moreAfter
					// does not return this packet again.
					early = pkt.buffer.getTrueOffset(0) - 188;
					late = Math.max(late,offsetAfterLast(pkt.buffer));
					if (pkt.getPID() != pid || !pkt.hasPayload()) 
						continue;
					debug(Messages.getString("PESHunter.9")+pkt.buffer.getTrueOffset(0));
					return pkt.getPayloadBuffer();
				}
			} catch (Exception e) { 
				// Every failure, including passing the start of the stream, surfaces as
				// NoSuchElementException.
				throw new NoSuchElementException(e.getLocalizedMessage());  
			}
		}

		public ByteSequence moreAfter() {
			try {
				while (true) {
					debug(Messages.getString("PESHunter.11")+late);
					MPEGTransportPacketDecoder pkt = bag.findPacketAt(late);
					late = offsetAfterLast(pkt.buffer);
					if (pkt.getPID() != pid || !pkt.hasPayload()) 
						continue;
					debug(Messages.getString("PESHunter.12")+pkt.buffer.getTrueOffset(0));
					return pkt.getPayloadBuffer();
				}
			} catch (Exception e) { 
				throw new NoSuchElementException(e.getLocalizedMessage());
			}
		}
	}

	/**
	 * @return First offset on beyond given buffer.
	 */
	public static long offsetAfterLast(ByteSequence buffer) {
		// For a buffer whose bytes lie at true offsets 376 to 563, this returns 564.
		return buffer.getTrueOffset(buffer.getLength()-1)+1;
	}

	/**
	 * Scans for a complete PES packet; subclasses decide which offsets are
	 * out of range for the scan direction.
	 */
	private static abstract class PESPacketScanner implements Hunter.Scanner {
		
		/**
		 * mark bounds the search; scan is how far the end hunt for a zero-length packet has got at
		 * the offset held in lastOffset.
		 */
		long mark, scan;
		long lastOffset = -1;
		public PESPacketScanner(long mark) {
			this.mark=mark;
		}
		public Object evaluate(ByteSequence seq, long offset) throws Exception {
			// Candidates on the wrong side of mark are rejected with null.
			if (badOffset(seq.getTrueOffset(offset)))
				return null;
			// scan is kept while evaluate is retried at the same offset after NEED_MORE_AFTER, so
			// the hunt resumes rather than rescanning; a new offset restarts it.
			if (offset != lastOffset) {
				scan=-1;
				lastOffset=offset;
			}
			
			// NEED_MORE_AFTER asks for more following bytes; null means no PES packet starts here.
			if (! seq.hasByteAt(offset+3))
				return NEED_MORE_AFTER;
			if (! PESHeader(seq, offset))
				return null;

			int streamID = seq.getUnsignedByte(offset+3);
			int payloadOffset;
			if (ElementaryPacketDecoder.hasOptionalPESHeader_(streamID)) {
				if (! seq.hasByteAt(offset+8))
					return NEED_MORE_AFTER;
				payloadOffset = 9 + seq.getUnsignedByte(offset+8);
			} else {
				if (! seq.hasByteAt(offset+5))
					return NEED_MORE_AFTER;
				payloadOffset = 6;
			}
	
			// Bit offset offset*8+32 is byte 4, the 16-bit length field; adding 6 below covers the
			// start code, stream id and length bytes.
			int pktLength = new CommonDecoder(seq).integer(offset*8+32, 16);
			if (pktLength == 0) {
				// Hunt forward for the next header
				if (scan<0)
					scan = offset + payloadOffset;
				
				while (seq.hasByteAt(scan+3)) {
					if (PESHeader(seq,scan)) {
						return new ElementaryPacketDecoder(new Subsequence(seq, offset, scan - offset)); 
					} else {
						scan+=1;
					}
				}
				return NEED_MORE_AFTER;
			}
			pktLength += 6;
			if (seq.hasByteAt(offset + pktLength - 1)) 
				return new ElementaryPacketDecoder(new Subsequence(seq, offset, pktLength));
			else
				return NEED_MORE_AFTER;
		}
		public abstract boolean badOffset(long offset);
	}
	
}
