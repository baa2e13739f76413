/*
 * Decodes binary values from a bit stream by context-adaptive binary arithmetic decoding, writing
 * each arithmetic step to a log of text lines. The constructor seeds per-context probability
 * states from the slice QP, then s9_3_1_2 must load the first 9 bits into codIOffset before any
 * bin is decoded. Each s9_3_3 call picks a context index from the syntax element's offset and the
 * bin index, narrows codIRange, compares it with codIOffset to choose the bin, updates that
 * context and renormalises by reading further bits. The bit cursor, the range/offset pair, the
 * context array and oldBits are shared mutable state, so calls must run in bitstream order.
 */
package com.evtario.jmftoy.decoders.h264;

import static com.evtario.jmftoy.analysis.SliceDataDebug.nyi;

import com.evtario.jmftoy.LazyNALPacketList.State;
import com.evtario.jmftoy.analysis.SliceDataDebug.AEDictionary;
import com.evtario.jmftoy.analysis.SliceDataDebug.BitParse;
import com.evtario.jmftoy.analysis.SliceDataDebug.LogLine;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.text.MessageFormat;
import java.util.List;

public class CABAC
{		
	/**
	 * Adaptive probability state for one context: pStateIdx indexes the rows of rangeTabLPS and
	 * the transition tables, and valMPS is the bin value treated as more probable.
	 */
	public static class CABACContext
	{
		public int pStateIdx;
		public boolean valMPS;
		
		public CABACContext(int pStateIdx, boolean valMPS)
		{
			this.pStateIdx = pStateIdx;
			this.valMPS = valMPS;
		}
	}

	/**
	 * Indexed by ctxIdx; only indices 0 to 10 and 60 to 69 are filled by s9311, so other entries
	 * stay null until assigned.
	 */
	public CABACContext[] cabac = new CABACContext[460];
	/**
	 * Holds 9 bits after s9_3_1_2 and is shifted left one bit per renormalisation step.
	 */
	public int codIOffset;
	/**
	 * Starts at 510, the full range; renormD keeps it at 256 or more after each decoded bin.
	 */
	public int codIRange = 0x1FE;
	/**
	 * Value of each bin decoded so far, indexed by binIdx, so mb_type bins 4 and 5 can read bin 3;
	 * binIdx must stay below 7.
	 */
	boolean[] oldBits = new boolean[7];
	CommonDecoder dec;
	/**
	 * Bit offset into the decoder's data, advanced by bitParse, uExpGolomb, bit and renormD alike.
	 */
	long cursor;
	public State state;
	
	/**
	 * Contexts are initialised here from the state's PPS and slice header, so those must be set
	 * before construction.
	 */
	public CABAC(State state, CommonDecoder dec, long offset, List<LogLine> log)
	{
		this.dec = dec;
		this.cursor = offset;
		this.state = state;
		
		s9311(log);
	}
		
