/*
 * Parses an H.264 sequence parameter set from the `rbsp` bits that the `NALUnitDecoder` superclass
 * exposes, walking its fields in bitstream order with one `VariableBitDecoder`. Each nested
 * class's constructor reads its own syntax group from that shared decoder. The order of
 * constructor calls and flag reads must therefore match the syntax exactly, or every later field
 * is misread. Optional groups are chosen by a flag bit or an earlier value and stored as null when
 * absent. Profile, constraint flags and level are skipped by the cursor but re-read on demand from
 * fixed bit offsets in `rbsp`.
 */
package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

/** ITU-T Rec. H.264 7.3.2.1.1 Sequence parameter set data syntax
 */
public class SequenceParameterSetDecoder extends NALUnitDecoder {

	/**
	 * The `nal_unit_type` value of a sequence parameter set.
	 */
	public static final int UNIT_TYPE = 7;
	/**
	 * These `profile_idc` values are compared against `getProfileIdc()`; only the four high
	 * profiles below cause `ChromaStuff` to be parsed.
	 */
	public static final int PROFILE_BASELINE = 66;
	public static final int PROFILE_MAIN = 77;
	public static final int PROFILE_EXTENDED = 88;
	public static final int PROFILE_HIGH = 100;
	public static final int PROFILE_HIGH10 = 110;
	public static final int PROFILE_HIGH422 = 122;
	public static final int PROFILE_HIGH444 = 144;

	public static class ChromaStuff {
		public final int chromaFormatIdc;
		public final Boolean residualColourTransformFlag; // T/F if 3==chromaFormatIdc, else null
		public final int bitDepthLumaMinus8, bitDepthChromaMinus8;
		public final boolean qpprimeYZeroTransformBypassFlag, seqScalingMatrixPresentFlag;

		/**
		 * Reads the chroma group that follows `seq_parameter_set_id`; the bit depths are stored
		 * minus 8, so 10-bit luma decodes as 2.
		 */
		public ChromaStuff(final VariableBitDecoder vbd) throws DecodeException {
			this.chromaFormatIdc = vbd.uExpGolomb();
			if(3 == this.chromaFormatIdc) {
				// Autoboxed to a non-null `Boolean` only for chroma format 3; every other format
				// leaves null.
				this.residualColourTransformFlag = vbd.bit();
			} else {
				this.residualColourTransformFlag = null;
			}
			this.bitDepthLumaMinus8 = vbd.uExpGolomb();
			this.bitDepthChromaMinus8 = vbd.uExpGolomb();
			this.qpprimeYZeroTransformBypassFlag = vbd.bit();
			this.seqScalingMatrixPresentFlag = vbd.bit();
			if(seqScalingMatrixPresentFlag) throw new DecodeException("sam is lazy");
		}
	}

	public static class PicOrderCntType0 {
		public final int log2MaxPicOrderCntLsbMinus4;

		public PicOrderCntType0(final VariableBitDecoder dec) throws DecodeException {
			this.log2MaxPicOrderCntLsbMinus4 = dec.uExpGolomb();
		}

		/**
		 * The shift yields 2^(log2MaxPicOrderCntLsbMinus4+4); for example, a stored 2 gives 16 <<
		 * 2 = 64.
		 */
		public int maxPicOrderCntLsb() {
			return 16 << this.log2MaxPicOrderCntLsbMinus4;
		}
	}

	public static class PicOrderCntType1 {
		public final boolean deltaPicOrderAlwaysZeroFlag;
		public final int offsetForNonRefPic, offsetForTopToBottomField;
		public final int numRefFramesInPicOrderCntCycle;
		public final int[] offsetForRefFrame;

		/**
		 * The field order here is fixed by the syntax: one flag, two signed Exp-Golomb offsets,
		 * the count, then one signed offset per reference frame.
		 */
		public PicOrderCntType1(final VariableBitDecoder dec) throws DecodeException {
			this.deltaPicOrderAlwaysZeroFlag = dec.bit();
			this.offsetForNonRefPic = dec.sExpGolomb();
			this.offsetForTopToBottomField = dec.sExpGolomb();
			this.numRefFramesInPicOrderCntCycle = dec.uExpGolomb();
			// 7.4.2.1: num_ref_frames_in_pic_order_cnt_cycle shall be in the range of 0 to 255
			if(this.numRefFramesInPicOrderCntCycle < 0 || this.numRefFramesInPicOrderCntCycle > 255) {
				throw new DecodeException("num_ref_frames_in_pic_order_cnt_cycle out of range: " + this.numRefFramesInPicOrderCntCycle);
			}
			// The range check above caps this array at 255 entries; a count of zero yields an
			// empty array, and the loop reads nothing.
			this.offsetForRefFrame = new int[this.numRefFramesInPicOrderCntCycle];
			for(int i=0; i < this.numRefFramesInPicOrderCntCycle; ++i) {
				this.offsetForRefFrame[i] = dec.sExpGolomb();
			}
		}
	}

