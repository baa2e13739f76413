/*
 * Splits an MPEG video elementary stream into access units by walking start codes with a shared
 * stream state. A unit runs from startPos to the end of the last slice before the second picture
 * header, so headers between them, such as a sequence header, fall into the following unit. The
 * unit's duration comes from the frame rate code the state holds when the unit is returned.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.video.SequenceHeaderDecoder;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.SequenceHeader;
import com.evtario.jmftoy.pi.video.Slice;
import com.evtario.jmftoy.seeker.VideoPacketIterator;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class BufferLogVideo extends BufferLogPES {

	/**
	 * Carries decoded header values across calls; its frameRateCode sets each unit's duration.
	 */
	protected MPEGVideoStream.State state = new MPEGVideoStream.State();

	public BufferLogVideo(BufferLog.GraphTarget gTarget) {
		super(gTarget);
	}

	@Override
	public BufferLogPES.AbstractAccessUnit getNextAccessUnit(long startPos) {
		long cursor = startPos;
		Long lastSliceEnd = null;
		long scan;
		int startCode;
		PictureHeader ph = null;

		while(true) {

			scan = Util.findNextStartCode(buffer, cursor);

			// If the byte after the start-code prefix is not yet available, no complete unit
			// exists; a picture with no following picture also ends up here.
			if(!buffer.hasByteAt(scan + 3))
				return null;


			try {
				startCode = buffer.getUnsignedByte(scan + 3);
			} catch (IOException ex) {
				throw new UndeclaredThrowableException(ex, "dude, I just checked hasByteAt(" + scan + "+3)");
			}

			PacketInterpreter pi = MPEGVideoStream.interpretVideoCode(null, startCode, new ShiftedSequence(buffer, scan), state, null);


			// Every start code moves the cursor past its own packet, so codes that are neither
			// slices nor picture headers are skipped whole.
			cursor = scan + pi.getLength();


			if(pi instanceof Slice) {
				lastSliceEnd = cursor;
				continue;
			} else if(pi instanceof PictureHeader) {
				// The first picture header opens the unit; any later one ends it and is left for
				// the next call.
				if(ph == null) {
					ph = (PictureHeader)pi;
					lastSliceEnd = cursor;
					continue;
				}
			} else
				continue;


			// Measured from startPos, so bytes before the first picture header are counted too.
			final long auLength = lastSliceEnd - startPos;
			final int frameRateCode = state.frameRateCode;
			return new VideoAccessUnit(auLength, frameRateCode);

		}
	}


	/**
	 * Walks the whole buffer, and each sequence or picture header after the first picture ends a
	 * unit, which is outflowed at once. currDTS stays null inside the loop, so each unit is timed
	 * at the end of the last fill. Bytes after the last boundary are hardened and appended back to
	 * the buffer.
	 */
	public void registerDTS_(TimeStamp dts) throws IOException {

		int begins = 0;
		TimeStamp currDTS = null;
		VideoPacketIterator vpi = new VideoPacketIterator(buffer, null, state, null);
		long cursor = 0, end = cursor;

		while(vpi.hasNext()) {
			PacketInterpreter pi = vpi.next();

			if((pi instanceof SequenceHeader || pi instanceof PictureHeader) &&
					begins > 0) {
				TimeStamp.D when;
				if(currDTS == null)
					when = fills.get(fills.size() - 1).endPCR();
				else
					when = new TimeStamp.D(currDTS);

				System.out.println("removing access unit @" + when + "=" + when.asSeconds() + "s" + " ; " + "[" + (end - cursor) + "]");
				outflow(when, (int)(end - cursor), Double.POSITIVE_INFINITY, null);
				cursor = end;
			}

			if(pi instanceof PictureHeader)
				begins++;

			end += pi.getLength();
		}

		ByteSequence tail = buffer.harden(cursor, buffer.getLength() - cursor);
		buffer.add(tail);

		currDTS = dts;
	}

	public static class VideoAccessUnit implements BufferLogPES.AbstractAccessUnit {

		private final long auLength;
		private final int frameRateCode;

		public VideoAccessUnit(long auLength, int frameRateCode) {
			this.auLength = auLength;
			this.frameRateCode = frameRateCode;
		}

		@Override
		public long bytesToRemove() {
			return auLength;
		}

		@Override
		public double accessUnitPCRs() {
			try {
				return SequenceHeaderDecoder.framePeriod(frameRateCode);
			} catch(DecodeException ex) {
				ex.printStackTrace();
				// An unknown frame rate code yields a duration of 1.0 instead of an exception.
				return 1.0;
			}
		}
	}
}