	public void s9311(List<LogLine> log)
	{
		// With pic_init_qp_minus26 = 0 and slice_qp_delta = 0 this gives 26.
		int sliceQPy = 26 + state.pps.picInitQpMinus26 + state.sh.sliceQpDelta;
		log.add(new LogLine("E7-27 : SliceQPy = 26 + pic_init_qp_minus26 + slice_qp_delta", sliceQPy));
		
		// Only context ranges that have m and n table rows are initialised; s9_3_1_1_m and
		// s9_3_1_1_n throw for the rest.
		for (int i = 0; i <= 10; i++)
		{
			CABACContext cc = initCABACRow(i, sliceQPy, log);
			cabac[i] = cc;
			log.add(new LogLine(MessageFormat.format("cabac[{0}] = <{1}, {2}>", i, cc.pStateIdx, cc.valMPS)));
		}
		
		for (int i = 60; i <= 69; i++)
		{
			CABACContext cc = initCABACRow(i, sliceQPy, log);
			cabac[i] = cc;
			log.add(new LogLine(MessageFormat.format("cabac[{0}] = <{1}, {2}>", i, cc.pStateIdx, cc.valMPS)));
		}
	}
	/**
	 * Maps one context's m and n with the slice QP to an initial state; for ctxIdx 0 at QP 26,
	 * (20*26)>>4 = 32, plus -15 gives 17, so pStateIdx = 46 and valMPS = false.
	 */
	private static CABACContext initCABACRow(int i, int sliceQPy,
			List<LogLine> log)
	{
		int m = s9_3_1_1_m(i);
		int n = s9_3_1_1_n(i);
		
		// The shift is arithmetic, so negative products round down: for ctxIdx 6 at QP 26, -728>>4
		// = -46, plus 127 gives 81, which lands in the else branch as pStateIdx 17 with valMPS
		// true.
		int preCtxState = clip3(1, 126, ((m*clip3(0, 51, sliceQPy))>>4)+n);
		log.add(new LogLine("9.3.1.1 : preCtxState = Clip3(1, 126, ((m*Clip3(0,51, SliceQPy))>>4)+n", preCtxState));
		int pStateIdx;
		boolean valMPS;
		
		log.add(new LogLine("if (preCtxState <= 63) {"));
		// Values 1 to 63 give pStateIdx 62 down to 0 with MPS 0; 64 to 126 give 0 up to 62 with
		// MPS 1, so pStateIdx never exceeds 62 here.
		if (preCtxState <= 63)
		{
			pStateIdx = 63 - preCtxState;
			log.add(new LogLine("  pStateIdx = 63 - preCtxState", pStateIdx));
			valMPS = false;
			log.add(new LogLine("  valMPS =", valMPS));
			log.add(new LogLine("} else { ... }"));
		}
		else
		{
			log.add(new LogLine("..."));
			log.add(new LogLine("} else {"));
			pStateIdx = preCtxState-64;
			log.add(new LogLine("  pStateIdx = preCtxState - 64", pStateIdx));
			valMPS = true;
			log.add(new LogLine("  valMPS =", valMPS));
			log.add(new LogLine("}"));
		}
		
		return new CABACContext(pStateIdx, valMPS);
	}
	
	/**
	 * LPS sub-range size, 64 rows by pStateIdx and 4 columns by qCodIRangeIdx.
	 */
	public final static int[][] rangeTabLPS =
	{
		   {128,176,208,240}, {128,167,197,227}, {128,158,187,216}, {123,150,178,205}, {116,142,169,195}, {111,135,160,185}, {105,128,152,175}, {100,122,144,166},
		   {95,116,137,158}, {90,110,130,150}, {85,104,123,142}, {81,99,117,135}, {77,94,111,128}, {73,89,105,122}, {69,85,100,116}, {66,80,95,110},
		   {62,76,90,104}, {59,72,86,99}, {56,69,81,94}, {53,65,77,89}, {51,62,73,85}, {48,59,69,80}, {46,56,66,76}, {43,53,63,72},
		   {41,50,59,69}, {39,48,56,65}, {37,45,54,62}, {35,43,51,59}, {33,41,48,56}, {32,39,46,53}, {30,37,43,50}, {29,35,41,48},
		   {27,33,39,45}, {26,31,37,43}, {24,30,35,41}, {23,28,33,39}, {22,27,32,37}, {21,26,30,35}, {20,24,29,33}, {19,23,27,31},
		   {18,22,26,30}, {17,21,25,28}, {16,20,23,27}, {15,19,22,25}, {14,18,21,24}, {14,17,20,23}, {13,16,19,22}, {12,15,18,21},
		   {12,14,17,20}, {11,14,16,19}, {11,13,15,18}, {10,12,15,17}, {10,12,14,16}, {9,11,13,15}, {9,11,12,14}, {8,10,12,14},
		   {8,9,11,13}, {7,9,11,12}, {7,9,10,12}, {7,8,10,11}, {6,8,9,11}, {6,7,9,10}, {6,7,8,9}, {2,2,2,2}
	};
	
	/**
	 * Next pStateIdx after a less probable bin, indexed by the current pStateIdx.
	 */
	public final static int[] transIdxLPS =
	{
		0,0,1,2,2,4,4,5,6,7,8,9,9,11,11,12,13,13,15,15,16,16,18,18,19,19,21,21,22,22,23,24,24,25,26,
		26,27,27,28,29,29,30,30,30,31,32,32,33,33,33,34,34,35,35,35,36,36,36,37,37,37,38,38,63
	};
	
	/**
	 * Next pStateIdx after a more probable bin; it rises by one until it stops at 62, and 63 maps
	 * to itself.
	 */
	public final static int[] transIdxMPS =
	{
		1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,
		34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,60,61,62,62,63
	};
	