	public static class FrameCropping {
		public final int frameCropLeftOffset, frameCropRightOffset;
		public final int frameCropTopOffset, frameCropBottomOffset;

		public FrameCropping(final VariableBitDecoder dec) throws DecodeException {
			this.frameCropLeftOffset = dec.uExpGolomb();
			this.frameCropRightOffset = dec.uExpGolomb();
			this.frameCropTopOffset = dec.uExpGolomb();
			this.frameCropBottomOffset = dec.uExpGolomb();
		}
	}

	public static class AspectRatioInfo {
		public final int aspectRatioIdc;
		/**
		 * These are non-null only when `aspectRatioIdc` is 255, because only then are the two
		 * 16-bit fields present.
		 */
		public final Integer sarWidth, sarHeight;

		public static final int SAR_unspecified = 0;
		public static final int SAR_1_1 = 1;
		public static final int SAR_12_11 = 2;
		public static final int SAR_10_11 = 3;
		public static final int SAR_16_11 = 4;
		public static final int SAR_40_33 = 5;
		public static final int SAR_24_11 = 6;
		public static final int SAR_20_11 = 7;
		public static final int SAR_32_11 = 8;
		public static final int SAR_80_33 = 9;
		public static final int SAR_18_11 = 10;
		public static final int SAR_15_11 = 11;
		public static final int SAR_64_33 = 12;
		public static final int SAR_160_99 = 13;
		public static final int Extended_SAR = 255;

		public AspectRatioInfo(final VariableBitDecoder dec) throws DecodeException {
			// `aspect_ratio_idc` is a fixed 8-bit field rather than Exp-Golomb, so it spans 0 to
			// 255.
			this.aspectRatioIdc = dec.integer(8);
			if(Extended_SAR == this.aspectRatioIdc) {
				this.sarWidth = dec.integer(16);
				this.sarHeight = dec.integer(16);
			} else {
				this.sarWidth = null;
				this.sarHeight = null;
			}
		}

		/**
		 * For 255 this unboxes the explicit width, which the constructor always set in that case;
		 * for table indices it returns the numerator, e.g. index 5 gives 40 (paired with height
		 * 33). Index 0 and any unlisted index fall to 4.
		 */
		public int getInterpretedSARWidth() {
			if(Extended_SAR == this.aspectRatioIdc) return this.sarWidth;
			switch(this.aspectRatioIdc) {
				case SAR_1_1:	return 1;
				case SAR_12_11:	return 12;
				case SAR_10_11:	return 10;
				case SAR_16_11:	return 16;
				case SAR_40_33:	return 40;
				case SAR_24_11:	return 24;
				case SAR_20_11:	return 20;
				case SAR_32_11:	return 32;
				case SAR_80_33:	return 80;
				case SAR_18_11:	return 18;
				case SAR_15_11:	return 15;
				case SAR_64_33:	return 64;
				case SAR_160_99:	return 160;
				default: return 4;
			}
		}

		/**
		 * This pairs with `getInterpretedSARWidth`: index 0 or an unlisted index gives 3, so an
		 * unknown ratio reads as 4:3.
		 */
		public int getInterpretedSARHeight() {
			if(Extended_SAR == this.aspectRatioIdc) return this.sarHeight;
			switch(this.aspectRatioIdc) {
				case SAR_1_1:	return 1;
				case SAR_12_11:	return 11;
				case SAR_10_11:	return 11;
				case SAR_16_11:	return 11;
				case SAR_40_33:	return 33;
				case SAR_24_11:	return 11;
				case SAR_20_11:	return 11;
				case SAR_32_11:	return 11;
				case SAR_80_33:	return 33;
				case SAR_18_11:	return 11;
				case SAR_15_11:	return 11;
				case SAR_64_33:	return 33;
				case SAR_160_99:	return 99;
				default: return 3;
			}
		}
	}

	public static class VideoSignalType {
		public final int videoFormat;
		public final boolean videoFullRangeFlag;
		public final boolean colourDescriptionPresentFlag;
		/**
		 * All three are set together from 8-bit fields when `colourDescriptionPresentFlag` is
		 * true, and are otherwise all null.
		 */
		public final Integer
				colourPrimaries,
				transferCharacteristics,
				matrixCoefficients;

