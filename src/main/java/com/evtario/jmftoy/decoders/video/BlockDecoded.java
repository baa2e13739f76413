/*
 * Decodes one 8x8 block of coefficients from a bit buffer and turns it into pixel values. The
 * constructor reads an intra DC coefficient through a size code and a differential predictor, then
 * run/level AC codes until an end-of-block code, filling coefficients in bitstream order. It then
 * moves them to raster order by the chosen scan, inverse-quantizes them and clamps each one.
 * render and render2 apply a direct inverse DCT over unquantized into a caller's int array.
 * Variable-length codes are binary trees of VBLDecode nodes built once in static initializers by
 * stash, and the decoding steps append a readable trace to the caller's StringBuffer.
 */
package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.VBLDecode;
import com.evtario.jmftoy.decoders.h264.VariableBitDecoder;
import com.evtario.jmftoy.pi.MPEGVideoStream;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BlockDecoded {

	/**
	 * Linear quantiser scale used when state.qScaleType is false: the code is doubled, so code 5
	 * gives scale 10.
	 */
	public static int ISO13818_2_T7_6_col0(int qsc) { return qsc * 2; }
	
	/**
	 * Scale lookup used when state.qScaleType is true, indexed by quantizerScaleCode from 1 to 31,
	 * so code 9 reads 10. The constructor maps codes below 1 to scale 1 before indexing, so slot 0
	 * is not read; a code above 31 throws ArrayIndexOutOfBoundsException.
	 */
	public static final int[] ISO13818_2_T7_6_col1 = {666, 1,2,3,4 ,5,6, 7, 8,10, 12,14,16,18,20, 22, 24,  28,  32,  36,  40,  44,  48,  52,  56,  64,  72,  80,  88,  96, 104, 112};

	/**
	 * Total bits this block took from the buffer: the DC size code, DC difference bits, every AC
	 * code with its sign or escape bits, and the end-of-block code. Set by the bit-offset
	 * constructor and read by the decoder constructor to advance the cursor.
	 */
	int nbits;

	/**
	 * Lists every leaf of a code tree as a line of its bit path, a tab and its answer, zero
	 * branches before one branches. prefix holds the bits already taken to reach x, so pass an
	 * empty string for a root.
	 */
	public static void dumpRunLevel(String prefix, VBLDecode x, List answers) {
		dumpRunLevel(x.zero, answers, prefix+"0");
		dumpRunLevel(x.one,  answers, prefix+"1");
	}

	/**
	 * Handles one child slot: empty slots add nothing, inner nodes recurse with the longer prefix,
	 * and RunLevel leaves print their run and level fields. Any other leaf, such as the Integer
	 * sizes of the DC tables, prints via toString. ESCAPE and END_OF_BLOCK are RunLevel
	 * subclasses, so they take the RunLevel branch and print their fields, not their names.
	 */
	private static void dumpRunLevel(Object q, List answers, String prefix) {
		if ( q == null ) {}
		else if ( q instanceof VBLDecode ) {
			dumpRunLevel(prefix, (VBLDecode) q, answers);

		} else if ( q instanceof RunLevel) {
			RunLevel rl = (RunLevel)q;
			answers.add(prefix + " \t" + rl.run + " " + rl.level);

		} else {
			answers.add(prefix + " \t"+ q);
		}
	}
	
	/**
	 * Debug entry point: prints SQRT_HALF and the cosine table as C source text, then the code
	 * list of the B15 tree. The static initializers that build every table have already run by the
	 * time main starts.
	 */
	public static void main(String[] argv) {
		
		System.out.println("static double SQRT_HALF = " + SQRT_HALF + ";\n");
		System.out.println("static double cosines[8][8] = {");
		for ( int x = 0; x < cosines.length; x++ ) {
			System.out.print("    { ");
			for ( int u = 0; u < cosines[x].length; u++ ) {
				System.out.print(cosines[x][u] + ", ");
			}
			System.out.println("},");
		}
		System.out.println("};");
		
		VBLDecode x = BlockDecoded.ISO13818_2_B15;

		LinkedList ll = new LinkedList();
		dumpRunLevel("", x, ll);
		for ( Iterator iter = ll.iterator(); iter.hasNext(); ) {
			String s = ((String)iter.next());
			System.out.println(s);
		}
	}

	/**
	 * Decodes starting at the decoder's current cursor, then skips exactly the bits the block
	 * consumed, leaving the decoder at the first bit after the end-of-block code. Java requires
	 * the this(...) call to come first, which is why the count travels in the nbits field rather
	 * than as a return value.
	 */
	public BlockDecoded(VariableBitDecoder decoder, DCLuminancePredictors lumPredictors, StringBuffer be, MPEGVideoStream.State state, boolean intra, int quantizerScaleCode, int cc)
	throws DecodeException {
		this(decoder.dec, decoder.cursor(), lumPredictors, be, state, intra, quantizerScaleCode, cc);
		decoder.skip(nbits);
	}

	/**
	 * Decodes a block whose first bit sits at bit offset bOff in buff without moving any cursor;
	 * nbits reports how far it read. A DecodeException from a missing code or from a coefficient
	 * past position 63 propagates out of the constructor.
	 */
	public BlockDecoded(CommonDecoder buff, int bOff, DCLuminancePredictors lumPredictors, StringBuffer be, MPEGVideoStream.State state, boolean intra, int quantizerScaleCode, int cc)
	throws DecodeException {
		// Positions skipped by runs are never written, so they stay zero.
		coefficients = new int[64];
		Arrays.fill(coefficients, 0);
		
		nbits = 0;
		// B15 is used only for intra blocks with the intraVLCFormat flag set; non-intra blocks use
		// B14 whatever that flag says.
		VBLDecode ACcoefficientTable = (intra && state.intraVLCFormat) ? ISO13818_2_B15 : ISO13818_2_B14;
		if ( intra ) {
			// Intra blocks take coefficient 0 from the DC path, so AC decoding starts at position
			// 1. The DC table argument is null because it is only consulted while the position is
			// 0.
			nbits = getDCCoefficient(buff, bOff, nbits, coefficients, cc, be, lumPredictors);
			nbits = getACCoefficients(buff, bOff, nbits, coefficients, null, ACcoefficientTable, be, 1);
		} else {
			// Non-intra blocks have no separate DC code; position 0 is read with B14A, and later
			// positions with the AC table.
			nbits = getACCoefficients(buff, bOff, nbits, coefficients, ISO13818_2_B14A, ACcoefficientTable, be, 0);
		}
		
		this.unZigZagged = new int[64];
		// scanOrder[i] is the raster index, row times 8 plus column, that receives the i-th
		// coefficient in bitstream order.
		byte[] scanOrder = state.alternateScan ? ZigZagScan.alternateScan_I  : ZigZagScan.regularScan_I;
		
		for ( int i = 0; i < coefficients.length; i++ ) {
			unZigZagged[scanOrder[i]] = coefficients[i];
		}

		{
			this.unquantized = new int[64];
			int quantizerScale;
			{
				// A scale code below 1, including 0, falls back to scale 1 instead of indexing
				// either table.
				if ( quantizerScaleCode < 1 ){
					quantizerScale = 1;
				} else {
					quantizerScale =  state.qScaleType ? ISO13818_2_T7_6_col1[quantizerScaleCode] : ISO13818_2_T7_6_col0(quantizerScaleCode);
				}
			}
			// Multiplier for the intra DC coefficient: precision 0 gives 8, 1 gives 4, 2 gives 2
			// and 3 gives 1; a precision above 3 shifts it to 0.
			int DCquant = 8 >> state.intraDCPrecision;

			// Each raster slot is unquantized with its column x and row y, so index 10 is x 2, y
			// 1. The result is clamped to the range -2048 to 2047.
			for ( int i = 0; i < unZigZagged.length; i++ ) {
				int x = i % 8;
				int y = i / 8;
				int qf = unZigZagged[i];

				int t = unquantize(qf, x, y, state, intra, quantizerScale, DCquant);
				unquantized[i] = saturate2048(t);
			}
		}
		
	}
	
	

	/**
	 * Reads the DC size code, then that many difference bits, turns them into a signed delta and
	 * adds it to the predictor for cc. The new predictor value becomes coefficient 0. Returns
	 * nbits advanced by the size code length plus dc_size.
	 */
	private static int getDCCoefficient(CommonDecoder buff, int bitBase, int nbits, int[] coefficients, int cc, StringBuffer be, DCLuminancePredictors lumPredictors)
	throws DecodeException {
		// cc below 4 selects the B12 size table, any other value B13.
		VBLDecode hate = (cc < 4) ? BlockDecoded.ISO13818_2_B12 : BlockDecoded.ISO13818_2_B13;

		VBLDecode.Answer a = hate.decode(buff, bitBase + nbits);

		int dc_size = ((Integer) a.answer).intValue();

		be.append("dc_size = " + a.answer + " \t" + tableName(hate) + "(" + VBLDecode.bitString(buff, bitBase + nbits, a.bitlength) + ")\n");
		nbits += a.bitlength;

		// A dc_size of 0 advances by no bits here and yields a delta of 0 below.
		int diff_qsc0 = buff.integerD(bitBase + nbits, dc_size);


		be.append("diff = " + diff_qsc0 + " \t(" + VBLDecode.bitString(buff, bitBase + nbits, dc_size) + ")\n");
		nbits += dc_size;

		int delta;
		// Sign rule for the difference: a raw value with its top bit set is positive as it is,
		// otherwise delta = raw + 1 - 2^dc_size. With dc_size 3, bits 110 give +6 and bits 010
		// give 3 - 8 = -5.
		if ( dc_size == 0 ) {
			delta = 0;
		} else if (diff_qsc0 >= (1 << (dc_size - 1)) ) {
			delta = diff_qsc0;
		} else {
			delta = (diff_qsc0 + 1) - (1 << dc_size);
		}

		// Logged before updateDC so the trace shows the old predictor followed by the delta.
		be.append("QSC[0] = " + lumPredictors.getForBlock(cc) + ((delta < 0) ? "" : "+") + delta + "\n");
		int qsc0 = lumPredictors.updateDC(cc, delta);

		coefficients[0] = qsc0;
		return nbits;
	}

	/**
	 * Maps a table root back to its label by identity, for the trace text only; B14A is its own
	 * root and so gets its own label.
	 */
	private static String tableName(VBLDecode hate) {
		if (        hate == ISO13818_2_B12) {return "B.12";
		} else if ( hate == ISO13818_2_B13) {return "B.13";
		} else if ( hate == ISO13818_2_B14) {return "B.14";
		} else if ( hate == ISO13818_2_B14A) {return "B.14a";
		} else if ( hate == ISO13818_2_B15) {return "B.15";
		} else {return "?";}
	}
	
	
	private static int getACCoefficients2(CommonDecoder buff, int bitBase, int nbits, int[] coefficients, VBLDecode ACcoefficientTable, StringBuffer be, int cOff) {
		while ( true ) {
			
		}
	}

	/**
	 * @param nbits number of bits in block that have been already been consumed
	 * @param coefficients array of answers that we are extending as we read bitstream.
	 * @param DCcoefficientTable table used for the first coefficient when cOff is 0; null when decoding starts past it
	 */
	private static int getACCoefficients(CommonDecoder buff, int bitBase, int nbits, int[] coefficients, VBLDecode DCcoefficientTable, VBLDecode ACcoefficientTable, StringBuffer be, int cOff)
	throws DecodeException {
		// Each pass decodes one code at the current position cOff, choosing the DC table only
		// while cOff is 0. The loop ends only on the end-of-block code or by an exception.
		for ( ;; ) {
			VBLDecode coefficientTable = ( cOff == 0 ) ? DCcoefficientTable : ACcoefficientTable;
			VBLDecode.Answer a = coefficientTable.decode(buff, bitBase + nbits);

			// A null answer means the bits walked into an empty branch of the tree, so the block
			// cannot be decoded further.
			if ( a.answer == null ) {
				StringBuffer sb = new StringBuffer("incomplete table " + VBLDecode.bitString(buff, bitBase + nbits, a.bitlength));
				throw (new DecodeException(sb.toString()));
			}

			String code0 = VBLDecode.bitString(buff, bitBase + nbits, a.bitlength);
			nbits += a.bitlength;
			String tableName = tableName(coefficientTable);
			RunLevel answer;

			String signStr = "";
			boolean sign;
			// Escape: a fixed 6-bit run and a 12-bit two's-complement level follow the code, 18
			// extra bits in all. The sign is carried in the level, so no separate sign bit is
			// read.
			if ( a.answer == ESCAPE ) {
				be.append("ESC \t" + tableName + "("+code0+")\n");
				int run = buff.integer(bitBase + nbits, 6);
				code0 = code0 + " " + VBLDecode.bitString(buff, bitBase + nbits, 6);
				nbits += 6;
				int level = signedLevel(buff.integerD(bitBase + nbits, 12));
				code0 = code0 + " " + VBLDecode.bitString(buff, bitBase + nbits, 12);
				nbits += 12;

				answer = new RunLevel(run, level);
				sign = false;
			} else if ( a.answer == END_OF_BLOCK ) {
				be.append("end of block \t" + tableName + "(" + code0 + ")\n");
				break;
			} else {
				// Table hits give a magnitude. One more bit follows each, and a 1 makes the level
				// negative.
				answer = (RunLevel) a.answer;
				sign = buff.bitD((bitBase + (nbits++)));
				signStr = sign ? " 1" : " 0";
			}

			// run zeros are skipped before the value is stored. Starting at cOff 1, run 2 with
			// level 3 and sign bit 1 stores -3 at position 3 and moves on to position 4.
			cOff += answer.run;
			be.append("QSC[" + cOff + "] = " + (sign ? "-" : "") + "" + (answer) + " \t" + tableName + "(" + code0 + signStr + ")\n");
			// The check comes after adding the run, so a run that would step past position 63
			// stops decoding. The trace is printed to standard output first.
			if ( cOff >= coefficients.length ) {
				System.out.println(be);
				throw new DecodeException("too many coefficients");
			}
			if ( sign ) {
				coefficients[cOff] = -answer.level;
			} else {
				coefficients[cOff] = answer.level;
			}
			cOff++;
		}
		return nbits;
	}

	/**
	 * Leaves every array null and nbits 0; reached only through debug_blank.
	 */
	private BlockDecoded() {}

	public static BlockDecoded debug_blank() {
		return new BlockDecoded();
	}

	/**
	 * Returns the reconstructed value for the coefficient at column x, row y; the caller clamps it
	 * afterwards.
	 */
	private int unquantize(int qf, int x, int y, MPEGVideoStream.State state, boolean intra, int quantizerScale, int DCquant) {
		int t;
		// The intra DC coefficient ignores the weight matrix and scale and uses only DCquant: with
		// precision 0, a value of 100 becomes 800.
		if ( intra && (x == 0) && (y == 0) ) {
			t = qf * DCquant;
		} else {
			// Weight for this position, taken from the stream state and chosen by intra, x and y.
			int W_xy = state.getQuantiser(intra, x, y);

			// (2 * QF[v][u] + k) * W[w][v][u]  * quantizer_scale / 32;

			int k = intra ? 0 : sign(qf);
			// Non-intra values get k equal to their sign, which moves them one step away from
			// zero; integer division truncates toward zero. With W 16 and scale 10, qf 3 gives
			// (6+1)*16*10/32 = 35 non-intra and 6*16*10/32 = 30 intra, and qf -3 gives -35
			// non-intra.
			t = ((2 * qf) + k) * W_xy * quantizerScale / 32;
		}
		return t;
	}

	/**
	 * Returns -1, 0 or 1, so a zero coefficient gets k 0 and stays zero.
	 */
	private static int sign(int z) {
		return (z < 0) ? -1 : (z > 0) ? 1 : 0;
	}

	/**
	 * Allocates an 8 by 8 int array of zeros, with a separate row array for each index.
	 */
	public static int[][] eightByEight() {
		int[][] rval = new int[8][];
		for (int y = 0; y < 8; y++) {
			rval[y] = new int[8];
		}
		return rval;
	}

	/**
	 * Levels in the order they were decoded from the bitstream, 64 entries, with zeros where runs
	 * skipped.
	 */
	public int[] coefficients;

	/**
	 * The same values as coefficients, moved to raster order by the scan table.
	 */
	public int[] unZigZagged;
	/**
	 * Inverse-quantized values in raster order, each clamped to -2048..2047; render2 reads them as
	 * row v, column u.
	 */
	public int[] unquantized;

	/**
	 * Reads a 12-bit field as two's complement: 0 to 2047 stay unchanged and 2048 to 4095 become
	 * negative, so 4095 gives -1 and 2048 gives -2048.
	 */
	public static int signedLevel(int y) {
		if ( y >= 2048 ) {
			return y - 4096;
		}
		return y;
	}

	/**
	 * One table result: run is the number of zero positions skipped before this coefficient, and
	 * level is its magnitude before the sign bit.
	 */
	public static class RunLevel {
		public final int run;

		public final int level;

		public RunLevel(int run, int level) {
			this.run = run;
			this.level = level;
		}
		public String toString() {
			return "R" + run + " L" + level;
		}
	};

	/**
	 * Sentinel leaves recognised by identity in getACCoefficients; their run and level are not
	 * used for decoding. They sit above the table-building static block because static
	 * initializers run in textual order, so they are set before stash stores them.
	 */
	public static final RunLevel ESCAPE = new RunLevel(666, 666) {
		public String toString() {return "ESCAPE";}
	};

	public static final RunLevel END_OF_BLOCK = new RunLevel(666, 666) {
		public String toString() {return "END_OF_BLOCK";}
	};

	/**
	 * Roots of the code trees. Each node's zero and one children are either further nodes or leaf
	 * answers: Integer sizes for B12 and B13, RunLevel values for the others. They start empty and
	 * are filled by stash in the static block below.
	 */
	public static final VBLDecode<Integer> ISO13818_2_B12 = new VBLDecode(null, null);

	public static final VBLDecode<Integer> ISO13818_2_B13 = new VBLDecode(null, null);

	public static final VBLDecode<RunLevel> ISO13818_2_B14 = new VBLDecode(null, null);

	/**
	 * Assigned in the static block once B14 is complete.
	 */
	public static final VBLDecode<RunLevel> ISO13818_2_B14A;

	public static final VBLDecode<RunLevel> ISO13818_2_B15 = new VBLDecode(null, null);

	static {
		try {
			// Tries to load the native library behind the static native render. If it is absent
			// the error is swallowed so the class still loads, and only a call to the native
			// render then fails with UnsatisfiedLinkError.
			System.loadLibrary("crap");
		} catch (UnsatisfiedLinkError ex) {
			// oh well.
		}
	}

	static {
		// After building, each table is checked. sanityCheck throws IllegalStateException on any
		// empty branch, and for B12 and B13 that would abort class initialization.
		stash(ISO13818_2_B12, "100", 0);
		stash(ISO13818_2_B12, "00", 1);
		stash(ISO13818_2_B12, "01", 2);
		stash(ISO13818_2_B12, "101", 3);
		stash(ISO13818_2_B12, "110", 4);
		stash(ISO13818_2_B12, "1110", 5);
		stash(ISO13818_2_B12, "11110", 6);
		stash(ISO13818_2_B12, "111110", 7);
		stash(ISO13818_2_B12, "1111110", 8);
		stash(ISO13818_2_B12, "11111110", 9);
		stash(ISO13818_2_B12, "111111110", 10);
		stash(ISO13818_2_B12, "111111111", 11);
		sanityCheck(ISO13818_2_B12);
		
		stash(ISO13818_2_B13, "00", 0);
		stash(ISO13818_2_B13, "01", 1);
		stash(ISO13818_2_B13, "10", 2);
		stash(ISO13818_2_B13, "110", 3);
		stash(ISO13818_2_B13, "1110", 4);
		stash(ISO13818_2_B13, "11110", 5);
		stash(ISO13818_2_B13, "111110", 6);
		stash(ISO13818_2_B13, "1111110", 7);
		stash(ISO13818_2_B13, "11111110", 8);
		stash(ISO13818_2_B13, "111111110", 9);
		stash(ISO13818_2_B13, "1111111110", 10);
		stash(ISO13818_2_B13, "1111111111", 11);
		sanityCheck(ISO13818_2_B13);

		// Codes are followed one bit at a time, so no code may be a prefix of another; stash
		// throws on an occupied slot.
		stash(ISO13818_2_B14, "10", END_OF_BLOCK);
		stash(ISO13818_2_B14, "11", new RunLevel(0, 1));
		stash(ISO13818_2_B14, "011", new RunLevel(1, 1));
		stash(ISO13818_2_B14, "0100", new RunLevel(0, 2));
		stash(ISO13818_2_B14, "0101", new RunLevel(2, 1));
		stash(ISO13818_2_B14, "00101", new RunLevel(0, 3));
		stash(ISO13818_2_B14, "00111", new RunLevel(3, 1));
		stash(ISO13818_2_B14, "00110", new RunLevel(4, 1));
		stash(ISO13818_2_B14, "000110", new RunLevel(1, 2));
		stash(ISO13818_2_B14, "000111", new RunLevel(5, 1));
		stash(ISO13818_2_B14, "000101", new RunLevel(6, 1));
		stash(ISO13818_2_B14, "000100", new RunLevel(7, 1));
		stash(ISO13818_2_B14, "0000110", new RunLevel(0, 4));
		stash(ISO13818_2_B14, "0000100", new RunLevel(2, 2));
		stash(ISO13818_2_B14, "0000111", new RunLevel(8, 1));
		stash(ISO13818_2_B14, "0000101", new RunLevel(9, 1));
		stash(ISO13818_2_B14, "000001", ESCAPE);
		stash(ISO13818_2_B14, "00100110", new RunLevel(0, 5));
		stash(ISO13818_2_B14, "00100001", new RunLevel(0, 6));
		stash(ISO13818_2_B14, "00100101", new RunLevel(1, 3));
		stash(ISO13818_2_B14, "00100100", new RunLevel(3, 2));
		stash(ISO13818_2_B14, "00100111", new RunLevel(10, 1));
		stash(ISO13818_2_B14, "00100011", new RunLevel(11, 1));
		stash(ISO13818_2_B14, "00100010", new RunLevel(12, 1));
		stash(ISO13818_2_B14, "00100000", new RunLevel(13, 1));
		stash(ISO13818_2_B14, "0000001010", new RunLevel(0, 7));
		stash(ISO13818_2_B14, "0000001100", new RunLevel(1, 4));
		stash(ISO13818_2_B14, "0000001011", new RunLevel(2, 3));
		stash(ISO13818_2_B14, "0000001111", new RunLevel(4, 2));
		stash(ISO13818_2_B14, "0000001001", new RunLevel(5, 2));
		stash(ISO13818_2_B14, "0000001110", new RunLevel(14, 1));
		stash(ISO13818_2_B14, "0000001101", new RunLevel(15, 1));
		stash(ISO13818_2_B14, "0000001000", new RunLevel(16, 1));
		stash(ISO13818_2_B14, "000000011101", new RunLevel(0, 8));
		stash(ISO13818_2_B14, "000000011000", new RunLevel(0, 9));
		stash(ISO13818_2_B14, "000000010011", new RunLevel(0, 10));
		stash(ISO13818_2_B14, "000000010000", new RunLevel(0, 11));
		stash(ISO13818_2_B14, "000000011011", new RunLevel(1, 5));
		stash(ISO13818_2_B14, "000000010100", new RunLevel(2, 4));
		stash(ISO13818_2_B14, "000000011100", new RunLevel(3, 3));
		stash(ISO13818_2_B14, "000000010010", new RunLevel(4, 3));
		stash(ISO13818_2_B14, "000000011110", new RunLevel(6, 2));
		stash(ISO13818_2_B14, "000000010101", new RunLevel(7, 2));
		stash(ISO13818_2_B14, "000000010001", new RunLevel(8, 2));
		stash(ISO13818_2_B14, "000000011111", new RunLevel(17, 1));
		stash(ISO13818_2_B14, "000000011010", new RunLevel(18, 1));
		stash(ISO13818_2_B14, "000000011001", new RunLevel(19, 1));
		stash(ISO13818_2_B14, "000000010111", new RunLevel(20, 1));
		stash(ISO13818_2_B14, "000000010110", new RunLevel(21, 1));
		stash(ISO13818_2_B14, "0000000011010", new RunLevel(0, 12));
		stash(ISO13818_2_B14, "0000000011001", new RunLevel(0, 13));
		stash(ISO13818_2_B14, "0000000011000", new RunLevel(0, 14));
		stash(ISO13818_2_B14, "0000000010111", new RunLevel(0, 15));
		stash(ISO13818_2_B14, "0000000010110", new RunLevel(1, 6));
		stash(ISO13818_2_B14, "0000000010101", new RunLevel(1, 7));
		stash(ISO13818_2_B14, "0000000010100", new RunLevel(2, 5));
		stash(ISO13818_2_B14, "0000000010011", new RunLevel(3, 4));
		stash(ISO13818_2_B14, "0000000010010", new RunLevel(5, 3));
		stash(ISO13818_2_B14, "0000000010001", new RunLevel(9, 2));
		stash(ISO13818_2_B14, "0000000010000", new RunLevel(10, 2));
		stash(ISO13818_2_B14, "0000000011111", new RunLevel(22, 1));
		stash(ISO13818_2_B14, "0000000011110", new RunLevel(23, 1));
		stash(ISO13818_2_B14, "0000000011101", new RunLevel(24, 1));
		stash(ISO13818_2_B14, "0000000011100", new RunLevel(25, 1));
		stash(ISO13818_2_B14, "0000000011011", new RunLevel(26, 1));
		stash(ISO13818_2_B14, "00000000011111", new RunLevel(0, 16));
		stash(ISO13818_2_B14, "00000000011110", new RunLevel(0, 17));
		stash(ISO13818_2_B14, "00000000011101", new RunLevel(0, 18));
		stash(ISO13818_2_B14, "00000000011100", new RunLevel(0, 19));
		stash(ISO13818_2_B14, "00000000011011", new RunLevel(0, 20));
		stash(ISO13818_2_B14, "00000000011010", new RunLevel(0, 21));
		stash(ISO13818_2_B14, "00000000011001", new RunLevel(0, 22));
		stash(ISO13818_2_B14, "00000000011000", new RunLevel(0, 23));
		// Spaces only group digits for reading: stash skips any character other than 0 and 1 while
		// walking the path.
		stash(ISO13818_2_B14, "0000 0000 0101 11", new RunLevel(0, 24));
		stash(ISO13818_2_B14, "0000 0000 0101 10", new RunLevel(0, 25));
		stash(ISO13818_2_B14, "0000 0000 0101 01", new RunLevel(0, 26));
		stash(ISO13818_2_B14, "0000 0000 0101 00", new RunLevel(0, 27));
		stash(ISO13818_2_B14, "0000 0000 0100 11", new RunLevel(0, 28));
		stash(ISO13818_2_B14, "0000 0000 0100 10", new RunLevel(0, 29));
		stash(ISO13818_2_B14, "0000 0000 0100 01", new RunLevel(0, 30));
		stash(ISO13818_2_B14, "0000 0000 0100 00", new RunLevel(0, 31));
		stash(ISO13818_2_B14, "0000 0000 0011 000", new RunLevel(0, 32));
		stash(ISO13818_2_B14, "0000 0000 0010 111", new RunLevel(0, 33));
		stash(ISO13818_2_B14, "0000 0000 0010 110", new RunLevel(0, 34));
		stash(ISO13818_2_B14, "0000 0000 0010 101", new RunLevel(0, 35));
		stash(ISO13818_2_B14, "0000 0000 0010 100", new RunLevel(0, 36));
		stash(ISO13818_2_B14, "0000 0000 0010 011", new RunLevel(0, 37));
		stash(ISO13818_2_B14, "0000 0000 0010 010", new RunLevel(0, 38));
		stash(ISO13818_2_B14, "0000 0000 0010 001", new RunLevel(0, 39));
		stash(ISO13818_2_B14, "0000 0000 0010 000", new RunLevel(0, 40));
		stash(ISO13818_2_B14, "0000 0000 0011 111", new RunLevel(1, 8));
		stash(ISO13818_2_B14, "0000 0000 0011 110", new RunLevel(1, 9));
		stash(ISO13818_2_B14, "0000 0000 0011 101", new RunLevel(1, 10));
		stash(ISO13818_2_B14, "0000 0000 0011 100", new RunLevel(1, 11));
		stash(ISO13818_2_B14, "0000 0000 0011 011", new RunLevel(1, 12));
		stash(ISO13818_2_B14, "0000 0000 0011 010", new RunLevel(1, 13));
		stash(ISO13818_2_B14, "0000 0000 0011 001", new RunLevel(1, 14));
		stash(ISO13818_2_B14, "0000 0000 0001 0011", new RunLevel(1, 15));
		stash(ISO13818_2_B14, "0000 0000 0001 0010", new RunLevel(1, 16));
		stash(ISO13818_2_B14, "0000 0000 0001 0001", new RunLevel(1, 17));
		stash(ISO13818_2_B14, "0000 0000 0001 0000", new RunLevel(1, 18));
		stash(ISO13818_2_B14, "0000 0000 0001 0100", new RunLevel(6, 3));
		stash(ISO13818_2_B14, "0000 0000 0001 1010", new RunLevel(11, 2));
		stash(ISO13818_2_B14, "0000 0000 0001 1001", new RunLevel(12, 2));
		stash(ISO13818_2_B14, "0000 0000 0001 1000", new RunLevel(13, 2));
		stash(ISO13818_2_B14, "0000 0000 0001 0111", new RunLevel(14, 2));
		stash(ISO13818_2_B14, "0000 0000 0001 0110", new RunLevel(15, 2));
		stash(ISO13818_2_B14, "0000 0000 0001 0101", new RunLevel(16, 2));
		stash(ISO13818_2_B14, "0000 0000 0001 1111", new RunLevel(27, 1));
		stash(ISO13818_2_B14, "0000 0000 0001 1110", new RunLevel(28, 1));
		stash(ISO13818_2_B14, "0000 0000 0001 1101", new RunLevel(29, 1));
		stash(ISO13818_2_B14, "0000 0000 0001 1100", new RunLevel(30, 1));
		stash(ISO13818_2_B14, "0000 0000 0001 1011", new RunLevel(31, 1));
		// B14 is checked through diagnoseHoles, which catches the IllegalStateException so a hole
		// does not stop class loading.
		diagnoseHoles(ISO13818_2_B14);

		// B.14 as used for the first coefficient of a non-intra block: "1" means run 0, level 1
		{
			RunLevel zero = new RunLevel(0, 1);
			// Built after every B14 code is stashed, so the B14 zero branch passed in already
			// holds the whole subtree of codes starting with 0.
			ISO13818_2_B14A = new VBLDecode(zero, ISO13818_2_B14.zero);
		}

		stash(ISO13818_2_B15, "0110", END_OF_BLOCK);
		stash(ISO13818_2_B15, "10", new RunLevel(0, 1));
		stash(ISO13818_2_B15, "010", new RunLevel(1, 1));
		stash(ISO13818_2_B15, "110", new RunLevel(0, 2));
		stash(ISO13818_2_B15, "00101", new RunLevel(2, 1));
		stash(ISO13818_2_B15, "0111", new RunLevel(0, 3));
		stash(ISO13818_2_B15, "00111", new RunLevel(3, 1));
		stash(ISO13818_2_B15, "000110", new RunLevel(4, 1));
		stash(ISO13818_2_B15, "00110", new RunLevel(1, 2));
		stash(ISO13818_2_B15, "000111", new RunLevel(5, 1));
		stash(ISO13818_2_B15, "0000110", new RunLevel(6, 1));
		stash(ISO13818_2_B15, "0000100", new RunLevel(7, 1));
		stash(ISO13818_2_B15, "11100", new RunLevel(0, 4));
		stash(ISO13818_2_B15, "0000111", new RunLevel(2, 2));
		stash(ISO13818_2_B15, "0000101", new RunLevel(8, 1));
		stash(ISO13818_2_B15, "1111000", new RunLevel(9, 1));
		stash(ISO13818_2_B15, "000001", ESCAPE);
		stash(ISO13818_2_B15, "11101", new RunLevel(0, 5));
		stash(ISO13818_2_B15, "000101", new RunLevel(0, 6));
		stash(ISO13818_2_B15, "1111001", new RunLevel(1, 3));
		stash(ISO13818_2_B15, "00100110", new RunLevel(3, 2));
		stash(ISO13818_2_B15, "1111010", new RunLevel(10, 1));
		stash(ISO13818_2_B15, "00100001", new RunLevel(11, 1));
		stash(ISO13818_2_B15, "00100101", new RunLevel(12, 1));
		stash(ISO13818_2_B15, "00100100", new RunLevel(13, 1));
		stash(ISO13818_2_B15, "000100", new RunLevel(0, 7));
		stash(ISO13818_2_B15, "00100111", new RunLevel(1, 4));
		stash(ISO13818_2_B15, "11111100", new RunLevel(2, 3));
		stash(ISO13818_2_B15, "11111101", new RunLevel(4, 2));
		stash(ISO13818_2_B15, "000000100", new RunLevel(5, 2));
		stash(ISO13818_2_B15, "000000101", new RunLevel(14, 1));
		stash(ISO13818_2_B15, "000000111", new RunLevel(15, 1));
		stash(ISO13818_2_B15, "0000001101", new RunLevel(16, 1));
		stash(ISO13818_2_B15, "1111 011", new RunLevel(0, 8));
		stash(ISO13818_2_B15, "1111 100", new RunLevel(0, 9));
		stash(ISO13818_2_B15, "0010 0011", new RunLevel(0, 10));
		stash(ISO13818_2_B15, "0010 0010", new RunLevel(0, 11));
		stash(ISO13818_2_B15, "0010 0000", new RunLevel(1, 5));
		stash(ISO13818_2_B15, "0000 0011 00", new RunLevel(2, 4));
		stash(ISO13818_2_B15, "0000 0001 1100", new RunLevel(3, 3));
		stash(ISO13818_2_B15, "0000 0001 0010", new RunLevel(4, 3));
		stash(ISO13818_2_B15, "0000 0001 1110", new RunLevel(6, 2));
		stash(ISO13818_2_B15, "0000 0001 0101", new RunLevel(7, 2));
		stash(ISO13818_2_B15, "0000 0001 0001", new RunLevel(8, 2));
		stash(ISO13818_2_B15, "0000 0001 1111", new RunLevel(17, 1));
		stash(ISO13818_2_B15, "0000 0001 1010", new RunLevel(18, 1));
		stash(ISO13818_2_B15, "0000 0001 1001", new RunLevel(19, 1));
		stash(ISO13818_2_B15, "0000 0001 0111", new RunLevel(20, 1));
		stash(ISO13818_2_B15, "0000 0001 0110", new RunLevel(21, 1));
		stash(ISO13818_2_B15, "1111 1010", new RunLevel(0, 12));
		stash(ISO13818_2_B15, "1111 1011", new RunLevel(0, 13));
		stash(ISO13818_2_B15, "1111 1110", new RunLevel(0, 14));
		stash(ISO13818_2_B15, "1111 1111", new RunLevel(0, 15));
		stash(ISO13818_2_B15, "0000 0000 1011 0", new RunLevel(1, 6));
		stash(ISO13818_2_B15, "0000 0000 1010 1", new RunLevel(1, 7));
		stash(ISO13818_2_B15, "0000 0000 1010 0", new RunLevel(2, 5));
		stash(ISO13818_2_B15, "0000 0000 1001 1", new RunLevel(3, 4));
		stash(ISO13818_2_B15, "0000 0000 1001 0", new RunLevel(5, 3));
		stash(ISO13818_2_B15, "0000 0000 1000 1", new RunLevel(9, 2));
		stash(ISO13818_2_B15, "0000 0000 1000 0", new RunLevel(10, 2));
		stash(ISO13818_2_B15, "0000 0000 1111 1", new RunLevel(22, 1));
		stash(ISO13818_2_B15, "0000 0000 1111 0", new RunLevel(23, 1));
		stash(ISO13818_2_B15, "0000 0000 1110 1", new RunLevel(24, 1));
		stash(ISO13818_2_B15, "0000 0000 1110 0", new RunLevel(25, 1));
		stash(ISO13818_2_B15, "0000 0000 1101 1", new RunLevel(26, 1));
		stash(ISO13818_2_B15, "0000 0000 0111 11", new RunLevel(0, 16));
		stash(ISO13818_2_B15, "0000 0000 0111 10", new RunLevel(0, 17));
		stash(ISO13818_2_B15, "0000 0000 0111 01", new RunLevel(0, 18));
		stash(ISO13818_2_B15, "0000 0000 0111 00", new RunLevel(0, 19));
		stash(ISO13818_2_B15, "0000 0000 0110 11", new RunLevel(0, 20));
		stash(ISO13818_2_B15, "0000 0000 0110 10", new RunLevel(0, 21));
		stash(ISO13818_2_B15, "0000 0000 0110 01", new RunLevel(0, 22));
		stash(ISO13818_2_B15, "0000 0000 0110 00", new RunLevel(0, 23));
		stash(ISO13818_2_B15, "0000 0000 0101 11", new RunLevel(0, 24));
		stash(ISO13818_2_B15, "0000 0000 0101 10", new RunLevel(0, 25));
		stash(ISO13818_2_B15, "0000 0000 0101 01", new RunLevel(0, 26));
		stash(ISO13818_2_B15, "0000 0000 0101 00", new RunLevel(0, 27));
		stash(ISO13818_2_B15, "0000 0000 0100 11", new RunLevel(0, 28));
		stash(ISO13818_2_B15, "0000 0000 0100 10", new RunLevel(0, 29));
		stash(ISO13818_2_B15, "0000 0000 0100 01", new RunLevel(0, 30));
		stash(ISO13818_2_B15, "0000 0000 0100 00", new RunLevel(0, 31));
		stash(ISO13818_2_B15, "0000 0000 0011 000", new RunLevel(0, 32));
		stash(ISO13818_2_B15, "0000 0000 0010 111", new RunLevel(0, 33));
		stash(ISO13818_2_B15, "0000 0000 0010 110", new RunLevel(0, 34));
		stash(ISO13818_2_B15, "0000 0000 0010 101", new RunLevel(0, 35));
		stash(ISO13818_2_B15, "0000 0000 0010 100", new RunLevel(0, 36));
		stash(ISO13818_2_B15, "0000 0000 0010 011", new RunLevel(0, 37));
		stash(ISO13818_2_B15, "0000 0000 0010 010", new RunLevel(0, 38));
		stash(ISO13818_2_B15, "0000 0000 0010 001", new RunLevel(0, 39));
		stash(ISO13818_2_B15, "0000 0000 0010 000", new RunLevel(0, 40));
		stash(ISO13818_2_B15, "0000 0000 0011 111", new RunLevel(1, 8));
		stash(ISO13818_2_B15, "0000 0000 0011 110", new RunLevel(1, 9));
		stash(ISO13818_2_B15, "0000 0000 0011 101", new RunLevel(1, 10));
		stash(ISO13818_2_B15, "0000 0000 0011 100", new RunLevel(1, 11));
		stash(ISO13818_2_B15, "0000 0000 0011 011", new RunLevel(1, 12));
		stash(ISO13818_2_B15, "0000 0000 0011 010", new RunLevel(1, 13));
		stash(ISO13818_2_B15, "0000 0000 0011 001", new RunLevel(1, 14));
		stash(ISO13818_2_B15, "0000 0000 0001 0011", new RunLevel(1, 15));
		stash(ISO13818_2_B15, "0000 0000 0001 0010", new RunLevel(1, 16));
		stash(ISO13818_2_B15, "0000 0000 0001 0001", new RunLevel(1, 17));
		stash(ISO13818_2_B15, "0000 0000 0001 0000", new RunLevel(1, 18));
		stash(ISO13818_2_B15, "0000 0000 0001 0100", new RunLevel(6, 3));
		stash(ISO13818_2_B15, "0000 0000 0001 1010", new RunLevel(11, 2));
		stash(ISO13818_2_B15, "0000 0000 0001 1001", new RunLevel(12, 2));
		stash(ISO13818_2_B15, "0000 0000 0001 1000", new RunLevel(13, 2));
		stash(ISO13818_2_B15, "0000 0000 0001 0111", new RunLevel(14, 2));
		stash(ISO13818_2_B15, "0000 0000 0001 0110", new RunLevel(15, 2));
		stash(ISO13818_2_B15, "0000 0000 0001 0101", new RunLevel(16, 2));
		stash(ISO13818_2_B15, "0000 0000 0001 1111", new RunLevel(27, 1));
		stash(ISO13818_2_B15, "0000 0000 0001 1110", new RunLevel(28, 1));
		stash(ISO13818_2_B15, "0000 0000 0001 1101", new RunLevel(29, 1));
		stash(ISO13818_2_B15, "0000 0000 0001 1100", new RunLevel(30, 1));
		stash(ISO13818_2_B15, "0000 0000 0001 1011", new RunLevel(31, 1));
		stash(ISO13818_2_B15, "0000 0001 1101", new RunLevel(-1,-1));
		// Holes in B15 are reported as a printed stack trace instead of failing class
		// initialization.
		try {
			sanityCheck(ISO13818_2_B15);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one code. It walks every bit but the last, creating empty inner nodes as needed, then
	 * stores answer in the slot the last bit names, so storing 011 creates root.zero and its one
	 * child, then sets that node's one slot. A slot already holding a leaf or a node throws
	 * IllegalStateException, which rejects duplicate codes and a code that is a prefix of a longer
	 * stored one. A longer code running through an existing leaf fails at the cast with
	 * ClassCastException.
	 */
	public static <T> void stash(VBLDecode<T> tgt, String vbl, T answer) {
		VBLDecode<T> curr = tgt;
		int off;
		for ( off = 0; off+1 < vbl.length(); off++ ) {
			char ch = vbl.charAt(off);
			if ( ch == '0' ) {
				if ( curr.zero == null ) {
					curr.zero = new VBLDecode(null, null);
				}
				curr = (VBLDecode<T>) curr.zero;
			} else if ( ch == '1' ) {
				if ( curr.one == null ) {
					curr.one = new VBLDecode(null, null);
				}
				curr = (VBLDecode<T>) curr.one;
			}
		}
		// The last character is taken as the final bit. Anything other than 0 there counts as 1,
		// and an empty string throws StringIndexOutOfBoundsException.
		if ( vbl.charAt(off) == '0' ) {
			if ( curr.zero != null ) {
				throw new IllegalStateException("attempt to overwrite vbl");
			}
			curr.zero = answer;
		} else {
			if ( curr.one != null ) {
				throw new IllegalStateException("attempt to overwrite vbl");
			}
			curr.one = answer;
		}
	}

	/**
	 * Runs sanityCheck on a tree without letting a hole propagate; the caught exception's stack
	 * trace is rendered to a string.
	 */
	public static void diagnoseHoles(VBLDecode<RunLevel> iso138182B14) {
		try {
			sanityCheck(iso138182B14);
		} catch ( IllegalStateException e ) {
			String str = ExceptionPanel.stringStackTrace(e);
			if ( "".equals(str) ) {
				System.out.println(str);
			}
		}
	}

	public static <T> void sanityCheck(VBLDecode<T> x) {
		sanityCheck_(x, "");
	}

	/**
	 * Depth-first walk, one branch before zero. A null slot reached as a node throws with the bit
	 * path to it, inner nodes recurse, and leaves end that path. Only the first hole found is
	 * reported.
	 */
	public static <T> void sanityCheck_(VBLDecode<T> x, String bitsSoFar) {
		if ( x == null )
			throw new IllegalStateException("There's a hole in your Huff for " + bitsSoFar);
		if ( x.one == null  || x.one instanceof VBLDecode) {
			sanityCheck_((VBLDecode) x.one, bitsSoFar + "1");
		}
		if ( x.zero== null  || x.zero instanceof VBLDecode) {
			sanityCheck_((VBLDecode) x.zero, bitsSoFar + "0");
		}
	}


	/**
	 * Direct inverse DCT: each of the 64 output pixels sums all 64 terms c(u)·c(v)·F[v][u]·cos for
	 * x,u·cos for y,v, then scales by 2/8, rounds and clamps to -256..255. Pixel (x, y) goes to
	 * L[base + x + y*scan], so scan is the row stride of L. With only a DC term of 800, every
	 * pixel is 2·(0.5·800)/8 = 100.
	 */
	public void render2(int[] L, int base, int scan) {
		final int N = 8; // block size.
		for ( int y = 0; y < N; ++y ) {
			for ( int x = 0; x < N; ++x ) {
				double sum = 0.0;
				for ( int u = 0; u < N; ++u ) {
					double c_u = c(u);
					for ( int v = 0; v < N; ++v ) {
						double c_v = c(v);
						double aComponent = c_u * c_v * unquantized[(v * N) + u];
						double civ = cosines[x][u] * cosines[y][v];

						sum += aComponent * civ;
					}
				}
				int grey = saturate256((2.0 * sum) / N);
				L[base + x + (y * scan)] = grey;
			}
		}
	}

	/**
	 * Milliseconds spent in render2, summed over every render call on any block.
	 */
	public static long msElapsed = 0;
	public void render(int[] L, int base, int scan) {
		long start = System.currentTimeMillis();
		render2(L, base, scan);
		msElapsed += System.currentTimeMillis() - start;
	}

	/**
	 * Native variant that takes coefficients directly; it works only if the library load in the
	 * static block succeeded.
	 */
	public static native void render(int[] L, int base, int scan, int[] coefficients);

	static final double SQRT_HALF = Math.sqrt(0.5);

	/**
	 * cosines[x][u] holds cos((2x+1)uπ/16), filled once by the static block below so render2
	 * computes no cosines per pixel.
	 */
	public static final double[][] cosines = new double[8][];

	static {
		for (int x = 0; x < 8; x++) {
			cosines[x] = new double[8];
			for (int u = 0; u < 8; u++) {
				cosines[x][u] = cos_ux(x, u);
			}
		}
	}

	// DC term of the inverse DCT.
	public int getDC() {
		// Matches the value render2 gives each pixel of a block with only its DC term: 2·(0.5·F)/8
		// = F/8, so F 800 gives 100, clamped the same way.
		double sum = (2.0 * (c(0) * c(0) * unquantized[0] * cosines[0][0] * cosines[0][0]))/8.0;
		return saturate256(sum);
	}

	/**
	 * Math.round rounds halves up, then the result is clamped to -256..255, so 255.6 rounds to 256
	 * and clamps to 255.
	 */
	private static int saturate256(double sum) {
		return Math.max(-256, Math.min(255, (int) Math.round(sum)));
	}
	
	/**
	 * The constructor passes int values, so rounding has no effect there and only the clamp to
	 * -2048..2047 applies; 2100 becomes 2047.
	 */
	private static int saturate2048(double sum) {
		return Math.max(-2048, Math.min(2047, (int) Math.round(sum)));
	}

	/**
	 * Cosine basis value for sample x at frequency u; u 0 always gives 1.
	 */
	private static double cos_ux(int x, int u) {
		final int N = 8;
		return Math.cos(((2 * x) + 1) * u * Math.PI / (2 * N));
	}

	/**
	 * Normalisation factor: 1/√2 for the zero frequency and 1 otherwise.
	 */
	private static double c(int u) {
		return (u == 0) ? SQRT_HALF : 1.0;
	}
}
