/*
 * Locates and renders video frames in an MPEG-2 or H.264 transport stream by time stamp. A Parser
 * chosen for the codec supplies picture sizes, interpolation endpoints (IP and its subclasses) and
 * GOP parsing from any byte offset. findLax uses the endpoints to guess a byte offset for a target
 * PTS, parses the GOP there, and narrows the endpoints until a GOP lands near the target. Parsed
 * GOPs are wrapped in Knob objects, which render their pictures and cache them softly. addKnob
 * keeps the knobs in a list ordered by first time stamp, under soft references, so memory pressure
 * can reclaim them.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.GetVideoStats;
import com.evtario.jmftoy.PESIterator2;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.analysis.TransportRate;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.h264.H264Iterator;
import com.evtario.jmftoy.pi.video.GOPHeader;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

public class MPEGFrameFactory {
	/**
	 * addKnob inserts in time order. Each entry is a soft reference the garbage collector may
	 * clear, so get() can return null and readers must check.
	 */
	ArrayList<SoftReference<Knob>> knobs = new ArrayList<SoftReference<Knob>>();
	
	/**
	 * Endpoints pairing time stamps with byte offsets at the start and end of one PID's stream,
	 * used to map a target time to a guessed file position.
	 */
	public static class IP {
		public final TimeStamp firstDTS;
		public final TimeStamp firstPTS;
		public final TimeStamp lastDTS;
		public final TimeStamp lastPTS;
		public final long firstOffset;
		public final long lastOffset;

		/**
		 * Reads PES packets of PID from both ends of the bag. Each scan stops at the second packet
		 * carrying a PTS, keeping the earlier of the two PTS values at the start and the later at
		 * the end. The DTS endpoints come from the first packet met that has a logical DTS. A
		 * packet whose headers fail to decode is skipped.
		 */
		public IP (TransportPacketBag bag, int PID) {
			PESHunter pesHunter = new PESHunter(bag, PID);
			long scan = 0L; 	// position in file to scan from
			TimeStamp firstDTS = null;
			TimeStamp firstPTS = null;
			long firstOffset = -1L;
			// scan forward until a second packet carrying a PTS has been seen
			while (true) {
		        ElementaryPacketDecoder firstPacket = pesHunter.getPESPacketAfter(scan);
		        try {
					TimeStamp dts = firstPacket.getLogicalDTS();
					if (null != dts)
						if (firstDTS == null)
							firstDTS = dts;
					TimeStamp pts = firstPacket.getPTS();
					if (null != pts)
						if (firstPTS == null) {
							firstPTS = pts;
							// firstOffset marks the first PTS-bearing packet, not the packet that
							// supplied firstDTS.
							firstOffset = firstPacket.buffer.getTrueOffset(0L);
						} else {
							if (firstPTS.gt(pts)) firstPTS = pts;
							break;
						}
				} catch (DecodeException e) {
				}
		        // Continue from this packet's last byte so the next call returns the following
		        // packet; this runs even after a decode failure.
		        scan = firstPacket.buffer.getTrueOffset(firstPacket.buffer.getLength() - 1L);
			}
			this.firstDTS = firstDTS;
			this.firstPTS = firstPTS;
			this.firstOffset = firstOffset;
			TimeStamp lastDTS = null;
			TimeStamp lastPTS = null;
			long lastOffset;
			// Starts at the last byte; lastOffset keeps this value until a packet with a DTS is
			// met.
			scan = bag.getStreamLength() - 1L;
			lastOffset = scan;
			// scan backward from the end until a second packet carrying a PTS has been seen
			while (true) {
		        ElementaryPacketDecoder lastPacket = pesHunter.getPESPacketAtOrBefore(scan);
		        try {
					TimeStamp dts = lastPacket.getLogicalDTS();
					if (null != dts)
						if (lastDTS == null) {
							lastDTS = dts;
							lastOffset = lastPacket.buffer.getTrueOffset(0L);
						}
					TimeStamp pts = lastPacket.getPTS();
					if (null != pts)
						if (lastPTS == null) {
							lastPTS = pts;
						} else {
							if (lastPTS.lt(pts)) lastPTS = pts;
							break;
						}
				} catch (DecodeException e) {
				}
		        // Step to the byte before this packet so the next lookup finds the previous one.
		        scan = lastPacket.buffer.getTrueOffset(0L) - 1L;
			}
			this.lastDTS = lastDTS;
			this.lastPTS = lastPTS;
			this.lastOffset = lastOffset;
		}

		/**
		 * Builds endpoints without scanning, using each DTS as the PTS too; updatedFirst and
		 * updatedLast use it to narrow a search while keeping the other end.
		 */
		public IP(TimeStamp firstDTS, TimeStamp lastDTS, long firstOffset, long lastOffset) {
			this.firstPTS = this.firstDTS = firstDTS;
			this.lastPTS = this.lastDTS = lastDTS;
			this.firstOffset = firstOffset;
			this.lastOffset = lastOffset;
		}

		/**
		 * Returns a new object and leaves this one unchanged, so callers such as findLax must keep
		 * the result.
		 */
		public IP updatedLast(TimeStamp newLastDTS, long newLastOffset) {
			return new IP(firstDTS, newLastDTS, firstOffset, newLastOffset);
		}

		public IP updatedFirst(TimeStamp newFirstDTS, long newFirstOffset) {
			return new IP(newFirstDTS, lastDTS, newFirstOffset, lastOffset);
		}

		/**
		 * Uses only the DTS endpoints and offsets; the PTS fields play no part.
		 */
		public long interpolate(TimeStamp targetDTS) {
			return (long) DTSFinder.interpolate(
					firstDTS, firstOffset,
					targetDTS,
					lastDTS, lastOffset);
		}

		/**
		 * Is this a degenerate interpolation space?
		 */
		public boolean degenerate() {
			// Compares references, not values, so two equal but distinct TimeStamp objects give
			// false.
			return firstDTS == lastDTS;
		}

		public String toString() {
			return firstDTS + "@" + firstOffset + " .. " + lastDTS + "@" + lastOffset;
		}

		/**
		 * Average bytes per DTS tick between the endpoints: 9,000,000 bytes over 900,000 ticks
		 * gives 10.0. The cast makes this floating division, so equal DTS ends give infinity or
		 * NaN rather than an exception.
		 */
		public double bytesPerPCR() {
			return (double) (lastOffset - firstOffset)
					/ lastDTS.minus(firstDTS);
		}

		public long dtsDelta() {
			return lastDTS.minus(firstDTS);
		}

	}

	/**
	 * Adds the first GOP's time code and frame rate so time stamps can be expressed as clip time.
	 */
	public static class InterpolationParams extends IP {
		public int firstGOPTimeCode;
		public double fps;

		/**
		 * A null GOP falls back to time code 0 and 30 fps.
		 */
		public InterpolationParams (TransportPacketBag bag, int PID, MPEG2GOP g) {
			super(bag, PID);
			firstGOPTimeCode = (g != null) ? g.getFirstGOPHeader().getTimeCode() : 0;
			fps = (g != null) ? g.framesPerSecond() : 30.;
		}

		/**
		 * g must be non-null here; the time code is fixed at 0.
		 */
		public InterpolationParams(TransportPacketBag bag, int PID, H264GOP g) {
			super(bag, PID);
			firstGOPTimeCode = 0;
			fps = g.framesPerSecond();
		}

		/**	Builds params directly from known endpoints, assuming 30 fps and no GOP time code.
		 */
		public InterpolationParams(TimeStamp firstDTS, TimeStamp lastDTS,
				long firstOffset, long lastOffset) {
			super(firstDTS, lastDTS, firstOffset, lastOffset);
			firstGOPTimeCode = 0;
			fps = 30.;
		}

		/**
		 * Manual check against a fixed file path: finds the video and PCR PIDs with a limit of
		 * 20000, then prints the transport rate and the sequence header bit rate, which that
		 * header counts in 400 bit/s units.
		 */
		public static void main(String[] argv) throws IOException {
			final String fname = "/tmp/x.mpg";
			FileByteSequence fbs = new FileByteSequence(new RandomAccessFile("/tmp/x.mpg", "r"), fname);
			TransportPacketBag bag = new TransportPacketBag(fbs);
	        TransportPacketList tpl = new TransportPacketList(null, fbs);
	        
			int PID = PictureHunter.findVideoPID(tpl, 20000);
			int PCR_PID = PictureHunter.findPCRPID(tpl, 20000);
	        System.out.println(TransportRate.getTransportRate(bag, PCR_PID));
			int streamID = PictureHunter.findVideoStream(bag, PID);
			InterpolationParams2 ip = new InterpolationParams2(bag, PID, streamID);
			System.out.println("sequence_header.bit_rate = " + (ip.videoState.getBitRate()*400));
		}

		/**	Return the frameNumber of the GOP this interp segment starts in.
		 */
		public long baseFrameNumber() {
			// Converts the packed GOP time code into a frame count at fps.
			return Util.HMSfd.parseGOPtimeCode(firstGOPTimeCode, fps).frameNumber();
		}

		public boolean isDropFrame() {
			return GOPHeader.timeCodeDropFrame(firstGOPTimeCode);
		}

		public Util.HMSfd clipLength() {
			// DTS span in 90 kHz ticks converted to frames: 900,000 ticks at 29.97 fps gives
			// round(299.7) = 300 frames.
			long frameNumber = Math.round(
					(lastDTS.minus(firstDTS) * fps) / 90000.);
			return new Util.HMSfd(frameNumber, fps, isDropFrame());
		}

		public double getLengthInSeconds() {
			// For example, 900,000 ticks gives 10.0 seconds.
			return lastDTS.minus(firstDTS) / 90000.;
		}

	}

	/**
	 * MPEG-2 endpoints that also keep the sequence state from the first GOP, or null when none
	 * could be parsed.
	 */
	public static class InterpolationParams2 extends InterpolationParams {

		public MPEGVideoStream.State videoState;

		public InterpolationParams2(TransportPacketBag bag, int PID, MPEG2GOP g) {
			super(bag, PID, g);
			if (g != null) {
				videoState = g.getState();
			} else {
				videoState = null;
				firstGOPTimeCode = 0;
				fps = 30.;
			}
		}

		public InterpolationParams2(TransportPacketBag bag, int PID, int streamID) {
			this(bag, PID, parseOrNull(bag, PID, streamID));
		}

		/**
		 * Parses the GOP at offset 0; an empty GOP is printed to standard error and becomes null,
		 * so construction goes on with default timing.
		 */
		private static MPEG2GOP parseOrNull(TransportPacketBag bag, int PID,
				int streamID) {
			MPEG2GOP g;
			try {
				g = MPEG2GOP.parse(
						VideoPacketIterator.for_(bag, PID, streamID, 0L));
			} catch (GOP.EmptyGOPException e) {
				e.printStackTrace();
				g = null;
			}
			return g;
		}

	}

	/**
	 * Takes the frame rate from the GOP at offset 0; an empty GOP there surfaces as
	 * UndeclaredThrowableException from H264Parser.parse().
	 */
	public static class InterpolationParams4 extends InterpolationParams {

		public InterpolationParams4(TransportPacketBag bag, int PID, int streamID) {
			super(bag, PID,
					(H264GOP) new H264Parser(bag,PID,streamID)
					.parse());
		}

	}

	/**
	 * Pairs a GOP with the iterator that produced it; advance reads the next GOP from where the
	 * iterator stopped, so the iterator must not be consumed elsewhere in between.
	 */
	public static class ParseState {
		public Iterator<PacketInterpreter> iter;
		public GOP gop;

		public ParseState(Iterator<PacketInterpreter> iter, GOP probe) {
			this.iter = iter;
			this.gop = probe;
		}

		public void advance() throws GOP.EmptyGOPException {
			gop = gop.nextFrom(iter);
		}

		public boolean gopIsEmpty() {
			return gop.isEmpty();
		}
	}

	/**
	 * One parsed GOP, treated as an interval from its first PTS (getBegin) to its last visible PTS
	 * (getEnd), with its rendered pictures cached softly.
	 */
	public static class Knob implements Interval {
		GOP gop;
		GOP.Buffer[] frames = null;
		SoftReference<GOP.Buffer[]> graveyard = null;

		public Knob(GOP gop) {
			this.gop = gop;
		}

		/**
		 * Returns the GOP's first PTS; an empty GOP is rethrown unchecked, which also reaches
		 * KnobComparator.
		 */
		public TimeStamp getFirstDTS() {	// TODO: return firstDecodableDTSIndex
			try {
				return gop.firstPTS();
			} catch (GOP.EmptyGOPException e) {
				throw new UndeclaredThrowableException(e);
			}
		}

		public TimeStamp getFirstIDTS() {	// TODO: return firstDecodableDTSIndex
			try {
				return gop.firstIPTS();
			} catch (GOP.EmptyGOPException e) {
				throw new UndeclaredThrowableException(e);
			}
		}

		/**	Return the final PTS <B>visible</B> to user.
		 * <br>
		 */
		public TimeStamp getLastPTS() {
			return gop.lastPTS();
		}

		public TimeStamp getBegin() {return getFirstDTS();}
		public TimeStamp getEnd() {return getLastPTS();}

		/**	Render a single picture, by index,
		 * <b>from this GOP</b>.
		 */
		protected Frame getOrderedFrame(int idx) {
			// On a rendering IOException the picture becomes the one-pixel error buffer shown at
			// 640x480; an index outside the array still propagates. MPEG-2 frames come back as
			// FramePlus with the first GOP header's time code and the index.
			GOP.Buffer buf;
			Dimension sz;
			try {
				GOP.Buffer[] frames = getFrames();
				sz = gop.aspectAdjustedSize();
				buf = frames[idx];
			} catch (IOException e) {
				buf = MPEGFrameFactory.errorBuffer();
				sz = new Dimension(640,480);
			} catch (ArrayIndexOutOfBoundsException e) {
				throw e;
			}
			if (gop instanceof MPEG2GOP)
				return new FramePlus(buf, sz, gop.getPTS(idx), ((MPEG2GOP)gop).gop1.getTimeCode(), idx);
			else
				return new Frame(buf, sz, gop.getPTS(idx));
		}

		/**
		 * Returns the softly cached pictures if not yet cleared; otherwise renders the GOP again
		 * and re-caches the result.
		 */
		private GOP.Buffer[] getFrames() throws IOException {
			GOP.Buffer[] frames = null;
			if (frames != null) return frames;
			if (graveyard != null) {
				GOP.Buffer[] rval = graveyard.get();
				if (rval != null) {
					frames = rval;
					return rval;
				}
			}
			frames = gop.render();
			// A rendered count that differs from frameCount is printed as a stack trace, and the
			// array is resized so lookups by frame index stay in range.
			if (frames.length != gop.frameCount()) {
				String msg = Messages.getString("MPEGFrameFactory.11") //$NON-NLS-1$
					+ gop.frameCount()
					+ Messages.getString("MPEGFrameFactory.12") //$NON-NLS-1$
					+ frames.length;
				gop.codingTypes();
				boolean closed = (gop instanceof MPEG2GOP)
					? ((MPEG2GOP)gop).gop1.getClosedGOP()
					: false;
				(new IllegalStateException(msg)
				).printStackTrace();
				frames = expand(frames, gop.frameCount());
				// TODO log this, just a kludge to prevent fatal error for now
			}
			graveyard = new SoftReference<GOP.Buffer[]>(frames);
			return frames;
		}

		/**
		 * Keeps the first min(old, new) pictures and fills extra slots with the GOP's
		 * missing-frame picture: 12 rendered against 15 expected gives 12 real plus 3 fillers; 15
		 * against 12 drops the last 3.
		 */
		private GOP.Buffer[] expand(GOP.Buffer[] frames, int newLength) {
			GOP.Buffer[] rval = new GOP.Buffer[newLength];
			System.arraycopy(frames, 0, rval, 0, Math.min(frames.length, newLength));
			if (newLength > frames.length)
				Arrays.fill(rval, frames.length, newLength, gop.missingFrame());
			return rval;
		}

		public int pickFrameIndex(TimeStamp targetDTS) {
			return gop.findOrderedFrame(targetDTS);
		}

		/**
		 * With renderable PTS 1000..4000, dts 1000 gives 1 (ge counts equality as after), 2500
		 * gives 0 and 5000 gives -1. An empty GOP counts as lying before any dts.
		 */
		public int compareDTS(long dts) {
			try {
				if (gop.firstRenderablePTS().ge(dts))
					return 1;
				else if (gop.lastPTS().lt(dts))
					return -1;
				else
					return 0;
			} catch (GOP.EmptyGOPException e) {
				return -1;
			}
		}

		/**
		 * Drops only the strong field; the soft reference in graveyard may still hold the
		 * pictures.
		 */
		public void soften() {
			frames = null;
		}

		public boolean gopIsEmpty() {
			return gop.isEmpty();
		}

		public boolean hasFrame(int i) {	// defer to GOP
			return gop.hasFrame(i);
		}

		public Dimension aspectAdjustedSize() {
			return gop.aspectAdjustedSize();
		}

		public int frameCount() {
			return gop.frameCount();
		}

	}

	/**
	 * A rendered picture, the size to display it at, and its PTS.
	 */
	public static class Frame {
		public GOP.Buffer buf;
		public Dimension sz;
		public TimeStamp PTS;
		public Frame(GOP.Buffer buf, Dimension sz, TimeStamp pTS) {
			this.buf = buf;
			this.sz = sz;
			PTS = pTS;
		}
		public Image getImg() {
			return Toolkit.getDefaultToolkit().createImage(buf.getMIS()).getScaledInstance(sz.width, sz.height, Image.SCALE_FAST);
		}
	}

	/**
	 * Adds the GOP time code and the picture's index within its GOP; only MPEG-2 knobs produce it.
	 */
	public static class FramePlus extends Frame {
		public int gopTimeCode;
		public int intraGOPindex;
		public FramePlus(GOP.Buffer buf, Dimension sz, TimeStamp pTS,
				int gtc, int igi) {
			super(buf, sz, pTS);
			gopTimeCode = gtc;
			intraGOPindex = igi;
		}
	}

	public final InterpolationParams iparams;
	public final Dimension rawPictureSize;
	public final Dimension pictureSize;

	Parser parser;

	/**
	 * For H264Parser each of these three calls parses the GOP at offset 0 again.
	 */
	public MPEGFrameFactory (Parser parser) {
		this.parser = parser;
		this.iparams = parser.getParams();
		this.rawPictureSize = parser.getPictureSize();
		this.pictureSize = parser.getAdjustedPictureSize();
	}

	/**
	 * Uses the constructor's endpoints, so findLax steps back at a fixed byte rate even while its
	 * own search endpoints narrow.
	 */
	protected double bytesPerPCR() {
		return iparams.bytesPerPCR();
	}

	/**
	 * Empty GOPs are never stored; synchronized so concurrent inserts keep the list ordered.
	 */
	protected synchronized void addKnob(Knob knob) {
			if (knob.gopIsEmpty()) return;
			Util.binarySearchInsert(
					knobs,
					new SoftReference<Knob>(knob),
					new KnobComparator());
	}

	/**
	 * Orders by getFirstDTS; a cleared reference in o2 compares as 1, placing o1 after it.
	 */
	private static class KnobComparator implements Comparator<Object> {
		public int compare(Object o1, Object o2) {
			TimeStamp dts1 = ((Knob)o1).getFirstDTS();
			TimeStamp dts2;
			if (o2 instanceof Reference) {	// from call to comparator in binarySearchInsert() above
				Knob r = (Knob) ((Reference)o2).get();
				if (r == null)
					return 1;
				else
					dts2 = r.getFirstDTS();
			} else {
				dts2 = ((Knob)o2).getFirstDTS();
			}
			return dts1.compareTo(dts2);
		}
	}

	/**
	 * Finds a GOP near targetPTS by repeated interpolation. A GOP starting after the target lowers
	 * the upper endpoint to that guess. A GOP ending more than 300000 ticks (about 3.3 s at 90
	 * kHz) before the target raises the lower endpoint. Anything else is returned, as is any guess
	 * clamped to offset 0, since nothing earlier exists.
	 */
	protected ParseState findLax(TimeStamp targetPTS) throws GOP.EmptyGOPException {
		IP searching = this.iparams;	// these are the params we'll use to search
		TimeStamp lastPTS = null;
		long desperation = 0L;
		while (true) {
			long newDesperation = 0L;	// set nonzero to step further back on the next pass
			long interpolatedOffset = searching.interpolate(targetPTS);
			// With 10 bytes per tick and an interpolated offset of 5,000,000, the 45000-tick half
			// second backs off 450,000 bytes, giving 4,550,000 before any desperation.
			long guessedOffset =
				interpolatedOffset
				- (long)(bytesPerPCR() * 45000.)	// step back 1/2 sec in hopes of being early
				- desperation;
			if (guessedOffset < 0)	//	prevent wraparound
				guessedOffset = 0;
			Iterator<PacketInterpreter> iter = parser.vpiFor(guessedOffset);
			GOP gop = parser.parse(iter);
			TimeStamp timeStamp = gop.firstRenderablePTS();
			long earliness = targetPTS.minus(gop.lastPTS());
			long lateness = timeStamp.minus(targetPTS);
			if (guessedOffset < 1) {
				return new ParseState(iter, gop);
			}
			if (lateness > 0) {	// landed past the target
System.out.println(targetPTS + " < " + gop.firstPTS()); //$NON-NLS-1$
				// The interpolated offset, not the backed-off guess, becomes the new upper bound,
				// paired with the GOP's first renderable PTS.
				searching = searching.updatedLast(timeStamp, interpolatedOffset);
				// Landing on the same GOP start twice in a row means the half-second back-off is
				// not enough. The next pass backs off a further 20000 ticks' worth of bytes, which
				// keeps growing while the repeats continue and returns to 0 after a pass without
				// one.
				if (null != lastPTS && lastPTS.equals(timeStamp)) {
					newDesperation = desperation + (long)(bytesPerPCR() * 20000.);
					System.out.println(Messages.getString("MPEGFrameFactory.3") + newDesperation); //$NON-NLS-1$
				}
			} else {
				if (earliness <= 300000)
				{
					return new ParseState(iter, gop);
				}
System.out.println(targetPTS + " >> " + gop.lastPTS()); //$NON-NLS-1$
				// The GOP ended too early, so its last PTS at the interpolated offset becomes the
				// new lower bound.
				searching = searching.updatedFirst(gop.lastPTS(), interpolatedOffset);
			}
			// Remembered so the next pass can detect a repeat landing.
			lastPTS = timeStamp;
			desperation = newDesperation;
		}
	}

	public static Image errorImage() {
		return Toolkit.getDefaultToolkit().createImage(errorBuffer().getMIS());
	}

	/**
	 * A one-pixel picture of a fixed colour, used for frames that cannot be rendered.
	 */
	public static GOP.Buffer errorBuffer() {
		return new GOP.Buffer(1, 1, new int[]{0xff00ff});
	}

	public static class H264Parser implements Parser {
		public final TransportPacketBag bag;
		public final int pid;
		public final int streamID;

		public H264Parser(TransportPacketBag bag, int pid, int streamID) {
			this.bag = bag;
			this.pid = pid;
			this.streamID = streamID;
		}

		/**
		 * Builds a PES iterator on pid from the guessed offset, wraps it with streamID in a
		 * GrepStreamByteSequence, and reads H.264 units from that.
		 */
		public Iterator<PacketInterpreter> vpiFor(long guessedOffset) {
			PESIterator2 pesIter
				= new PESIterator2(null, bag.iteratorStartingAt(guessedOffset), pid);
			GrepStreamByteSequence grepStream
				= new GrepStreamByteSequence(pesIter, streamID);
			return new H264Iterator(grepStream);
		}

		/**
		 * The cast means only iterators from this parser's vpiFor can be passed.
		 */
		public GOP parse(Iterator<PacketInterpreter> iter) throws GOP.EmptyGOPException {
			return H264GOP.parse((H264Iterator) iter);
		}

		/**
		 * Parses the GOP at offset 0, turning an empty GOP into UndeclaredThrowableException.
		 */
		public GOP parse() {
			try {
				return parse(vpiFor(0L));
			} catch (GOP.EmptyGOPException e) {
				throw new UndeclaredThrowableException(e);
			}
		}

		public Dimension getAdjustedPictureSize() {
			return parse().aspectAdjustedSize();
		}

		public Dimension getPictureSize() {
			return parse().frameSize();
		}

		public int getVideoPID() {
			return pid;
		}

		public InterpolationParams getParams() {
			return new InterpolationParams4(bag,pid,streamID);
		}

	}

	/**
	 * Sizes come from GetVideoStats; parse likewise accepts only the VideoPacketIterator that
	 * vpiFor returns.
	 */
	public static class MPEG2Parser implements Parser {
		public final TransportPacketBag bag;
		public final int pid;
		public final int streamID;

		public MPEG2Parser(TransportPacketBag bag, int pid, int streamID) {
			this.bag = bag;
			this.pid = pid;
			this.streamID = streamID;
		}

		public Iterator<PacketInterpreter> vpiFor(long guessedOffset) {
			return VideoPacketIterator.for_(bag, pid, streamID, guessedOffset);
		}

		public GOP parse(Iterator<PacketInterpreter> iter) throws GOP.EmptyGOPException {
			return MPEG2GOP.parse((VideoPacketIterator) iter);
		}

		public Dimension getAdjustedPictureSize() {
			return GetVideoStats.getAdjustedPictureSize(
					bag,
					pid,
					streamID);
		}

		public Dimension getPictureSize() {
			return GetVideoStats.getPictureSize(
					bag,
					pid,
					streamID);
		}

		public int getVideoPID() {
			return pid;
		}

		public InterpolationParams getParams() {
			return new InterpolationParams2(bag,pid,streamID);
		}

	}

	/**
	 * Codec-specific operations the factory needs: an iterator from a byte offset, GOP parsing
	 * from it, picture sizes and interpolation endpoints.
	 */
	public interface Parser {
		Iterator<PacketInterpreter> vpiFor(long guessedOffset);
		GOP parse(Iterator<PacketInterpreter> iter) throws GOP.EmptyGOPException;
		Dimension getPictureSize();
		Dimension getAdjustedPictureSize();
		int getVideoPID();
		InterpolationParams getParams();
	}

	/**
	 * Adapts compareKnobToDTS for searches over knobs keyed by a Long DTS; other argument types
	 * fail the casts with ClassCastException.
	 */
	protected abstract static class EnclosingKnob implements Comparator {
		/**	where o1 is any knob and o2 is the DTS to search for
		 *
		 */
		public int compare(Object o1, Object o2) {
			Knob k = (Knob) o1;
			long dts = ((Long)o2).longValue();
			return compareKnobToDTS(k, dts);
		}
		/**	Where the knob is DTS and the abstract DTS in the comparison is DTS too.
		 *
		 * @param k	the Knob to compare to
		 * @param dts	the DTS to compare
		 * @return	0 for in range, 1 for to the right, -1 for to the left
		 */
		abstract int compareKnobToDTS(Knob k, long dts);
	}

}