		public VideoSignalType(final VariableBitDecoder dec) throws DecodeException {
			// `video_format` is a 3-bit field, so its value is 0 to 7.
			this.videoFormat = dec.integer(3);
			this.videoFullRangeFlag = dec.bit();
			this.colourDescriptionPresentFlag = dec.bit();
			if(this.colourDescriptionPresentFlag) {
				this.colourPrimaries = dec.integer(8);
				this.transferCharacteristics = dec.integer(8);
				this.matrixCoefficients = dec.integer(8);
			} else {
				this.colourPrimaries = null;
				this.transferCharacteristics = null;
				this.matrixCoefficients = null;
			}
		}
	}

	public static class ChromaLocInfo {
		public final int chromaSampleLocTypeTopField;
		public final int chromaSampleLocTypeBottomField;

		public ChromaLocInfo(final VariableBitDecoder dec) throws DecodeException {
			this.chromaSampleLocTypeTopField = dec.uExpGolomb();
			this.chromaSampleLocTypeBottomField = dec.uExpGolomb();
		}
	}

	// FIXME these are rate control parameters in the VUI...
	public static class HRDParameters {
		public final int cpbCntMinus1;
		public final int bitRateScale, cpbSizeScale;
		public final int[] bitRateValueMinus1, cpbSizeValueMinus1;
		public final boolean[] cbrFlag;
		public final int initialCpbRemovalDelayLengthMinus1;
		public final int cpbRemovalDelayLengthMinus1;
		public final int dpbOutputDelayLengthMinus1;
		public final int timeOffsetLength;

		/**
		 * Reads the HRD group; the VUI constructor calls it for both NAL and VCL parameters, with
		 * identical layout.
		 */
		public HRDParameters(final VariableBitDecoder vbd) throws DecodeException {
			this.cpbCntMinus1 = vbd.uExpGolomb();
			// E.2.2: cpb_cnt_minus1 shall be in the range of 0 to 31
			if(this.cpbCntMinus1 < 0 || this.cpbCntMinus1 > 31) {
				throw new DecodeException("cpb_cnt_minus1 out of range: " + this.cpbCntMinus1);
			}
			this.bitRateScale = vbd.integer(4);
			this.cpbSizeScale = vbd.integer(4);
			// The arrays hold `cpbCntMinus1+1` entries (1 to 32), so the loop below runs with an
			// inclusive bound.
			this.bitRateValueMinus1 = new int[cpbCntMinus1+1];
			this.cpbSizeValueMinus1 = new int[cpbCntMinus1+1];
			this.cbrFlag = new boolean[cpbCntMinus1+1];
			for(int i=0; i <= cpbCntMinus1; ++i) {
				this.bitRateValueMinus1[i] = vbd.uExpGolomb();
				this.cpbSizeValueMinus1[i] = vbd.uExpGolomb();
				this.cbrFlag[i] = vbd.bit();
			}
			// These are four 5-bit fields; the three minus-1 values encode lengths of 1 to 32
			// bits.
			this.initialCpbRemovalDelayLengthMinus1 = vbd.integer(5);
			this.cpbRemovalDelayLengthMinus1 = vbd.integer(5);
			this.dpbOutputDelayLengthMinus1 = vbd.integer(5);
			this.timeOffsetLength = vbd.integer(5);
		}
	}

	public static class BitstreamRestriction {
		public final boolean motionVectorsOverPicBoundariesFlag;
		public final int maxBytesPerPicDenom, maxBitsPerMbDenom;
		public final int log2MaxMvLengthHorizontal, log2MaxMvLengthVertical;
		public final int numReorderFrames, maxDecFrameBuffering;

		public BitstreamRestriction(final VariableBitDecoder dec) throws DecodeException {
			this.motionVectorsOverPicBoundariesFlag = dec.bit();
			this.maxBytesPerPicDenom = dec.uExpGolomb();
			this.maxBitsPerMbDenom = dec.uExpGolomb();
			this.log2MaxMvLengthHorizontal = dec.uExpGolomb();
			this.log2MaxMvLengthVertical = dec.uExpGolomb();
			this.numReorderFrames = dec.uExpGolomb();
			this.maxDecFrameBuffering = dec.uExpGolomb();
		}
	}

	public static class TimingInfo {
		public final long numUnitsInTick;
		public final long timeScale;
		public final boolean fixedFrameRateFlag;

