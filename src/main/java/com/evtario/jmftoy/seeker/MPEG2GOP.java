package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.video.GOPHeaderDecoder;
import com.evtario.jmftoy.decoders.video.PictureCodingExtensionDecoder;
import com.evtario.jmftoy.decoders.video.PictureHeaderDecoder;
import com.evtario.jmftoy.decoders.video.SequenceExtensionDecoder;
import com.evtario.jmftoy.decoders.video.SequenceHeaderDecoder;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.video.GOPHeader;
import com.evtario.jmftoy.pi.video.PictureCodingExtension;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.SequenceExtension;
import com.evtario.jmftoy.pi.video.SequenceHeader;
import com.evtario.jmftoy.pi.video.Slice;
import com.evtario.jmftoy.pi.video.VideoPacket;

import java.awt.Dimension;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

/** An MPEG-2 GOP, includes Sequence and GOP headers and one or more frames.
 */
public class MPEG2GOP extends GOP {
    /** current sequence header */
    public SequenceHeaderDecoder seqHdr;
    
    /** current sequence extension, may be null */
    SequenceExtensionDecoder seqExt;
    
    /** first and most recent GOP headers */
    GOPHeaderDecoder gop1, gop2;
    
    /** list of frames in decode order */
    private List<Frame> frames = new ArrayList<Frame>(16);

    /** picture header that begins the next GOP */
    PictureHeader killPkt = null;
    
    private MPEG2GOP() {
	super();
    }

    /** constructor for debugging only */
    protected MPEG2GOP(String forDebuggingOnly) {
	if (!"for debugging only".equals(forDebuggingOnly))
	    throw new IllegalArgumentException("This constructor is for debugging only");
    }
 
    /** Debug output hook; does nothing. */
    private static void debug(String msg) {
    }

    protected Frame getShuffledFrame(int idx) {
	return frames.get(idx);
    }

    public Iterator<Frame> framesInTemporalOrder() {
	return new FrameTemporalIterator(frames.iterator());
    }
    
    protected Frame lastIFrame() {
	ListIterator<Frame> iter = frames.listIterator(frames.size());
	while(iter.hasPrevious()) {
	    Frame fr = iter.previous();
	    if (fr.isIFrame()) return fr;
	}
	throw new IllegalStateException("Every GOP needs an I frame, actually two I frames.");
    }

    protected Frame lastIorPFrame() {
	ListIterator<Frame> iter = frames.listIterator(frames.size());
	while(iter.hasPrevious()) {
	    Frame fr = iter.previous();
	    if (!fr.isBFrame()) return fr;
	}
	throw new IllegalStateException("Every GOP needs an I frame, actually two I frames.");
    }


    /**
     * get parse state of the sequence header and extension.
     */
    public MPEGVideoStream.State getState() {
	MPEGVideoStream.State state = new MPEGVideoStream.State();
	state.parse(seqHdr);
	// The extension is optional. Without it, the state comes from the sequence header alone.
	if (null != seqExt) state.parse(seqExt);
	return state;
    }

    
    /** state that goes with the parse_() method. 
     */
    private static class ParseState {
	Frame fr;		  // := null;
	int iFrameCount; 	// := 0
	int pFrameCount;	// := 0
	
	ParseState() {
	    fr = null;
	    iFrameCount = 0;
	    pFrameCount = 0;
	}
    }
    
    /**
     * parse until the next GOP begins or the packets run out.
     * If targetPTS is given and the first picture is already past it,
     * TooLateException is thrown.
     */
    private void parse_(VideoPacketIterator iter, Long targetPTS, ParseState ps)
	throws TooLateException {
	new Util.Timer();
	try {
	    for(;iter.hasNext();) {
		PacketInterpreter pi = iter.next();
		debug(pi.getClass().getName() + " " + pi.getLength());
		if (!(pi instanceof VideoPacket)) continue;

		VideoPacket pkt = (VideoPacket)pi;
		parseOnePacket(ps, pkt, targetPTS, iter.state);

		if (null != killPkt) {
		    // the next GOP has begun
		    if (frames.isEmpty()) System.out.println("uhoh");
		    // Returning right after the picture header leaves its extension and slices unread in
		    // the iterator, so the next GOP, which re-parses killPkt, still collects them.
		    return;
		}
	    }
	} finally {
	    if (!isEmpty() && lastIFrame().PTS == null) {
		System.out.println("trouble!");
	    }
	}
    }
    
