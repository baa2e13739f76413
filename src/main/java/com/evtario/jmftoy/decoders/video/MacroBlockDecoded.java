/*
 * Parses one MPEG-2 video macroblock from a bit buffer and can then render it to RGB pixels. The
 * constructor reads the fields in bitstream order: the address increment through table B1, the
 * mode fields through macroblockModes, an optional quantiser scale code, forward and backward
 * motion vectors, the coded block pattern, and then one BlockDecoded per coded block. Each field
 * is also written, with its bit string, to the readable trace in explanation. The static VBLDecode
 * trees for the code tables are built once at class load, some as nested constructors and some
 * through stash calls in static initializers. The DC predictor state passed in as lumPred is
 * shared across macroblocks, and the constructor resets it when the prediction rules require.
 */
package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.VBLDecode;
import com.evtario.jmftoy.decoders.h264.VariableBitDecoder;
import com.evtario.jmftoy.pi.MPEGVideoStream;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Holds the fields parsed from one macroblock; the constructor fills the public fields once, and
 * the render methods read them afterwards.
 */
public class MacroBlockDecoded {
    /**
     * Decoded macroblock_type flags. Each table entry below is one shared instance, and the code
     * here only ever reads their fields.
     */
    public static class TypeFlags {
        public boolean quant;
        public boolean motionForward, motionBackward;
        public boolean pattern;
        public boolean intra;
        public boolean spatialTemporalWeightCodeFlag;
        
		public TypeFlags(boolean quant, boolean motionForward, boolean motionBackward, 
        		boolean pattern, boolean intra, boolean spatialTemporalWeightCodeFlag) {
			this.quant = quant; this.motionForward = motionForward; this.motionBackward = motionBackward;
			this.pattern = pattern;
			this.intra = intra; this.spatialTemporalWeightCodeFlag = spatialTemporalWeightCodeFlag;
		}
		
		/**
		 * Any character other than '0' sets the matching flag, so "100010" gives quant and intra
		 * only. A string shorter than six characters throws StringIndexOutOfBoundsException.
		 */
		public TypeFlags(String code) {
			quant = '0' != code.charAt(0);
			motionForward = '0' != code.charAt(1);
			motionBackward = '0' != code.charAt(2);
			pattern = '0' != code.charAt(3);
			intra = '0' != code.charAt(4);
			spatialTemporalWeightCodeFlag = '0' != code.charAt(5); 
		}
        
	}

	/**
	 * Holds 33 for each escape code plus the final B1 value, so one escape followed by a code of
	 * value 1 gives 34.
	 */
	public int macroblockAddressIncrement;
	public TypeFlags macroblockType;
	/**
	 * Stays null when no motion type field is read, that is with no motion flags or in frame
	 * pictures with frame_pred_frame_dct; motionType_() then treats it as 2.
	 */
	public Integer motionType = null;
	/**
	 * When true, render uses the interleaved luminance layout, where blocks 0,1 and blocks 2,3
	 * fill alternate rows.
	 */
	public boolean DCTType;
	public int quantiserScaleCode;
	/**
	 * Indexed [r][s][t]: r is the vector number, s is 0 forward or 1 backward, t is horizontal
	 * then vertical. The innermost pairs are allocated only for vectors that are actually read.
	 */
	public int[][][] motion_code;
	/**
	 * Indexed like motion_code. An element stays null when f_code is 1 or the motion code is 0,
	 * because no residual bits are read then.
	 */
	public Integer[][][] motion_residual;
	/**
	 * Indexed [r][s]; entries stay null for select bits that the vector syntax does not read.
	 */
	public final Boolean[][] motion_vertical_field_select;
	/**
	 * Gets one line per parsed field with its bits, plus the block traces and the stack trace of
	 * any failed block parse.
	 */
	public StringBuffer explanation = new StringBuffer();
	public ByteSequence buffer;
	/**
	 * Bits consumed from bBase up to where parsing ended; it is measured even when a block parse
	 * failed.
	 */
	public int bitLength;
	public final long[] partitions;
	/**
	 * Null on success. Only failures while parsing blocks land here; earlier failures make the
	 * constructor throw instead.
	 */
	public final Throwable failure; // any exception encountered
	
	// distinct instance, compared by identity
	public static final Integer MACROBLOCK_ESCAPE = new Integer(-42);

