/*
 * Lists the pic_timing timecodes of each H.264 stream in an MPEG transport stream file and checks
 * that frames and timecodes advance without gaps. main sends transport packets through a
 * program-association analyzer and a program decider to this scanner, which creates one PerStream
 * per video stream. Each PerStream takes NAL units in order: a sequence parameter set updates the
 * frame rate and the picture-order-count modulus, a pic_timing SEI stores a pending timestamp, and
 * the first slice of the next picture uses that timestamp. Gaps in picture order count or in
 * timecode go to the shared DiagnosticSink as errors, and the per-frame trace goes to standard
 * output.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.H264PacketScanner;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.h264.SEIPicTimingDecoder;
import com.evtario.jmftoy.decoders.h264.SEIPicTimingDecoder.TimeStamp;
import com.evtario.jmftoy.decoders.h264.SequenceParameterSetDecoder;
import com.evtario.jmftoy.decoders.h264.SliceHeaderDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.h264.NALSlice;
import com.evtario.jmftoy.pi.h264.NALUnit;
import com.evtario.jmftoy.pi.h264.SEI;
import com.evtario.jmftoy.pi.h264.SEIPicTiming;
import com.evtario.jmftoy.pi.h264.SequenceParameterSet;
import com.evtario.jmftoy.pi.h264.SliceHeader;
import com.evtario.jmftoy.pi.video.GOPHeader;

import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.Enumeration;

/**
 * Holds only the diagnostic sink, which it hands to every per-stream scanner it creates.
 */
public class SEITimecodeList extends GenericH264Scanner<SEITimecodeList.PerStream> {

	DiagnosticSink pw;

	public SEITimecodeList(DiagnosticSink pw) {
		this.pw = pw;
	}

	@Override
	public PerStream makeH264PacketScanner(int PID, int streamID) {
		// Each stream gets its own counters and timestamps, so interleaved streams do not disturb
		// each other's checks.
		return new PerStream(PID, streamID, pw);
	}

	public static class PerStream implements H264PacketScanner {

		final int PID;
		final int streamID;
		final DiagnosticSink pw;
		
		//************************************
		// status book-keeping

		double fps = 30;
		
		// modulo 2^(log2_max_pic_order_cnt_lsb_minus4 + 4)
		long frameModulus = 2;

		protected PrintStream out;
		protected long tr_lastB;

		protected long tr_lastPorI;

		protected TimeStamp lastPorI_timestamp;

		protected TimeStamp lastB_timestamp;

		/**
		 * Timestamp from the latest pic_timing message that no slice has used yet; processSlice
		 * clears it after each picture.
		 */
		protected TimeStamp curr_timestamp;
		
		//************************************
		
		public PerStream(int PID, int streamID, DiagnosticSink pw) {
			out = System.out;
			this.PID = PID;
			this.streamID = streamID;
			this.pw = pw;
			
			// set starting state as if we saw an IDR with frame_num 0 before
			// the first frame we analyze.
			tr_lastPorI = -2;
			// Keeping the B counter two below the anchor gives the same step of 2 that
			// processSlice expects between frames.
			tr_lastB = tr_lastPorI - 2;
			
			lastB_timestamp = null;   // auto-increment whatever we see
			lastPorI_timestamp = null;
		}
		
		public void preprocess() {
		}
		
		public void skipGarbage(ByteSequence buffer) {
		}
		
		/**
		 * Counts frames at 30 per second, for example 00:01:02:05 gives ((0*60+1)*60+2)*30+5 =
		 * 1865.
		 */
		public static int timeCodeToSeconds30(int timeCode) {
			return ((GOPHeader.timeCodeH(timeCode) * 60 + GOPHeader.timeCodeM(timeCode)) * 60 + GOPHeader.timeCodeS(timeCode)) * 30 + GOPHeader.timeCodeF(timeCode);
		}
		