	/**
	 * m and n values for ctxIdx 0 to 10, used by s9_3_1_1_m and s9_3_1_1_n.
	 */
	public final static int[] table9_12m = {20, 2, 3, 20, 2, 3, -28, -23, -6, -1, 7};
	public final static int[] table9_12n = {-15, 54, 74, -15, 54, 74, 127, 104, 53, 54, 51};
	/**
	 * m and n values for ctxIdx 60 to 69, read at ctxIdx - 60.
	 */
	public final static int[] table9_17m = {0, 0, 0, 0, -9, 4, 0, -7, 13, 3};
	public final static int[] table9_17n = {41, 63, 63, 63, 83, 86, 97, 72, 41, 62};
	
	/**
	 * Negative ctxIdx falls into the first branch and fails on the array index instead of with the
	 * message.
	 */
	public static int s9_3_1_1_m(int ctxIdx)
	{
		     if (ctxIdx <= 10) return table9_12m[ctxIdx];
		else if (ctxIdx <= 59) throw new IllegalArgumentException("no table row for ctxIdx = " + ctxIdx);
		else if (ctxIdx <= 69) return table9_17m[ctxIdx-60];
		else                   throw new IllegalArgumentException("no table row for ctxIdx = " + ctxIdx);
	}
	
	public static int s9_3_1_1_n(int ctxIdx)
	{
			 if (ctxIdx <= 10) return table9_12n[ctxIdx];
		else if (ctxIdx <= 59) throw new IllegalArgumentException("no table row for ctxIdx = " + ctxIdx);
		else if (ctxIdx <= 69) return table9_17n[ctxIdx-60];
		else                   throw new IllegalArgumentException("no table row for ctxIdx = " + ctxIdx);
	}
	
	/**
	 * Returns x limited to [min, max]; if min exceeds max the result is min.
	 */
	public static int clip3(int min, int max, int x)
	{
		return Math.max(min, Math.min(max, x));
	}

	/**
	 * Reads len bits at the cursor and moves the cursor past them.
	 */
	public BitParse bitParse(int len) throws DecodeException
	{
		BitParse rval = new BitParse(dec, cursor, len);
		cursor = rval.offsetAfter;
		return rval;
	}
	
	/**
	 * True when the bit cursor sits on a byte boundary.
	 */
	public boolean byteAligned()
	{
		return cursor % 8 == 0;
	}
	
	/**
	 * Parses an unsigned Exp-Golomb code at the cursor and moves the cursor past it.
	 */
	public BitParse uExpGolomb() throws DecodeException
	{
		BitParse rval = BitParse.uExpGolomb(dec, cursor);
		cursor = rval.offsetAfter;
		return rval;
	}
	
	public boolean bit() throws DecodeException
	{
		return dec.bitD(cursor++);
	}

