/*
 * Renders an SCTE 27 simple bitmap: the decoder supplies the header fields and the compressed
 * bitmap, render() run-length-decodes that bitmap into a one-bit image sized by the coordinate
 * box, and getReadout caches a tabbed panel pairing the text report with the image.
 */
package com.evtario.jmftoy.pi.scte27;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrameCanvas;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.VariableBitDecoder;
import com.evtario.jmftoy.decoders.scte27.SCTE27SimpleBitmapDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.tree.TreeNode;

/** a simple bitmap
 */
public class SCTE27SimpleBitmap
    extends LeafPacketInterpreter
{
    /** this class's human-readable name */
    public static final String DESCRIPTION = "simple bitmap";

    public SCTE27SimpleBitmap(TreeNode parent, ByteSequence buffer)
    {
	super(parent);
	dec = new SCTE27SimpleBitmapDecoder(buffer);
    }

    SCTE27SimpleBitmapDecoder dec;
    public long getLength() { return dec.getLength(); }

    protected Container readout = null;
    /**
     * Built on the first call and reused, so the bitmap is decoded once per node.
     */
    public Component getReadout()
    {
	if (null == readout) {
	    StringBuffer msg = new StringBuffer();
	    msg.append("simple bitmap\n===\n");
	    msg.append(report(dec, "background style")
		       + report(dec, "outline style")
		       + report(dec, "character color")
		       + report(dec, "bitmap top H coordinate")
		       + report(dec, "bitmap top V coordinate")
		       + report(dec, "bitmap bottom H coordinate")
		       + report(dec, "bitmap bottom V coordinate")
		       );
	    msg.append(report(dec, "bitmap length"));
	    Container report = scrolledTextWithHex(msg, dec.buffer, dec.partitions());
	    JTabbedPane tabs = new JTabbedPane();
	    tabs.addTab("report", report);
	    tabs.addTab("image", imagePanel());
	    readout = tabs;
	}
	return readout;
    }
    /** get a panel that shows the rendered image
     */
    private Component imagePanel()
    {
	JPanel rval = new JPanel();
	FrameCanvas fc = new FrameCanvas();
	fc.setImage(render(fc));
	rval.add(fc);
	return fc;
    }

    public Image render(Component c)
    {
	// Width and height are bottom minus top, clamped at zero, so a reversed box gives an empty
	// image.
	int w = Math.max(0, dec.getBitmapBottomHCoordinate()
			 - dec.getBitmapTopHCoordinate());
	int h = Math.max(0, dec.getBitmapBottomVCoordinate()
			 - dec.getBitmapTopVCoordinate());
	// Checked in long arithmetic: for example 50000 by 50000 exceeds the int range and falls back
	// to a 0 by 0 image.
	if ((long) w * h > Integer.MAX_VALUE) {
	    w = 0;
	    h = 0;
	}
	byte[] pix = new byte[w * h];
	byte[] bw = { (byte)0x00, (byte)0xff };
	// Pixel value 0 maps to black and 1 to white, as 0x00 and 0xff are used for all three
	// channels.
	ColorModel cm = new IndexColorModel(1, 2,
					    bw,
					    bw,
					    bw
					    );
	Arrays.fill(pix, (byte)0);
	VariableBitDecoder vbd = new VariableBitDecoder(new CommonDecoder(dec.getCompressedBitmap()));
	int cursor;
	try {
	    cursor = 0;
	    // Codes are prefixes of up to five bits: 1 gives a 3-bit ones run then a 5-bit zeros run,
	    // 01 a 6-bit zeros run, 001 a 4-bit ones run, 0001 skips one bit, 00001 jumps to the next
	    // row, and five zeros do nothing. Example: bits 1 010 00011 fill two white pixels and move
	    // the cursor by five.
	    while (vbd.hasMoreBits(5)) {
		if (vbd.bit()) {
		    int ones = wrapZero(vbd, 3);
		    fillOnes(pix, cursor, ones);
		    cursor += ones;
		    int zeros = wrapZero(vbd, 5);
		    cursor += zeros;
		} else if (vbd.bit()) {
		    int zeros = wrapZero(vbd, 6);
		    cursor += zeros;
		} else if (vbd.bit()) {
		    int ones = wrapZero(vbd, 4);
		    fillOnes(pix, cursor, ones);
		    cursor += ones;
		} else if (vbd.bit()) {
		    // skip one bit without moving the cursor
		    vbd.bit();
		} else if (vbd.bit()) {
		    if (w > 0) {
			// Rounds the cursor up to the next row start, e.g. width 10 and cursor 23 give 30.
			cursor = w * (1 + cursor / w); // zero-flush
		    }
		}
	    }
	} catch (DecodeException e) {
	    // A decode error ends decoding, but the partly filled image is still returned.
	    e.printStackTrace();
	}
	return c.createImage(new MemoryImageSource(w, h, cm, pix, 0, w));
    }

    private static void fillOnes(byte[] pix, int cursor, int ones)
    {
	// Clamps the run to the array, so runs past the end are cut off and a negative count fills
	// nothing.
	int from = Math.min(Math.max(0, cursor), pix.length);
	int to = (int) Math.min((long) from + Math.max(0, ones), (long) pix.length);
	Arrays.fill(pix, from, to, (byte) 1);
    }

    public static int wrapZero(VariableBitDecoder vbd, int n)
	throws DecodeException
    {
	// A field value of zero stands for 2 to the n, so a 3-bit zero means 8 and a 5-bit zero means
	// 32.
	int rval = vbd.integer(n);
	if (rval == 0) {
	    rval = 1 << n;
	}
	return rval;
    }

    public String treeLabel()      { return "simple bitmap"; }
}
