package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FrameCanvas;
import com.evtario.jmftoy.LazyPESList;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramMapAnalyzer;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.PASectionDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.video.PictureCodingExtensionDecoder;
import com.evtario.jmftoy.decoders.video.PictureHeaderDecoder;
import com.evtario.jmftoy.decoders.video.SequenceExtensionDecoder;
import com.evtario.jmftoy.decoders.video.SequenceHeaderDecoder;
import com.evtario.jmftoy.pi.MPEGPASection;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.video.Slice;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.swing.JFrame;

/**
 * Finder for various kinds of video-related things in PES packets.
 * <p>
 * To debug:
 * java -cp jmftoy.jar com/evtario/jmftoy/seeker/PictureHunter golfnettry.mpg 136 224 0
 * </p>
 */
public class PictureHunter {
    TransportPacketBag bag;
    int streamID;
    PESHunter pesHunter;
    DTSFinder dtsFinder;

    /**
     * @param bag MPEG transport packets to scan
     * @param PID PID that contains the video PES stream
     * @param streamID the selected stream: use {@link #findVideoStream}.
     */
    public PictureHunter(TransportPacketBag bag, int PID, int streamID) {
	this.bag = bag;
	this.streamID = streamID;
	this.pesHunter = new PESHunter(bag, PID);
    }

    /**
     * @param offset true offset to start looking for a frame
     * @return an IFrame
     */
    public IFrameList.Frame getIFrameAfter(long offset) {
	IFrameList.Frame rval = (IFrameList.Frame)Hunter.scanForward(new PESPayloadSource(offset, pesHunter, streamID),
		new FindIFrame(offset) {
		    public boolean badOffset(long trueOffset) { return trueOffset < mark; }
		});
	// Frames are recorded only once quickOffsetOfPictureWithDTS has created the finder; a frame
	// without a DTS is never recorded.
	if (null != dtsFinder && null != rval.DTS) {
	    dtsFinder.add(new DTSFinder.DTSOffset(rval.DTS, rval.trueOffsetAtPictureHeader()));
	}
	return rval;
    }

    /**
     * @param offset true offset to start looking for a picture header (of any picture type)
     * @return a Frame of any picture type
     */
    public IFrameList.Frame getFrameAfter(long offset) {
	IFrameList.Frame rval = (IFrameList.Frame)Hunter.scanForward(new PESPayloadSource(offset, pesHunter, streamID),
		new FindFrame(offset) {
		    public boolean badOffset(long trueOffset) { return trueOffset < mark; }
		    public boolean rightPictureCodingType(int pic) { return true; }
		});
	if (null != dtsFinder && null != rval.DTS) {
	    dtsFinder.add(new DTSFinder.DTSOffset(rval.DTS, rval.trueOffsetAtPictureHeader()));
	}
	return rval;
    }

    /**
     * @param offset true offset to start looking for an IFrame
     * @return the nearest IFrame before the offset
     */
    public IFrameList.Frame getIFrameBefore(long offset) {
	// Starts one byte before the offset so the search begins strictly earlier; badOffset also
	// rejects anything at or past the mark.
	IFrameList.Frame rval = (IFrameList.Frame)Hunter.scanBackward(new PESPayloadSource(offset - 1, pesHunter, streamID),
		new FindIFrame(offset) {
		    public boolean badOffset(long trueOffset) { return trueOffset >= mark; }
		});
	if (null != dtsFinder && null != rval.DTS) {
	    dtsFinder.add(new DTSFinder.DTSOffset(rval.DTS, rval.trueOffsetAtPictureHeader()));
	}
	return rval;
    }

    /**
     * @param offset true offset to start looking for any kind of frame
     * @return the nearest frame before the offset
     */
    public IFrameList.Frame getFrameBefore(long offset) {
	IFrameList.Frame rval = (IFrameList.Frame)Hunter.scanBackward(new PESPayloadSource(offset - 1, pesHunter, streamID),
		new FindIFrame(offset) {
		    public boolean badOffset(long trueOffset) { return trueOffset >= mark; }
		    public boolean rightPictureCodingType(int pct) { return true; }
		});
	if (null != dtsFinder && null != rval.DTS) {
	    dtsFinder.add(new DTSFinder.DTSOffset(rval.DTS, rval.trueOffsetAtPictureHeader()));
	}
	return rval;
    }

