/*
 * Parses an H.264 slice header from the start of a NAL payload into public final fields. It uses
 * the sequence and picture parameter sets held in the parser state to decide which fields are
 * present and how many bits they take. The constructor drives one VariableBitDecoder through the
 * fields in bitstream order. Each nested type reads its own sub-structure from that same decoder,
 * so the cursor they share must advance strictly in sequence. Absent fields are left null, or
 * false or zero for primitives. After the last field it keeps the recorded field boundaries and
 * the end bit offset, and passes the header length in bytes to shrinkBuffer.
 */
package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.util.ArrayList;
import java.util.List;

public class SliceHeaderDecoder
extends CommonDecoder
{

	/**
	 * Slice type codes; 5 to 9 repeat 0 to 4 with 5 added, so each isSliceType test below accepts
	 * both values of its pair, e.g. 7 and 2 both count as I.
	 */
	public static final int
		TYPEz_P = 0,
		TYPEz_B = 1,
		TYPEz_I = 2,
		TYPEz_SP = 3,
		TYPEz_SI = 4,
		TYPEq_P = 5,
		TYPEq_B = 6,
		TYPEq_I = 7,
		TYPEq_SP = 8,
		TYPEq_SI = 9;

		/**
		 * Bit offset after each field read, in read order, copied from the decoder at the end of
		 * the constructor; the first entry is the end of firstMbInSlice.
		 */
		public final long[]partitions;
		/**
		 * Bit offset just past the last header field, counted from the start of the buffer.
		 */
		public final int afterLastBit;

	public final int
		firstMbInSlice,
		sliceType,
		picParameterSetId,
		frameNum;
	
	public final boolean
		fieldPicFlag,
		bottomFieldFlag;
	
	/**
	 * Set only for nal_unit_type 5; isIDR tests it for null.
	 */
	public final Integer idrPicId;
	
	// only if SPS.picOrderCountType == 0
	public final PicOrderCountType0 poct0;
	
	// only if PPS.redundantPicCntPresentFlag == true
	public final Integer redundantPicCnt;
	
	// only if slice_type == B
	public final Boolean directSpatialMvPredFlag;
	
	// only if slice_type == P, SP, or B
	public final RefIdx refIdx;
	
	public final RefPicListReordering refPicListReordering;
	
	// only if PPS.weightedPredFlag and slice_type == P or SP, or PPS.weightedBipredIdc == 1 and slice_type == B
	public final PredWeightTable predWeightTable;
	
	public final Integer
		cabacInitIdc;
	
	public final int
		sliceQpDelta;

	/**
	 * Present only for SP slices.
	 */
	public final Boolean
		spForSwitchFlag;

	/**
	 * Present for both SP and SI slices.
	 */
	public final Integer
		sliceQsDelta;

	/**
	 * Zero when the PPS carries no deblocking control, without reading any bits.
	 */
	public final int disableDeblockingFilterIdc;

	/**
	 * Null when deblocking control is absent or disableDeblockingFilterIdc is 1; idc values 0 and
	 * 2 read both offsets.
	 */
	public final Integer
		sliceAlphaC0OffsetDiv2,
		sliceBetaOffsetDiv2;
	
	/**
	 * When nalRefIDC is nonzero exactly one of these is non-null: the first for nal_unit_type 5,
	 * the second otherwise; both are null for slices with nalRefIDC 0.
	 */
	public final DecRefPicMarking5 decRefPicMarking5;
	public final DecRefPicMarkingX decRefPicMarkingX;
	
	/**
	 * Requires both parameter sets in state, else throws before reading anything. Each step reads
	 * the next field at the shared cursor, so the statement order must match the bitstream, and
	 * presence tests must see fields already set: sliceType before any isSliceType call, and
	 * refIdx before PredWeightTable, which reads it.
	 */
	public SliceHeaderDecoder(ByteSequence buffer, LazyNALPacketList.State state, int nalUnitType, int nalRefIDC)
	throws DecodeException
	{
		super(buffer);
		
		if (state.incomplete())
		{
			throw new DecodeException("Unable to decode slice_header:  no sequence or picture parameter set seen yet.");
		}

		VariableBitDecoder vbd = new VariableBitDecoder(this);
		
		this.firstMbInSlice = vbd.uExpGolomb();
		this.sliceType = vbd.uExpGolomb();
		this.picParameterSetId = vbd.uExpGolomb();

		// Width comes from the SPS: log2MaxFrameNumMinus4 of 0 reads a 4-bit frame number, 12
		// reads 16 bits.
		this.frameNum =
				vbd.integer(state.sps.log2MaxFrameNumMinus4 + 4);

		// The field flags are read only when frameMbsOnlyFlag is clear; otherwise both are false,
		// and bottomFieldFlag is read only after a set fieldPicFlag.
		if (!state.sps.frameMbsOnlyFlag)
		{
			this.fieldPicFlag = vbd.bit();
			if (this.fieldPicFlag)
			{
				this.bottomFieldFlag = vbd.bit();
			}
			else
			{
				this.bottomFieldFlag = false;
			}
		}
		else
		{
			this.fieldPicFlag = false;
			this.bottomFieldFlag = false;
		}
		
		// nal_unit_type 5: slice of an IDR picture
		if (5 == nalUnitType)
		{
			this.idrPicId = new Integer(vbd.uExpGolomb());
		}
		else
		{
			this.idrPicId = null;
		}
		
		// Type 0 reads its own fields; type 1 with deltaPicOrderAlwaysZeroFlag set reads nothing
		// here, type 1 with it clear throws, and any other type leaves poct0 null without reading.
		if (0 == state.sps.picOrderCntType)
		{
			this.poct0 = new PicOrderCountType0(vbd, state, fieldPicFlag);
		}
		else
		if (1 == state.sps.picOrderCntType && !state.sps.poct1.deltaPicOrderAlwaysZeroFlag)
		{
			throw new VBDecodeException("poct=1 not implemented", vbd);
		}
		else
		{
			this.poct0 = null;
		}
		
		if (state.pps.redundantPicCntPresentFlag)
		{
			this.redundantPicCnt = new Integer(vbd.uExpGolomb());
		}
		else
		{
			this.redundantPicCnt = null;
		}
		
		if (isSliceTypeB())
		{
			this.directSpatialMvPredFlag = vbd.bit();
		}
		else
		{
			this.directSpatialMvPredFlag = null;
		}
		
		if (isSliceTypeP() ||
			isSliceTypeSP() ||
			isSliceTypeB())
		{
			// Passes whether the slice is B so the list-1 count is read only then.
			this.refIdx = new RefIdx(vbd, isSliceTypeB());
		}
		else
		{
			this.refIdx = null;
		}
		
		// Inner class, so it chooses what to read through this header's isSliceType tests.
		this.refPicListReordering = new RefPicListReordering(vbd);
		
		// Explicit weights are read for P and SP when weightedPredFlag is set, and for B only when
		// weightedBipredIdc is exactly 1; any other idc reads nothing for B.
		if ((state.pps.weightedPredFlag == true && (isSliceTypeP() || isSliceTypeSP())) ||
			(state.pps.weightedBipredIdc == 1 && isSliceTypeB()))
		{
			this.predWeightTable = new PredWeightTable(vbd, state);
		}
		else
		{
			this.predWeightTable = null;
		}

		if (0 != nalRefIDC)
		{
			if (5 == nalUnitType)
			{
				this.decRefPicMarking5 = new DecRefPicMarking5(vbd);
				this.decRefPicMarkingX = null;
			}
			else
			{
				this.decRefPicMarking5 = null;
				this.decRefPicMarkingX = new DecRefPicMarkingX(vbd);
			}
		}
		else
		{
			this.decRefPicMarking5 = null;
			this.decRefPicMarkingX = null;
		}
		
		if (state.pps.entropyCodingModeFlag &&
			!(isSliceTypeI() || isSliceTypeSI()))
		{
			this.cabacInitIdc = new Integer(vbd.uExpGolomb());
		}
		else
		{
			this.cabacInitIdc = null;
		}
		
		// Always present, as a signed Exp-Golomb value.
		this.sliceQpDelta = vbd.sExpGolomb();

		if (isSliceTypeSP() || isSliceTypeSI())
		{
			if (isSliceTypeSP())
			{
				this.spForSwitchFlag = vbd.bit();
			}
			else
			{
				this.spForSwitchFlag = null;
			}
			this.sliceQsDelta = new Integer(vbd.sExpGolomb());
		}
		else
		{
			this.spForSwitchFlag = null;
			this.sliceQsDelta = null;
		}
		
		if (state.pps.deblockingFilterControlPresentFlag)
		{
			this.disableDeblockingFilterIdc = vbd.uExpGolomb();
			if (this.disableDeblockingFilterIdc != 1)
			{
				this.sliceAlphaC0OffsetDiv2 = new Integer(vbd.sExpGolomb());
				this.sliceBetaOffsetDiv2 = new Integer(vbd.sExpGolomb());
			}
			else
			{
				this.sliceAlphaC0OffsetDiv2 = null;
				this.sliceBetaOffsetDiv2 = null;
			}
		}
		else
		{
			this.disableDeblockingFilterIdc = 0;
			this.sliceAlphaC0OffsetDiv2 = null;
			this.sliceBetaOffsetDiv2 = null;
		}

		// With more than one slice group, slice_group_change_cycle would follow here; the
		// constructor throws with the boundaries so far rather than reading it.
		if (state.pps.numSliceGroupsMinus1 > 0)
		{
			throw new VBDecodeException("NYI: slice_group_change_cycle",
										vbd);
		}
		
		partitions = vbd.partitionsArray();
		afterLastBit = vbd.afterLastDataBit();
		
		// Rounds the header's bit length up to whole bytes, e.g. 43 bits gives (43 + 7) / 8 = 6.
		this.shrinkBuffer((afterLastBit + 7) / 8);
		
	}
	
	public boolean isSliceTypeP()
	{
		return sliceType == TYPEz_P || sliceType == TYPEq_P;
	}

	public boolean isSliceTypeB()
	{
		return sliceType == TYPEz_B || sliceType == TYPEq_B;
	}

	public boolean isSliceTypeI()
	{
		return sliceType == TYPEz_I || sliceType == TYPEq_I;
	}

	public boolean isSliceTypeSP()
	{
		return sliceType == TYPEz_SP || sliceType == TYPEq_SP;
	}

	public boolean isSliceTypeSI()
	{
		return sliceType == TYPEz_SI || sliceType == TYPEq_SI;
	}
	
	/**
	 * True only for slices built with nal_unit_type 5, since only then is idrPicId set.
	 */
	public boolean isIDR()
	{
		return null != idrPicId;
	}
	
	/**
	 * Reads pic_order_cnt_lsb in log2MaxPicOrderCntLsbMinus4 + 4 bits, then the bottom-field delta
	 * only when the PPS picOrderPresentFlag is set and the slice is not a field; otherwise that
	 * delta is null.
	 */
	public static class PicOrderCountType0
	{
		public final long picOrderCntLsb;
		public final Integer deltaPicOrderCntBottom;
		
		public PicOrderCountType0(VariableBitDecoder dec, LazyNALPacketList.State state, boolean fieldPicFlag)
		throws DecodeException
		{
			picOrderCntLsb = dec.long_(state.sps.poct0.log2MaxPicOrderCntLsbMinus4 + 4);
			if (state.pps.picOrderPresentFlag && !fieldPicFlag)
			{
				deltaPicOrderCntBottom = new Integer(dec.sExpGolomb());
			}
			else
			{
				deltaPicOrderCntBottom = null;
			}
		}
		
	};
	
	/**
	 * Active reference counts, minus one, that replace the PPS defaults; both stay null unless the
	 * override flag is set, and the list-1 count is read only for B slices.
	 */
	public static class RefIdx
	{
		public final boolean
			numRefIdxActiveOverrideFlag;
		public final Integer
			numRefIdx10ActiveMinus1,
			numRefIdx11ActiveMinus1;
		
		public RefIdx(VariableBitDecoder dec, boolean isB)
		throws DecodeException
		{
			this.numRefIdxActiveOverrideFlag = dec.bit();
			if (this.numRefIdxActiveOverrideFlag)
			{
				this.numRefIdx10ActiveMinus1 = new Integer(dec.uExpGolomb());
				if (isB)
				{
					this.numRefIdx11ActiveMinus1 = new Integer(dec.uExpGolomb());
				}
				else
				{
					this.numRefIdx11ActiveMinus1 = null;
				}
			}
			else
			{
				this.numRefIdx10ActiveMinus1 = null;
				this.numRefIdx11ActiveMinus1 = null;
			}
		}
		
	};
	
	public class RefPicListReordering
	{
		public final boolean
			refPicListReorderingFlag10,
			refPicListReorderingFlag11;
		public final PictureNumberReference[]
			pictureNumberReferences10,
			pictureNumberReferences11;
		
		public RefPicListReordering(VariableBitDecoder dec)
		throws DecodeException
		{
			if (!(isSliceTypeI() || isSliceTypeSI()))
			{
				this.refPicListReorderingFlag10 = dec.bit();
				if (this.refPicListReorderingFlag10)
				{
					this.pictureNumberReferences10 = PictureNumberReference.parseList(dec);
				}
				else
				{
					this.pictureNumberReferences10 = null;
				}
			}
			else
			{
				this.refPicListReorderingFlag10 = false;
				this.pictureNumberReferences10 = null;
			}
			
			if (isSliceTypeB())
			{
				this.refPicListReorderingFlag11 = dec.bit();
				if (this.refPicListReorderingFlag11)
				{
					this.pictureNumberReferences11 = PictureNumberReference.parseList(dec);
				}
				else
				{
					this.pictureNumberReferences11 = null;
				}
			}
			else
			{
				this.refPicListReorderingFlag11 = false;
				this.pictureNumberReferences11 = null;
			}
		}
		
	};

	/**
	 * Non-static so that it can test the enclosing slice type and read its RefIdx. The list-1
	 * weights are read only for B slices. Without chroma (ChromaArrayType 0), the chroma
	 * denominator is null and no entry has chroma weights.
	 */
	public class PredWeightTable
	{
		public final int
			lumaLog2WeightDenom;
		public final Integer
			chromaLog2WeightDenom;
		public final PredWeight[]
			predWeights10,
			predWeights11;
		
		public PredWeightTable(VariableBitDecoder dec, LazyNALPacketList.State state)
		throws DecodeException
		{
			// ChromaArrayType is 0 for monochrome, and when separate_colour_plane_flag (the SPS's
			// residualColourTransformFlag bit) codes the colour planes apart.
			boolean chroma = 0 != state.sps.getChromaFormatIdc() &&
				!(null != state.sps.chromaStuff && Boolean.TRUE.equals(state.sps.chromaStuff.residualColourTransformFlag));
			this.lumaLog2WeightDenom = dec.uExpGolomb();
			if (chroma)
			{
				this.chromaLog2WeightDenom = new Integer(dec.uExpGolomb());
			}
			else
			{
				this.chromaLog2WeightDenom = null;
			}
			
			// The slice's override counts where it sets them, else the PPS defaults.
			this.predWeights10 = PredWeight.parseList(dec, chroma,
				null != refIdx.numRefIdx10ActiveMinus1 ? refIdx.numRefIdx10ActiveMinus1 : state.pps.numRefIdx10ActiveMinus1);
			if (isSliceTypeB())
			{
				this.predWeights11 = PredWeight.parseList(dec, chroma,
					null != refIdx.numRefIdx11ActiveMinus1 ? refIdx.numRefIdx11ActiveMinus1 : state.pps.numRefIdx11ActiveMinus1);
			}
			else
			{
				this.predWeights11 = null;
			}
		}
		
	};
	
	/**
	 * Weight and offset are null where their flag is clear; chroma holds the Cb and Cr pairs.
	 */
	public static class PredWeight
	{
		public final boolean
			lumaWeightFlag,
			chromaWeightFlag;
		public final Integer
			lumaWeight,
			lumaOffset;
		public final int[]
			chromaWeights,
			chromaOffsets;
		
		public PredWeight(VariableBitDecoder dec, boolean chroma)
		throws DecodeException
		{
			this.lumaWeightFlag = dec.bit();
			if (this.lumaWeightFlag)
			{
				this.lumaWeight = new Integer(dec.sExpGolomb());
				this.lumaOffset = new Integer(dec.sExpGolomb());
			}
			else
			{
				this.lumaWeight = null;
				this.lumaOffset = null;
			}
			// Short-circuits, so without chroma no flag bit is consumed and the flag is false.
			this.chromaWeightFlag = chroma && dec.bit();
			if (this.chromaWeightFlag)
			{
				this.chromaWeights = new int[2];
				this.chromaOffsets = new int[2];
				for (int j = 0; j < 2; j++)
				{
					this.chromaWeights[j] = dec.sExpGolomb();
					this.chromaOffsets[j] = dec.sExpGolomb();
				}
			}
			else
			{
				this.chromaWeights = null;
				this.chromaOffsets = null;
			}
		}
		
		/**
		 * Reads one entry for each reference index, 0 to numRefIdxActiveMinus1.
		 */
		public static PredWeight[] parseList(VariableBitDecoder dec, boolean chroma, int numRefIdxActiveMinus1)
		throws DecodeException
		{
			PredWeight[] rval = new PredWeight[numRefIdxActiveMinus1 + 1];
			for (int i = 0; i < rval.length; i++)
			{
				rval[i] = new PredWeight(dec, chroma);
			}
			return rval;
		}
		
	};

	/**
	 * One reordering command: the idc and the single value read after it, kept package-private and
	 * shown through report.
	 */
	public static class PictureNumberReference
	{
		
		public PictureNumberReference(int reorderingOfPicNumsIdc, int x)
		{
			this.reorderingOfPicNumsIdc = reorderingOfPicNumsIdc;
			this.x = x;
		}
		
		/**
		 * 0 prints as -x, 1 as +x, 2 as =x; any other idc prints both numbers in brackets, e.g.
		 * idc 4 with x 9 gives [4:9].
		 */
		public String report()
		{
			switch (reorderingOfPicNumsIdc)
			{
				case 0:
					return "-" + x;
				case 1:
					return "+" + x;
				case 2:
					return "=" + x;
				default:
					return "[" + reorderingOfPicNumsIdc + ":" + x + "]";
			}
		}
		
		final int reorderingOfPicNumsIdc;
		final int x;
		
		/**
		 * Typed empty array handed to toArray so the list comes back as PictureNumberReference[].
		 */
		public static final PictureNumberReference[] ZERO
			= new PictureNumberReference[0];
		
		/**
		 * Reads idc and value pairs until an idc of 3, which ends the list and has no value after
		 * it; e.g. idc 0, value 5, then idc 3 yields one entry reported as -5.
		 */
		public static PictureNumberReference[] parseList(VariableBitDecoder dec)
		throws DecodeException
		{
			List<PictureNumberReference> rval
				= new ArrayList<PictureNumberReference>();
			for (;;)
			{
				int idc = dec.uExpGolomb();
				if (3 == idc)
				{
					return rval.toArray(ZERO);
				}
				rval.add(new PictureNumberReference(idc, dec.uExpGolomb()));
			}
		}
		
	};
	
	/**
	 * Marking for slices with nal_unit_type 5: two flag bits and nothing more.
	 */
	public static class DecRefPicMarking5
	{
		public final boolean
			noOutputOfPriorPicsFlag,
			longTermReferenceFlag;
		
		public DecRefPicMarking5(VariableBitDecoder dec)
		throws DecodeException
		{
			this.noOutputOfPriorPicsFlag = dec.bit();
			this.longTermReferenceFlag = dec.bit();
		}
		
	};
	
	public static class DecRefPicMarkingX
	{
		public static final MemoryManagementControlOperation[] ZERO
			= new MemoryManagementControlOperation[0];

		public final boolean adaptiveRefPicMarkingModeFlag;
		
		public final MemoryManagementControlOperation[] operations;
		
		public DecRefPicMarkingX(VariableBitDecoder dec)
		throws DecodeException
		{
			// With the flag clear, operations stays null; with it set, codes are read until a 0,
			// so a 0 right after the flag gives an empty array.
			this.adaptiveRefPicMarkingModeFlag = dec.bit();
			if (this.adaptiveRefPicMarkingModeFlag)
			{
				ArrayList<MemoryManagementControlOperation> list
					= new ArrayList<MemoryManagementControlOperation>();
				for (;;)
				{
					final int memoryManagementControlOperation = dec.uExpGolomb();
					if (0 == memoryManagementControlOperation)
					{
						this.operations = list.toArray(ZERO);
						return;
					}
					list.add(parse(memoryManagementControlOperation, dec));
				}
			}
			this.operations = null;
		}
		
		/**
		 * Reads the arguments that follow each code: one for 1, 2, 4 and 6, two for 3, none for 5;
		 * any other code throws with the boundaries recorded so far.
		 */
		private static MemoryManagementControlOperation parse(int memoryManagementControlOperation, VariableBitDecoder dec)
		throws DecodeException
		{
			switch (memoryManagementControlOperation)
			{
				case 1:
					return new UnuseShortTerm(memoryManagementControlOperation, dec.uExpGolomb());
				case 2:
					return new UnuseLongTerm(memoryManagementControlOperation, dec.uExpGolomb());
				case 3:
					return new Referenced(memoryManagementControlOperation, dec.uExpGolomb(), dec.uExpGolomb());
				case 4:
					return new MaxReferenced(memoryManagementControlOperation, dec.uExpGolomb());
				case 5:
					return new AllUnreferenced(memoryManagementControlOperation);
				case 6:
					return new ThisReferenced(memoryManagementControlOperation, dec.uExpGolomb());
				default:
					throw new VBDecodeException("memory management control operation = "
												+ memoryManagementControlOperation
												+ " is invalid", dec);
			}
		}
		
	};
	
	/**
	 * Base of the parsed operations, keeping the code that chose the subclass.
	 */
	public static abstract class MemoryManagementControlOperation
	{
		public final int memoryManagementControlOperation;
		protected MemoryManagementControlOperation(int memoryManagementControlOperation)
		{
			this.memoryManagementControlOperation = memoryManagementControlOperation;
		}
		public abstract String report();
	};
	
	public static class UnuseShortTerm
	extends MemoryManagementControlOperation
	{
		public final int differenceOfPicNumsMinus1;
		
		public UnuseShortTerm(int memoryManagementControlOperation,
						int differenceOfPicNumsMinus1)
		{
			super(memoryManagementControlOperation);
			this.differenceOfPicNumsMinus1 = differenceOfPicNumsMinus1;
		}
		
		@Override
		public String report()
		{
			// Prints the stored value and the added one separately, e.g. 4 prints as this+4+1.
			return "unused = this+" + differenceOfPicNumsMinus1 + "+1";
		}
		
	};
	
	public static class UnuseLongTerm
	extends MemoryManagementControlOperation
	{
		public final int
			longTermPicNum;
		
		public UnuseLongTerm(int memoryManagementControlOperation,
						int longTermPicNum)
		{
			super(memoryManagementControlOperation);
			this.longTermPicNum = longTermPicNum;
		}
		
		@Override
		public String report()
		{
			return "unused = " + longTermPicNum;
		}
		
	};
	
	public static class Referenced
	extends MemoryManagementControlOperation
	{
		public final int
			differenceOfPicNumsMinus1,
			longTermPicNum;
		
		public Referenced(int memoryManagementControlOperation,
							int differenceOfPicNumsMinus1,
							int longTermPicNum)
		{
			super(memoryManagementControlOperation);
			this.differenceOfPicNumsMinus1 = differenceOfPicNumsMinus1;
			this.longTermPicNum = longTermPicNum;
		}

		@Override
		public String report()
		{
			return "referenced[" + longTermPicNum + "] = this+" + differenceOfPicNumsMinus1 + "+1";
		}
		
	};
	
	public static class MaxReferenced
	extends MemoryManagementControlOperation
	{
			public final int maxLongTermFrameIdxPlus1;
		
		public MaxReferenced(int memoryManagementControlOperation,
						int maxLongTermFrameIdxPlus1)
		{
			super(memoryManagementControlOperation);
			this.maxLongTermFrameIdxPlus1 = maxLongTermFrameIdxPlus1;
		}
		
		@Override
		public String report()
		{
			// Prints the stored value and the subtraction separately, e.g. 3 prints as 3-1.
			return "max referenced = " + maxLongTermFrameIdxPlus1 + "-1";
		}
		
	};
	
	public static class AllUnreferenced
	extends MemoryManagementControlOperation
	{
		public AllUnreferenced(int memoryManagementControlOperation)
		{
			super(memoryManagementControlOperation);
		}
		
		@Override
		public String report()
		{
			return "all unused";
		}
		
	};
	
	public static class ThisReferenced
	extends MemoryManagementControlOperation
	{
		public final int longTermPicNum;
		
		public ThisReferenced(int memoryManagementControlOperation,
						int longTermPicNum)
		{
			super(memoryManagementControlOperation);
			this.longTermPicNum = longTermPicNum;
		}
		
		@Override
		public String report()
		{
			return "referenced[" + longTermPicNum + "] = this";
		}
		
	};

}