		public TimingInfo(final VariableBitDecoder dec) throws DecodeException {
			// Both timing fields are 32 bits wide and are read into longs; `fps()` divides
			// `timeScale` by `numUnitsInTick`.
			this.numUnitsInTick = dec.long_(32);
			this.timeScale = dec.long_(32);
			this.fixedFrameRateFlag = dec.bit();
		}
	}

	public static class VUIParameters {
		public final AspectRatioInfo aspectRatioInfo;
		public final boolean overscanInfoPresentFlag;
		public final Boolean overscanAppropriateFlag; // T/F if overscanInfoPresentFlag==true
		public final VideoSignalType videoSignalType;
		public final ChromaLocInfo chromaLocInfo;
		public final TimingInfo timingInfo;
		public final boolean nalHrdParametersPresentFlag;
		public final HRDParameters nalHrdParameters;
		public final boolean vclHrdParametersPresentFlag;
		public final HRDParameters vclHrdParameters;
		public final Boolean lowDelayHrdFlag;
		public final boolean picStructPresentFlag;
		public final BitstreamRestriction bitstreamRestriction;

		/**
		 * Each bare `dec.bit()` in a condition is a presence flag that is consumed and not stored.
		 * Its group's constructor must run immediately after it, so the groups are read in the
		 * order written here.
		 */
		VUIParameters(final VariableBitDecoder dec) throws DecodeException {
			if(dec.bit()) {
				this.aspectRatioInfo = new AspectRatioInfo(dec);
			} else {
				this.aspectRatioInfo = null;
			}
			this.overscanInfoPresentFlag = dec.bit();
			if(this.overscanInfoPresentFlag) {
				this.overscanAppropriateFlag = dec.bit();
			} else {
				this.overscanAppropriateFlag = null;
			}
			if(dec.bit()) {
				this.videoSignalType = new VideoSignalType(dec);
			} else {
				this.videoSignalType = null;
			}
			if(dec.bit()) {
				this.chromaLocInfo = new ChromaLocInfo(dec);
			} else {
				this.chromaLocInfo = null;
			}
			if(dec.bit()) {
				this.timingInfo = new TimingInfo(dec);
			} else {
				this.timingInfo = null;
			}
			this.nalHrdParametersPresentFlag = dec.bit();
			if(this.nalHrdParametersPresentFlag) {
				this.nalHrdParameters = new HRDParameters(dec);
			} else {
				this.nalHrdParameters = null;
			}
			this.vclHrdParametersPresentFlag = dec.bit();
			if(this.vclHrdParametersPresentFlag) {
				this.vclHrdParameters = new HRDParameters(dec);
			} else {
				this.vclHrdParameters = null;
			}
			// `low_delay_hrd_flag` is present once if either HRD group was read; otherwise it
			// stays null.
			if(nalHrdParametersPresentFlag || vclHrdParametersPresentFlag) {
				this.lowDelayHrdFlag = dec.bit();
			} else {
				this.lowDelayHrdFlag = null;
			}
			// `pic_struct_present_flag` comes before the bitstream restriction presence bit that
			// the next condition consumes.
			this.picStructPresentFlag = dec.bit();
			if(dec.bit()) {
				this.bitstreamRestriction = new BitstreamRestriction(dec);
			} else {
				this.bitstreamRestriction = null;
			}
		}
	}

	/**
	 * This is copied from the bit decoder only after all fields are read.
	 */
	public final long[] partitions;
	public final int seqParameterSetId;
	public final ChromaStuff chromaStuff;
	public final int log2MaxFrameNumMinus4; // maxFrameNum=2^(log2_max_frame_num_minus4+4)
	public final int picOrderCntType; // 0,1,2
	public final PicOrderCntType0 poct0;
	public final PicOrderCntType1 poct1;
	public final int numRefFrames;
	public final boolean gapsInFrameNumValueAllowedFlag;
	public final int picWidthInMbsMinus1, picHeightInMapUnitsMinus1;
	public final boolean frameMbsOnlyFlag; // false=>pictures may be coded as fields or as frames
	public final Boolean mbAdaptiveFrameFieldFlag; // null if frameMbsOnlyFlag==true
	public final boolean direct8x8InferenceFlag;
	public final boolean frameCroppingFlag;
	public final FrameCropping fc; // null if frameCroppingFlag==false
	public final boolean vuiParametersPresentFlag;
	public final VUIParameters vuiParameters;
	/**
	 * Holds the bit offset into `rbsp` just past the last parsed field; `getAfterDataBit()`
	 * formats it.
	 */
	public final int afterLastDataBit;