    public IFrameList.Frame getIFrameAtOrBefore(long offset) {
	// Adding one lets a frame whose start code sits exactly at the offset qualify, since
	// getIFrameBefore excludes the mark itself.
	return getIFrameBefore(offset + 1);
    }

    /**
     * Creates the DTS finder on first use; frames found afterwards are recorded in it.
     */
    public long quickOffsetOfPictureWithDTS(TimeStamp dts) {
	if (null == dtsFinder) {
	    dtsFinder = new DTSFinder(this, bag.getStreamLength());
	}
	return dtsFinder.quickOffsetOfPictureWithDTS(dts);
    }

    /**
     * @param packets the source of transport packets to search through.
     * @param patience the maximum number of packets that will be searched through
     * @return -1 if not found
     */
    public static <T extends MPEGTransportPacketDecoder> int findFirstPMTPID(Iterable<T> packets, int patience) {
	Iterator<T> iter = packets.iterator();
	// Every packet drawn counts against patience, including ones that fail to decode; those
	// failures are only printed.
	for (int j = 0; iter.hasNext() && j < patience; j++) {
	    try {
		MPEGTransportPacketDecoder pkt = iter.next();
		// Only PID 0 carries the program association table.
		if (0 != pkt.getPID()) continue;
		MPEGPASection child = ProgramAssociationAnalyzer.grabAssociation(pkt);
		if (null == child) continue;
		PASectionDecoder decoder = child.decoder;
		return decoder.firstPMTPID();
	    } catch (IOException e) {
		e.printStackTrace();
	    } catch (DecodeException e) {
		e.printStackTrace();
	    }
	}
	return -1;
    }

    /**
     * @param packets the source of transport packets to search through.
     * @param patience the maximum number of packets that will be searched through
     * @return -1 if not found
     */
    public static int findPCRPID(Iterable<?> packets, int patience) {
	MPEGProgramMapTable child = findPMT(packets, patience);
	if (null == child) return -1;
	return child.decoder.getPCRPID();
    }

    /**
     * @param packets the source of transport packets or their decoders to search through.
     * @param patience the maximum number of packets that will be searched through
     * @return null if not found
     */
    public static MPEGProgramMapTable findPMT(Iterable<?> packets, int patience) {
	Integer PMTPID = null;
	Iterator<?> iter = packets.iterator();
	// The association table must come before the map table in iteration order; map packets seen
	// earlier are skipped, and a later association packet replaces the PMT PID.
	for (int j = 0; iter.hasNext() && j < patience; j++) {
	    try {
		MPEGTransportPacketDecoder pkt;
		Object o = iter.next();
		if (o instanceof MPEGTransportPacket) {
		    pkt = ((MPEGTransportPacket)o).decoder;
		} else if (o instanceof MPEGTransportPacketDecoder) {
		    pkt = (MPEGTransportPacketDecoder)o;
		} else {
		    // Objects of other types are skipped but still count against patience.
		    continue;
		}
		if (0 == pkt.getPID()) {
		    MPEGPASection child = ProgramAssociationAnalyzer.grabAssociation(pkt);
		    if (null != child) {
			PMTPID = child.decoder.firstPMTPID();
		    }
		    continue;
		}
		if (null == PMTPID) continue;
		if (pkt.getPID() != PMTPID) continue;
		MPEGProgramMapTable child = ProgramMapAnalyzer.getProgramMap(pkt);
		if (null == child) continue;
		return child;
	    } catch (IOException e) {
		e.printStackTrace();
	    } catch (DecodeException e) {
		e.printStackTrace();
	    }
	}
	return null;
    }

    /**
     * @param packets the source of transport packets to search through.
     * @param patience the maximum number of packets that will be searched through
     * @return -1 if not found
     */
    public static int findVideoPID(Iterable<?> packets, int patience) {
	MPEGProgramMapTable child = findPMT(packets, patience);
	if (null == child) return -1;
	try {
	    return findVideoPID(child);
	} catch (NoSuchElementException e) {
	    return -1;
	}
    }

    /**
     * @param pmt the program map table to search
     * @return the elementary PID of the first video stream
     * @throws NoSuchElementException if there is no video stream
     */
    public static int findVideoPID(MPEGProgramMapTable pmt) {
	for (PacketInterpreter si : pmt.streamInfo) {
	    ProgramElement elt = (ProgramElement)si;
	    if (elt.decoder.isVideo()) {
		return elt.decoder.getElementaryPID();
	    }
	}
	throw new NoSuchElementException("Unable to find video PID");
    }