	/**
	 * Decodes one bin: chooses ctxIdx, then takes the terminate path for ctxIdx 276 or the regular
	 * path otherwise, and records the result in oldBits.
	 */
	public boolean s9_3_3(CABAC engine, int binIdx, int ctxIdxOffset, AEDictionary dictionary, List<LogLine> log) throws DecodeException
	{
		int ctxIdx = -1;
				
		log.add(new LogLine("binIdx =", binIdx));
		switch (ctxIdxOffset)
		{
		case 3: ctxIdx = ctxIdx_mbTypeI(binIdx, ctxIdxOffset, log, dictionary); break;
		case 60: ctxIdx = ctxIdx_mbQpDelta(binIdx, ctxIdxOffset, log, dictionary); break;
		case 64: ctxIdx = ctxIdx_intraChromaPredMode(binIdx, ctxIdxOffset, log, dictionary); break;
		case 85: ctxIdx = ctxIdx_codedBlockFlag(binIdx, ctxIdxOffset, log, dictionary);
		default: nyi(); ctxIdx = -1;
		}
		
		boolean binVal;
		if (dictionary.bypassFlag)
		{
			nyi(); binVal = false;
		}
		else if (ctxIdx == 276)
		{
			// Terminate path: a 1 here ends decoding without renormalising, while a 0 renormalises
			// as usual.
			codIRange = codIRange-2;
			log.add(new LogLine("codIRange -= 2", codIRange));
			
			log.add(new LogLine("if (codIOffset >= codIRange) {"));
			if (codIOffset >= codIRange)
			{
				binVal = true;
				log.add(new LogLine("  binVal =", binVal));
				log.add(new LogLine("} else { ... }"));
			}
			else
			{
				log.add(new LogLine("  ... } else {"));
				binVal = false;
				log.add(new LogLine("  binVal =", binVal));
				
				renormD(log);
			}
		}
		else
		{
			// Bits 6 and 7 of a range in 256..510 give 0..3; the starting 510 gives (510>>6)&3 =
			// 7&3 = 3.
			int qCodIRangeIdx = (codIRange>>6)&3;
			log.add(new LogLine("qCodIRangeIdx = (codIRange>>6)&3", qCodIRangeIdx));
			
			// The context object is updated in place, so the next bin that uses this ctxIdx sees
			// the adapted state.
			CABACContext cabacBucket = cabac[ctxIdx];
			int pStateIdx = cabacBucket.pStateIdx;
			log.add(new LogLine("cabac[ctxidx].pStateIdx = ", pStateIdx));

			int codIRangeLPS = rangeTabLPS[pStateIdx][qCodIRangeIdx];
			log.add(new LogLine("codIRangeLPS = rangeTabLPS[pStateIdx][qCodIRangeIdx]", codIRangeLPS));
			
			codIRange = codIRange - codIRangeLPS;
			log.add(new LogLine("codIRange = codIRange - codIRangeLPS", codIRange));
			
			log.add(new LogLine("if (codIOffset >= codIRange) {"));
			// The upper codIRangeLPS part of the interval belongs to the less probable value, so
			// an offset at or above the MPS range selects it.
			if (codIOffset >= codIRange)
			{
				binVal = !cabacBucket.valMPS;
				log.add(new LogLine("  binVal = 1 - cabac[ctxIdx].valMPS", binVal));

				codIOffset = codIOffset - codIRange;
				log.add(new LogLine("  codIOffset = codIOffset - codIRange", codIOffset));
				codIRange = codIRangeLPS;
				log.add(new LogLine("  codIRange = codIRangeLPS", codIRange));
				// At pStateIdx 0 the probabilities are near equal, so an LPS swaps which value is
				// more probable.
				if (pStateIdx == 0)
				{
					cabacBucket.valMPS = !cabacBucket.valMPS;
					log.add(new LogLine("    valMPS = 1-valMPS", cabacBucket.valMPS));
				}
				pStateIdx = transIdxLPS[pStateIdx];
				log.add(new LogLine("  pStateIdx = transIdxLPS[pStateIdx]", pStateIdx));
				log.add(new LogLine("} else { ... }"));
			}
			else
			{
				binVal = cabacBucket.valMPS;
				log.add(new LogLine("... } else {"));
				log.add(new LogLine("  binVal = cabac[ctxIdx].valMPS", binVal));
				pStateIdx = transIdxMPS[pStateIdx];
				log.add(new LogLine("  pStateIdx = transIdxMPS[pStateIdx]", pStateIdx));
				log.add(new LogLine("}"));				
			}
			// store the state transition back into the context
			cabacBucket.pStateIdx = pStateIdx;
			
			// Runs after both outcomes, since either can leave codIRange below 256.
			renormD(log);
		}
		
		// Later bins of the same syntax element read these values, so each call overwrites the
		// slot for its binIdx.
		oldBits[binIdx] = binVal;
		return binVal;
	}