    /** B-1 -- macroblock_address_increment */
    public static final VBLDecode<Integer> ISO13818_2_B1 = new VBLDecode<Integer>(1, 
        new VBLDecode<Integer>(
            new VBLDecode<Integer>(2, 3), 
            new VBLDecode<Integer>(
                new VBLDecode<Integer>(4, 5),
                new VBLDecode<Integer>( 
                    new VBLDecode<Integer>(6, 7),
                    new VBLDecode<Integer>(
                        new VBLDecode<Integer>(
                            new VBLDecode<Integer>(8, 9),
                            new VBLDecode<Integer>(
                                new VBLDecode<Integer>(10, 11), 
                                new VBLDecode<Integer>(12, 13))
                        ),
                        new VBLDecode<Integer>(
                            new VBLDecode<Integer>(
                                new VBLDecode<Integer>(14, 15),
                                new VBLDecode<Integer>(
                                    new VBLDecode<Integer>(
                                        new VBLDecode<Integer>(16, 17), 
                                        new VBLDecode<Integer>(18, 19)
                                    ), 
                                    new VBLDecode<Integer>(
                                        new VBLDecode<Integer>(20, 21), 
                                        new VBLDecode<Integer>(
                                            new VBLDecode<Integer>(22, 23),
                                            new VBLDecode<Integer>(24, 25))
                                    )
                                )
                            ),
                            new VBLDecode<Integer>(
                                new VBLDecode<Integer>(
                                    new VBLDecode<Integer>(
                                        new VBLDecode<Integer>(
                                            new VBLDecode<Integer>(26, 27),
                                            new VBLDecode<Integer>(28, 29)
                                        ), 
                                        new VBLDecode<Integer>(
                                            new VBLDecode<Integer>(30, 31), 
                                            new VBLDecode<Integer>(32, 33))
                                    ), 
                                    (Integer) null), 
                                new VBLDecode<Integer>(
                                    new VBLDecode<Integer>(
                                        (Integer) null,
                                        new VBLDecode<Integer>(
                                            (Integer) null,
                                            new VBLDecode<Integer>((Integer) null, MACROBLOCK_ESCAPE))),
                                    (Integer) null))
                        )
                    )
                )
            )
        ));
    
    /** B-2 -- macroblock_type -- I-pictures */
    public static final VBLDecode<TypeFlags> ISO13818_2_B2 = new VBLDecode<TypeFlags>(
            new TypeFlags("000010"), 
            new VBLDecode<TypeFlags>(new TypeFlags("100010"), (VBLDecode<TypeFlags>) null));
            
	
	/** B-3 -- macroblock-type -- P-picture */
    public static final VBLDecode<TypeFlags> ISO13818_2_B3 = new VBLDecode<TypeFlags>(
            new TypeFlags("010100"), 
            new VBLDecode<TypeFlags>(
                new TypeFlags("000100"), 
                new VBLDecode<TypeFlags>(
                    new TypeFlags("010000"), 
                    new VBLDecode<TypeFlags>(
                        new VBLDecode<TypeFlags>(
                            new TypeFlags("000010"), 
                            new TypeFlags("110100")
                        ), 
                        new VBLDecode<TypeFlags>(
                            new TypeFlags("100100"), 
                            new VBLDecode<TypeFlags>(new TypeFlags("100010"), (VBLDecode<TypeFlags>) null)
                        )
                    )
                )
            )
        );

    /** B-4 -- macroblock-type - B-picture */
    public static final VBLDecode<TypeFlags> ISO13818_2_B4 = new VBLDecode<TypeFlags>(
            new VBLDecode<TypeFlags>(
                new TypeFlags("011100"), 
                new TypeFlags("011000")
            ), 
            new VBLDecode<TypeFlags>(
                new VBLDecode<TypeFlags>(
                    new TypeFlags("001100"), 
                    new TypeFlags("001000")
                ), 
                new VBLDecode<TypeFlags>(
                    new VBLDecode<TypeFlags>(
                        new TypeFlags("010100"), 
                        new TypeFlags("010000")
                    ), 
                    new VBLDecode<TypeFlags>(
                        new VBLDecode<TypeFlags>(
                            new TypeFlags("000010"), 
                            new TypeFlags("111100")
                        ), 
                        new VBLDecode<TypeFlags>(
                            new VBLDecode<TypeFlags>(
                                new TypeFlags("110100"), 
                                new TypeFlags("101100")
                            ), 
                            new VBLDecode<TypeFlags>(
                                new TypeFlags("100010"), 
                                (VBLDecode<TypeFlags>) null
                            )
                        )
                    )
                )
            )
        );
    