    /**
     * @param packets the source of transport packets to search through.
     * @param patience the maximum number of packets that will be searched through
     * @return -1 if not found
     */
    public static int findH264PID(Iterable<?> packets, int patience) {
	MPEGProgramMapTable child = findPMT(packets, patience);
	if (null != child) {
	  for (PacketInterpreter si : child.streamInfo) {
	      ProgramElement elt = (ProgramElement)si;
	      if (elt.decoder.isH264()) {
		  return elt.decoder.getElementaryPID();
	      }
	  }
	}
	return -1;
    }

    /**
     * Finds the first PES stream ID carried on the given PID.
     * @param bag the bag of packets to search
     * @param videoPID the PID carrying the video PES packets
     * @return the stream ID, or 224 if none could be read
     */
    public static int findVideoStream(TransportPacketBag bag, int videoPID) {
	try {
	    return new LazyPESList(null, bag, videoPID).firstStreamID();
	} catch (EOFException e) {
	    e.printStackTrace();
	    System.err.println("Assuming 224");
	    // 224 is 0xE0, the first MPEG video stream ID.
	    return 224;
	}
    }

    /**
     * Grows a window of PES payloads in both directions, keeping only packets whose stream ID
     * matches; early and late hold the true offsets just outside the bytes already handed out.
     */
    public static class PESPayloadSource implements Hunter.BufferSource {
        long early;
        long late;
        int streamID;
        PESHunter hunter;

        public PESPayloadSource(long offset, PESHunter hunter, int streamID) {
            this.early = this.late = offset;
            this.hunter = hunter;
            this.streamID = streamID;
        }

        public ByteSequence moreBefore() {
            try {
                for (;;) {
                    ElementaryPacketDecoder pkt = hunter.getPESPacketAtOrBefore(early);
                    // Steps to one byte before this packet so the next call fetches the packet
                    // preceding it.
                    early = pkt.buffer.getTrueOffset(0) - 1;
                    late = Math.max(late, PESHunter.offsetAfterLast(pkt.buffer));
                    int streamID = pkt.getStreamID();
                    if (streamID != this.streamID) continue;
                    return pkt.getPayloadBuffer();
                }
            } catch (Exception e) {
                // Any failure, including running off either end of the stream, surfaces as
                // NoSuchElementException.
                throw new NoSuchElementException(e.getLocalizedMessage());
            }
        }

        public ByteSequence moreAfter() {
            try {
                for (;;) {
                    ElementaryPacketDecoder pkt = hunter.getPESPacketAfter(late);
                    late = PESHunter.offsetAfterLast(pkt.buffer);
                    if (pkt.getStreamID() != streamID) continue;
                    return pkt.getPayloadBuffer();
                }
            } catch (Exception e) {
                throw new NoSuchElementException(e.getLocalizedMessage());
            }
        }
    }

    private static abstract class FindIFrame extends FindFrame {
	public FindIFrame(long mark) { super(mark); }
	public boolean rightPictureCodingType(int pct) { return (pct == 1); }
    }

    /**
     * Offsets are true stream offsets, with -1 meaning the header has not been seen; slices holds
     * the true offsets of slice start codes for the current picture.
     */
    private static abstract class FindFrame implements Hunter.Scanner {
	long mark;
	long seqHdrOffset = -1;
	long seqExtOffset = -1;
	long picHdrOffset = -1;
	long picCodOffset = -1;
	ArrayList slices = new ArrayList();
	/**
	 * True offset of the buffer start reached by a backward search that found no sequence header,
	 * so the next attempt resumes there.
	 */
	long runningBackwards = -1;

	public FindFrame(long mark) { this.mark = mark; }