	public SequenceParameterSetDecoder(final ByteSequence buffer) throws DecodeException {
		super(buffer);
		// Every read below, including those inside the nested constructors, advances this one
		// shared cursor.
		final VariableBitDecoder vbd = new VariableBitDecoder(this.rbsp);
		// These values are discarded; the reads only move the cursor past the first 24 bits, which
		// the getters below re-read directly from `rbsp`.
		vbd.integer(8); // profile_idc
		vbd.bit(); vbd.bit(); vbd.bit(); vbd.bit(); // 4 constraint set flags
		vbd.integer(4); // reserved zero four bits
		vbd.integer(8); // level_idc
		this.seqParameterSetId = vbd.uExpGolomb();
		// chroma parameters are only present in the high profiles
		switch(this.getProfileIdc()) {
			case PROFILE_HIGH:
			case PROFILE_HIGH10:
			case PROFILE_HIGH422:
			case PROFILE_HIGH444:
				this.chromaStuff = new ChromaStuff(vbd); break;
			default:
				this.chromaStuff = null;
		}
		this.log2MaxFrameNumMinus4 = vbd.uExpGolomb();
		this.picOrderCntType = vbd.uExpGolomb();
		// Type 0 reads one field and type 1 reads a whole group; any other type, such as 2, reads
		// nothing and leaves both null.
		if(0 == this.picOrderCntType) {
			this.poct0 = new PicOrderCntType0(vbd);
			this.poct1 = null;
		} else {
			this.poct0 = null;
			this.poct1 = (1 == this.picOrderCntType) ? new PicOrderCntType1(vbd) : null;
		}
		this.numRefFrames = vbd.uExpGolomb();
		this.gapsInFrameNumValueAllowedFlag = vbd.bit();
		this.picWidthInMbsMinus1 = vbd.uExpGolomb();
		this.picHeightInMapUnitsMinus1 = vbd.uExpGolomb();
		this.frameMbsOnlyFlag = vbd.bit();
		// `mb_adaptive_frame_field_flag` is in the stream only when field coding is possible.
		if(!this.frameMbsOnlyFlag) {
			this.mbAdaptiveFrameFieldFlag = vbd.bit();
		} else {
			this.mbAdaptiveFrameFieldFlag = null;
		}
		this.direct8x8InferenceFlag = vbd.bit();
		this.frameCroppingFlag = vbd.bit();
		if(this.frameCroppingFlag) {
			this.fc = new FrameCropping(vbd);
		} else {
			this.fc = null;
		}
		this.vuiParametersPresentFlag = vbd.bit();
		if(this.vuiParametersPresentFlag) {
			this.vuiParameters = new VUIParameters(vbd);
		} else {
			this.vuiParameters = null;
		}
		// This is captured last, so the position reflects the end of the VUI group, or of the
		// cropping group when no VUI is present.
		this.partitions = vbd.partitionsArray();
		this.afterLastDataBit = vbd.afterLastDataBit();
	}

	public int getProfileIdc() {
		return this.rbsp.integer(0, 8);
	}

	/**
	 * Flag `n` lives at bit `8+n`, so `n=0` reads bit 8, the first bit after `profile_idc`.
	 */
	public boolean getConstraintSetFlag(final int n) {
		return this.rbsp.bit(8+n);
	}

	/**
	 * `level_idc` occupies bits 16 to 23, after the four flags and four reserved bits.
	 */
	public int getLevelIdc() {
		return this.rbsp.integer(16, 8);
	}

	/**
	 * The result is formatted as byte.bit; for example, offset 83 gives "10.3".
	 */
	public String getAfterDataBit() {
		return this.afterLastDataBit / 8 + "." + (this.afterLastDataBit % 8);
	}

	/**
	 * This returns 30.0 when no timing info was parsed. Otherwise it halves
	 * `timeScale/numUnitsInTick`; for example, 60000/1001 is about 59.94, which yields about
	 * 29.97.
	 */
	public double fps() {
		if(null == this.vuiParameters || null == this.vuiParameters.timingInfo) return 30.0;
		final TimingInfo ti = this.vuiParameters.timingInfo;
		final double rate = (double)ti.timeScale / (double)ti.numUnitsInTick;
		return rate/2;
	}

	public int getChromaFormatIdc() {
		if(null == this.chromaStuff) return 1; // absent means 4:2:0
		return this.chromaStuff.chromaFormatIdc;
	}

}