    /**
     * Starts as a bare root with two empty children; the static block below grows the tree by
     * stashing each code string with its coded_block_pattern value.
     */
    public static final VBLDecode<Integer> ISO13818_2_B9 = 
    	new VBLDecode<Integer>((Integer) null, (Integer) null);
    static { try {
		// Code strings are written in groups of four bits.
		BlockDecoded.stash(ISO13818_2_B9, "111", 60);
		BlockDecoded.stash(ISO13818_2_B9, "1101", 4);
		BlockDecoded.stash(ISO13818_2_B9, "1100", 8);
		BlockDecoded.stash(ISO13818_2_B9, "1011", 16);
		BlockDecoded.stash(ISO13818_2_B9, "1010", 32);
		BlockDecoded.stash(ISO13818_2_B9, "1001 1", 12);
		BlockDecoded.stash(ISO13818_2_B9, "1001 0", 48);
		BlockDecoded.stash(ISO13818_2_B9, "1000 1", 20);
		BlockDecoded.stash(ISO13818_2_B9, "1000 0", 40);
		BlockDecoded.stash(ISO13818_2_B9, "0111 1", 28);
		BlockDecoded.stash(ISO13818_2_B9, "0111 0", 44);
		BlockDecoded.stash(ISO13818_2_B9, "0110 1", 52);
		BlockDecoded.stash(ISO13818_2_B9, "0110 0", 56);
		BlockDecoded.stash(ISO13818_2_B9, "0101 1", 1);
		BlockDecoded.stash(ISO13818_2_B9, "0101 0", 61);
		BlockDecoded.stash(ISO13818_2_B9, "0100 1", 2);
		BlockDecoded.stash(ISO13818_2_B9, "0100 0", 62);
		BlockDecoded.stash(ISO13818_2_B9, "0011 11", 24);
		BlockDecoded.stash(ISO13818_2_B9, "0011 10", 36);
		BlockDecoded.stash(ISO13818_2_B9, "0011 01", 3);
		BlockDecoded.stash(ISO13818_2_B9, "0011 00", 63);
		BlockDecoded.stash(ISO13818_2_B9, "0010 111", 5);
		BlockDecoded.stash(ISO13818_2_B9, "0010 110", 9);
		BlockDecoded.stash(ISO13818_2_B9, "0010 101", 17);
		BlockDecoded.stash(ISO13818_2_B9, "0010 100", 33);
		BlockDecoded.stash(ISO13818_2_B9, "0010 011", 6);
		BlockDecoded.stash(ISO13818_2_B9, "0010 010", 10);
		BlockDecoded.stash(ISO13818_2_B9, "0010 001", 18);
		BlockDecoded.stash(ISO13818_2_B9, "0010 000", 34);
		BlockDecoded.stash(ISO13818_2_B9, "0001 1111", 7);
		BlockDecoded.stash(ISO13818_2_B9, "0001 1110", 11);
		BlockDecoded.stash(ISO13818_2_B9, "0001 1101", 19);
		BlockDecoded.stash(ISO13818_2_B9, "0001 1100", 35);
		BlockDecoded.stash(ISO13818_2_B9, "0001 1011", 13);
		BlockDecoded.stash(ISO13818_2_B9, "0001 1010", 49);
		BlockDecoded.stash(ISO13818_2_B9, "0001 1001", 21);
		BlockDecoded.stash(ISO13818_2_B9, "0001 1000", 41);
		BlockDecoded.stash(ISO13818_2_B9, "0001 0111", 14);
		BlockDecoded.stash(ISO13818_2_B9, "0001 0110", 50);
		BlockDecoded.stash(ISO13818_2_B9, "0001 0101", 22);
		BlockDecoded.stash(ISO13818_2_B9, "0001 0100", 42);
		BlockDecoded.stash(ISO13818_2_B9, "0001 0011", 15);
		BlockDecoded.stash(ISO13818_2_B9, "0001 0010", 51);
		BlockDecoded.stash(ISO13818_2_B9, "0001 0001", 23);
		BlockDecoded.stash(ISO13818_2_B9, "0001 0000", 43);
		BlockDecoded.stash(ISO13818_2_B9, "0000 1111", 25);
		BlockDecoded.stash(ISO13818_2_B9, "0000 1110", 37);
		BlockDecoded.stash(ISO13818_2_B9, "0000 1101", 26);
		BlockDecoded.stash(ISO13818_2_B9, "0000 1100", 38);
		BlockDecoded.stash(ISO13818_2_B9, "0000 1011", 29);
		BlockDecoded.stash(ISO13818_2_B9, "0000 1010", 45);		
	    BlockDecoded.stash(ISO13818_2_B9, "0000 1001", 53);
	    BlockDecoded.stash(ISO13818_2_B9, "0000 1000", 57);
	    BlockDecoded.stash(ISO13818_2_B9, "0000 0111", 30);
	    BlockDecoded.stash(ISO13818_2_B9, "0000 0110", 46);
	    BlockDecoded.stash(ISO13818_2_B9, "0000 0101", 54);
	    BlockDecoded.stash(ISO13818_2_B9, "0000 0100", 58);
	    BlockDecoded.stash(ISO13818_2_B9, "0000 0011 1", 31);
	    BlockDecoded.stash(ISO13818_2_B9, "0000 0011 0", 47);
	    BlockDecoded.stash(ISO13818_2_B9, "0000 0010 1", 55);
	    BlockDecoded.stash(ISO13818_2_B9, "0000 0010 0", 59);
	    BlockDecoded.stash(ISO13818_2_B9, "0000 0001 1", 27);
	    BlockDecoded.stash(ISO13818_2_B9, "0000 0001 0", 39);
	    BlockDecoded.stash(ISO13818_2_B9, "0000 0000 1", 0);
	    BlockDecoded.stash(ISO13818_2_B9, "0000 0000 0", -666);
	    // Runs after every entry has been stashed, so it sees the finished tree.
	    BlockDecoded.sanityCheck(ISO13818_2_B9);
    }
    catch (Exception ex) {
    	// Printing instead of rethrowing keeps class initialization from failing; any entries
    	// stashed before the exception stay in the tree.
    	ex.printStackTrace();
    }
    }
    
