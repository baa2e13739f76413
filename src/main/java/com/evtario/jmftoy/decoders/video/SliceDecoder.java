/*
 * Parses a slice header whose bit layout depends on the stream state. A vertical size above 2800
 * inserts 3 bits after the 32-bit start code. Scalable streams insert 7 more. Then come a 5-bit
 * quantiser scale code and an extension flag, and a set flag adds 8 bits plus the extra
 * information bytes. The constructor finds where macroblock data starts, records the field
 * boundaries in partitions and trims the buffer at the next start code. Macroblocks are decoded
 * lazily from that offset.
 */
package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyListFromIterator;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.VariableBitDecoder;
import com.evtario.jmftoy.pi.MPEGVideoStream;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.List;

/**
 * Decodes an MPEG video slice header.
 */
@SuppressWarnings("boxing")
public class SliceDecoder extends CommonDecoder {
	public static final int START_CODE_MIN = 0x01;
	public static final int START_CODE_MAX = 0xaf;
	/**
	 * Bit offset of the quantiser scale code: 32, plus 3 when tall, plus 7 when scalable. A slice
	 * that is both tall and scalable gives 42.
	 */
	private final int qscBoff;
	/**
	 * Bit offset where macroblock data begins. It is fixed once the constructor finishes.
	 */
	private int mbOff;
	private byte[] extraInformation;
	public StringBuffer explanation = new StringBuffer();

	/**
	 * header field boundaries, reduced by VariableBitDecoder.reduce
	 */
	public long[] partitions;
	/**
	 * Held softly, so the decoded list can be reclaimed and later rebuilt by getMacroBlocks.
	 */
	private SoftReference<List<MacroBlockDecoded>> macroBlocks;
	private boolean tall;

	public final MPEGVideoStream.State state;
	public final boolean scalable;//(extension_start_code_identifier is equal to the Scalable Extension ID)
	
	public SliceDecoder(MPEGVideoStream.State state, ByteSequence buffer)
			throws DecodeException {
		super(buffer);
		List<Long> partitions = new LinkedList<Long>();
		macroBlocks = null;
		
		// The tall and scalable flags are read from the state passed in. Only the clone is kept
		// and later handed to the macroblock iterator.
		tall = state.getVerticalSize() > 2800;
		scalable = state.scalable;
		this.state = state.getStableClone();

		long cursor = 4 * 8;
		qscBoff = 4 * 8 + (tall ? 3 : 0) + (scalable ? 7 : 0);
		partitions.add(cursor);
		if (tall) {
			partitions.add(cursor += 3);
		}
		if (scalable) {
			partitions.add(cursor += 7);
		}
		// Without an extension, a plain slice has qscBoff 32 and mbOff 38.
		mbOff = qscBoff + 5 + 1;
		partitions.add(cursor += 5); // quantiser_scale_code
		partitions.add(cursor += 1); // extension_flag
		if (!getSliceExtensionFlag()) {
			extraInformation = null;
		} else {
			partitions.add(cursor += 1); //intra_slice exists
			partitions.add(cursor += 1); //intra_slice
			partitions.add(cursor += 1); //slice_picture_id_enable
			partitions.add(cursor += 6); //slice_picture_id
			// These 8 bits cover the intra slice bit, the picture ID enable bit and the 6-bit
			// slice picture ID.
			mbOff += 8; // intra_slice, slice_picture_id_enable, slice_picture_id
			extraInformation = snagCCBA(mbOff);
			// Each extra information entry takes 9 bits, and one more bit ends the list. From 38 +
			// 8 = 46, two entries give 46 + 18 + 1 = 65.
			mbOff += (9 * extraInformation.length) + 1;
			partitions.add((long) mbOff);
		}
		
		this.partitions = VariableBitDecoder.reduce(partitions);

		// eliminate the data beyond the next start code:
		long nextStartCode = Util.findNextStartCode(this.buffer, (mbOff+7)/8);
		shrinkBuffer(nextStartCode);
	}

	/**
	 * Rounds up to a multiple of 8: 38 gives 40, and 40 stays 40.
	 */
	public static int roundBitOffsetToByteBoundary(int boff) {
		return 8 * ((boff + 7) / 8);
	}
	
	/**
	 * Returns the cached list while the soft reference still holds it. When there is no reference,
	 * or it has been cleared ("CM " is printed in that case), a fresh lazy list is built from a
	 * MacroblocksIterator. That iterator starts at mbOff with the cloned state and this slice's
	 * quantiser scale code. Synchronization keeps concurrent callers from racing on the cache
	 * field.
	 */
	public synchronized List<MacroBlockDecoded> getMacroBlocks() {
		List<MacroBlockDecoded> rval;
		if (macroBlocks == null) {
			rval = null;
		} else {
			rval = macroBlocks.get();
			if (rval == null) {
				System.out.print("CM ");
			}
		}
		if (rval == null) {
			rval = new LazyListFromIterator<MacroBlockDecoded>(
					new MacroblocksIterator(this, mbOff, state,
							getQuantiserScaleCode()));
			macroBlocks = new SoftReference<List<MacroBlockDecoded>>(rval);
		}
		return rval;
	}

	/**
	 * Writes the slice bytes as hex to a debug file.
	 * 
	 * @param buffer
	 */
	public static void dumpSliceToDebugFile(ByteSequence buffer) {
		try {
			FileWriter fw = new FileWriter("/tmp/brokenSlice");
			PrintWriter pw = new PrintWriter(fw);
			for (long i = 0; i < buffer.getLength(); ++i) {
				pw.print("0x" + Util.hex(buffer.getUnsignedByte(i), 2) + ", ");
				if (0 == ((i + 1) % 8)) {
					pw.println();
				}
			}
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getSliceNumber() {
		return integer(24, 8);
	}

	/**
	 * The constructor reserves these 3 bits only for tall pictures.
	 */
	public int getSliceVerticalPositionExtension() {
		return integer(4 * 8, 3);
	}

	/**
	 * The constructor reserves these 7 bits only for scalable streams. For a tall picture they
	 * start 3 bits later.
	 */
	public int getPriorityBreakpoint() {
		return integer(4 * 8 + (tall ? 3 : 0), 7);
	}

	public int getQuantiserScaleCode() {
		return integer(qscBoff, 5);
	}

	public boolean getSliceExtensionFlag() throws DecodeException {
		return bitD(qscBoff + 5);
	}

	/**
	 * if getSliceExtensionFlag()
	 * 
	 * @throws DecodeException
	 */
	public boolean getIntraSlice() throws DecodeException {
		return bitD(qscBoff + 6);
	}

	/**
	 * if getSliceExtensionFlag()
	 * 
	 * @throws DecodeException
	 */
	public boolean getSlicePictureIDEnable() throws DecodeException {
		return bitD(qscBoff + 7);
	}

	/**
	 * if getSliceExtensionFlag()
	 */
	public int getSlicePictureID() {
		// Reads 6 bits at qscBoff + 8.
		return integer(qscBoff + 8, 6);
	}

	/**
	 * @return null if the slice extension flag is not set
	 */
	public byte[] getExtraInformation() {

		return extraInformation;
	}

	/**
	 * Reads 9 bits at the start of macroblock data.
	 */
	public int getMacroblockType() {
		return integer(mbOff, 9);
	}

}
