/*
 * Collects the intra-coded pictures of a scanned MPEG video stream into Frame objects that can be
 * rendered to images or saved and reloaded. The scanner passes packets in stream order to
 * processVideoPacket. A picture header starts a new Frame or clears the current one, and the
 * slices that follow are attached to whichever frame is current. The shared fields curr and
 * pictureHeaderOffset carry that context from a header to its slices. A Frame is written by saveTo
 * as its state followed by each slice's bytes, and readFrom rebuilds it from that layout.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.analysis.VideoPacketScanner;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.Slice;

import java.awt.Image;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IFrameList implements VideoPacketScanner {
	/**
	 * A collection of Frames.
	 */
	protected List allFrames = new ArrayList();

	public void preprocess() {
		
	}

	/**
	 * True offset of the latest collected picture header; it is passed with every slice, but Frame
	 * keeps only the value given with its first slice.
	 */
	long pictureHeaderOffset;
	
	public void skipGarbage(ByteSequence buffer) {
	}
	
	public void processVideoPacket(PacketInterpreter pkt, MPEGVideoStream.State st) {
		if (pkt instanceof PictureHeader) {
			PictureHeader ph = (PictureHeader) pkt;

			// only intra-coded pictures (coding type 1) are collected
			if (ph.decoder.getPictureCodingType() == 1) {
				curr = new Frame(ph.DTS, ph.PTS);	
				allFrames.add(curr);
				// Offset 0 of the header's own buffer, translated to a true offset so it can be
				// compared with offsets from other sequences.
				pictureHeaderOffset = ph.decoder.buffer.getTrueOffset(0);
				
			} else {
				// With curr null, the slices of non-intra pictures fail the curr check below and
				// are dropped.
				curr = null;
			}
		} else if (pkt instanceof Slice) {
			Slice slice = (Slice) pkt;
			if (curr != null) {
				try {
					// If hardening throws, the trace is printed and this slice is not added to the
					// frame.
					curr.addSlice(pictureHeaderOffset, slice,st);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * an image broken into slices
	 */
	public static class Frame {
		/**
		 * Null until the first slice arrives, so a frame from a header with no slices has no state
		 * to render with.
		 */
		public MPEGVideoStream.State state;
		public List slices = new ArrayList(30);
		
		protected long pictureHeaderOffset;
		protected long PTSOffset;
		
		public final TimeStamp DTS; // may be null
		public final TimeStamp PTS;
		

		public Frame(TimeStamp DTS, TimeStamp PTS) {
			this.DTS = DTS;
			this.PTS = PTS;
		}

		/**
		 * Only the first call snapshots the stream state and both offsets; later calls just
		 * append. The slice's buffer is replaced by the result of harden over its full length, so
		 * render and saveTo later read that sequence rather than the scanner's buffer.
		 */
		public void addSlice(long pictureHeaderOffset, Slice sl, MPEGVideoStream.State st) throws IOException {
			if (state == null) {
				state = st.getStableClone();
				this.pictureHeaderOffset = pictureHeaderOffset;
				this.PTSOffset = st.PTSOffset;
			}
			ByteSequence buffer = sl.decoder.buffer;
			sl.decoder.buffer = buffer.harden(0, buffer.getLength());
			slices.add(sl);
		}
		
		public Image render() {
			return PictureHeader.renderMacroblocks(state, slices);
		}
		public Image renderStamp() {
			return PictureHeader.renderMacroblocksStamp(state, slices);
		}
		
		public String toString() {
			// Separates a frame with no slices ("nullnull") from one whose state carries no DTS
			// ("null").
			if (state == null) return "nullnull";
			if (state.DTS == null) return "null";
			return state.DTS.toString();
		}

		/**
		 * No end marker is written after the last slice; readFrom stops at a null object or end of
		 * stream. Each slice length is cast to int for the array size.
		 */
		public void saveTo(ObjectOutputStream ostr) throws IOException {
			ostr.writeObject(state);
			Iterator iter = slices.iterator();
			while (iter.hasNext()) {
				Slice slice = (Slice) iter.next();
				ByteSequence bs = slice.decoder.buffer;
				byte[] x = new byte[(int) bs.getLength()];
				
				AbstractByteSequence.fullRead(bs, x);

				ostr.writeObject(x);
			}
		}
		
		/**
		 * this offset uses getTrueOffset(long) to get something compatible with all the getOffset results 
		 * that build up ByteSequence indistinguishable offset properties
		 */
		public long trueOffsetAtPictureHeader() {
			return pictureHeaderOffset;
		}
		
		/**
		 * With no slices, falls back to the header offset. Otherwise it uses the offset just past
		 * the last slice's buffer.
		 */
		public long trueOffsetAfterSlices() {
			if (slices.size() < 1) {
				return pictureHeaderOffset;
			}
			Slice sl = (Slice) slices.get(slices.size() -1);
			return PESHunter.offsetAfterLast(sl.decoder.buffer);
		}
		
		/**
		 * The rebuilt frame has null DTS and PTS and a header offset of 0, and its PTSOffset is
		 * taken from the saved state. Each saved byte array becomes a slice over a
		 * ByteArraySequence.
		 */
		public static Frame readFrom(ObjectInput istr) throws ClassNotFoundException, IOException, DecodeException {
			Frame rval = new Frame(null, null);
			MPEGVideoStream.State state = (MPEGVideoStream.State) istr.readObject();
			try {
				byte[] buffer;
				while (null != (buffer = (byte[]) istr.readObject())) {				
				// another slice!
					Slice sl = new Slice(state, null, new ByteArraySequence(buffer), null); 
					rval.addSlice(0, sl, state);
				}
			} catch (EOFException e) {
				// that's OK, we got what we can
			}
			return rval;
		}

		public long trueOffsetAtPTS() {
			return PTSOffset;
		}

		/**
		 * Falls back to PTS when no DTS was recorded.
		 */
		public TimeStamp getLogicalDTS() {
			if (null == DTS) return PTS;
			return DTS;
		}
	}
	
	/**
	 * Frame receiving slices, or null while the current picture is not intra-coded.
	 */
	public Frame curr;

	
	public void videoPostprocess() {
	}
	/**
	 * Reads one saved frame from the file named by the first argument and renders it.
	 */
	public static void main(String[] argv) throws IOException, ClassNotFoundException, DecodeException {
		FileInputStream istr = new FileInputStream(argv[0]);
		
		Frame fr = Frame.readFrom(new ObjectInputStream(istr));
		Image tapestry = fr.render();
		
	}

}