	public Object evaluate(ByteSequence seq, long offset) throws Exception {
	    long trueOffset = seq.getTrueOffset(offset);
	    if (badOffset(trueOffset)) return null;
	    long scan = offset;
	    // A start code plus its type byte needs four bytes.
	    if (!seq.hasByteAt(scan+3)) return NEED_MORE_AFTER;
	    if (!startCodeAt(seq, scan)) return null;
	    int startCode = seq.getUnsignedByte(scan+3);
	    switch (startCode) {
		// Picture start code.
		case 0: {
		    PictureHeaderDecoder dec;
		    try {
			dec = new PictureHeaderDecoder(new Subsequence(seq, scan));
		    } catch (DecodeException e) {
			return NEED_MORE_AFTER;
		    }
		    int pct = dec.getPictureCodingType();
		    if (rightPictureCodingType(pct)) {
			// we might have a picture of the wanted type
			long x = seq.getTrueOffset(scan);
			// A new picture header drops slices gathered for an earlier one; reaching the same
			// header again after more data keeps them.
			if (x != picHdrOffset) {
			    slices = new ArrayList(30);
			}
			picHdrOffset = x;
			// A sequence header after this picture belongs to a later sequence.
			if (seqHdrOffset > x) {
			    seqHdrOffset = -1;
			    seqExtOffset = -1;
			}
			// A frame can only be decoded with its sequence header, so ask for earlier data until
			// one is found.
			if (seqHdrOffset < 0 && !foundSequenceHeaderEarlier(seq, scan)) return NEED_MORE_BEFORE;
			return scanSlices(seq, scan + 4);
		    }
		    return null;
		}
		case 179: {
		    // sequence header
		    seqHdrOffset = seq.getTrueOffset(scan);
		    // A new sequence invalidates any picture and extensions found before it.
		    picCodOffset = -1;
		    picHdrOffset = -1;
		    seqExtOffset = -1;
		    return null;
		}
		case 181: {
		    // extension start code
		    if (!seq.hasByteAt(scan+5)) return NEED_MORE_AFTER;
		    // The 4 bits after the start code are the extension identifier: for scan 10 that is
		    // bit 112, the high nibble of byte 14. Identifier 1 is the sequence extension.
		    int eid = new CommonDecoder(seq).integer(scan*8 + 32, 4);
		    switch (eid) {
			case 1: {
			    seqExtOffset = seq.getTrueOffset(scan);
			    break;
			}
		    }
		}
		return null;
	    }
	    return null;
	}

	public abstract boolean rightPictureCodingType(int pic);

	private boolean foundSequenceHeaderEarlier(ByteSequence seq, long scan) throws IOException {
	    // Skips the part already searched on an earlier call and continues just before it.
	    if (runningBackwards >= 0) scan = findFakeOffsetForTrue(seq, runningBackwards) - 1;
	    for (;;scan--) {
		if (scan < 0) {
		    // Ran off the front of the buffer; the caller returns NEED_MORE_BEFORE.
		    runningBackwards = seq.getTrueOffset(0);
		    return false;
		}
		if (startCodeAt(seq, scan)) {
		    int startCode = seq.getUnsignedByte(scan + 3);
		    switch (startCode) {
			case 179: {
			    seqHdrOffset = seq.getTrueOffset(scan);
			    return true;
			}
			case 181: {
			    int eid = new CommonDecoder(seq).integer(scan*8 + 32, 4);
			    switch (eid) {
				case 1: {
				    seqExtOffset = seq.getTrueOffset(scan);
				    break;
				}
			    }
			}
		    }
		}
	    }
	}

	private Object scanSlices(ByteSequence seq, long scan) throws IOException, DecodeException {
	    if (slices.size() > 0) {
		// Resuming after more data arrived: start four bytes past the last recorded slice's start
		// code rather than rescanning.
		scan = findFakeOffsetForTrue(seq, ((Long)slices.get(slices.size()-1)).longValue()) + 4;
	    } else {
		picCodOffset = -1;
	    }
	    while (seq.hasByteAt(scan+3)) {
		if (startCodeAt(seq, scan)) {
		    int startCode = seq.getUnsignedByte(scan+3);
		    if (isSliceStartCode(startCode)) {
			long trueOffset = seq.getTrueOffset(scan);
			slices.add(new Long(trueOffset));
		    } else {
			switch (startCode) {
			    case 181: {
				if (!seq.hasByteAt(scan+5)) return NEED_MORE_AFTER;
				int eid = new CommonDecoder(seq).integer(scan*8 + 32, 4);
				// Identifier 8 is the picture coding extension.
				if (eid == 8) {
				    picCodOffset = seq.getTrueOffset(scan);
				}
				break;
			    }
			    // User data is skipped without ending the picture.
			    case 178: {
				// ignore it
				break;
			    }
			    default: {
				// Any other start code ends the picture, so all of its slices are known.
				return climax(seq);
			    }
			}
		    }
		    scan += 4;
		}
		else scan += 1;
	    }
	    return NEED_MORE_AFTER;
	}

