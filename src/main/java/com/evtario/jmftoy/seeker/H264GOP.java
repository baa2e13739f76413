package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.h264.PictureParameterSetDecoder;
import com.evtario.jmftoy.decoders.h264.SequenceParameterSetDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.h264.AccessUnitDelimiter;
import com.evtario.jmftoy.pi.h264.H264Iterator;
import com.evtario.jmftoy.pi.h264.NALFiller;
import com.evtario.jmftoy.pi.h264.NALSlice;
import com.evtario.jmftoy.pi.h264.NALUnit;
import com.evtario.jmftoy.pi.h264.PictureParameterSet;
import com.evtario.jmftoy.pi.h264.SEI;
import com.evtario.jmftoy.pi.h264.SequenceParameterSet;
import com.evtario.jmftoy.pi.h264.SliceHeader;

import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class H264GOP extends GOP {
	public SequenceParameterSetDecoder sps = null;
	PictureParameterSetDecoder pps = null;
	/**
	 * Frames in decode order, each added when a slice with firstMbInSlice 0 is accepted.
	 */
	private List<Frame> frames = new ArrayList<Frame>(55);

	/**
	 * The slice that ended parsing; it was never added to frames and becomes the first packet of
	 * the next GOP.
	 */
	private NALUnit killPkt = null;
	StringBuffer debug_structure = new StringBuffer();

	private H264GOP() {
	}

	public Dimension aspectAdjustedSize() {
		return aspectAdjustedSize(sps);
	}

	/**
	 * A missing VUI or aspect-ratio block counts as a 1:1 sample aspect ratio. For 720x480 with
	 * SAR 10:11 the overload gets (720, 480, 5280, 7200).
	 */
	public static Dimension aspectAdjustedSize(SequenceParameterSetDecoder sps) {
		int w = SequenceParameterSet.getWidth(sps);
		int h = SequenceParameterSet.getHeight(sps);
		int rw =
			(sps.vuiParameters != null && sps.vuiParameters.aspectRatioInfo != null)
				? sps.vuiParameters.aspectRatioInfo.getInterpretedSARWidth()
				: 1;
		int rh =
			(sps.vuiParameters != null && sps.vuiParameters.aspectRatioInfo != null)
				? sps.vuiParameters.aspectRatioInfo.getInterpretedSARHeight()
				: 1;

		return aspectAdjustedSize(w, h, h * rh, w * rw);
	}

	public Dimension frameSize() {
		return new Dimension(SequenceParameterSet.getWidth(sps), SequenceParameterSet.getHeight(sps));
	}

	public boolean beforePTS(TimeStamp targetPTS) {
		return lastPTS().lt(targetPTS);
	}

	/**
	 * Returns the presentation-order index of the first counted frame whose PTS is at or after the
	 * target, or -1. For PTS 10, 20, 30 and target 25 it returns 2. A target at or before the
	 * first PTS also gives -1.
	 */
	public int findOrderedFrame(TimeStamp targetPTS) {
		if (getPTS(0).ge(targetPTS)) {
			return -1;
		}
		for (int i = 0; i < this.frameCount(); ++i) {
			if (getPTS(i).ge(targetPTS)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Walks the temporal iterator from the start on every call, so each lookup costs time linear
	 * in idx.
	 */
	public Frame getOrderedFrame(int idx) {
		Iterator<Frame> iter = framesInTemporalOrder();
		for (int i = 0; i < idx; ++i)
			iter.next();
		return iter.next();
	}

	public TimeStamp firstPTS() throws GOP.EmptyGOPException {
		if (frames.isEmpty()) {
			throw new GOP.EmptyGOPException();
		}

		// Uses the first frame in decode order, not presentation order.
		return getShuffledFrame(0).PTS;
	}

	private Frame getShuffledFrame(int idx) {
		return frames.get(idx);
	}

	public TimeStamp firstRenderablePTS() throws EmptyGOPException {
		return this.firstIPTS();
	}

	public TimeStamp firstIPTS() throws EmptyGOPException {
		Iterator<Frame> iter = framesInTemporalOrder();
		while (iter.hasNext()) {
			Frame frame = iter.next();
			if (frame.isIFrame())
				return frame.PTS;
		}
		throw new GOP.EmptyGOPException();
	}

	/**
	 * An empty GOP gives -1.
	 */
	public int frameCount() {
		int rval = frames.size();
		// the last parsed frame is not counted
		return rval - 1;
	}

	public double framesPerSecond() {
		return sps.fps();
	}

	public TimeStamp getPTS(int idx) {
		TimeStamp rval = getOrderedFrame(idx).PTS;
		if (rval == null)
			throw new IllegalStateException("I require PES per frame!");
		return rval;
	}

	public boolean hasFrame(int l) {
		return l >= 0 && l < frameCount();
	}

	public boolean isEmpty() {
		return frames.isEmpty();
	}

	public TimeStamp lastPTS() {
		return getPTS(frameCount() - 1);
	}

	public String codingTypes() {
		StringBuffer rval = new StringBuffer();
		for (Frame frame : frames) {
			rval.append(frame.codingType());
		}
		return rval.toString();
	}

	/**
	 * Searches backward in decode order.
	 */
	protected Frame lastIFrame() {
		ListIterator<Frame> iter = frames.listIterator(frames.size());
		while (iter.hasPrevious()) {
			Frame fr = iter.previous();
			if (fr.isIFrame())
				return fr;
		}
		throw new IllegalStateException("Every GOP needs an I frame, actually two I frames.");
	}

	/**
	 * The preload frames are added to frames and counted into the ParseState before secondPacket
	 * is parsed, so the I-frame limit includes them. No target DTS is passed, so TooLateException
	 * is not expected here.
	 */
	private void finishParse(
		SequenceParameterSetDecoder sps,
		PictureParameterSetDecoder pps,
		NALUnit secondPacket,
		H264Iterator iter,
		List<Frame> preload)
		throws GOP.EmptyGOPException {
		this.sps = sps;
		this.pps = pps;
		ParseState ps = new ParseState();

		frames.addAll(preload);
		ps.parsePreload(preload);

		try {
			if (secondPacket == null) {
				throw new GOP.EmptyGOPException("why is secondPacket null?");
			}

			parseOnePacket(ps, secondPacket, null, iter.state);
			parse_(iter, null, ps);
		} catch (GOP.TooLateException e) {
			throw new UndeclaredThrowableException(e, "WTF?  This is not supposed to happen");
		}
	}

	/**
	 * The new GOP takes over this GOP's SPS and PPS and starts with killPkt. The iterator is cast
	 * to H264Iterator and must be the one this GOP stopped reading.
	 */
	public GOP nextFrom(Iterator iter) throws GOP.EmptyGOPException {
		H264GOP rval = new H264GOP();

		List<Frame> preload = getPreload();
		rval.finishParse(sps, pps, killPkt, (H264Iterator) iter, preload);
		if (rval.isEmpty()) {
			throw new EmptyGOPException();
		}
		return rval;
	}

	private List<Frame> getPreload() {
		LinkedList<Frame> rval = new LinkedList<Frame>();
		int iCount = 0;
		int pCount = 0;
		for (Frame frame : frames) {
			if (frame.isIFrame()) {
				iCount++;
				pCount = 0;
				if (iCount > 1)
					rval.add(frame);
			} else if (frame.isPFrame()) {
				pCount++;
				if (iCount > 1)
					rval.add(frame);
			} else if (frame.isBFrame()) {
				if (iCount > 1 && (pCount > 0 || iCount > 2))
					rval.add(frame);

			}
		}
		return rval;
	}

	public static String structureString(List<Frame> frames) {
		StringBuffer rval = new StringBuffer();
		for (Frame frame : frames) {
			if (frame.isIFrame())
				rval.append('i');
			else if (frame.isPFrame()) {
				rval.append('p');
			} else if (frame.isBFrame())
				rval.append('b');
			else {
				rval.append('?');
			}
		}
		return rval.toString();
	}

	public Iterator<Frame> framesInTemporalOrder() {
		return new FrameTemporalIterator(frames.iterator());
	}

	/**
	 * Builds the byte sequences for this GOP: the SPS and PPS first, then one sequence per frame, then a
	 * closing marker.
	 */
	public ArrayList<ByteSequence> asByteSequences() {
		// The first piece holds the SPS buffer followed by the PPS buffer, so the decoder has both
		// before any slice.
		ArrayList<ByteSequence> rval1 = new ArrayList<ByteSequence>();
		FrankensteinByteSequence head = new FrankensteinByteSequence();
		head.add(sps.buffer);
		head.add(pps.buffer);
		rval1.add(head);

		StringBuffer debug = new StringBuffer();
		debug.append(' ');
		for (Frame frame : frames) {
			FrankensteinByteSequence x = new FrankensteinByteSequence();
			frame.appendTo(x);
			try {
				// Byte 5 of a frame's sequence is its access unit delimiter payload, so shifting
				// it right by 5 gives that frame's primary_pic_type.
				debug.append(x.getUnsignedByte(5) >> 5);
			} catch (IOException e) {
				debug.append('x');
			}
			rval1.add(x);
		}
		// access unit delimiter followed by an end-of-stream NAL unit
		rval1.add(new ByteArraySequence(new byte[] { 0x00, 0x00, 0x00, 0x01, 9, 0x00, 0x00, 0x00, 0x1, 11 }));
		return rval1;
	}

	/**
	 * Each piece is copied into its own byte array and written to the dump file. If the native
	 * library cannot be linked, a billboard for frameCount frames is returned instead.
	 */
	public GOP.Buffer[] render() throws IOException {
		ArrayList<ByteSequence> gop_ = asByteSequences();
		byte[][] pieces = new byte[gop_.size()][];

		for (int i = 0; i < gop_.size(); ++i) {

			ByteSequence bs = gop_.get(i);
			pieces[i] = asByteArray(bs);
			debug_dump(pieces[i]);
		}
		maybeLoadLibrary();
		try {
			boolean[] got_frame = new boolean[pieces.length];
			long start = System.currentTimeMillis();
			GOP.Buffer[] rval = renderH264(pieces, got_frame);
			long elapsed = System.currentTimeMillis() - start;
			System.err.println(elapsed + "ms to render " + pieces.length + " pieces");

			StringBuffer debug = new StringBuffer();
			for (boolean b : got_frame) {
				debug.append(b ? '*' : '.');
			}
			return rval;
		} catch (UnsatisfiedLinkError e) {
			return linkErrorBillboard(frameCount());
		}
	}

	/**
	 * The length is cast to int, so the whole sequence must fit in one array.
	 */
	public static byte[] asByteArray(ByteSequence buffer) throws IOException {
		byte[] rval = new byte[(int) buffer.getLength()];
		AbstractByteSequence.fullRead(buffer, rval);
		return rval;
	}

	/**
	 * Each call truncates the same file, so after render it holds only the last piece.
	 */
	private static void debug_dump(byte[] buffer) {
		try {
			FileOutputStream ostr = new FileOutputStream("/tmp/avail.gop.h264");
			ostr.write(buffer);
			ostr.close();
		} catch (FileNotFoundException e) { // don't care
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A parameter set replaces the current SPS or PPS for the frames that follow. TooLateException
	 * is thrown only when a target DTS is given and no frame exists yet. Slices that arrive before
	 * any SPS are dropped.
	 */
	private void parseOnePacket(ParseState ps, NALUnit pkt, Long targetDTS, LazyNALPacketList.State state)
		throws GOP.TooLateException {
		if (pkt instanceof SequenceParameterSet) {
			sps = ((SequenceParameterSet) pkt).dec;
		} else if (pkt instanceof PictureParameterSet) {
			pps = ((PictureParameterSet) pkt).dec;
		} else if (pkt instanceof NALFiller) {
			// ignored
		} else if (pkt instanceof AccessUnitDelimiter) {
			// ignored
		} else if (pkt instanceof SEI) {
			// ignored
		} else if (pkt instanceof NALSlice) {
			if (targetDTS != null && frames.isEmpty() && state.DTS != null && state.DTS.gt(targetDTS)) {
				throw new TooLateException(state.DTS + " > " + targetDTS);
			}

			if (sps == null) {
				return;
			}

			NALSlice slice = (NALSlice) pkt;
			if (slice.sliceHeader == null) {
				return; // bad news.
			}

			try {
				int x = slice.sliceHeader.dec.firstMbInSlice;
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			// A slice starting at macroblock 0 opens a new frame. Any other slice is appended to
			// the most recent frame, unless that frame was dropped.
			if (slice.sliceHeader.dec.firstMbInSlice == 0) {
				int nGOPs = 2;
				if (slice.sliceHeader.dec.isSliceTypeI()) {
					if (ps.iFrameCount > nGOPs) {
						killPkt = slice;
						return;
					}
					ps.iFrameCount += 1;
					ps.pFrameCount = 0;
				} else if (slice.sliceHeader.dec.isSliceTypeP()) {
					if (ps.iFrameCount > nGOPs) {
						killPkt = slice;
						return;
					}
					ps.pFrameCount += 1;
				} else if (slice.sliceHeader.dec.isSliceTypeB()) {
					if (ps.iFrameCount <= 1) {
						if (ps.pFrameCount >= 1) {
						} else {
							ps.droppingFrame = true;
							return;
						}
					}
				}

				// The frame takes the PTS and DTS the iterator state holds at its first slice.
				frames.add(new Frame(state.PTS, state.DTS, sps));
				ps.droppingFrame = false;
				debug_structure.append(slice.sliceHeader.sliceTypeString());

			}

			if (ps.droppingFrame) {
				return;
			}

			// A slice that does not start at macroblock 0 goes into the last frame, so a frame
			// must already be open.
			Frame fr = frames.get(frames.size() - 1);
			fr.addSlice(slice);
		} else {
			System.out.println("unhandled NAL unit " + pkt.getClass().getName());
		}

	}

	/**
	 * Units that are not NAL units are skipped. Once killPkt is set it returns at once, and the
	 * iterator is left just past the slice that ended the GOP.
	 */
	private void parse_(H264Iterator iterator, Long targetDTS, ParseState ps) throws GOP.TooLateException {
		while (iterator.hasNext()) {
			PacketInterpreter pi = iterator.next();
			if (!(pi instanceof NALUnit))
				continue;
			NALUnit nal = (NALUnit) pi;

			parseOnePacket(ps, nal, targetDTS, iterator.state);
			if (killPkt != null) {
				structureString(frames);
				if (frames.isEmpty()) {
					System.out.println("uhoh");
				}
				return;
			}
		}
	}

	public static H264GOP parse(H264Iterator iterator) {
		H264GOP rval = new H264GOP();
		try {
			rval.parse_(iterator, null, new ParseState());
		} catch (GOP.TooLateException e) {
			// no target DTS is given, so this cannot happen
			throw new UndeclaredThrowableException(e, "WTF?  This is not supposed to happen");
		}
		return rval;
	}

	/**
	 * One coded picture: its slices in arrival order, with the timestamps and SPS in force when
	 * its first slice arrived. Its type comes from its first slice.
	 */
	public static class Frame {
		public final TimeStamp PTS;
		public final TimeStamp DTS;
		SequenceParameterSetDecoder sps;

		List<NALSlice> slices;

		public Frame(TimeStamp PTS, TimeStamp DTS, SequenceParameterSetDecoder sps) {
			this.DTS = DTS;
			this.PTS = PTS;
			this.sps = sps;
			if (PTS == null) {
				(new NullPointerException()).printStackTrace();
			}
			slices = new ArrayList<NALSlice>();
		}

		public void addSlice(NALSlice slice) {
			slices.add(slice);
		}

		public String codingType() {
			return firstSliceHeader().sliceTypeString();
		}

		private SliceHeader firstSliceHeader() {
			return slices.get(0).sliceHeader;
		}

		public boolean isIFrame() {
			return firstSliceHeader().dec.isSliceTypeI();
		}

		public boolean isPFrame() {
			return firstSliceHeader().dec.isSliceTypeP();
		}

		public boolean isBFrame() {
			return firstSliceHeader().dec.isSliceTypeB();
		}

		/**
		 * Wraps the picture order count LSB with the SPS's maxPicOrderCntLsb as modulus, so the
		 * count can be compared across wraparound.
		 */
		public ModuloLong temporalReference() {
			return new ModuloLong(firstSliceHeader().dec.poct0.picOrderCntLsb, sps.poct0.maxPicOrderCntLsb());
		}

		/**
		 * Each frame is preceded by an access unit delimiter: start code, NAL type 9, then
		 * primary_pic_type in the top three bits and the stop bit 0x10. A P frame gives 0x30.
		 */
		public void appendTo(FrankensteinByteSequence rval) {

			int primary_pic_type;
			if (firstSliceHeader().dec.isSliceTypeI()) {
				primary_pic_type = 0;
			} else if (firstSliceHeader().dec.isSliceTypeP()) {
				primary_pic_type = 1;
			} else if (firstSliceHeader().dec.isSliceTypeB()) {
				primary_pic_type = 2;
			} else {
				(new Exception("unexpected!")).printStackTrace();
				primary_pic_type = 4;
			}

			rval.add(new ByteArraySequence(new byte[] { 0x00, 0x00, 0x00, 0x01, 9, (byte) (0x10 | primary_pic_type << 5) }));


			for (NALSlice nalSlice : slices) {
				rval.add(nalSlice.getBuffer());
			}
		}
	}

	/**
	 * lt is true when x is at most less than half the modulus ahead of this value, equal values
	 * included. With modulus 256, 250 lt 5 holds, since mod(5 - 250, 256) is 11.
	 */
	public static class ModuloInteger {
		public final int val;
		public final int modulus;

		public ModuloInteger(int val, int modulus) {
			this.val = mod(val, modulus);
			this.modulus = modulus;
		}

		public boolean lt(ModuloInteger x) {
			int diff = mod(x.val - this.val, modulus);
			return diff * 2 < modulus;
		}

		/**
		 * Java's % keeps the numerator's sign, so a negative remainder is shifted into the range
		 * zero to denominator minus one. A zero denominator throws ArithmeticException.
		 */
		public static int mod(int numerator, int denominator) {
			int diff = numerator % denominator;
			if (diff < 0)
				diff += denominator;
			return diff;
		}
	}

	/**
	 * The long version of ModuloInteger, with the same half-modulus ordering rule.
	 */
	public static class ModuloLong {
		public final long val;
		public final long modulus;

		public ModuloLong(long val, long modulus) {
			this.val = mod(val, modulus);
			this.modulus = modulus;
		}

		public boolean lt(ModuloLong x) {
			long diff = mod(x.val - this.val, modulus);
			return diff * 2 < modulus;
		}

		public static long mod(long numerator, long denominator) {
			long diff = numerator % denominator;
			if (diff < 0)
				diff += denominator;
			return diff;
		}
	}

	/**
	 * Iterates frames from decode order into presentation order, comparing PTS where both frames have one and
	 * picture order count otherwise.
	 */
	public static class FrameTemporalIterator implements Iterator<Frame> {
		/**
		 * Keeps one frame in cache and reads one more from base on each next call. If the new
		 * frame is earlier, it is returned and the cache stays. Otherwise the cached frame is
		 * returned and the new one is cached. Decode order I0 P3 B1 B2 comes out as I0 B1 B2 P3.
		 */
		Iterator<Frame> base;
		Frame cache;
		ModuloLong cacheTemporalReference;
		private TimeStamp cachePTS;

		public FrameTemporalIterator(Iterator<Frame> base) {
			this.base = base;
			if (base.hasNext()) {
				this.cache = base.next();
				cacheTemporalReference = cache.temporalReference();
				cachePTS = cache.PTS;
			} else {
				cache = null;
				cacheTemporalReference = null;
				cachePTS = null;
			}
		}

		public boolean hasNext() {
			return cache != null;
		}

		public Frame next() {
			if (!base.hasNext()) { // no lookahead left, hand out the cached frame
				Frame rval = cache;
				cache = null;
				return rval;
			}
			Frame x = base.next();

			ModuloLong tr = x.temporalReference();

			TimeStamp pts = x.PTS;
			// PTS decides the order when both frames have one. Otherwise picture order count
			// decides it.
			boolean outOfOrder = pts != null && cachePTS != null ? pts.lt(cachePTS) : tr.lt(cacheTemporalReference);

			if (outOfOrder) { // the new frame comes before the cached one, so it goes out first
				return x;
			}
			Frame rval = cache;
			cache = x;
			cacheTemporalReference = tr;
			cachePTS = pts;

			return rval;
		}

		public void remove() {
			throw new UnsupportedOperationException("don't do remove");
		}
	}

	public static class ParseState {
		public int iFrameCount = 0;
		public int pFrameCount = 0;
		public boolean droppingFrame = false;

		public void parsePreload(List<Frame> preload) {
			for (Frame frame : preload) {
				if (frame.isIFrame()) {
					iFrameCount += 1;
					pFrameCount = 0;
				} else if (frame.isPFrame()) {
					pFrameCount += 1;
				}
			}
		}

	}
}