	/**
	 * Picks ctxIdx per mb_type bin: bin 0 from neighbour availability, bin 1 the terminate context
	 * 276, bins 2 and 3 fixed, bins 4 and 5 chosen by bin 3, later bins offset 7.
	 */
	private int ctxIdx_mbTypeI(int binIdx, int ctxIdxOffset, List<LogLine> log, AEDictionary dictionary) throws DecodeException
	{
		int ctxIdx;
		switch(binIdx)
		{
		case 0:
			ctxIdx = ctxIdxMbTypeCtx(log, dictionary, ctxIdxOffset); break;
		case 1:
			ctxIdx = 276;
			log.add(new LogLine("T9-30 : ctxIdx = ", ctxIdx)); break;
		case 2:
			ctxIdx = ctxIdxOffset + 3;
			log.add(new LogLine("T9-30 : ctxIdx = ctxIdxOffset+3", ctxIdx)); break;
		case 3:
			ctxIdx = ctxIdxOffset + 4;
			log.add(new LogLine("T9-30 : ctxIdx = ctxIdxOffset+4", ctxIdx)); break;
		case 4:
		{
			// With ctxIdxOffset 3 and bin 3 set this gives ctxIdx 8, otherwise 9.
			int ctxIdxInc = oldBits[3] ? 5 : 6;
			log.add(new LogLine("9.3.3.1.2 : ctxIdxInc = b[3] ? 5:6", ctxIdxInc));
			
			ctxIdx = ctxIdxOffset + ctxIdxInc;
			log.add(new LogLine("T9-30 : ctxIdx = ctxIdxOffset+ctxIdxInc", ctxIdx));
			break;
		}
		case 5:
		{
			int ctxIdxInc = oldBits[3] ? 6 : 7;
			log.add(new LogLine("9.3.3.1.2 : ctxIdxInc = b[3] ? 6:7", ctxIdxInc));
			
			ctxIdx = ctxIdxOffset + ctxIdxInc;
			log.add(new LogLine("T9-30 : ctxIdx = ctxIdxOffset+ctxIdxInc", ctxIdx));
			break;
		}
		default: ctxIdx = ctxIdxOffset + 7;
			log.add(new LogLine("T9-30 : ctxIdx = ctxIdxOffset+7", ctxIdx)); break;
		}
		
		return ctxIdx;
	}
	
	/**
	 * Bin 0 depends on the previous macroblock; bin 1 uses offset + 2 and every later bin offset +
	 * 3, so with offset 60 these are 62 and 63.
	 */
	private static int ctxIdx_mbQpDelta(int binIdx, int ctxIdxOffset, List<LogLine> log, AEDictionary dictionary) throws DecodeException
	{
		if (binIdx == 0)
			return ctxIdxMbQpDelta(log, dictionary, ctxIdxOffset);
		
		int delta = binIdx == 1 ? 2 : 3;
		int ctxIdx = ctxIdxOffset + delta;
		log.add(new LogLine("ctxIdx = ctxIdxOffset+"+delta, ctxIdx));
		return ctxIdx;
	}
	
	/**
	 * Only bin 0 looks at neighbours; all later bins share ctxIdx offset + 3, 67 for offset 64.
	 */
	private static int ctxIdx_intraChromaPredMode(int binIdx, int ctxIdxOffset, List<LogLine> log, AEDictionary dictionary) throws DecodeException
	{
		int ctxIdx;
		if (binIdx == 0)
			ctxIdx = ctxIdxIntraChroma(log, dictionary, ctxIdxOffset);
		else
		{
			ctxIdx = ctxIdxOffset + 3;
			log.add(new LogLine("T9-30 : ctxIdx = ctxIdxOffset+3", ctxIdx));
		}
		
		return ctxIdx;
	}
	
	private static int ctxIdx_codedBlockFlag(int binIdx, int ctxIdxOffset, List<LogLine> log, AEDictionary dictionary) throws DecodeException
	{
		nyi();
		return -1;
	}

	/**
	 * Doubles the range and shifts one stream bit into the offset until the range is at least 256;
	 * a range of 22 takes four steps, 44, 88, 176, 352, and reads four bits.
	 */
	private void renormD(List<LogLine> log) throws DecodeException
	{
		log.add(new LogLine("while (codIRange < 0x100) {"));

		while (codIRange < 0x100)
		{
			codIRange = codIRange << 1;
			log.add(new LogLine("  codIRange = codIRange << 1", codIRange));
			
			int streamBit = dec.bitD(cursor++) ? 1 : 0;
			codIOffset = (codIOffset << 1) | streamBit;
			log.add(new LogLine("  codIOffset = (codIOffset << 1) | read_bits(1)", codIOffset, "" + streamBit));
		}

		log.add(new LogLine("}"));
		
		// Consistency check that the offset still lies within the interval after renormalising.
		if (codIOffset > codIRange)
			throw new DecodeException("codIOffset > codIRange");
	}