    /**
     * Parse a new GOP from the given VideoPacketIterator
     */
    public MPEG2GOP nextFrom(Iterator iter) throws EmptyGOPException {
	// gop2 is the latest GOP header seen, so it becomes the new GOP's first, and its closed flag
	// governs B frame skipping there.
	MPEG2GOP rval = new MPEG2GOP();
	rval.finishParse(
	    seqHdr, seqExt, gop2, killPkt,
	    (VideoPacketIterator)iter, lastIFrame());
	if (rval.frames.size() <= 1) throw new EmptyGOPException();
	return rval;
    }
    

    /** Continue parsing from the end of a previous GOP. */
    private void finishParse(
      SequenceHeaderDecoder seqHdr,
      SequenceExtensionDecoder seqExt,
      GOPHeaderDecoder gop,
      PictureHeader secondPkt,
      VideoPacketIterator iter,
      Frame iFrame)
    {
	this.seqHdr = seqHdr;
	this.seqExt = seqExt;
	this.gop1 = gop;

	ParseState ps = new ParseState();

	// start with the last I frame of the previous GOP
	frames.add(iFrame);
	ps.iFrameCount = 1;

	// interpret the picture header that ended the previous GOP
	try {
	  // iter.state still describes killPkt, since parsing stopped right after it. With killPkt
	  // null nothing is added, and the GOP holds only the carried frame.
	  parseOnePacket(ps, secondPkt, null, iter.state);
	  parse_(iter, null, ps);
	} catch (TooLateException e) {
	    throw new UndeclaredThrowableException(e,
	      "WTF?  This is not supposed to happen");
	}
    }

    
    /** parse one packet as part of parse_.
     *  @param ps	common parse state and hacks for this frame list.
     *  @param pkt	the current vid packet we're working on.
     *  @param targetPTS initial target PTS.
     *  @param state	parse bucket for this pkt.
     */
    private void parseOnePacket(
      ParseState ps, VideoPacket pkt, Long targetPTS, MPEGVideoStream.State state)
	throws TooLateException
    {
	if (pkt instanceof SequenceHeader) {
	    seqHdr = ((SequenceHeader)pkt).decoder;
	    seqExt = null;
	    // Clearing ps.fr keeps extensions and slices after a header from attaching to the previous
	    // picture.
	    ps.fr = null;
	} else if (pkt instanceof SequenceExtension) {
	    seqExt = ((SequenceExtension)pkt).decoder;
	    ps.fr = null;
	} else if (pkt instanceof GOPHeader) {
	    gop2 = ((GOPHeader)pkt).decoder;
	    // gop1 keeps the first header seen and gop2 the latest.
	    if (gop1 == null) gop1 = gop2;
	    ps.fr = null;
	} else if (pkt instanceof PictureHeader) {
	    ps.fr = null;
	    // Checked only before the first frame is stored. If the first picture already shows after
	    // targetPTS, the caller must start from an earlier position.
	    if (targetPTS != null && frames.isEmpty()
	      && state.PTS != null && state.PTS.gt(targetPTS))
	        { throw new TooLateException(
		    state.PTS + " > " + targetPTS); }

		// Pictures before any sequence header are dropped. ps.fr is already null, so their
		// extension and slices are dropped too.
		if (null == seqHdr) return;

		PictureHeader phPkt = (PictureHeader)pkt;
		PictureHeaderDecoder ph = phPkt.decoder;
		final int pic = ph.getPictureCodingType();
		debug(ps.iFrameCount + "," + ps.pFrameCount + " : " + pic);
		// An I frame after the second I frame, or a P frame after
		// the second I frame, begins the next GOP.
		// In an open GOP, B frames are skipped until a second
		// I frame or a P frame has been seen.

		if (pic == 1) {
		    if (ps.iFrameCount > 1) {
			killPkt = phPkt;
			return;
		    }
		    ++ps.iFrameCount;
		    ps.pFrameCount = 0;
		} else if (pic == 2) {
		    if (ps.iFrameCount > 1) {
			killPkt = phPkt;
			return;
		    }
		    ++ps.pFrameCount;
		} else if (pic == 3) {
		    boolean openGOP = (gop1 == null || !gop1.getClosedGOP());
		    if (openGOP && ps.iFrameCount < 2 && ps.pFrameCount < 1) {
			return;
		    }
		}
		ps.fr = new Frame(ph, state);
		if (null == state.PTS)
		    System.out.println("frames[?].pts == null at " +
			(null == gop1 ? "?" : GOPHeader.interpretTimeCode(gop1.getTimeCode())) +
			"+" + frames.size());
		frames.add(ps.fr);
	    } else if (pkt instanceof PictureCodingExtension) {
		if (null != ps.fr) ps.fr.add(((PictureCodingExtension)pkt).decoder);
	    } else if (pkt instanceof Slice) {
		if (null != ps.fr) {
		    try {
			ps.fr.add((Slice)pkt);
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		}
	    }
    }

    public ByteSequence asByteSequence() {
	FrankensteinByteSequence rval = new FrankensteinByteSequence();
	rval.add(seqHdr.buffer);
	if (null != seqExt) rval.add(seqExt.buffer);

	// Frames are written in decode order after the sequence header and its optional extension. No
	// GOP header is written.
	for(Iterator iter=frames.iterator(); iter.hasNext();) {
	    Frame frame = (Frame)iter.next();
	    frame.append(rval);
	}
        // sequence end code
	rval.add(new ByteArraySequence(new byte[] { 0x00, 0x00, 0x01, (byte)0xb7 }));
	return rval;
    }
    
    /**
     * @return MonoImageSources for each frame in this GOP.
     */
    public Buffer[] render() throws IOException {
        ByteSequence gop = asByteSequence();
        byte[] buffer = new byte[(int)gop.getLength()];
        AbstractByteSequence.fullRead(gop, buffer);

        maybeLoadLibrary();
        try {
            return renderMPEG2(buffer);
        } catch (UnsatisfiedLinkError e) {
            // Without the native decoder, one placeholder per frame is returned, so callers still
            // get frameCount() buffers.
            return linkErrorBillboard(frameCount());
        }
    }
    
    /**
     * @see com.evtario.jmftoy.seeker.GOP#frameSize()
     */
    public Dimension frameSize() {
        MPEGVideoStream.State state = new MPEGVideoStream.State();
        state.parse(seqHdr);
        state.parse(seqExt);
        final int w = state.getHorizontalSize();
        final int h = state.getVerticalSize();
        return new Dimension(w, h);
    }
    
    public Dimension aspectAdjustedSize() {
        MPEGVideoStream.State state = new MPEGVideoStream.State();
        state.parse(seqHdr);
        state.parse(seqExt);
        final int w = state.getHorizontalSize();
        final int h = state.getVerticalSize();
        return aspectAdjustedSize(w, h, seqHdr.getAspectRatioInformation());
    }
    
    public double framesPerSecond() {
	try { return seqHdr.getFrameRate(); }
	catch (DecodeException e) { return 30.0; }
    }
    
    public TimeStamp firstPTS() throws EmptyGOPException {
	if (frames.isEmpty()) throw new EmptyGOPException();
	// This is decode order, so the first decoded frame's PTS may be later than frames shown before
	// it.
	return getShuffledFrame(0).PTS;
    }

    /** get the first PTS that is valid for displaying, 
      * this might be different than firstPTS(). 
      */
    public TimeStamp firstRenderablePTS() throws EmptyGOPException {
        if (null != gop1 && gop1.getClosedGOP()) {
            /* OK for closed GOPs */
            return firstPTS();
        }
        return firstIPTS();
    }
    
    /** get first I frame PTS in display order. */
    public TimeStamp firstIPTS() throws EmptyGOPException {
	Iterator<Frame> iter = framesInTemporalOrder();
	while (iter.hasNext()) {
	    Frame frame = iter.next();
	    if (frame.isIFrame()) return frame.PTS;
	}
	throw new EmptyGOPException();
    }
    
    public TimeStamp lastPTS() {
	// The index is in display order, so this is the last displayed frame's time, estimated if
	// missing.
	return getPTS(frames.size() - 1);
    }
    
    public int findOrderedFrame(TimeStamp targetPTS) {
	/* -1 if the target is at or before the first frame, or past the last. */
	if (getPTS(0).ge(targetPTS)) return -1;
	
	// Each getPTS call walks display order from the start, so this search is quadratic in the
	// frame count.
	for(int i = 1; i < frames.size(); ++i) {
	    if (getPTS(i).ge(targetPTS)) return i;
	}
	return -1;
    }

    public boolean beforePTS(TimeStamp targetPTS) {
	return lastPTS().lt(targetPTS);
    }

    public static MPEG2GOP parse(VideoPacketIterator iter)
    	throws EmptyGOPException
    {
	MPEG2GOP rval = new MPEG2GOP();
	try {
	    rval.parse_(iter, null, new ParseState());
	} catch (TooLateException e) {
	    throw new UndeclaredThrowableException(e,
		"WTF?  This is not supposed to happen");
	}
	if (rval.isEmpty()) throw new EmptyGOPException();
	return rval;
    }

    public static MPEG2GOP parse(VideoPacketIterator iter, long targetPTS)
	throws TooLateException, EmptyGOPException
    {
	MPEG2GOP rval = new MPEG2GOP();
	rval.parse_(iter, Long.valueOf(targetPTS), new ParseState());
	if (rval.isEmpty()) throw new EmptyGOPException();
	return rval;
    }
    
    public static void main(String[] argv)
	throws IOException, TooLateException, EmptyGOPException
    {
	/* Quick test: parse from the given file, pid, stream and offset,
	 * then show two GOPs or the first PTS at the target.
	 */
	String fname = argv[0];
	int pid = Integer.parseInt(argv[1]);
	int streamID = Integer.parseInt(argv[2]);
	long offset = Long.parseLong(argv[3]);

	VideoPacketIterator z = VideoPacketIterator.for_(fname, pid, streamID, offset);
	if (argv.length <= 4) {
	    show2GOPs(z);
	} else {
	    long targetPTS = Long.parseLong(argv[4]);
	    MPEG2GOP x = parse(z, targetPTS);
	    System.out.println(Messages.getString("first PTS:") +
		x.getShuffledFrame(0).PTS);
	}
    }
    
    private static void show2GOPs(VideoPacketIterator z)
      throws IOException, EmptyGOPException
    {
	long start = System.currentTimeMillis();
	MPEG2GOP x = parse(z);
	long elapsed = System.currentTimeMillis() - start;
	System.err.println(elapsed + "ms elapsed to parse GOP");
	ByteSequence b2 = x.asByteSequence();
	int length = (int)b2.getLength();
	byte[] stuff = new byte[length];
	AbstractByteSequence.fullRead(b2, stuff);
	FileOutputStream ostr = new FileOutputStream("/tmp/frames");
	ostr.write(stuff);
	
	start = System.currentTimeMillis();
	final Buffer[] mis = x.render();
	elapsed = System.currentTimeMillis() - start;
	System.err.println(elapsed + "ms elapsed to render GOP");
	
	if (mis.length > 0) {
	    JFrame f = new JFrame(Messages.getString("GOP.22"));
	    JTabbedPane tp = new JTabbedPane();
	    fillTabbedPane(tp, x, mis);
	    x = (MPEG2GOP)x.nextFrom(z);
	    Buffer[] mis2 = x.render();
	    fillTabbedPane(tp, x, mis2);
	    f.getContentPane().add(tp);
	    f.pack();
	    f.setVisible(true);
	} else {
	    System.out.println(Messages.getString("GOP.23"));
	}
	
    }

    private static void fillTabbedPane(JTabbedPane tp, MPEG2GOP x, Buffer[] mis) {
	for(int i = 0; i<mis.length; ++i) {
	    // Tab i is labeled with the offset of display-order frame i.
	    long off = x.getOrderedFrame(i).trueOffsetAtPictureHeader();
	    JLabel l = new JLabel(new ImageIcon(tp.createImage(mis[i].getMIS())));
	    tp.addTab("#" + i + " @" + off, l);
	}
    }

    
    /* Estimate PTS of a frame for a GOP with missing time stamps.
     *
     * GOPs are not required to have completely known time bases,
     * so this method returns null when it can't find a PTS by any means.
     */
    public TimeStamp getPTS(int idx) {
	TimeStamp rval = getOrderedFrame(idx).PTS;
	if (null != rval) return rval;
	
	final double framePeriod;
	try { framePeriod = SequenceHeaderDecoder.framePeriod(seqHdr.getFrameRateCode()); } catch(DecodeException e) {
	    /* missing frame rate? */
	    e.printStackTrace();
	    return null;
	}

	// Count fields seen in presentation order since the last
	// real timestamp.
	Iterator<Frame> iter = framesInTemporalOrder();
	TimeStamp lastPTS = null;
	int fields = 0;
	// Stops before idx, so the count covers the frames from the last stamped one up to, but not
	// including, frame idx.
	for(int j=0; iter.hasNext() && j < idx; ++j) {
	    Frame f = iter.next();
	    if (f.PTS != null) {
		lastPTS = f.PTS;
		fields = 0;
	    }
	    // A frame lasts two fields, or three with repeat_first_field, so one field is half a frame
	    // period. Example: PTS 9000, then two plain frames and one repeating frame, period 3003:
	    // 9000 + 7*3003/2 = 19510.5, truncated to 19510.
	    fields += f.getRepeatFirstField() ? 3 : 2;
	}
	
	if (null != lastPTS) {
	    // Add the fields since the last real timestamp.
	    return new TimeStamp((long)(lastPTS.asLong() + (fields*framePeriod) / 2.0));
	}
	
	/* if there are no leading frames with PTS we can still
	 * get the time stamp from a trailing frame, if it has one.
	 */
	Frame f = iter.next();
	fields = f.getRepeatFirstField() ? 3 : 2;
	while (iter.hasNext()) {
	    f = iter.next();
	    if (null != f.PTS) {
		return new TimeStamp((long)(f.PTS.asLong() - (fields*framePeriod) / 2.0));
	    }
	    fields += f.getRepeatFirstField() ? 3 : 2;
	}
	return null;
    }
    
    public Frame getOrderedFrame(int idx) {
	Iterator<Frame> iter = framesInTemporalOrder();
	for(int i=0; i<idx; ++i) iter.next();
	return iter.next();
    }

    public int frameCount() {
	return frames.size();
    }
    
    public boolean isEmpty() {
	return frames.isEmpty();
    }

    public boolean hasFrame(int l) {
	return l >= 0 && l < frames.size();
    }

    public String codingTypes() {
	StringBuffer rval = new StringBuffer();
	Iterator<Frame> iter = frames.iterator();
	while(iter.hasNext()) {
	    Frame frame = (Frame)iter.next();
	    switch (frame.picHdr.getPictureCodingType()) {
		case 2:
		    rval.append('P');
		    break;
		case 3:
		    rval.append('B');
		    break;
		case 1:
		    rval.append('I');
		    break;
		default:
		    rval.append('x');
		    break;
	    }
	}
	return rval.toString();
    }

    public String timeList() {
	StringBuffer rval = new StringBuffer();
	Iterator<Frame> iter = frames.iterator();
	while(iter.hasNext()) {
	    Frame frame = (Frame)iter.next();
	    switch (frame.picHdr.getPictureCodingType()) {
		case 2:
		    rval.append('P');
		    break;
		case 3:
		    rval.append('B');
		    break;
		case 1:
		    rval.append('I');
		    break;
		default:
		    rval.append('x');
		    break;
	    }
	    rval.append(frame.PTS);
	    rval.append(' ');
	}
	return rval.toString();
    }

    public GOPHeaderDecoder getFirstGOPHeader() {
	return gop1;
    }
    
    /**
     * One picture: its header, coding extension and slices.
     */
    public static class Frame extends IFrameList.Frame {
	PictureHeaderDecoder picHdr;
	PictureCodingExtensionDecoder picExt;

	public Frame(PictureHeaderDecoder picHdr, MPEGVideoStream.State state) {
	    // DTS and PTS are taken from the state now, at the picture header, before the iterator
	    // moves on.
	    super(state.DTS, state.PTS);

	    this.picHdr = picHdr;
	    this.pictureHeaderOffset = picHdr.buffer.getTrueOffset(0L);
	    this.state = state.getStableClone();
	}
	
	protected Frame(String forDebuggingOnly, TimeStamp DTS, TimeStamp PTS) {
	    super(DTS, PTS);
	    /* this is for debugging */
	    if (!"for debugging only".equals(forDebuggingOnly))
		throw new IllegalArgumentException("This constructor is for debugging purposes only");
	}

	public void add(PictureCodingExtensionDecoder picExt) {
	    this.picExt = picExt;
	}

	public void add(Slice slice) throws IOException {
	    super.addSlice(picHdr.buffer.getTrueOffset(0L), slice, null);
	}
	
	public void append(FrankensteinByteSequence buffer) {
	    buffer.add(picHdr.buffer);
	    if (null != picExt) buffer.add(picExt.buffer);
	    for(Iterator iter = slices.iterator(); iter.hasNext();) {
		Slice slice = (Slice)iter.next();
		buffer.add(slice.decoder.buffer);
	    }
	}
	
	public boolean isIFrame() {
	    return picHdr.getPictureCodingType() == 1;
	}
	
	public Dimension getSize() {
	    return new Dimension(state.getHorizontalSize(), state.getVerticalSize()); 
	}
	
	public boolean isBFrame() {
	    return picHdr.getPictureCodingType() == 3;
	}

	public int temporalReference() {
	    return picHdr.getTemporalReference();
	}
	
	public boolean getRepeatFirstField() {
	    // Without a picture coding extension, a frame counts as two fields.
	    return null != picExt && picExt.getRepeatFirstField();
	}
    }
    
    public static class FrameTemporalIterator implements Iterator
    {
	Iterator<Frame> base;
	Frame cache;
	int lastBTemporalReference;
	
	public FrameTemporalIterator(Iterator<Frame> base) {
	    this.base = base;
	    // Reads the first frame at once, so building this on an empty list throws
	    // NoSuchElementException. Every method that walks display order needs at least one frame.
	    cache = base.next();
	}
	
	@Override public boolean hasNext() { return null != cache; }
	    
	/**
	 * Reorders decode order into display order with one frame of lookahead. A frame that shows
	 * earlier than the cached one is returned at once and the cache is kept; otherwise the cache
	 * is returned and replaced. Example: decode order I2 B0 B1 P5 B3 B4 comes out as B0 B1 I2 P5
	 * B3 B4.
	 */
	@Override public Object next() {
	    Frame rval;
	    if (!base.hasNext()) {
		rval = cache;
		cache = null;
	    } else {
		Frame x = base.next();
		// Without a PTS on both frames, temporal references are compared instead. A reference
		// lower than the last B frame's is taken as a restart of numbering, so the cache is
		// emitted first and the counter reset to 0.
		if (x.PTS == null || cache.PTS == null) {
		    if (x.temporalReference() < lastBTemporalReference) {
			lastBTemporalReference = 0;
		    } else {
			if (x.isBFrame()) {
			    lastBTemporalReference = x.temporalReference();
			}
			if (x.temporalReference() < cache.temporalReference()) {
			    return x;
			}
		    }
		} else {
		    if (x.isBFrame()) {
			lastBTemporalReference = x.temporalReference();
		    }
		    if (x.PTS.lt(cache.PTS)) {
			return x;
		    }
		}
		rval = cache;
		cache = x;
	    }

	    return rval;
	}
	
	@Override public void remove() {
	    throw new UnsupportedOperationException("don't do remove");
	}
    }
}
