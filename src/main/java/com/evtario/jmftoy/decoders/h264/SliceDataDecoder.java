package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class SliceDataDecoder extends CommonDecoder {

	public long[] partitions;

	public static int numMbPart(SliceHeaderDecoder sh, int mb_type) throws DecodeException {
		if(sh.isSliceTypeI()) {
			return -1;
		}
		throw new DecodeException("NYI");
	}

	public static final int I_NxN = 0;
	public static final int I_PCM = 25;

	public enum MbPartPredMode {
		INTRA_4x4,
		INTRA_8x8,
		INTRA_16x16,
	}

	public SliceDataDecoder(final ByteSequence buffer, final int bitShift, final LazyNALPacketList.State state) throws DecodeException {
		super(buffer);
		final VariableBitDecoder vbd = new VariableBitDecoder(this);

		// Bits are consumed before slice data only when bitShift is positive. With CABAC a full
		// byte is read regardless of bitShift.
		if(0 < bitShift) {
			if(state.pps.entropyCodingModeFlag) {
				// cabac_alignment_one_bit
				vbd.integer(8);
			} else {
				vbd.integer(bitShift);
			}
		}

		throw new VBDecodeException("Section 9.3 is a horror of Lovecraftian proportions.", vbd);
	}

	/** Table 7-11 macroblock prediction mode for I slices
	 * @param sh Slice header
	 * @param mb_type Macroblock Type
	 * @param mbPartIdx Macroblock Partition idx, only 0 is supported
	 * @param transformSize8x8Flag whether the 8x8 transform is used
	 * @return the prediction mode, or null if mb_type has none
	 */
	public static MbPartPredMode mbPartPredMode(SliceHeaderDecoder sh, int mb_type, int mbPartIdx, boolean transformSize8x8Flag) {
		if(sh.isSliceTypeI()) {
			if(0 != mbPartIdx) throw new IllegalArgumentException("table 7-11"); // TODO make a named fail3r
			// For I_NxN, transformSize8x8Flag selects between the 8x8 and 4x4 modes.
			if(0 == mb_type) {
				if(transformSize8x8Flag) {
					return MbPartPredMode.INTRA_8x8;
				} else {
					return MbPartPredMode.INTRA_4x4;
				}
			}
			else if(mb_type <= 24) {
				return MbPartPredMode.INTRA_16x16;
			} else {
				// I_PCM and beyond have no prediction mode
				return null;
			}
		} else {
			throw new IllegalArgumentException("incomplete code");
		}
	}

	/**
	 * For mb_type 1 to 12 the result is 0, and for 13 to 24 it is 15, meaning all four 8x8 luma
	 * blocks are coded. I_NxN throws because its pattern is coded rather than derived from
	 * mb_type.
	 */
	public static int codedBlockPatternLuma(SliceHeaderDecoder sh, int mb_type) {
		if(sh.isSliceTypeI()) {
			if(0 == mb_type) {
				throw new IllegalArgumentException("equation 7-33"); // TODO make a named fail3r
			}
			else if(mb_type < 0) {
				throw new IllegalArgumentException("no mb_type = "+mb_type); // TODO make a named fail3r
			}
			else if(mb_type < 13) {
				return 0;
			}
			else if(mb_type < 25) {
				return 15;
			}
			else {
				throw new IllegalArgumentException("no mb_type = "+mb_type); // TODO make a named fail3r
			}
		} else {
			throw new IllegalArgumentException("incomplete code");
		}
	}

	/**
	 * The chroma pattern cycles 0, 1, 2 in groups of four: 1–4 give 0, 5–8 give 1, 9–12 give 2,
	 * and 13–24 repeat the cycle. For example, mb_type 18 gives luma 15 and chroma 1.
	 */
	public static int codedBlockPatternChroma(SliceHeaderDecoder sh, int mb_type) {
		if(sh.isSliceTypeI()) {
			if(0 == mb_type) {
				throw new IllegalArgumentException("equation 7-33"); // TODO make a named fail3r
			}
			else if(mb_type < 0) {
				throw new IllegalArgumentException("no mb_type = "+mb_type); // TODO make a named fail3r
			}
			else if(mb_type < 5) {
				return 0;
			}
			else if(mb_type < 9) {
				return 1;
			}
			else if(mb_type < 13) {
				return 2;
			}
			else if(mb_type < 17) {
				return 0;
			}
			else if(mb_type < 21) {
				return 1;
			}
			else if(mb_type < 25) {
				return 2;
			}
			else {
				throw new IllegalArgumentException("no mb_type = "+mb_type); // TODO make a named fail3r
			}
		} else {
			throw new IllegalArgumentException("incomplete code");
		}
	}
}