	/**
	 * Adds the flags for the left and upper neighbours, so ctxIdxInc is 0, 1 or 2.
	 */
	private static int ctxIdxMbTypeCtx(List<LogLine> log, AEDictionary dictionary, int ctxIdxOffset) throws DecodeException
	{
		//9.3.3.1.1.3
		int condTermFlagA = condTermFlagMbType(log, dictionary.getMbAddrA(), ctxIdxOffset);
		int condTermFlagB = condTermFlagMbType(log, dictionary.getMbAddrB(), ctxIdxOffset);
		
		int ctxIdxInc = condTermFlagA + condTermFlagB;
		log.add(new LogLine("ctxIdxInc = condTermFlagA + condTermFlagB", ctxIdxInc));
		
		int ctxIdx = ctxIdxOffset + ctxIdxInc;
		log.add(new LogLine("ctxIdx = ctxIdxOffset + ctxIdxInc", ctxIdx));

		return ctxIdx;
	}
	
	/**
	 * An absent neighbour contributes 0; otherwise the flag is 1 after the per-offset handling.
	 */
	private static int condTermFlagMbType(List<LogLine> log, Object mbAddrN, int ctxIdxOffset) throws DecodeException
	{
		//9.3.3.1.1.3		
		log.add(new LogLine("9.3.3.1.1.3 mbAddrA available?", mbAddrN != null));
		if (mbAddrN == null)
			return 0;

		switch (ctxIdxOffset)
		{
		case 0:
			nyi(); break;
			
		case 3:
			log.add(new LogLine("mbAddrA.mb_type = ?"));
			nyi(); break;
			
		default: nyi();
		}
		
		return 1;
	}

	/**
	 * Uses the previous macroblock only, so ctxIdxInc is 0 or 1.
	 */
	private static int ctxIdxMbQpDelta(List<LogLine> log, AEDictionary dictionary, int ctxIdxOffset) throws DecodeException
	{
		int ctxIdxInc = condTermFlagMbQpDelta(log, dictionary.getPrevMbAddr());
		log.add(new LogLine("ctxIdxInc = ", ctxIdxInc));
		
		int ctxIdx = ctxIdxOffset + ctxIdxInc;
		log.add(new LogLine("ctxIdx = ctxIdxOffset + ctxIdxInc", ctxIdx));
		
		return ctxIdx;
	}

	/**
	 * Returns 0 when there is no previous macroblock, otherwise 1.
	 */
	private static int condTermFlagMbQpDelta(List<LogLine> log, Object mbAddrN) throws DecodeException
	{
		//9.3.3.1.1.5 
		log.add(new LogLine("9.3.3.1.1.5 mbAddrA available?", mbAddrN != null));
		if (mbAddrN == null)
			return 0;
		nyi();
		return 1;
	}
	
	/**
	 * Same neighbour sum as for mb_type, giving ctxIdxInc 0, 1 or 2 above the offset.
	 */
	private static int ctxIdxIntraChroma(List<LogLine> log, AEDictionary dictionary, int ctxIdxOffset) throws DecodeException
	{
		//9.3.3.1.1.8
		int condTermFlagA = condTermFlagIntraChroma(log, dictionary.getMbAddrA(), ctxIdxOffset);
		int condTermFlagB = condTermFlagIntraChroma(log, dictionary.getMbAddrB(), ctxIdxOffset);

		int ctxIdxInc = condTermFlagA + condTermFlagB;
		log.add(new LogLine("ctxIdxInc = condTermFlagA + condTermFlagB", ctxIdxInc));
		
		int ctxIdx = ctxIdxOffset + ctxIdxInc;
		log.add(new LogLine("ctxIdx = ctxIdxOffset + ctxIdxInc", ctxIdx));
		
		return ctxIdx;
	}

	/**
	 * Returns 0 for an absent neighbour, otherwise 1.
	 */
	private static int condTermFlagIntraChroma(List<LogLine> log, Object mbAddrN, int ctxIdxOffset) throws DecodeException
	{
		//9.3.3.1.1.8
		log.add(new LogLine("9.3.3.1.1.8 mbAddrA available?", mbAddrN != null));
		if (mbAddrN == null)
			return 0;
		nyi();
		return 1;
	}
	
	/**
	 * Must run once before the first s9_3_3 call, since bin decoding compares against codIOffset.
	 */
	public void s9_3_1_2(List<LogLine> log) throws DecodeException
	{
		// 9.3.1.2
		log.add(new LogLine("codIRange =", codIRange));
		
		// Read 9 bits from bitstream...
		BitParse x = bitParse(9);
		// Nine bits always fit in an int, so the cast loses nothing.
		codIOffset = (int)x.value;
		log.add(new LogLine("codIOffset = read_bits(9)", x.value, x.bitString));
	}

}
