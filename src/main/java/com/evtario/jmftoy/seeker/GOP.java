/*
 * Holds a group of pictures (GOP) from an MPEG-2 or H.264 stream, together with static helpers for
 * display sizing and aspect ratio. Subclasses supply frame timing, counts and size, and render
 * their frames into arrays of Buffer, which hold packed-int pixels that getMIS turns into AWT
 * image sources. aspectRatioFor reads the aspect code from an MPEG2GOP's sequence state, or the
 * sample aspect ratio from an H264GOP's SPS VUI data. When rendering cannot go ahead, the error
 * and missing-frame Buffers fill the frames; messageImage draws them at frameSize() on first use,
 * and each instance keeps its own copy.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.MPEGVideoStream;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Common interface for the two flavors of GOP.
 */
public abstract class GOP {
    /**
     * Built by getErrorImage at the frame size current on first use, then reused for every later
     * billboard from this instance.
     */
    Buffer errorImage = null;
    Buffer missingFrameImage = null;

    /**
     * Utility function to compute the best display size for a video stream, taking into
     * account aspect ratio, and pixel aspect ratio.
     * @param rh 1 if rw is the DAR, or else the aspect ratio is rw:rh
     */
    public static Dimension aspectAdjustedSize(int w, int h, int rh, double rw) {
        // The correction is 0.75 times the screen's width/height, so a 4:3 screen leaves rw
        // unchanged and a 1920x1080 screen scales it by about 1.33. If the toolkit throws, for
        // example with no display, the trace is printed and rw stays as passed.
        try {
            // scale by the screen's own aspect relative to 4:3
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            double correction = 0.75 * (double)d.width/(double)d.height;
            rw *= correction;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        // For positive rw and rh, neither dimension shrinks below the input: the width grows to
        // the aspect width when that is at least w, otherwise w is kept and the height grows.
        // Example with correction 1: 720x480 at 16:9 gives w2 = 480*16/9 = 853, so 853x480.
        int w2 = (int)((double)h * rw / (double)rh);
        if (w2 >= w) return new Dimension(w2, h);
        else return new Dimension(w, (int)((double)w * (double)rh/rw));
    }
    
    /**
     * Utility function to compute the best display size for a video stream, taking into
     * account aspect ratio, and pixel aspect ratio.
     * @param ratio 1 = "1", 2 = "4:3", 3 = "16:9", 4 = "2.21:1"
     */
    public static Dimension aspectAdjustedSize(int w, int h, int ratio) {
        // Code 1 and codes outside 1-4 return the input size. Code 2 first widens w by 4/3: with
        // correction 1, 720x480 becomes 960 wide, whose 4:3 height is 720, giving 960x720.
        Dimension rval;
        switch (ratio) {
        case 1: rval = new Dimension(w, h); break;
        case 2: rval = aspectAdjustedSize(w*4/3, h, 3, 4.0); break;
        case 3: rval = aspectAdjustedSize(w, h, 9, 16.0); break;
        case 4: rval = aspectAdjustedSize(w, h, 1, 2.21); break;
        default: rval = new Dimension(w, h);
        }
        return rval;
    }
    
    /**
     * Returns display width/height, or -1.0 for other GOP types, unknown MPEG-2 codes, missing
     * H.264 aspect data, or code 0.
     */
    public static double aspectRatioFor(GOP g) {
        if (g instanceof MPEG2GOP) {
            MPEG2GOP gop = (MPEG2GOP) g;
            MPEGVideoStream.State state = gop.getState();
            switch (state.aspectRatioInformation) {
                case 1: Dimension sz = g.frameSize(); return sz.getWidth()/sz.getHeight(); // unit ratio
                case 2: return 4.0/3.0;
                case 3: return 16.0/9.0;
                case 4: return 2.21;
                default: return -1.0; // unknown
            }
        }
        else if (g instanceof H264GOP) {
            H264GOP gop = (H264GOP) g;
            Dimension sz = gop.frameSize();
            if (null == gop.sps
                    || null == gop.sps.vuiParameters
                    || null == gop.sps.vuiParameters.aspectRatioInfo)
                return -1.0; // unknown
            double width = sz.getWidth();
            double height = sz.getHeight();
            int arI = gop.sps.vuiParameters.aspectRatioInfo.aspectRatioIdc;
            // Each SAR code multiplies width by the sample width and height by the sample height,
            // so 720x480 with code 3 gives 7200/5280, about 1.36. Code 1 and unlisted codes keep
            // the frame's own ratio.
            switch (arI) {
                case 0: return -1.0; // unspecified
                case 2 /*12/11*/: width *= 12.0; height *= 11.0; break;
                case 3 /*10/11*/: width *= 10.0; height *= 11.0; break;
                case 4 /*16/11*/: width *= 16.0; height *= 11.0; break;
                case 5 /*40/33*/: width *= 40.0; height *= 33.0; break;
                case 6 /*24/11*/: width *= 24.0; height *= 11.0; break;
                case 7 /*20/11*/: width *= 20.0; height *= 11.0; break;
                case 8 /*32/11*/: width *= 32.0; height *= 11.0; break;
                case 9 /*80/33*/: width *= 80.0; height *= 33.0; break;
                case 10 /*18/11*/: width *= 18.0; height *= 11.0; break;
                case 11 /*15/11*/: width *= 15.0; height *= 11.0; break;
                case 12 /*64/33*/: width *= 64.0; height *= 33.0; break;
                case 13 /*160/99*/: width *= 160.0; height *= 99.0; break;
                // Takes the sample width and height from the stream; a zero sarHeight makes the
                // double division infinite or NaN.
                case 255:
                    // explicit sample aspect ratio
                    int sarHeight = gop.sps.vuiParameters.aspectRatioInfo.sarHeight;
                    int sarWidth = gop.sps.vuiParameters.aspectRatioInfo.sarWidth;
                    width *= sarWidth;
                    height *= sarHeight;
                    break;
            }
            
            double ar = width/height;
            return ar;
        }
        else return -1.0;
    }
    
    /**
     * Row-major packed int pixels with a row stride equal to width; getMIS needs at least
     * width*height entries.
     */
    public static class Buffer {
        public final int pixels[];
        public final int width, height;
        
        /**
         * Keeps a reference to the caller's array without copying, so later writes to that array
         * show through.
         */
        public Buffer(int width, int height, int[] pixels) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }
        
        public Buffer(int width, int height, int color) {
            pixels = new int[width*height];
            Arrays.fill(pixels, color);
            this.width = width;
            this.height = height;
        }
        
        /**
         * Each call builds a fresh MemoryImageSource over the same pixels array.
         */
        public MemoryImageSource getMIS() {
            return new MemoryImageSource(width, height, pixels, 0, width);
        }
    }
    

