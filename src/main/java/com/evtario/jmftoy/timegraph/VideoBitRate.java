/*
 * Command-line tool that walks the transport packets of the file named by argv[0]. For each MPEG
 * transport packet whose index is a multiple of ten, it writes that packet's byte offset and the
 * video bit rate over sliding windows of 100, 1000 and 10000 packets. TimeMapper turns byte
 * offsets into clock time by linear interpolation between PCR samples, which it reads lazily from
 * the packet list as later offsets are asked for. Each Bucket keeps a running payload-byte total
 * for its window and asks the shared TimeMapper for the times at both window edges.
 */
package com.evtario.jmftoy.timegraph;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public class VideoBitRate {

	public static void main(String[] argv) throws IOException {
		final RandomAccessFile raf = new RandomAccessFile(argv[0], "r");
		final FileByteSequence fbs = new FileByteSequence(raf, argv[0]);
		TransportPacketList packets = new TransportPacketList(null, fbs);
		PrintWriter pw = new PrintWriter(new FileWriter("/tmp/bitrates.out"));
		
		// Both PIDs hold the same value, so the clock samples and the counted payload come from
		// one stream.
		int pcr_pid = 0x1e1; 
		int videoPID = 0x1e1;
		
		TimeMapper timeMap = new TimeMapper(packets, pcr_pid);
		int l = 0;
		Bucket[] buckets = {new Bucket(100, videoPID, timeMap), new Bucket(1000, videoPID, timeMap), new Bucket(10000, videoPID, timeMap)};
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(0);
		nf.setGroupingUsed(false);
		// The loop has no bound of its own; the catch for IndexOutOfBoundsException from
		// packets.get is its only exit, and it flushes the output there.
		try {
			while (true) {
				PacketInterpreter.Numbered pi = packets.get(l);
				if (pi instanceof MPEGTransportPacket) {
					MPEGTransportPacket pkt = (MPEGTransportPacket)pi;
					long offset = pkt.decoder.buffer.getTrueOffset(0);
					for(Bucket b: buckets) {
						// Every bucket sees every transport packet in index order, which its
						// sliding window relies on.
						b.register(packets, l);
					}
					if (0 == (l%10)) {
						pw.print(offset);
						for(Bucket b: buckets) {
							// Unprimed buckets print nothing, so early rows have fewer columns
							// than later ones.
							if (b.isPrimed()) {
								pw.print("\t" + nf.format(b.bitRate()));
							}
						}
						pw.println();
					}
				}
				l++;
			}
		} catch (IndexOutOfBoundsException ex) {
			pw.flush();
		}		
	}
	
	
	public static class TimeMapper {
		final List<PacketInterpreter.Numbered> packets;

		final int PCR_PID;
		/**
		 * Grows by one PCR sample per nextPair call, in packet order; both binary searches assume
		 * offsets and PCRs increase along this list.
		 */
		List<Entry> timeOfOffset = new ArrayList<Entry>();
		int nextPacketIndex = 0;
		boolean eof = false;
		
		public TimeMapper(List<PacketInterpreter.Numbered> packets, int PCR_PID) {
			this.packets = packets;
			this.PCR_PID = PCR_PID;
		}
		
		/**
		 * Uses a fixed list of entries with eof already set, so no packets are ever scanned.
		 */
		public TimeMapper(List<Entry> x) {
			packets = null;
			PCR_PID = -1;
			timeOfOffset = x;
			eof = true;
		}
		
		/**
		 * Interpolates along the line through the bracketing pair. With entries (1000, 5) and
		 * (2000, 15), offset 1500 gives 5 + 500*10/1000 = 10, and offset 0 extrapolates to -5.
		 */
		public TimeStamp.F timeFor(long byteOffset) {
			Entry bounds[] = findBounds(byteOffset);
			double dt = bounds[1].pcrs.minus(bounds[0].pcrs);
			long dO = bounds[1].byteOffset - bounds[0].byteOffset;
			return bounds[0].pcrs.plus(((byteOffset - bounds[0].byteOffset)*dt)/dO);
		}

		/**
		 * Inverse of timeFor: with the same two entries, time 10 gives 500*1000/10 + 1000 = 1500.
		 */
		public long offsetOfTime(TimeStamp.F pcr) {
			Entry bounds[] = findBoundsOfTime(pcr);
			double dt = bounds[1].pcrs.minus(bounds[0].pcrs);
			long dO = bounds[1].byteOffset - bounds[0].byteOffset;
			return (long)(((pcr.minus(bounds[0].pcrs))*dO)/dt + bounds[0].byteOffset);
		}

		/** Returns an array of 2 entries.  The first's pcr will be <= the given time.
		 *  The second's pcr will be > the given time. 
		 */
		private Entry[] findBoundsOfTime(TimeStamp.F pcr) {
			// Reads two samples on first use so that a pair exists to interpolate between.
			if (timeOfOffset.isEmpty()) {
				nextPair();
				nextPair();
			}
			// Reads more samples until the last one reaches past the requested time or the packets
			// run out.
			while ((!eof) && (pcr.gt(lastPoint().pcrs))) {
				nextPair();
			}
			// Binary search for the pair of known points around the time
			int below = 0, above = timeOfOffset.size();
			int middle = (above+below)/2;
			while (below + 1 < above) {
				Entry k = timeOfOffset.get(middle);
				if (k.pcrs == pcr) {
					if (timeOfOffset.size() > middle + 1) {
						return new Entry[]{k, timeOfOffset.get(middle + 1)};
					} else {
						return new Entry[]{timeOfOffset.get(middle - 1), k};
					}
				}
				if (k.pcrs.lt(pcr)) {
					below = middle;
					middle = (below + 1 + above)/2;
				} else {
					above = middle;
					middle = (below + above - 1)/2;
				}
			}
			if ((below + 1) < timeOfOffset.size()) {
				return new Entry[]{timeOfOffset.get(below), timeOfOffset.get(below + 1)};
			} else {
				return new Entry[]{timeOfOffset.get(below - 1), timeOfOffset.get(below)}; // The answer is off the right edge
			}
		}

		/** Returns an array of 2 entries.  The first's offset will be <= the given offset.
		 *  The second's offset will be > the given offset. 
		 */
		private Entry[] findBounds(long byteOffset) {
			if (timeOfOffset.isEmpty()) {
				nextPair();
				nextPair();
			}
			while ((!eof) && (byteOffset > lastOffset())) {
				nextPair();
			}
			// Binary search for the pair of known points around the offset
			int below = 0, above = timeOfOffset.size();
			// Keeps below on an entry less than the target and above on one not less. Tracing
			// offsets 1000..4000 with target 2500: middle 2 (3000) sets above to 2, then entries 0
			// and 1 move below to 1, giving the pair (2000, 3000).
			int middle = (above+below)/2;
			while (below + 1 < above) {
				Entry k = timeOfOffset.get(middle);
				// An exact hit is paired with the next entry, or with the previous one when it is
				// the last.
				if (k.byteOffset == byteOffset) {
					if (timeOfOffset.size() > middle + 1) {
						return new Entry[]{k, timeOfOffset.get(middle + 1)};
					} else {
						return new Entry[]{timeOfOffset.get(middle - 1), k};
					}
				}
				if (k.byteOffset < byteOffset) {
					below = middle;
					middle = (below + 1 + above)/2;
				} else {
					above = middle;
					middle = (below + above - 1)/2;
				}
			}
			// A target before the first entry leaves below at 0, so the first two entries are
			// returned and the caller extrapolates to the left.
			if ((below + 1) < timeOfOffset.size()) {
				return new Entry[]{timeOfOffset.get(below), timeOfOffset.get(below + 1)};
			} else {
				return new Entry[]{timeOfOffset.get(below - 1), timeOfOffset.get(below)}; // The answer is off the right edge
			}
		}

		private long lastOffset() {
			return lastPoint().byteOffset;
		}


		private Entry lastPoint() {
			return timeOfOffset.get(timeOfOffset.size() - 1);
		}

		/** Scans forward to the next packet carrying a PCR on the PCR PID and records it.
		 * Sets eof when the packets run out.
		 */
		private void nextPair() {
			// A packet whose decoding throws is printed and skipped, and the scan moves on.
			while (nextPacketIndex < packets.size()) {
				PacketInterpreter.Numbered pi = packets.get(nextPacketIndex);
				try {
					if (pi instanceof MPEGTransportPacket) {
						MPEGTransportPacket pkt = (MPEGTransportPacket)pi;
						if (PCR_PID == pkt.getPID()) {
							TransportPacketAdaptationDecoder adaptation = pkt.decoder.getAdaptation();
							if (adaptation != null) {
								if (adaptation.getPCRFlag()) {
									// Records the offset where the PCR itself sits, not the start
									// of the packet.
									timeOfOffset.add(new Entry(adaptation.getTruePCROffset(), adaptation.getProgramClockReference()));
									// Steps past the recorded packet so that the next call does
									// not read it again.
									nextPacketIndex++;
									return;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				nextPacketIndex++;
			}
			eof = true;
		}
		
		public static class Entry {
			long byteOffset; 
			TimeStamp.F pcrs;
			
			public Entry(long byteOffset, TimeStamp.F pcrs) {
				this.byteOffset = byteOffset; 
				this.pcrs = pcrs;
			}
		}
	}
	
	
	public static class TestTimeMap extends TestCase {
		public void testTwo() {
			TimeMapper x = new TimeMapper(Arrays.asList(
					new TimeMapper.Entry(1000, new TimeStamp.F(5)), 
					new TimeMapper.Entry(2000, new TimeStamp.F(15))));
			assertEquals(x.timeFor(1000).asDouble(), 5d, 0.0001);
			assertEquals(x.timeFor(2000).asDouble(), 15d, 0.0001);
			assertEquals(x.timeFor(1500).asDouble(), 10d, 0.0001);
			assertEquals(x.timeFor(0).asDouble(), -5d, 0.0001);
			assertEquals(x.timeFor(3000).asDouble(), 25d, 0.0001);
		}
		
		public void testFour() {
			TimeMapper x = new TimeMapper(Arrays.asList(
					new TimeMapper.Entry(1000, new TimeStamp.F(5)), 
					new TimeMapper.Entry(2000, new TimeStamp.F(15)),
					new TimeMapper.Entry(3000, new TimeStamp.F(35)),
					new TimeMapper.Entry(4000, new TimeStamp.F(45))
					));
			assertEquals(x.timeFor(0).asDouble(), -5d, 0.0001);
			assertEquals(x.timeFor(1000).asDouble(), 5d, 0.0001);
			assertEquals(x.timeFor(1500).asDouble(), 10d, 0.0001);
			assertEquals(x.timeFor(2000).asDouble(), 15d, 0.0001);
			assertEquals(x.timeFor(2500).asDouble(), 25d, 0.0001);
			assertEquals(x.timeFor(3000).asDouble(), 35d, 0.0001);
			assertEquals(x.timeFor(3500).asDouble(), 40d, 0.0001);
			assertEquals(x.timeFor(4000).asDouble(), 45d, 0.0001);
			assertEquals(x.timeFor(4500).asDouble(), 50d, 0.0001);
		}
		
		public static TestSuite suite() {
			return new TestSuite(TestTimeMap.class);
		}
	}
	
	
	/**
	 * Sliding window of the last packetCount packets that sums video payload bytes and tracks the
	 * times at its two ends.
	 */
	public static class Bucket {
		long bytes = 0;
		TimeStamp.F t0;
		TimeStamp.F t1;
		final int packetCount;
		final int videoPID;
		boolean primed = false;
		TimeMapper timeMap;
		
		public Bucket(int packetCount, int videoPID, TimeMapper timeMap) {
			this.packetCount = packetCount;
			this.videoPID = videoPID;
			this.timeMap = timeMap;
		}
		
		public void register(TransportPacketList packets, int idx) {
			PacketInterpreter.Numbered pi = packets.get(idx);
			if (pi instanceof MPEGTransportPacket) {
				MPEGTransportPacket pkt = (MPEGTransportPacket)pi;
				// Offset 187 is the last byte of a 188-byte transport packet, so t1 is the time at
				// which the newest packet ends.
				t1 = timeMap.timeFor(pkt.decoder.buffer.getTrueOffset(187));
				if (pkt.getPID() == videoPID) {
					bytes += pkt.getPayloadLength();
				} 
			}
			// Until packetCount packets have been added, nothing leaves the window and primed
			// stays false.
			if (idx < packetCount) {
				return;
			}
			// The packet leaving the window is removed again. With packetCount 100 at idx 250,
			// packet 150 is removed, leaving 151..250 counted, and t0 becomes the time at the end
			// of packet 150.
			pi = packets.get(idx - packetCount);
			if (pi instanceof MPEGTransportPacket) {
				MPEGTransportPacket pkt = (MPEGTransportPacket)pi;
				t0 = timeMap.timeFor(pkt.decoder.buffer.getTrueOffset(187));
				primed  = true;
				if (pkt.getPID() == videoPID) {
					bytes -= pkt.getPayloadLength();
				}
			}			
		}

		public boolean isPrimed() {
			return primed;
		}

		public double bitRate() {
			// Treats the TimeStamp.F difference as 90 kHz ticks. For example, 18400 bytes over
			// 9000 ticks (0.1 s) gives 1472000 bits per second.
			double seconds = t1.minus(t0)/90000.;
			return bytes*8/seconds;
		}
	}
}