		@Override
		public void processNalUnit(NALUnit pkt, LazyNALPacketList.State st) {
			if (pkt instanceof SequenceParameterSet) {
				SequenceParameterSet sps = (SequenceParameterSet) pkt;
				try {

					// If decoding fails, the stack trace is printed and the previous fps and
					// modulus stay in use.
					fps = sps.dec.fps();
					// Gives 2^(log2_max_pic_order_cnt_lsb_minus4+4), for example 16 << 2 = 64 when
					// the field is 2.
					frameModulus = 16L << ((SequenceParameterSetDecoder)sps.dec).poct0.log2MaxPicOrderCntLsbMinus4;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (pkt instanceof SEI) {
				SEI sei = (SEI) pkt;

				// Every pic_timing child is passed on, so two in one SEI also trigger the "two
				// pic_timing messages" error.
				Enumeration<?> en = sei.children();
				while (en.hasMoreElements()) {
					Object o = en.nextElement();
					if (o instanceof SEIPicTiming) {
						SEIPicTiming tc = (SEIPicTiming) o;

						processTimecode(tc, fps, sei.getBuffer());

					}
				}
			} else if (pkt instanceof NALSlice) {
				NALSlice slice = (NALSlice) pkt;
				processSlice(slice.sliceHeader.dec, slice.dec.buffer);
			}
		}

		/**
		 * Counts the non-null slots in the decoder's timestamp array.
		 */
		public static int countTimeStamp(SEIPicTimingDecoder dec) {
			int rval = 0;
			for (TimeStamp ts : dec.timeStamps)
				 if (ts != null) rval++;
			return rval;
		}

		public static TimeStamp firstTimeStamp(SEIPicTimingDecoder dec) {
			for (TimeStamp ts : dec.timeStamps)
				 if (ts != null) return ts;
			return null;
		}

		private void processTimecode(SEIPicTiming tc, double fps,
				ByteSequence buffer) {

			// When there is more than one timestamp only a warning is raised, and only the first
			// one is kept.
			int nStamps = countTimeStamp(tc.dec);
			if (nStamps > 1) {
				Long packetNumber = packetNumberOrNull(((SEIPicTimingDecoder)tc.dec).buffer);
				pw.diagnostic(new DiagnosticSink.WarningDiagnostic(""+nStamps+" timestamps, > 1", packetNumber));
			}

			// A timestamp still pending here means no slice used the previous one.
			if (curr_timestamp != null) {
				pw.diagnostic(new DiagnosticSink.ErrorDiagnostic("two pic_timing messages before slice_header",
						packetNumberOrNull(buffer)));
			}
			curr_timestamp = firstTimeStamp(tc.dec);

			out.println();
			out.println(tc.timeCode()+" /"+fps);
		}
		private void processSlice(SliceHeaderDecoder slice, ByteSequence buffer) {
			// Slices with a nonzero first macroblock belong to a picture already counted, so they
			// are skipped.
			if (0 != slice.firstMbInSlice) return;  // only need to see each frame once

			long tr = slice.poct0.picOrderCntLsb;
			String msg = MessageFormat.format("{0}.{1}\t{2}\t", tr, slice.firstMbInSlice, SliceHeader.interpretSliceType(slice.sliceType));
			out.print(msg);
			// An IDR resets the counters to the constructor's starting state before the checks
			// below.
			if (slice.isIDR()) {
				tr_lastPorI = -2;
				tr_lastB = tr_lastPorI - 2;
			}

			if (slice.isSliceTypeB()) {

				// Each B frame should come 2 after the previous one, wrapped by frameModulus; with
				// modulus 64 and tr_lastB 62 the expected value is 0.
				if (tr != (tr_lastB+2)%frameModulus) {
					complain(tr_lastB, tr, buffer, lastB_timestamp, "frame_num");
				}

				// for B frames, we only require that the time advance at full
				// speed.  We probably don't need to require that it's frame-
				// accurate.  Not quite sure how stingent the spec. really is.

				if (curr_timestamp == null && null != lastB_timestamp) curr_timestamp = plusOne(lastB_timestamp, fps);
				else if (null != lastB_timestamp) {
					if (!curr_timestamp.sameTime(plusOne(lastB_timestamp, fps)))
					{
						// When pic_timing is missing, the timestamp is taken as one frame past the
						// last B; when it is present, it must equal that value.
						complain(tr_lastB, tr_lastPorI, buffer, lastB_timestamp, "pic_timing");
					}
				}

				tr_lastB = tr;
				lastB_timestamp = curr_timestamp;

			} else {
				// A new anchor checks that the previous anchor came 2 after the last B, so that no
				// frame was dropped between them.
				if (tr_lastPorI != (tr_lastB+2)%frameModulus) {
					complain(tr_lastB, tr_lastPorI, buffer, lastB_timestamp, "frame_num");
				}

				if (curr_timestamp == null && null != lastB_timestamp) curr_timestamp = plusOne(lastB_timestamp, fps);

				if (null != lastB_timestamp && null != lastPorI_timestamp) {
					if (!lastPorI_timestamp.sameTime(plusOne(lastB_timestamp, fps)))
					{
						complain(tr_lastB, tr_lastPorI, buffer, lastB_timestamp, "pic_timing");
					}
				}

				// The old anchor now precedes the next B frames in display order, so it becomes
				// their reference, and the new frame becomes the anchor.
				tr_lastB = tr_lastPorI;
				lastB_timestamp = lastPorI_timestamp;
				
				tr_lastPorI = tr;
				lastPorI_timestamp = curr_timestamp;
			}
			
			// Cleared so that the next pic_timing message is not reported as a duplicate.
			curr_timestamp = null;
		}
		
		/**
		 * Adds one frame with carries, for example 23:59:59:29 at fps 30 gives 00:00:00:00; frames
		 * are compared against a double, so at 29.97 the frame count wraps after 29.
		 */
		public static TimeStamp plusOne(TimeStamp ts, double fps) {
			int f = ts.nFrames;
			int s = ts.secondsValue;
			int m = ts.minutesValue;
			int h = ts.hoursValue;
			
			if (++f >= fps) {
				f = 0;
				if (++s >= 60) {
					s = 0;
					if (++m >= 60) {
						m = 0;
						if (++h >= 24) {
							h = 0;
						}
					}
				}
			}

			return new TimeStamp(h,m,s,f, ts);
		}

		private String pidStreamTag() {
			return MessageFormat.format("P{0}s{1}", PID, streamID);
		}
		
		/**
		 * If the lookup throws, the trace is printed and null is returned, so the diagnostic
		 * carries no packet number.
		 */
		public static Long packetNumberOrNull(ByteSequence buffer) {
			try {
				return MPEGTransportPacket.lookupPacketNumber(buffer);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		private void complain(long a, long b, ByteSequence buffer, SEIPicTimingDecoder.TimeStamp gop, String fieldName)
		{
			String at = atString(buffer);
			String msg = pidStreamTag()+": incorrect "+fieldName;
			// The message gives the two picture order counts around the gap, the timecode of the
			// reference timestamp, or "null" if there is none, and the packet position.
			String detail = MessageFormat.format("frame missing between {0} and {1}  in GOP {2}{3}",
					a, b,
					(gop == null) ? "null" : SEIPicTiming.timeCode(gop),
							at
			);
			pw.diagnostic(new DiagnosticSink.ErrorDiagnostic(msg, detail, packetNumberOrNull(buffer)));
		}

		private static String atString(ByteSequence buffer) {
			try {
				// A null buffer is shown as " (end)"; otherwise the transport packet number is
				// read from the property at offset 0.
				if (null == buffer) return " (end)";
				Number transportPacketNumber = (Number) buffer.getProperty(0, MPEGTransportPacket.PACKET_NUMBER_PROPERTY);
				return MessageFormat.format(" (packet #{0})", transportPacketNumber);
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
		}

		public void videoPostprocess() {
			
		}

	}


	//===============================================================

	public static void main(String[] argv) throws IOException {
		
		// argv[0] is the transport stream file, opened read-only.
		RandomAccessFile f = new RandomAccessFile(argv[0], "r");
		FileByteSequence buffer = new FileByteSequence(f, argv[0]);
		
		
		//======================================================

		TransportPacketList packets = new TransportPacketList(null, buffer);

		ScanTransportPackets scanner = new ScanTransportPackets(packets);
		DiagnosticSink pw = DiagnosticsPanel.jigger("SIE timecode list");
		SEITimecodeList x = new SEITimecodeList(pw);
		// The program decider receives this scanner in its middle argument, which routes the H.264
		// streams here.
		scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null, x, null), null));
		long start = System.currentTimeMillis();
		scanner.run();
		long elapsed = System.currentTimeMillis() - start;
		System.out.println(Util.elapsedTimeReport(packets, elapsed));
		System.out.println("imperfection bytes : "+packets.getLastImperfection());
		
		//======================================================
		
	}

}
