package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class SequenceHeaderDecoder extends CommonDecoder {

	public static final int START_CODE = 0xB3;

	public SequenceHeaderDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);

		// The fixed header is 12 bytes (bits 0-95), and each loaded quantiser matrix adds 64
		// one-byte entries. With both matrices the header is 140 bytes.
		int length = 12;
		if (getLoadIntraQuantiserMatrix()) length += 64;
		if (getLoadNonIntraQuantiserMatrix()) length += 64;

		shrinkBuffer(length);
	}

	/** ex 1920 */
	public int getHorizontalSizeValue() {
		return integer(32, 12);
	}

	/** ex 1080 */
	public int getVerticalSizeValue() {
		return integer(44, 12);
	}

	public int getAspectRatioInformation() {
		return integer(56, 4);
	}

	public void setAspectRatioInformation(int newValue) {
		setInteger(56, 4, newValue);
	}

	public static final int ASPECT_RATIO_1 = 0x1,
							ASPECT_RATIO_3_4 = 0x2,
							ASPECT_RATIO_9_16 = 0x3,
							ASPECT_RATIO_1_221 = 0x4;

	public int getFrameRateCode() {
		return integer(60, 4);
	}

	public static final int FRAME_RATE_23_976 = 0x1,	// 23.976 	3753.75
			FRAME_RATE_24 = 0x2, 			// 24 		3750
			FRAME_RATE_25 = 0x3, 			// 25 		3600
			FRAME_RATE_29_97 = 0x4, 		// 29.97 	3003
			FRAME_RATE_30 = 0x5, 			// 30 		3000
			FRAME_RATE_50 = 0x6, 			// 50 		1800
			FRAME_RATE_59_94 = 0x7, 		// 59.94 	1501.5
			FRAME_RATE_60 = 0x8; 			// 60 		1500

	public static String interpretFrameRate(int fr) {
		switch (fr) {
		case 0x1: return "23.976Hz";
		case 0x2: return "24Hz";
		case 0x3: return "25Hz";
		case 0x4: return "29.97Hz";
		case 0x5: return "30Hz";
		case 0x6: return "50Hz";
		case 0x7: return "59.94Hz";
		case 0x8: return "60Hz";
		default:  return "reserved " + fr;
		}
	}

	/** frame period in 90 kHz clock ticks */
	public static double framePeriod(int frameRateCode) throws DecodeException {
		final int clockRate = 90000;
		final int clockRate1 = 90090;
		switch (frameRateCode) {
		case 1:
			return 3753.75;
		case 2:
			return 3750;
		case 3:
			return 3600;
		case 4:
			return 3003;
		case 5:
			return 3000;
		case 6:
			return 1800;
		case 7:
			return 1501.5;
		case 8:
			return 1500;
		default:
			throw new DecodeException("unknown frame rate code " + frameRateCode);
		}
	}

	/**
	 * The fractional rates are exactly 24000/1001, 30000/1001 and 60000/1001.
	 */
	public static double frameRate(int frameRateCode) throws DecodeException {
		switch (frameRateCode) {
		case 1:
			return 23.976023976023978d;
		case 2:
			return 24;
		case 3:
			return 25;
		case 4:
			return 29.970029970029973d;
		case 5:
			return 30;
		case 6:
			return 50;
		case 7:
			return 59.940059940059946d;
		case 8:
			return 60;
		default:
			throw new DecodeException("unknown frame rate code " + frameRateCode);
		}
	}

	/** true for the rates with a 1000/1001 factor (23.976, 29.97, 59.94 Hz) */
	public static boolean is1001FrameRate(int frameRateCode) {
		switch (frameRateCode) {
		case 1: case 4: case 7: return true;
		default: return false;
		}
	}

	/**
	 * The 18-bit value covers bits 64-81; bit 82 is skipped before the VBV buffer size at 83.
	 */
	public int getBitRateValue() {
		return integer(64, 18);
	}

	public void setBitRateValue(int newValue) {
		setInteger(64, 18, newValue);
	}

	public int getVbvBufferSizeValue() {
		return integer(83, 10);
	}

	public boolean getConstrainedParametersFlag() throws DecodeException {
		return bitD(93);
	}

	public boolean getLoadIntraQuantiserMatrix() {
		return bit(94);
	}

	/**
	 * When the intra matrix is present, its 512 bits sit between bit 94 and this flag, pushing the
	 * flag from bit 95 to bit 607.
	 */
	public boolean getLoadNonIntraQuantiserMatrix() {
		int o = getLoadIntraQuantiserMatrix() ? 8 * 8 * 8 : 0;
		return bit(95 + o);
	}

	/** from Table 6-2. Default Intra Quantiser Matrix
 	 *  <code>
  	  <table border="0" cellpadding="2">
		<tr><td align="right" >8</td><td align="right" >16</td><td align="right" >19</td><td align="right" >22</td><td align="right" >26</td><td align="right" >27</td><td align="right" >29</td><td align="right" >34</td></tr> 
		<tr><td align="right" >16</td><td align="right" >16</td><td align="right" >22</td><td align="right" >24</td><td align="right" >27</td><td align="right" >29</td><td align="right" >34</td><td align="right" >37</td></tr> 
		<tr><td align="right" >19</td><td align="right" >22</td><td align="right" >26</td><td align="right" >27</td><td align="right" >29</td><td align="right" >34</td><td align="right" >34</td><td align="right" >38</td></tr> 
		<tr><td align="right" >22</td><td align="right" >22</td><td align="right" >26</td><td align="right" >27</td><td align="right" >29</td><td align="right" >34</td><td align="right" >37</td><td align="right" >40</td></tr> 
		<tr><td align="right" >22</td><td align="right" >26</td><td align="right" >27</td><td align="right" >29</td><td align="right" >32</td><td align="right" >35</td><td align="right" >40</td><td align="right" >48</td></tr> 
		<tr><td align="right" >26</td><td align="right" >27</td><td align="right" >29</td><td align="right" >32</td><td align="right" >35</td><td align="right" >40</td><td align="right" >48</td><td align="right" >58</td></tr> 
		<tr><td align="right" >26</td><td align="right" >27</td><td align="right" >29</td><td align="right" >34</td><td align="right" >38</td><td align="right" >46</td><td align="right" >56</td><td align="right" >69</td></tr> 
		<tr><td align="right" >27</td><td align="right" >29</td><td align="right" >35</td><td align="right" >38</td><td align="right" >46</td><td align="right" >56</td><td align="right" >69</td><td align="right" >83</td></tr> 
	    </table>
       </code>
	 */
	public int[][] getIntraQuantiserMatrix() {
		// Meaningful only when getLoadIntraQuantiserMatrix is true; otherwise bit 95 onward holds
		// other fields.
		return slurpQuantiserMatrix(95);
 	}

  	/** from Table 6-3. Default Non-Intra Quantiser Matrix
 	 *  <code>
  	  <table border="0" cellpadding="2">
		<tr><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td></tr> 
		<tr><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td></tr> 
		<tr><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td></tr> 
		<tr><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td></tr> 
		<tr><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td></tr> 
		<tr><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td></tr> 
		<tr><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td></tr> 
		<tr><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td><td align="right" >16</td></tr> 
	    </table>
       </code>
	 */
	public int[][] getNonIntraQuantiserMatrix() {
		// The matrix starts one bit after its load flag, which is at 95 or 607.
		int o = getLoadIntraQuantiserMatrix() ? 8 * 8 * 8 : 0;
		return slurpQuantiserMatrix(96 + o);
 	}

	/**
	 * Reads 64 consecutive 8-bit entries into rows of 8, so row r, column c is at bitOffset + (8r
	 * + c)*8. For example, row 1, column 0 is at bitOffset+64.
	 */
	private int[][] slurpQuantiserMatrix(int bitOffset){
		int[][] rval = new int[8][];
		for (int row=0;row<8;row++) {
			rval[row] = new int[8];
			for (int col=0 ; col<8 ; col++)
				rval[row][col] = integer(bitOffset + (row * 8 + col) * 8, 8);
		}
		return rval;
	}

	public double getFrameRate() throws DecodeException {
		return frameRate(getFrameRateCode());
	}
}
