/*
 * Parses a picture parameter set from the NAL payload. Each syntax element is read in stream order
 * from one VariableBitDecoder over rbsp, so the order of the assignments must match the bitstream.
 * The two flags after redundant_pic_cnt_present_flag are read only if moreRBSPBits reports data
 * left; otherwise both are false.
 */
package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class PictureParameterSetDecoder extends NALUnitDecoder {

	

	public static final int UNIT_TYPE = 8;

	public final int picParameterSetId; // = ExpGolomb
	public final int SeqParameterSetId; // = ExpGolomb
	public final boolean entropyCodingModeFlag;
	public final boolean picOrderPresentFlag; // bottom_field_pic_order_in_frame_present_flag
	public final int numSliceGroupsMinus1; // ExpGolomb
	public static class SliceGroup {
		public SliceGroup(VariableBitDecoder dec) {
			throw new UnsupportedOperationException("not smart enough yet");
		}
	}
	public final SliceGroup sliceGroups;
	
	public final int numRefIdx10ActiveMinus1; // = ExpGolomb
	public final int numRefIdx11ActiveMinus1; // = ExpGolomb
	public final boolean weightedPredFlag;
	public final int weightedBipredIdc; // 2-bit int
	public final int picInitQpMinus26; // = SExpGolomb
	public final int picInitQsMinus26; // = SExpGolomb
	public final int chromaQpIndexOffset; // = SExpGolomb
	
	public final boolean deblockingFilterControlPresentFlag;
	public final boolean constrainedIntraPredFlag;
	public final boolean redundantPicCntPresentFlag;
	
	public final boolean transform8x8ModeFlag;
	public final boolean picScalingMatrixPresentFlag;

	public final long[] partitions;
	private int afterLastDataBit;
	/**
	 * Formats the bit position as byte.bit, e.g. 43 gives "5.3".
	 */
	public String getAfterDataBit() { return afterLastDataBit/8+"."+(afterLastDataBit%8); }
	
	public PictureParameterSetDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		VariableBitDecoder vbd = new VariableBitDecoder(rbsp);
		picParameterSetId=vbd.uExpGolomb();
		SeqParameterSetId=vbd.uExpGolomb();
		entropyCodingModeFlag=vbd.bit();
		picOrderPresentFlag=vbd.bit();
		numSliceGroupsMinus1=vbd.uExpGolomb();
		// sliceGroups stays null when numSliceGroupsMinus1 is 0, i.e. a single slice group.
		if (numSliceGroupsMinus1>0) {
				sliceGroups=new SliceGroup(vbd);
		} else {
			sliceGroups=null;
		}
		numRefIdx10ActiveMinus1=vbd.uExpGolomb();
		numRefIdx11ActiveMinus1=vbd.uExpGolomb();
		weightedPredFlag=vbd.bit();
		weightedBipredIdc=vbd.integer(2);
		picInitQpMinus26=vbd.sExpGolomb();
		picInitQsMinus26=vbd.sExpGolomb();
		chromaQpIndexOffset=vbd.sExpGolomb();
		deblockingFilterControlPresentFlag=vbd.bit();
		constrainedIntraPredFlag=vbd.bit();
		redundantPicCntPresentFlag=vbd.bit();
		// The stream may end after redundant_pic_cnt_present_flag; then both trailing flags
		// default to false instead of being read.
		if (vbd.moreRBSPBits()) {
			transform8x8ModeFlag=vbd.bit();
			picScalingMatrixPresentFlag=vbd.bit();
		} else {
			transform8x8ModeFlag=false;
			picScalingMatrixPresentFlag=false;
		}
		// Taken after the last read, so both reflect the whole parameter set.
		partitions = vbd.partitionsArray();
		afterLastDataBit=vbd.afterLastDataBit();
	}

}