    /**
     * Motion code table for values -16 to 16, built the same way as B9. Matching negative and
     * positive values share their code except for the last bit, for example -1 and 1.
     */
    public final static VBLDecode<Integer> ISO13818_2_B10 = new VBLDecode<Integer>((Integer) null, (Integer) null);
    static { try{
		BlockDecoded.stash(ISO13818_2_B10, "0000 0011 001", -16);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0011 011", -15);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0011 101", -14);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0011 111", -13);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0100 001", -12);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0100 011", -11);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0100 11", -10);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0101 01", -9);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0101 11", -8);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0111", -7);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 1001", -6);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 1011", -5);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 111", -4);
	    BlockDecoded.stash(ISO13818_2_B10, "0001 1", -3);
	    BlockDecoded.stash(ISO13818_2_B10, "0011", -2);
	    BlockDecoded.stash(ISO13818_2_B10, "011", -1);
	    BlockDecoded.stash(ISO13818_2_B10, "1", 0);
	    BlockDecoded.stash(ISO13818_2_B10, "010", 1);
	    BlockDecoded.stash(ISO13818_2_B10, "0010", 2);
	    BlockDecoded.stash(ISO13818_2_B10, "00010", 3);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 110", 4);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 1010", 5);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 1000", 6);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0110", 7);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0101 10", 8);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0101 00", 9);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0100 10", 10);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0100 010", 11);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0100 000", 12);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0011 110", 13);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0011 100", 14);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0011 010", 15);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0011 000", 16);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 0010", -666);
	    BlockDecoded.stash(ISO13818_2_B10, "0000 000", -666);
	    BlockDecoded.sanityCheck(ISO13818_2_B10);
    }
    catch (Exception ex) {
    	ex.printStackTrace();
    }
    }
    
    /**
     * Dual-prime differential table with the three values -1, 0 and 1, built as nested nodes like
     * B1.
     */
    public final static VBLDecode<Integer> ISO13818_2_B11 =
    	new VBLDecode<Integer>(new VBLDecode<Integer>(-1, 1), 0);
    
	/**
	 * One flag per block, indexed like blocks. Null means no pattern applies and every block is
	 * parsed; a length of 12 covers the largest block count.
	 */
	public boolean[] pattern_code = null;

    /**
     * Entries are null for blocks the pattern marks as not coded, and for those not reached after
     * a block parse fails.
     */
    BlockDecoded[] blocks;

    
    /** construct a macro block by parsing.
     * @throws DecodeException */
    public MacroBlockDecoded(CommonDecoder dec,
    						 int bBase,
    						 MPEGVideoStream.State state, 
    						 DCLuminancePredictors lumPred,
    						 int defaultQuantiserScaleCode) throws DecodeException {
        // set up a make-do (and toss) variable bit decoder for decoding from the buffer
        VariableBitDecoder vbd = new VariableBitDecoder(dec);
        // Puts the new decoder at the macroblock's first bit; every bit count below, bitLength
        // included, is relative to bBase.
        vbd.skip(bBase);
        buffer = dec.buffer;
        macroblockAddressIncrement = 0;
        VBLDecode.Answer<Integer> x;
        StringBuilder aiExplanation = new StringBuilder();
        // get macroblock_address_increment (0..n), each escape code adds 33
        do {
            // B1 is decoded from the shared decoder at the cursor's offset, and then
            // integer(x.bitlength) consumes those same bits, so the cursor advances and
            // lastBitString shows the code.
            x = iso13818_2_b1(dec, vbd.cursor());
            vbd.integer(x.bitlength);
            aiExplanation.append(vbd.lastBitString());
            if (x.answer == MACROBLOCK_ESCAPE) {
            	macroblockAddressIncrement += 33;
            	// The space keeps each escape code apart in the trace.
            	aiExplanation.append(" ");
            }
        } while (x.answer == MACROBLOCK_ESCAPE); 
        
        // A null answer means the bits reached an empty leaf of B1. The loop above also exits on
        // it, so it must be caught here, before unboxing in the addition below.
        if (x.answer == null) {
        	throw new DecodeException("poorly encoded macroblock address increment");
        }
        // add in the actual answer to the increment
        macroblockAddressIncrement += x.answer;
        
        explanation.append("macroblock_address_increment = " + macroblockAddressIncrement + 
        		"  (" + aiExplanation + ")\n");
        // Reads macroblock_type, the motion type and dct_type into this object; a type code with
        // no entry in the table throws DecodeException.
        macroblockModes(vbd, this, state);
        if (macroblockType.quant) {
        	// A five-bit quantiser_scale_code; without the quant flag, the caller's value carries
        	// over.
        	quantiserScaleCode = vbd.integer(5);
        } else {
        	quantiserScaleCode = defaultQuantiserScaleCode;
        }
        
        // Intra macroblocks carry forward concealment vectors when the picture state enables them.
        // Those vectors use the forward slot s=0 and are followed by one marker bit.
        boolean intra_concealment = macroblockType.intra &&
        	state.concealmentMotionVectors;
        
        // Sized [2][n], where n is 2 only when backward motion exists, so index s=1 is valid
        // exactly when a backward vector can be read.
        motion_vertical_field_select = new Boolean[2][];
        int n = macroblockType.motionBackward ? 2 : 1;
        for (int i = 0; i < motion_vertical_field_select.length; ++i) {
        	motion_vertical_field_select[i] = new Boolean[n];
        }
        
        // Only the rows are created here; motionVector allocates the innermost horizontal/vertical
        // pairs.
        motion_code = newTypedArray2(2, n, int[].class);
        motion_residual = newTypedArray2(2, n, Integer[].class);
        
        // Forward vectors come before backward vectors in the bitstream, so these two reads must
        // keep this order.
        if (macroblockType.motionForward || intra_concealment) {
        	motionVectors(0, vbd, state);
        }
        if (macroblockType.motionBackward) {
        	motionVectors(1, vbd, state);
        }
        if (intra_concealment) {
        	// marker
        	vbd.bit();
        }
        if (macroblockType.pattern) {
        	codedBlockPattern(vbd, state);
        }
        // Intra DC prediction restarts after skipped macroblocks (increment above 1) and after any
        // non-intra macroblock. An intra macroblock with increment 1 keeps the previous
        // macroblock's predictors.
        if (1 < macroblockAddressIncrement || 
        		! macroblockType.intra) {
        	lumPred.resetDCTDCPredLum();
        }
        // A non-intra macroblock without coded_block_pattern has no coded blocks.
        if (!macroblockType.pattern && !macroblockType.intra) pattern_code = new boolean[12];
        // The chroma format gives six, eight or twelve blocks, and each coded one reads its bits
        // from vbd in block order.
        blocks = new BlockDecoded[blocksForChroma(state.chromaFormat)];
        // Block failures are caught so that the header fields, the trace and the blocks already
        // parsed survive; the exception is kept in failure.
        Throwable failure = null;
        try {
        	for (int i = 0; i < blocks.length; ++i) {
        		// With no coded_block_pattern read (intra), every block is treated as coded.
        		if (this.pattern_code == null || this.pattern_code[i]) {
        			explanation.append('\n');
        			// Every block shares lumPred, the trace and the quantiser scale code, and is
        			// given its index i.
        			blocks[i] = new BlockDecoded(vbd, lumPred, explanation, state, macroblockType.intra, quantiserScaleCode, i);
        		} else {
        			// A block that is not coded leaves a null entry and only a trace line.
        			explanation.append("\npattern_code[" + i + "] == " + this.pattern_code[i] + "\n");
        		}
        	}
        } catch (Exception ex) {
        	explanation.append(ExceptionPanel.stringStackTrace(ex));
        	failure = ex;
        }
        this.failure = failure;
        partitions = vbd.partitionsArray();
        bitLength = vbd.cursor() - bBase;
    }

    /** coded_block_pattern: which blocks of the macroblock are coded */ 
    protected void codedBlockPattern(VariableBitDecoder vbd,
    		MPEGVideoStream.State state) throws DecodeException {
    	// Reads the base pattern through B9, where the highest of its six bits maps to block 0.
    	// For example, a value of 60 (binary 111100) marks blocks 0 to 3 as coded and blocks 4 and
    	// 5 as not coded.
    	VBLDecode.Answer<Integer> x = iso13818_2_b9(vbd);
    	int cpb = x.answer;
    	explanation.append("coded_block_pattern_420 = " + cpb
    			+ " = " + "\tB.9(" + vbd.lastBitString() + ")\n");
    	pattern_code = new boolean[12];
    	Arrays.fill(pattern_code, false);
    	for (int i = 0; i < 6; ++i) {
    		pattern_code[i] = 0 != (cpb & (1L<<(5-i)));
    	}
    	// Chroma format 2 reads two more bits for blocks 6 and 7, so bits 10 mark block 6 only.
    	// Format 3 reads six bits for blocks 6 to 11, and any other format leaves those entries
    	// false.
    	if (state.chromaFormat == 2) {
    		int x1 = vbd.integer(2);
    		explanation.append("coded_block_pattern_1 = " + vbd.lastBitString() + "\n");
    		for (int i = 6; i < 8; ++i) {
    			pattern_code[i] = 0 != (x1 & (1L<<(7-i)));
    		}
    	} else if (state.chromaFormat == 3) {
    		int x2 = vbd.integer(6);
    		explanation.append("coded_block_pattern_2 = " + vbd.lastBitString() + "\n");
    		for (int i = 6; i < 12; ++i) {
    			pattern_code[i] = 0 != (x2 & (1L<<(11-i)));
    		}
    	}
	}

	/**
	 * Builds a two-level array whose elements are arrays of elementType; with int[].class the
	 * result is int[][][], and its last level is left null.
	 */
	private static <T> T[][] newTypedArray2(int rows, int cols, Class<T> elementType) {
		@SuppressWarnings("unchecked")
		T[][] result = (T[][])Array.newInstance(elementType, 2, cols);
		for (int i = 0; i < rows; ++i) {
			result[i] = (T[])Array.newInstance(elementType, cols);
		}
		return result;
	}

	private static void macroblockModes(VariableBitDecoder vbd, 
    								MacroBlockDecoded macroblock,
    								MPEGVideoStream.State state) 
    throws DecodeException {
    	// Picture coding type 1, 2 or 3 picks the macroblock_type table B.2, B.3 or B.4; any other
    	// value throws DecodeException.
    	VBLDecode<TypeFlags> mbtbl = iso13818_2_b2_4_(state.pictureCodingType);
    	// answer the type flags
    	VBLDecode.Answer<TypeFlags> x = mbtbl.decode(vbd);
    	macroblock.macroblockType = x.answer;
    	String bitString = vbd.lastBitString();
    	// Null flags mean the code reached an empty leaf of the chosen table.
    	if (macroblock.macroblockType == null) 
    		throw new DecodeException("poorly coded macroblock type " + bitString);
		macroblock.explanation.append("macroblock_type " + "\t" + tableName(mbtbl) 
				+ "(" + bitString + ")\n");
    	// TODO shoe horn in the spatial temporal weight code table
    	if (macroblock.macroblockType.spatialTemporalWeightCodeFlag) {
    		throw new DecodeException("augh!  I can't do this");
    	}
    	if (macroblock.macroblockType.motionForward
    			|| macroblock.macroblockType.motionBackward) {
    		// pictureStructure 3 marks a frame picture, which has frame_motion_type only when
    		// frame_pred_frame_dct is off; otherwise motionType stays null. Field pictures always
    		// read field_motion_type.
    		if (state.pictureStructure == 3) {
    			if (! state.framePredFrameDCT) {
    				macroblock.motionType = vbd.integer(2);
    				macroblock.explanation.append("frame_motion_type = " + macroblock.motionType 
    						+ " (" + vbd.lastBitString() + ")\n");
    			}
    		} else {
    			macroblock.motionType = vbd.integer(2);
    			macroblock.explanation.append("field_motion_type = " + macroblock.motionType 
						+ " (" + vbd.lastBitString() + ")\n");

    		}
    	}
    	// TODO extract condition to evaluate ahead of this block
    	// and use for dependent fields that rely on this one
    	if (state.pictureStructure == 3 && !state.framePredFrameDCT
				&& (macroblock.macroblockType.intra || macroblock.macroblockType.pattern)) {
			// dct_type is read only in frame pictures without frame_pred_frame_dct, and only for
			// macroblocks that have coded blocks, meaning intra or pattern.
			macroblock.DCTType = vbd.bit();
			macroblock.explanation.append("dct_type = " + macroblock.DCTType
					+ " (" + vbd.lastBitString() + ")\n");
		} else {
			// These two branches force false; in the remaining case, a frame picture whose
			// macroblock has no coded blocks, DCTType keeps the field's initial false.
			if (state.pictureStructure != 3) {
				macroblock.DCTType = false;
			}
			if (state.framePredFrameDCT) {
				macroblock.DCTType = false;
			}
		}
	}

	/**
	 * Matches by identity against the static tables for the trace text; B10 and B11 give "?".
	 */
	private static String tableName(VBLDecode<?> tbl) {
		if (tbl == ISO13818_2_B1) return "B.1";
		else if (tbl == ISO13818_2_B2) return "B.2";
		else if (tbl == ISO13818_2_B3) return "B.3";
		else if (tbl == ISO13818_2_B4) return "B.4";
		else if (tbl == ISO13818_2_B9) return "B.9";
		else return "?";
	}

    /**
     * Any format other than 2 or 3, invalid values included, gets the six-block layout.
     */
    public static int blocksForChroma(int chromaFormat) {
        switch (chromaFormat) {
        case 3: return 12;
        case 2:  return 8;
        default: return 6;
        }
    }
        
    /**
     * An absent motion type counts as 2, which mvFormat treats as frame prediction in frame
     * pictures.
     */
    public int motionType_() {
    	return motionType == null ? 2 : motionType;
    }

    /**
     * Field pictures always use field vectors; frame pictures use frame vectors only for motion
     * type 2.
     */
    public FieldFrame mvFormat(MPEGVideoStream.State state) {
		if (state.pictureStructure == 3) {
			// Frame pictures
			if (motionType_() == 2) return FieldFrame.FRAME;
			else return FieldFrame.FIELD;
		} else {
			return FieldFrame.FIELD;
		}
	}
    
	/**
	 * Gives 1 for motion type 3, which makes motionVector read dmvector values and makes
	 * motionVectors skip the single select bit. A null motion type gives 0 in both branches.
	 */
	public int dmv(MPEGVideoStream.State state) {
		if (state.pictureStructure == 3) {
			return motionType_() == 3 ? 1 : 0;
		} else {
			return motionType != null && motionType == 3 ? 1 : 0;
		}
	}

	// number of motion vectors for the motion type
	public int motionVectorCount(MPEGVideoStream.State state) throws DecodeException {
		if (state.pictureStructure == 3) {
			// Frame pictures
			if (motionType_() == 1 &&
					(spatialTemporalWeightClass(state) == 0 || spatialTemporalWeightClass(state) == 1)) {
				return 2;
			} else {
				return 1;
			}
		} else {
			// In field pictures, motion type 2 carries two vectors per direction; any other or
			// absent type carries one.
			return motionType != null && motionType == 2 ? 2 : 1;
		}
	}

	public enum FieldFrame {FIELD, FRAME};
	
	private int spatialTemporalWeightClass(MPEGVideoStream.State state) throws DecodeException {
		throw new DecodeException("I don't process this yet");
	}

	/**
	 * Reads every vector for one direction s. With two vectors, each one is preceded by its own
	 * select bit at [r][s]; a single vector has a select bit only for field vectors that are not
	 * dual prime.
	 */
	private void motionVectors(int forwardBackward, VariableBitDecoder vbd,
			MPEGVideoStream.State state) throws DecodeException {
		if (motionVectorCount(state) == 1) {
			if (mvFormat(state) == FieldFrame.FIELD && (dmv(state) != 1)) {
				motion_vertical_field_select[0][forwardBackward] = vbd.bit();
				explanation.append("motion_vertical_field_select[0][" + forwardBackward + "] = "
						+ motion_vertical_field_select[0][forwardBackward]
						+ "\n");
			}
			motionVector(0, forwardBackward, vbd, state);
		} else {
			motion_vertical_field_select[0][forwardBackward] = vbd.bit();
			explanation.append("motion_vertical_field_select[0][" + forwardBackward + "] = "
					+ motion_vertical_field_select[0][forwardBackward] + "\n");
			motionVector(0, forwardBackward, vbd, state);
			motion_vertical_field_select[1][forwardBackward] = vbd.bit();
			explanation.append("motion_vertical_field_select[1][" + forwardBackward + "] = "
					+ motion_vertical_field_select[1][forwardBackward] + "\n");
			motionVector(1, forwardBackward, vbd, state);
		}
	}

	private void motionVector(int r, int s, VariableBitDecoder vbd, MPEGVideoStream.State state) throws DecodeException {
		motion_code[r][s] = new int[2];
		motion_residual[r][s] = new Integer[2];
		// over local variable horizontal/vertical
		int[] dmVector = new int[2];
		// For each component, horizontal then vertical, motion_code comes from B10 and may be
		// followed by a residual and a dmvector.
		for (int t = 0; t < 2; ++t) {
			motion_code[r][s][t] = ISO13818_2_B10.decode(vbd).answer;
			explanation.append("motion_code[" + r + "][" + s + "][" + t + "] = " + motion_code[r][s][t]
					+ " \tB.10(" + vbd.lastBitString() + ")\n");
			// The residual has r_size = f_code - 1 bits, so f_code 3 with motion_code -2 reads a
			// 2-bit residual, while motion_code 0 reads none.
			if (state.fCode[s][t] != 1 && motion_code[r][s][t] != 0) {
				int r_size = state.fCode[s][t] - 1;
				motion_residual[r][s][t] = vbd.integer(r_size);
				explanation.append("motion_residual[" + r + "][" + s + "][" + t
						+ "] = " + motion_residual[r][s][t]
						+ " \t(" + vbd.lastBitString() + ")\n");
			}
			// Dual-prime vectors add one B11 value per component, which is kept in dmVector and
			// written to the trace.
			if (dmv(state) == 1) {
				dmVector[t] = ISO13818_2_B11.decode(vbd).answer;
				explanation.append("dmVector[" + t + "] = " + dmVector[t]
						+ " \tB.11(" + vbd.lastBitString() + ")\n");
			}
		}
	}

	/**
	 * Decodes B1 at an explicit bit offset of the decoder; the caller then advances its own
	 * decoder by the returned bit length.
	 */
	public static VBLDecode.Answer<Integer> iso13818_2_b1(CommonDecoder dec,
            int bitOffset) {
        return ISO13818_2_B1.decode(dec, bitOffset);
    }
    
    public static VBLDecode<TypeFlags> iso13818_2_b2_4_(int pictureCodingType) throws DecodeException {
    	VBLDecode<TypeFlags> x;
    	switch (pictureCodingType) {
    	case 1: x = ISO13818_2_B2; break;
    	case 2: x = ISO13818_2_B3; break;
    	case 3: x = ISO13818_2_B4; break;
    	default:
    		throw new DecodeException("I don't know which VBL decode table to use on pictureCodingType=" + pictureCodingType);
    	}
		return x;
	}
    
    public static VBLDecode.Answer<Integer> iso13818_2_b9(VariableBitDecoder vbd)
    throws DecodeException {
    	return ISO13818_2_B9.decode(vbd);
    }
    
    public void render(int [] rgb,
                       int base, 
                       int scan) {
    	// The scratch planes are sized for six blocks, 16x16 luminance and 8x8 per chroma
    	// component, and start zero-filled, so blocks that are not coded stay at zero samples.
    	int w = 16, h = 16;
    	int[] Y = new int[w * h];
    	int[] CB = new int[(w/2) * (h/2)];
    	int[] CR = new int[(w/2) * (h/2)];
    	render(Y, CB,CR, rgb, base, scan);       
    }

	public void render(final int[] Y, final int[] CB, final int[] CR, int[] rgb, int base, int scan) {
		int w = 16, h = 16;
		try {
		    // With field DCT, blocks 0 and 1 fill the even rows and blocks 2 and 3 the odd rows at
		    // stride 32, so row k of block 2 lands on luminance row 2k+1. Frame DCT instead stacks
		    // blocks 2 and 3 from row 8, at offset 128.
		    if (DCTType) {
		    	maybeRender(blocks[0], Y, 0, w * 2);
		    	maybeRender(blocks[1], Y, 8, w * 2);
		    	maybeRender(blocks[2], Y, w, w * 2);
		    	maybeRender(blocks[3], Y, w + 8, w * 2);
		    } else {
		    	maybeRender(blocks[0], Y, 0, w);
		    	maybeRender(blocks[1], Y, 8, w);
		    	maybeRender(blocks[2], Y, w * 8, w);
		    	maybeRender(blocks[3], Y, w * 8 + 8, w);
		    }
		    // Each chroma block fills its own 8x8 plane with stride 8.
		    maybeRender(blocks[4], CB, 0, w / 2);
		    maybeRender(blocks[5], CR, 0, w / 2);
		    switch (blocks.length) {
		    case 8:
		    case 12:
		    	throw new IllegalStateException("NYI " + blocks.length);
		    case 6:
		    	for (int y = 0; y < 16; ++y) {
		    		for (int x = 0; x < 16; ++x) {
		    			// Each chroma sample covers a 2x2 area of luminance, so x=5, y=3 reads
		    			// chroma index 1*8+2 = 10.
		    			int lum = Y[y * 16 + x];
		    			int cr = CR[(y / 2) * 8 + (x / 2)];
		    			int cb = CB[(y / 2) * 8 + (x / 2)];
		    			// offset by 128 moved to center of non-signed range of 8 bit (0..255)
		    			lum = lum + 128;
		    			// Chroma is used as a signed offset around zero, while only luminance gets
		    			// the +128, and g is solved from lum, r and b. For lum 0 with both chroma
		    			// values 0, r and b are 128 and g is 128*0.9999, which clip255 truncates
		    			// to 127.
		    			double r = lum + 1.4022 * cr;
		    			double b = lum + 1.7710 * cb;
		    			double g = (1.7047 * lum) - (0.1952 * b) - (0.5096 * r);
		    			// Packs an opaque ARGB pixel into row y of the destination, using scan as
		    			// the row stride.
		    			rgb[base + x + y * scan] = 0xff000000 | (clip255(r) << 16) | (clip255(g) << 8) | clip255(b);
		    		}
		    	}
		    	break;
		    }
		} catch (NullPointerException ex) {
			// The exception is only printed, so pixels not yet written keep their earlier values.
			ex.printStackTrace();
		}
	}
    
    /**
     * A null block, whether not coded or never parsed, leaves its area of the plane unchanged.
     */
    public static void maybeRender(BlockDecoded block,
                            int[] plane,
                            int base,
                            int scan) {
        if (block != null) 
            block.render(plane, base, scan);
    }

    /**
     * Clamps to 0..255 and truncates toward zero, so 127.99 becomes 127 and -3.5 becomes 0.
     */
    private static int clip255(double r) {
    	return (int)Math.min(255, Math.max(0, r));
    }

    
    /**
     * Makes a 2x2 stamp with one pixel per luminance block, blocks 0 and 1 on top and 2 and 3
     * below, all sharing the two chroma DC values. All six blocks must be non-null, because a
     * NullPointerException is not caught here.
     */
    public void renderStamp(int [] rgb,
            int base, 
            int scan) {
    	// build 4 block luminance to support subdecimating
    	int[] Y = {blocks[0].getDC(), blocks[1].getDC(), blocks[2].getDC(), blocks[3].getDC()};
    	int CB = blocks[4].getDC();
    	int CR = blocks[5].getDC();
    	int w = 2;
		for (int y = 0; y < 2; ++y) {
			for (int x = 0; x < w; ++x) {
				int lum = Y[y * w + x];
				int cr = CR;
				int cb = CB;
				// offset by 128 moved to center of non-signed range of 8 bit (0..255)
				lum = 256 + lum;
				// Adding 256 and then halving uses integer division: DC 100 gives lum 178, and a
				// chroma DC of 0 gives 128, which the -128 below turns back into a zero offset.
				lum = lum / 2;
				cr = (256 + cr) / 2;
				cb = (256 + cb) / 2;
				double r = lum + 1.4022 * (cr - 128);
				double b = lum + 1.7710 * (cb - 128);
				double g = (1.7047 * lum) - (0.1952 * b) - (0.5096 * r);
				rgb[base + x + y * scan] = 0xff000000 | (clip255(r) << 16) | (clip255(g) << 8) | clip255(b);
			}
		}
    }

}
