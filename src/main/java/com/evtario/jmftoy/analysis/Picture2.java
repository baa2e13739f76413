/*
 * Tallies MPEG video headers from one stream and prints a summary. processVideoPacket dispatches
 * on header type while holding the writer's lock: sequence headers count frame-rate codes,
 * sequence extensions count profile and level, scalable extensions count layer IDs, GOP headers
 * print their timecode and record bit rate and VBV size, picture headers count coding types and
 * runs of B frames, and picture coding extensions count repeat_first_field. report, also run by
 * videoPostprocess, combines those counters with the PCR spanner's byte rate to estimate the
 * picture rate.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.video.SequenceExtensionDecoder;
import com.evtario.jmftoy.decoders.video.SequenceHeaderDecoder;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.video.GOPHeader;
import com.evtario.jmftoy.pi.video.PictureCodingExtension;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.SequenceExtension;
import com.evtario.jmftoy.pi.video.SequenceHeader;
import com.evtario.jmftoy.pi.video.SequenceScalableExtension;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;

public class Picture2 implements VideoPacketScanner {
    private PrintWriter pw;
    private PCRSpanner pcrSpanner;
    long firstFrameByte = -1;
    long lastFrameByte;
    /**
     * Indexed by picture coding type, a 3-bit field, hence 8 slots; the counters below are
     * likewise sized to the 8-bit profile_and_level and 4-bit layer_id and frame_rate_code fields.
     */
    long[] pictureCount = new long[8];
    int[] profileAndLevelCount = new int[256];
    int[] layerIDCount = new int[16];
    private int consecutiveBFrames = 0;
    public int maxConsecutiveBFrames = 0;
    /**
     * Set by a sequence header and cleared at the next GOP header, so bit rate and VBV size are
     * counted once per sequence header rather than once per GOP.
     */
    private boolean sawSequenceHeader = false;
    SparseIntCounter bitRates = new SparseIntCounter();
    SparseIntCounter vbvSizes = new SparseIntCounter();
    int[] frameRateCounts = new int[16];
    /**
     * Slot 1 counts every picture coding extension and slot 0 only those with repeat_first_field
     * set; report prints them as a fraction.
     */
    int[] repeatFirstFieldCount = new int[2];

    public Picture2 (PrintWriter pw, PCRSpanner pcrSpanner) {
	this.pw = pw;
	this.pcrSpanner = pcrSpanner;
    }

    public void preprocess () {
    }

    public void skipGarbage (ByteSequence buffer) {
    }

    public void processVideoPacket (PacketInterpreter pkt, MPEGVideoStream.State st) {
	// The lock is on the same writer that GOP lines are printed to, keeping each stream's counting
	// and printing from interleaving with other users of that writer.
	synchronized(pw) {
	    if (pkt instanceof SequenceHeader) {
		sawSequenceHeader = true;

		SequenceHeader hdr = (SequenceHeader)pkt;
		frameRateCounts[hdr.decoder.getFrameRateCode()]++;
	    } else if (pkt instanceof SequenceExtension) {
		SequenceExtension seq = (SequenceExtension)pkt;

		int pal = seq.decoder.getProfileAndLevelIndication();
		profileAndLevelCount[pal]++;
	    } else if (pkt instanceof SequenceScalableExtension) {
		SequenceScalableExtension ext = (SequenceScalableExtension)pkt;

		layerIDCount[ext.decoder.getLayerID()]++;
	    } else if (pkt instanceof GOPHeader) {
		// count bit rate and VBV size once per sequence header
		if (sawSequenceHeader) {
		    sawSequenceHeader = false;
		    bitRates.count(st.getBitRate());
		    vbvSizes.count(st.getVBVBufferSize());
		}

		GOPHeader gopHeader = (GOPHeader)pkt;
		long trueOffset = gopHeader.decoder.buffer.getTrueOffset(0);
		pw.println(trueOffset + " GOP " + GOPHeader.interpretTimeCode(gopHeader.decoder.getTimeCode()));
	    } else if (pkt instanceof PictureHeader) {
		PictureHeader pictureHeader = (PictureHeader)pkt;
		int pct = pictureHeader.decoder.getPictureCodingType();
		// The offsets of the first and last picture headers bound the byte span that report
		// divides into when computing the rate.
		lastFrameByte = pictureHeader.decoder.buffer.getTrueOffset(0);
		if (firstFrameByte < 0) {
		    firstFrameByte = lastFrameByte;
		}
		++pictureCount[pct];

		// coding type 3 is a B frame
		if (pct == 3) {
		    ++consecutiveBFrames;
		    if (consecutiveBFrames > maxConsecutiveBFrames) {
			maxConsecutiveBFrames = consecutiveBFrames;
		    }
		} else {
		    consecutiveBFrames = 0;
		}
	    } else if (pkt instanceof PictureCodingExtension) {
		PictureCodingExtension ext = (PictureCodingExtension)pkt;
		++repeatFirstFieldCount[1];
		if (ext.decoder.getRepeatFirstField()) {
		    ++repeatFirstFieldCount[0];
		}
	    }
	}
    }

    // coding types 1, 2 and 3 are I, P and B frames
    public long accessUnitCount () {
	return pictureCount[1]+pictureCount[2]+pictureCount[3];
    }

    public void videoPostprocess () {
	report(pw);
    }

    public void report (PrintWriter pw) {
	// 90000 × bytesPerPCR is taken as bytes per second; 301 pictures over a 10,000,000-byte span
	// at bytesPerPCR 22.22 give 300 × 2,000,000 / 10,000,000 = 60 Hz.
	double frameRate = 90000.0*pcrSpanner.bytesPerPCR()*(accessUnitCount()-1)/(lastFrameByte - firstFrameByte);
	{
	    String msg = 
		"access unit count: " +
		"I[" + this.pictureCount[1] + "] " +
		"P[" + this.pictureCount[2] + "] " +
		"B[" + this.pictureCount[3] + "] " +
		"total[" + accessUnitCount() + "]\n" +
		"access unit rate : " + frameRate + "Hz"
		+ "\n";
	    pw.print(msg);
	    pw.println("maximum consecutive B frames : " + maxConsecutiveBFrames);
	    for (int i = 0; i < profileAndLevelCount.length; ++i) {
		int x = profileAndLevelCount[i];
		if (x < 1) {
		    continue;
		}
		// Every profile-and-level value except 0x48 gets the compliance marker; bit 0x80 picks the
		// E or _ prefix.
		String errMsg = (i == 0x48 ? "" : "<<NOT VOD COMPLIANT>>   ");
		pw.println(errMsg + (0 == (i & 0x80) ? "_" : "E") + " " + SequenceExtensionDecoder.profileAndLevelString(i) + " : [" + x + "]");
	    }
	    for (int i = 0; i < layerIDCount.length; ++i) {
		int x = layerIDCount[i];
		if (x < 1) {
		    continue;
		}
		pw.println("layer_id " + i + " : [" + x + "]");
	    }

	    NumberFormat nf = NumberFormat.getNumberInstance();
	    nf.setGroupingUsed(true);

	    for (Iterator iter = bitRates.entrySet().iterator();
		 iter.hasNext(); ) {
		Map.Entry entry = (Map.Entry)iter.next();
		Integer bitRate = (Integer)entry.getKey();
		// Each counter entry maps a value to an int array whose first element holds its count.
		int [] count = (int [])entry.getValue();
		// MPEG-2 bit_rate is in units of 400 bits/s, so a stored 15000 prints as 6,000,000.
		pw.println("bit rate = " + nf.format(400 * bitRate.intValue()) + " : [" + count[0] + "]");
	    }
	    for (Iterator iter = vbvSizes.entrySet().iterator();
		 iter.hasNext(); ) {
		Map.Entry entry = (Map.Entry)iter.next();
		Integer size = (Integer)entry.getKey();
		int [] count = (int [])entry.getValue();
		pw.println("VBV size 16*1024*" + nf.format(size.intValue()) + " : [" + count[0] + "]");
	    }

	    for (int i = 0; i < frameRateCounts.length; ++i) {
		int x = frameRateCounts[i];
		if (x < 1) {
		    continue;
		}
		pw.println("Frame rate code " + i + " means " + SequenceHeaderDecoder.interpretFrameRate(i) + " : [" + x + "]");
	    }
	    if (repeatFirstFieldCount[0] > 0) {
		pw.println("inverse telecine present : [" + repeatFirstFieldCount[0] + "/" + repeatFirstFieldCount[1] + "]");
	    } else {
		pw.println("inverse telecine absent");
	    }
	}
    }
}
