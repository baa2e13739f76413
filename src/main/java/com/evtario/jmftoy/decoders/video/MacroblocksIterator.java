/*
 * Decodes one slice's macroblocks lazily for CachingIterator. Each call builds a MacroBlockDecoded
 * at the bit cursor scan and then advances scan by that block's bit length. Every block gets the
 * same DCLuminancePredictors, state and quantiser scale code. Once a failure has been recorded in
 * the slice's explanation, every later call returns null.
 */
package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.MPEGVideoStream;

public class MacroblocksIterator extends CachingIterator<MacroBlockDecoded> {

	protected DCLuminancePredictors lumPred;

	private final SliceDecoder sliceDecoder;

	/**
	 * Bit offset of the next macroblock in the slice; it starts at the offset given to the
	 * constructor.
	 */
	int scan;

	/** e.g. state.intraDCPrecision */
	private final MPEGVideoStream.State state;

	private final int quantiserScaleCode;

	private Throwable failure;

	public MacroblocksIterator(SliceDecoder sliceDecoder, int mbOff, MPEGVideoStream.State state, int quantiserScaleCode) {
		this.sliceDecoder = sliceDecoder;
		this.scan = mbOff;
		this.state = state;
		this.quantiserScaleCode = quantiserScaleCode;
		lumPred = new DCLuminancePredictors(state.intraDCPrecision);
	}

	@Override
	protected MacroBlockDecoded manufactureForCache() {
		if (null != failure)
			return null;
		try {
			// Decoding continues only while bits are left in the slice and the next 8 of them (or
			// as many as remain) are not all zero.
			long bitsLeft = 8 * sliceDecoder.getLength() - scan;
			// With 3 bits left, only those 3 are read, and the min also keeps the cast to int in
			// range.
			if (bitsLeft > 0 && sliceDecoder.integer(scan, (int) Math.min(8, bitsLeft)) != 0) {
				MacroBlockDecoded mbd = new MacroBlockDecoded(sliceDecoder, scan, state, lumPred, quantiserScaleCode);
				if (mbd.failure != null)
					sliceDecoder.explanation.append(ExceptionPanel.stringStackTrace(mbd.failure));
				// Scan advances past the failed block and that block is still returned; only later
				// calls see the stored failure and stop.
				scan += mbd.bitLength;
				if (mbd.failure != null)
					failure = mbd.failure;
				return mbd;
			}
		} catch (DecodeException e) {
			SliceDecoder.dumpSliceToDebugFile(sliceDecoder.buffer);
			System.out.println("slice offset in file: " + sliceDecoder.buffer.getTrueOffset(0));
			sliceDecoder.explanation.append("f f " + e.getLocalizedMessage() + "\n");
			sliceDecoder.explanation.append(ExceptionPanel.stringStackTrace(e));
			failure = e;
		}
		return null;
	}

}