	public abstract boolean badOffset(long trueOffset);

	private IFrameList.Frame climax(ByteSequence seq) throws DecodeException, IOException {
	    // Headers are parsed in stream order, sequence before picture, because each one updates
	    // the shared state used to decode the slices.
	    MPEGVideoStream.State state = new MPEGVideoStream.State();
	    state.parse(new SequenceHeaderDecoder(subsequenceWithTrueOffset(seq, seqHdrOffset)));
	    if (seqExtOffset >= 0) {
		state.parse(new SequenceExtensionDecoder(subsequenceWithTrueOffset(seq, seqExtOffset)));
	    }
	    PictureHeaderDecoder phDecoder;
	    state.parse(phDecoder = new PictureHeaderDecoder(subsequenceWithTrueOffset(seq, picHdrOffset)));
	    state.checkDTS(phDecoder.buffer, 0);
	    if (picCodOffset >= 0) {
		state.parse(new PictureCodingExtensionDecoder(subsequenceWithTrueOffset(seq, picCodOffset)));
	    }
	    TimeStamp DTS = (TimeStamp)phDecoder.buffer.getProperty(0, "DTSPTS");
	    TimeStamp PTS = (TimeStamp)phDecoder.buffer.getProperty(0, "PTS");
	    // DTS and PTS may be null; callers check DTS before recording it.
	    IFrameList.Frame rval = new IFrameList.Frame(DTS, PTS);
	    for (Iterator iter = slices.iterator(); iter.hasNext();) {
		Long trueOffset = (Long)iter.next();
		ByteSequence buf = subsequenceWithTrueOffset(seq, trueOffset.longValue());
		// Every recorded slice offset pointed at a start code when it was recorded.
		if (!startCodeAt(buf, 0)) throw new IllegalStateException("how very wrong");
		Slice slice = new Slice(state, null, buf, null);
		rval.addSlice(picHdrOffset, slice, state);
	    }
	    return rval;
	}

	private ByteSequence subsequenceWithTrueOffset(ByteSequence seq, long picHdrOffset) {
	    return new ShiftedSequence(seq, findFakeOffsetForTrue(seq, picHdrOffset));
	}

	/**
	 * Maps a true offset back to an index in seq by binary search. This needs true offsets that
	 * rise with the index and an exact match; otherwise it throws.
	 */
	private long findFakeOffsetForTrue(ByteSequence seq, long tgt) {
	    long bottom = 0;
	    long top = seq.getLength() - 1;
	    // The ends are checked first because the loop only probes strictly between bottom and top,
	    // e.g. 1 to 8 for a length of 10.
	    if (seq.getTrueOffset(bottom) == tgt) return bottom;
	    if (seq.getTrueOffset(top) == tgt) return top;
	    while (bottom+1 < top) {
		long middle = (bottom + top)/2;
		long trueAt = seq.getTrueOffset(middle);
		if (trueAt == tgt) return middle;
		else if (trueAt > tgt) {
		    top = middle;
		}
		else /* trueAt < tgt */ {
		    bottom = middle;
		}
	    }
	    throw new IllegalStateException("unable to locate true offset " + tgt + " in sequence");
	}

	private static boolean isSliceStartCode(int startCode) {
	    // Slice start codes run from 0x01 to 0xAF.
	    return startCode >= 1 && startCode <= 175;
	}

	private static boolean startCodeAt(ByteSequence seq, long scan) throws IOException {
	    return seq.getByte(scan) == 0 && seq.getByte(scan+1) == 0 && seq.getByte(scan+2) == 1;
	}
    }

    public static void main(String[] argv) throws IOException {
	// Arguments: file name, video PID, stream ID, true offset to search from.
	String fname = argv[0];
	int PID = Integer.parseInt(argv[1]);
	int streamID = Integer.parseInt(argv[2]);
	long offset = Long.parseLong(argv[3]);
	TransportPacketBag bag = new TransportPacketBag(new FileByteSequence(new RandomAccessFile(fname, "r"), fname));
	IFrameList.Frame pic = new PictureHunter(bag, PID, streamID).getIFrameAfter(offset);
	JFrame f = new JFrame("picture");
	FrameCanvas canvas = new FrameCanvas();
	f.getContentPane().add(canvas);
	f.pack();
	f.setVisible(true);
	canvas.setImage(pic.render());
    }
}
