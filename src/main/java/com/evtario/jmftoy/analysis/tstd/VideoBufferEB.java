/*
 * Models the elementary-stream stage of a video decoder buffer. Each fill appends its payload to a
 * scanning buffer and parses start codes. Each span between picture headers is queued as an
 * AccessUnit, tagged with the DTS of the fill in which its header appeared. Each fill then asks
 * the upstream DrainAccepter for the same byte count and removes queued units that fall due within
 * the fill's time span, reporting them to tgtMixer. bootstrap must run before fill, since fill
 * calls mb.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.analysis.ScanningByteSequence;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.video.SequenceExtensionDecoder;

import java.io.IOException;
import java.util.LinkedList;

public class VideoBufferEB implements DTSFillAccepter {

	private TimeStamp accessUnitDTS = null;
	private long parseOffset = 0;
	/**
	 * Starts at 0, so the first unit also covers any bytes that came before the first picture
	 * header.
	 */
	private long lastPictureStart = 0;

	LinkedList<AccessUnit> accessUnits = new LinkedList<AccessUnit>();
	ScanningByteSequence buffer = new ScanningByteSequence();

	private DrainAccepter mb = null;
	private long outstandingPull = 0;
	private double pullRate = 0;

	protected long bufferSize = 0;
	
	public Mixer tgtMixer = null;

	private long lastTrueOffset = 0;

	public void fill(double startPCR, long bytes, double bytesPerSecond, TimeStamp dts, ByteSequence buffer) throws IOException, BufferUnderflowException {
		outstandingPull -= bytes;

		if (bytes != buffer.getLength())
			throw new IllegalStateException(bytes+" != "+buffer.getLength());
		
		addToBufferAndParse(dts, startPCR, bytesPerSecond, buffer);

		// Asks upstream for as many bytes as just arrived, on top of the bootstrap request.
		mb.drain(startPCR, bytes, pullRate);
		
		while (!accessUnits.isEmpty()) {
			AccessUnit picture = accessUnits.getFirst();
			// End of this fill in 90 kHz ticks; e.g. startPCR 0 and 1880 bytes at 188000 B/s give
			// 900.
			double endPCR = startPCR + bytes / bytesPerSecond * 90000;
			if (!picture.dts.le(endPCR))
				break;
			// A unit's endPCR is the time the following picture header arrived; if that time is
			// not before its DTS, underflow is thrown and the unit stays queued.
			if (picture.dts.le(picture.endPCR)) {
				throw new BufferUnderflowException("picture end arrived too late to decode ("+picture.dts+")", picture.dts.asLong());
			}
			else removeAccessUnit();
		}
	}
	private void removeAccessUnit() {
		AccessUnit picture = accessUnits.removeFirst();
		debug("access unit "+picture.dts+" removed {"+picture.startOffset+" .. "+picture.endOffset+"}");
		
		long consumed = picture.byteCount();
		
		outstandingPull += picture.byteCount();
		
		// The unit leaves the buffer all at once at its DTS, so the mixer sees a negative step.
		tgtMixer.addImpulse(picture.dts.asLong(), -consumed);
	}
	private void debug(String msg) {
		System.out.println(msg);
	}
	private void addToBufferAndParse(TimeStamp dts, double startPCR, double bytesPerSecond, ByteSequence buf) throws IOException {
		long bufferStart = buffer.bytesSoFar();
		buffer.add(buf);
		while (parseOffset < buffer.bytesSoFar()) {
			buffer.advance(parseOffset);
			ByteSequence candidate = new Subsequence(buffer, 0, buffer.bytesSoFar());
			long sc = Util.findNextStartCode(candidate, parseOffset);
			// The byte after the start code is not buffered yet, so parsing resumes from
			// parseOffset on the next fill.
			if (sc + 3 >= buffer.bytesSoFar())
				return;
			int ptype = buffer.getUnsignedByte(sc+3);
			if (ptype == 0 && accessUnitDTS == null) { // picture header starting a new access unit
				parseOffset = sc+3;
				accessUnitDTS = dts;
			}
			else if ((ptype > 0 && ptype < 176) || ptype == 179 || ptype == 181 || ptype == 184 || ptype == 178) { // slice, sequence header, extension, GOP or user data
				parseOffset = sc+3;
			}
			else if (accessUnitDTS == null) {
				parseOffset = sc+3;
				// we're looking for another picture header before starting to collect 
			}
			else if (ptype == 0) { //picture header -- if we have an access unit in progress, end it
				// Arrival time of the next header's start code; e.g. bufferStart 1000, sc 1500 and
				// 1,000,000 B/s from startPCR 0 give ceil(45.0) = 45.
				double pictureEndPCR = Math.ceil(startPCR + (sc - bufferStart)/bytesPerSecond*90000);
				addAccessUnit(sc, pictureEndPCR);
				parseOffset = sc; // so that we process this picture header next
			}
			else {  // any other start code
				System.out.println("start code = "+ptype);
				parseOffset = sc+3;
			}
		}
	}
	private void addAccessUnit(long sc, double pictureEndPCR) {
		System.out.println("access unit at "+accessUnitDTS+" in queue");
		accessUnits.addLast(new AccessUnit(accessUnitDTS, lastPictureStart, sc, pictureEndPCR));
		accessUnitDTS = null;
		lastPictureStart = sc;
	}
	// unknown profile/level combinations are rejected by PLBoom
	public static int rMaxBase(int profile, int level) {
		switch (profile) {
		case 1:
			switch (level) {
			case 4: return 25;
			case 6: return 20;
			case 8: return 4;
			default: return PLBoom(profile, level);
			}
		case 2:
			switch (level) {
			case 6: return 15;
			default: return PLBoom(profile, level);
			}
		case 3:
			switch (level) {
			case 8: return 10;
			case 10: return 3;
			default: return PLBoom(profile, level);
			}
		case 4:
			switch (level) {
			case 4: return 80;
			case 6: return 60;
			case 8: return 15;
			case 10: return 4;
			default: return PLBoom(profile, level);
			}
		case 5:
			switch (level) {
			case 8: return 15;
			default: return PLBoom(profile, level);
			}
		default: return PLBoom(profile, level);
		}
	}
	public static int PLBoom(int profile, int level) {
		// Always throws; the int return type lets rMaxBase return its call.
		throw new IllegalArgumentException("profile/level combination "+SequenceExtensionDecoder.interpretProfile(profile)+"/"+SequenceExtensionDecoder.interpretLevel(level)+" is not a known combination");
	}
	/**
	 * One picture: its DTS, its half-open range [startOffset, endOffset) in the cumulative buffer,
	 * and endPCR, the time its data finished arriving.
	 */
	public static class AccessUnit {
		TimeStamp dts;
		long startOffset, endOffset;
		double endPCR;
		public AccessUnit(TimeStamp dts, long startOffset, long endOffset, double endPCR) {
			this.dts = dts;
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.endPCR = endPCR;
		}
		public long byteCount() {
			return endOffset - startOffset;
		}
	}

	public void bootstrap(DrainAccepter mb, long bufferSize, double pullRate) throws IOException {
		this.mb = mb;
		this.bufferSize = bufferSize;
		// Starting the outstanding pull at the full size makes the first request, at PCR 0, fill
		// an empty buffer.
		this.outstandingPull = this.bufferSize;
		this.pullRate = pullRate;
		if (outstandingPull > 0)
			mb.drain(0, outstandingPull, pullRate);
	}

}
