package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.h264.ATSC1Data;
import com.evtario.jmftoy.pi.h264.NALSlice;
import com.evtario.jmftoy.pi.h264.SEI;
import com.evtario.jmftoy.pi.h264.SEIDirecTVCaptions;
import com.evtario.jmftoy.pi.h264.SEIMessage;
import com.evtario.jmftoy.pi.h264.SequenceParameterSet;
import com.evtario.jmftoy.pi.video.GOPHeader;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.UserData;
import com.evtario.jmftoy.seeker.GOP;
import com.evtario.jmftoy.seeker.H264GOP;
import com.evtario.jmftoy.seeker.MPEG2GOP;
import com.evtario.jmftoy.seeker.MPEGFrameEngine;
import com.evtario.jmftoy.seeker.MPEGFrameFactory;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.awt.Dimension;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Iterator;

public class BasicVideoCharacteristics {
	/* no instances, no inheritance */
	private BasicVideoCharacteristics() {
		throw new UnsupportedOperationException("utility class");
	}
	
	/**
	 * look for closed captioning in a stream, starting at offset zero.
	 * <p>
	 * Stops at the first MPEG2 user data carrying closed captions
	 * or the first SEI message carrying captions, or after
	 * seeing two GOP headers / sequence parameter sets.
	 * </p>
	 * @param f the MPEGFrameFactory.Parser
	 * @return <code>true</code> if a packet from the video framing
	 * is found and it carries closed captioning for the hearing impaired
	 */
	public static boolean hasClosedCaptioning(MPEGFrameFactory.Parser f) {
		// Always scans from offset zero, whatever the parser has read before.
		Iterator<PacketInterpreter> vi = f.vpiFor(0);
		int gopCount = 0; // termination condition
		// Stops when the second GOP header or sequence parameter set arrives, so captions after
		// that point are not seen.
		while(vi.hasNext() && gopCount < 2) {
			PacketInterpreter pi = vi.next();
			if(pi instanceof GOPHeader || pi instanceof SequenceParameterSet) {
				++gopCount;
			} else if(pi instanceof UserData) {
				UserData ud = (UserData) pi;
				if( ud.hasClosedCaption())
					return true;
			} else if(pi instanceof SEI) {
				SEI sei = (SEI) pi;
				// One SEI can hold several messages, and any single caption message is enough.
				Enumeration kiddies = sei.children();
				while(kiddies.hasMoreElements()) {
					SEIMessage msg = (SEIMessage) kiddies.nextElement();
					if(msg instanceof SEIDirecTVCaptions 
							|| msg instanceof ATSC1Data) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * sample the frame pattern for each of {n} GOPs found
	 * in the VideoPacketInterpreter iterator.
	 * Examine PictureHeader packets for MPEG2 picture type information.
	 * One failure mode is to return an incomplete list if (for example)
	 * no slices are available.
	 * @param n the number of GOPs to inspect
	 * @throws GOP.EmptyGOPException only thrown if we can't see
	 * even one GOP. We can't even return a String of all X's!
	 */
	public static String[] sampleGOPStructures(int n, MPEGFrameFactory.Parser f, long streamLength) throws GOP.EmptyGOPException {
		// Splits the stream into n+2 equal segments and samples midway into the first n. For
		// length 1,000,000 and n=2, spacing is 250000 and the raw offsets are 125000 and 375000.
		final long spacing = streamLength / (n+2);
		String[] rval = new String[n];
		int i = 0;
		
		try {
			for(i = 0; i < n; ++i) {
				/* sample halfway into each segment */
				final long rawOffset = spacing / 2 + i * spacing ;
				/* round up to the next TransportPacket boundary */
				final long offset = 188*(1+(rawOffset-1)/188);
	
				rval[i] = gopShapeOf( f.vpiFor(offset) );
			}
		} catch(GOP.EmptyGOPException e) {
			// When the first sample finds no GOP, the exception goes to the caller. Otherwise the
			// result keeps only the shapes before the failing sample, and later samples are
			// dropped.
			if(i < 1) {
				throw e;
			}
			// haircut to correct dimensions
			String[] shortened = new String[i];
			System.arraycopy(rval, 0, shortened, 0, i);
			rval = shortened;				
		}

		return rval;
	}
	
	/**
	 * Appends one coding-type entry per MPEG-2 picture header or per H.264 slice between the first
	 * and second GOP header or SPS. A picture with several slices adds several entries, and
	 * pictures before the first header are skipped.
	 */
	private static String gopShapeOf(Iterator iterator) throws GOP.EmptyGOPException {
		int gopCount = 0;
		StringBuffer rval = new StringBuffer();
		
		while(iterator.hasNext()) {
			Object o = iterator.next();
			/* count PictureHeaders between GOPHeaders */
			if(o instanceof GOPHeader) {
				++gopCount;
			} else if(gopCount > 0 && o instanceof PictureHeader) {
				PictureHeader ph = (PictureHeader) o;
				rval.append(ph.decoder.getPictureCodingTypeChar());
				
			} else if(o instanceof SequenceParameterSet) {
				++gopCount;
				// XXX make sure this matches the first packet
			} else if(gopCount > 0 && o instanceof NALSlice) {
				NALSlice sl = (NALSlice) o;
				if(null != sl.sliceHeader) {
					rval.append(sl.sliceHeader.sliceTypeString());
				}				
			}
			// Checked after each item, so the closing header adds nothing.
			if(gopCount > 1) {
				return rval.toString();
			}
			
		}
		// Running out after just one header still returns the partial shape, and only a total lack
		// of headers throws.
		if(gopCount<1) {
			throw new GOP.EmptyGOPException("did not find a GOP in iterator");
		}
		return rval.toString();
	}
	
	/**
	 * True when any shape differs from the first. The array must not be empty.
	 */
	public static boolean variableGOP(String[] gopShapes) {
		String prototype = gopShapes[0];
		for(String s : gopShapes) {
			if(! prototype.equals(s)) {
				return true;
			}
		}
		return false;
	}

	public static void main(String[] argv) throws IOException, GOP.EmptyGOPException {
		PrintWriter pw = new PrintWriter(JTextAreaWritable.jigger("basic video characteristics"));
		
		for(String fname : argv) {
			pw.println(fname + " report:");
			checkOneFile(fname,pw);
		}
		
		pw.flush();
		
	}

	private static void checkOneFile(String fname, PrintWriter pw) throws IOException, GOP.EmptyGOPException {
		RandomAccessFile raf = new RandomAccessFile(fname,"r");
		FileByteSequence fbs = new FileByteSequence(raf, fname);
		TransportPacketBag bag = new TransportPacketBag(fbs);
		MPEGFrameFactory.Parser f = MPEGFrameEngine.magicallyChooseParser(bag);
		// Stream parameters come from the first GOP at offset zero, but the sampled shapes come
		// from positions further in.
		GOP g = f.parse(f.vpiFor(0));
		System.out.println("clip length : " + f.getParams().clipLength());
		if(g instanceof MPEG2GOP) {
			MPEG2GOP gop = (MPEG2GOP) g;
			MPEGVideoStream.State state = gop.getState();
			pw.println("raw size: " + state.getHorizontalSize() + "x" + state.getVerticalSize());
			pw.println("aspect ratio information: " + state.aspectRatioInformation);
			pw.println("bit rate according to sequence header : " + state.getBitRate());
		} else if(g instanceof H264GOP) {
			H264GOP gop = (H264GOP) g;
			Dimension sz = gop.frameSize();
			pw.println("raw size: " + sz.width + "x" + sz.height);
			if(null != gop.sps 
					&& null != gop.sps.vuiParameters
					&& null != gop.sps.vuiParameters.aspectRatioInfo) {
				String ar = SequenceParameterSet.interpretAspectRatioIdc(gop.sps.vuiParameters.aspectRatioInfo.aspectRatioIdc);
				pw.println("aspect ratio : " + ar + " samples");
			}
		} else {
			pw.println("I don't know how to report on a " + g.getClass().getName() + " object.");
		}
		String[] gops = sampleGOPStructures(10, f, bag.getStreamLength());
		pw.println("GOP structure: " + g.codingTypes() + " or " + gops[0]);
		if(variableGOP(gops)) {
			pw.println("variable GOPs");
		} else {
			pw.println("fixed GOPs");
		}
		
		if(hasClosedCaptioning(f)) {
			pw.println("has closed captioning");
		} else {
			pw.println("no closed captioning");
		}
		pw.println();
	}

}
