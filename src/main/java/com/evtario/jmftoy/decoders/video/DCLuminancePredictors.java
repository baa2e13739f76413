package com.evtario.jmftoy.decoders.video;

/**
 * Store the DC Luminance predictors for I-Frames.
 * There are three, one for each color plane (YCbCy), and they are updated
 * as blocks are decoded.  Useage:<br>
 * <code>
 *  DCLuminancePredictors pred = new DCLuminancePredictors(decoder.getIntraDCPrecision());<br>
 *  for i  iterate over blocks {<br>
 *	dcDiff = decodeOne();<br>
 *	pred.updateDC(i,dcDiff);<br>
 *  }<br>
 *  </code>
 * @see PictureCodingExtensionDecoder
 * 
 *  values are signed ints, initialized to 2 to the (intraDCPrecision + 7).
 */
public class DCLuminancePredictors {

	/** intra DC precision code */
	public final int intraDCPrecision;

	/**
	 * These stay 0 until resetDCTDCPredLum is called, so a reset must come before the first
	 * update.
	 */
	public int Y, Cb, Cy;
	
	public DCLuminancePredictors(int intraDCPrecision) {
		this.intraDCPrecision = intraDCPrecision;
	}

	/** reset Y, Cb, Cy to initial values.  Usually needed at begin of every slice. */
	public void resetDCTDCPredLum() {
		// The reset value is 2^(7+precision): precision 0 gives 128 and precision 3 gives 1024.
		Cy = Cb = Y = 1 << (7+intraDCPrecision);
	}

	/** Lookup predictor for specific DC block (0-5, or maybe 0-12 if 4:4:4) */
	public int getForBlock(int blockNum) {
		// Blocks 0-3 are luma; above that, even numbers map to Cb and odd numbers to Cy, so block
		// 4 is Cb and block 5 is Cy.
		if (blockNum < 4)
			return Y;
		else if ((blockNum & 1) == 0)
			return Cb;
		return Cy;
	}

	/** update and optionally return the DC predictor for specific DC block (0-5, or maybe 0-12 if 4:4:4) */
	public int updateDC(int blockNum, int diff) {
		// The same block-to-plane mapping as getForBlock; the returned value is the predictor
		// after adding diff.
		if (blockNum < 4)
			return Y += diff;
		if ((blockNum & 1) == 0)
			return Cb += diff;
		return Cy += diff;
	}

}