    /**
     * Does this GOP contain no frames?
     */
    public abstract boolean isEmpty();

    public abstract boolean beforePTS(TimeStamp frame);

    public abstract boolean hasFrame(int frame);

    /**
     * Get the display PTS for a frame in this GOP.
     */
    public abstract TimeStamp getPTS(int frame);

    public abstract TimeStamp firstIPTS() throws EmptyGOPException;

    public abstract TimeStamp firstRenderablePTS() throws EmptyGOPException;

    public abstract TimeStamp firstPTS() throws EmptyGOPException;
    public abstract TimeStamp lastPTS();
    public abstract double framesPerSecond();

    public abstract Dimension frameSize();
    public abstract Dimension aspectAdjustedSize();
    
    public abstract String codingTypes();

    public abstract int findOrderedFrame(TimeStamp pts);

    public abstract int frameCount();

    /**
     * Compute the next GOP to follow this one.
     */
    public abstract GOP nextFrom(Iterator gops) throws EmptyGOPException;
    
    private static boolean renderLoaded = false;
    /**
     * The flag is set only after Util.loadRenderLibrary returns, so a load that throws is tried
     * again on the next call.
     */
    public static void maybeLoadLibrary() {
        if (!renderLoaded) {
            Util.loadRenderLibrary();
            renderLoaded = true;
        }
    }

    public abstract Buffer[] render() throws IOException;
    
    /**
     * Return a Buffer for a simple billboard, to put into a dynamic
     * frame buffer.
     */
    protected Buffer[] linkErrorBillboard(int frameCount) {
        // Every slot holds the same Buffer instance, so writing to one frame's pixels changes all
        // of them.
        Buffer buffer = getErrorImage();
        Buffer[] rval = new Buffer[frameCount];
        for (int i = 0; i < rval.length; i++)
            rval[i] = buffer;
        return rval;
    }
    
    private Buffer getErrorImage() {
        if (errorImage == null) {
            errorImage = messageImage(frameSize(), "dynamic link error", null, Color.WHITE);
        }
        
        return errorImage;
    }
    
    public Buffer missingFrame() {
        if (missingFrameImage == null) {
            Dimension d = frameSize();
            missingFrameImage = messageImage(d, "missing image", null, Color.RED);
        }
        
        return missingFrameImage;
    }

    
    /**
     * msg must be non-null; msg2 may be null. The font size is the width divided by the longer
     * message length, with a floor of 15 on the divisor. At 720 wide, "dynamic link error" (18
     * chars) gives size 40, and any shorter message gives 48.
     */
    public static Buffer messageImage(Dimension d, String msg, String msg2, Color bgColor) {
        BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
        int jigger = msg.length(); if (msg2 != null && msg2.length() > jigger) jigger = msg2.length();
        if (jigger < 15) jigger = 15;
        Graphics g = bi.getGraphics();
        g.setFont(new Font("SansSerif", Font.PLAIN, d.width / jigger));
        g.setColor(bgColor);
        g.fillRect(0, 0, d.width, d.height);
        g.setColor(Color.BLACK);
        g.drawString(msg, 10, d.height-10);
        if (msg2 != null) g.drawString(msg2, 10, d.height/2);
        // Reads the pixels back with row stride d.width, matching the layout getMIS expects.
        int[] pixels = bi.getRGB(0, 0, d.width, d.height, null, 0, d.width);
        Buffer rval = new Buffer(d.width, d.height, pixels);
        return rval;
    }
    
    /**
     * Thrown when a GOP has no usable frames.
     */
    public static class EmptyGOPException extends Exception {
        public EmptyGOPException() { super("empty GOP"); }
        public EmptyGOPException(String string) {
            super(string);
        }
    }
    
    /**
     * Thrown when you're trying to render a GOP, and the data is too stale
     * to even search it.
     */
    public static class TooLateException extends Exception {
        public TooLateException(String string) {
            super(string);
        }
    }

    /**
     * Calling either method when no loaded native library supplies it throws UnsatisfiedLinkError.
     */
    protected static native Buffer[] renderMPEG2(byte[] data);
    protected static native Buffer[] renderH264(byte[][] frames, boolean[] keyFlags);

}
