/*
 * Decodes an H.264 byte stream far enough to trace the first slice's slice_data() and writes each
 * step to an HTML table. debugParse walks the NAL units by start code and feeds each non-slice
 * unit into a shared LazyNALPacketList.State. At the first slice, it decodes the slice header and
 * hands the leftover bits to goCrazy, which runs parseAndLog and writes /tmp/log.html. parseAndLog
 * descends through macroblockLayer, mbPred and residual, which read CABAC syntax elements through
 * LazyBitString. One AEDictionary and one growing list of LogLine rows are passed down through
 * every call, and nyi() ends the trace by throwing DecodeException.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.CABAC;
import com.evtario.jmftoy.decoders.h264.NALUnitDecoder;
import com.evtario.jmftoy.decoders.h264.SliceDataDecoder;
import com.evtario.jmftoy.decoders.h264.SliceHeaderDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.h264.NALUnit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Debug tool for 7.3.4 slice_data() syntax.
 */
public class SliceDataDebug {
    /**
     * Throwing here blocks instantiation even through reflection, so every member is reached
     * statically.
     */
    private SliceDataDebug() {
        throw new UnsupportedOperationException("utility class");
    }

    /**
     * Parses the embedded hex dump into bytes and runs the trace on it; output goes to standard
     * out and to the HTML file written by goCrazy.
     */
    public static void main(String[] argv) throws DecodeException, FileNotFoundException {
        ByteSequence buf = new ByteArraySequence(HexDump.parse("00 00 00 01 09 10 00 00 00 01 67 64 40 28 AC 13 33 01 E0 11 16 03 EE 02 02 03 E0 00 00 7D 20 00 1D 4C 12 80 00 00 00 01 06 06 01 A4 80 00 00 00 01 68 EA 8F 2C 00 00 00 01 06 01 01 32 80 00 00 00 01 61 B9 10 86 40 EB FF FE A5 B4 1B E0 53 6A 98 48 F9 C1 B7 F1 FF E5 52 B6 3D EC D9 F9 16 0E 80 2C 3C D0 00 00 03 00 00 03 00 00 03 00 00 03 00 00 07 E6 2B 7E AA C0 E0 00 00 03 00 00 3D A0 00 00 03 00 73 80 00 00 03 02 05 80 00 00 0F 48 00 00 03 00 9C C0 00 00 08 50 00 00 03 00 29 20 00 00 03 03 40 00 00 03 00 D4 80 00 00 00 01 61 00 25 8B 91 08 64 0E BF FE A5 B4 1B E0 53 6A 98 48 F9 C1 B7 F1 FF E5 52 B6 3D EC D9 F9 16 0E 80 2C 3C D0 00 00 03 00 00 03 00 00 03 00 00 03 00 00 07 E6 2B 7E AA C0 E0 00 00 03 00 00 3D A0 00 00 03 00 73 80 00 00 03 02 05 80 00 00 0F 48 00 00 03 00 9C C0 00 00 08 50 00 00 03 00 29 20 00 00 03 03 40 00 00 03 00 46 40 00 00 06 78 00 00 03 02 4E 00 00 00 01 61 00 14 A2 E4 42 19 03 AF FE A5 B4 1B E0 53 6A 98 48 F9 C1 B7 F1 FF E5 52 B6 3D EC D9 F9 16 0E 80 2C 3C D0 00 00 03 00 00 03 00 00 03 00 00 03 00 00 07 E6 2B 7E AA C0 E0 00 00 03 00 00 3D A0 00 00 03 00 73 80 00 00 03 02 05 80 00 00 0F 48 00 00 03 00 9C C0 00 00 08 50 00 00 03 00 29 20 00 00 03 03 40 00 00 03 00 46 40 00 00 06 78 00 00 03 02 4E 00 00 00 01 61 00 1F E2 E4 42 19 03 AF FE A5 B4 1B E0 53 6A 98 48 F9 C1 B7 F1 FF E5 52 B6 3D EC D9 F9 16 0E 80 2C 3C D0 00 00 03 00 00 03 00 00 03 00 00 03 00 00 07 E6 2B 7E AA C0 E0 00 00 03 00 00 3D A0 00 00 03 00 73 80 00 00 03 02 05 80 00 00 0F 48 00 00 03 00 9C C0 00 00 08 50 00 00 03 00 29 20 00 00 03 03 40 00 00 03 00 D4 80 00 00 00 01 61 00 0A 50 B9 10 86 40 EB FF FE A5 B4 1B E0 53 6A 98 48 F9 C1 B7 F1 FF E5 52 B6 3D EC D9 F9 16 0E 80 2C 3C D0 00 00 03 00 00 03 00 00 03 00 00 03 00 00 07 E6 2B 7E AA C0 E0 00 00 03 00 00 3D A0 00 00 03 00 73 80 00 00 03 02 05 80 00 00 0F 48 00 00 03 00 9C C0 00 00 08 50 00 00 03 00 29 20 00 00 03 03 40 00 00 03 00 46 40 00 00 06 78 00 00 03 02 4E 00 00 00 01 61 00 0D 20 B9 10 86 40 EB FF FE A5 B4 1B E0 53 6A 98 48 F9 C1 B7 F1 FF E5 52 B6 3D EC D9 F9 16 0E 80 2C 3C D0 00 00 03 00 00 03 00 00 03 00 00 03 00 00 07 E6 2B 7E AA C0 E0 00 00 03 00 00 3D A0 00 00 03 00 73 80 00 00 03 02 05 80 00 00 0F 48 00 00 03 00 9C C0 00 00 08 50 00 00 03 00 29 20 00 00 03 03 40 00 00 03 00 46 40 00 00 04 4F 4A 23 B9 EA 0E 69 A8 29 8D 53 BC 18 C3 CD 7E BC 66 28 AA AA C4 FE 50 E0 D1 F1 2F DE CA BA 0A A7 03 76 DD BD 86 23 59 1C 7B 41 B9 82 E9 90 A3 F3 1E EB E9 AA 9B 61 69 6E 29 C5 6F BF 83 EC A7 E7 E0 C2 1F 78 54 15 CA 5C CE 6A 27 C2 24 65 DF 63 62 50 86 9F 2A B7 83 D0 6F E5 8D 20 29 2E 09 B8 50 5C D5 73 69 8C BE 7D 80 E6 D3 67 18 2C 76 0C D3 7C 52 97 B0 0F AA AC DE F6 7B 2C 30 44 1A C0 17 C5 21 32 82 78 68 2A 1A 2C DB A2 A5 E8 D9 DC DD 93 76 09 1B F5 DB 85 90 ED D1 03 F5 83 01 90 07 D6 34 DE 77 1A C9 43 9B E9 BB 95 9A 85 94 41 19 88 3A 13 B0 85 E6 67 33 E7 7D 64 A1 9E 5F 0B C3 B8 42 0C 5A F3 7D 75 D5 63 5A 6B 99 71 59 E1 40 64 01 F5 8D E0 39 A7 F8 F3 2C 0E C2 C4 CF 49 93 6B 20 D6 88 8C 01 D1 8E AD 15 2C 70 A0 0E B6 D8 2A 1A 2C DB A7 4F 79 B1 8D 55 03 5D 1D 66 7B E7 38 1E 26 A3 97 A9 D1 12 38 1D D3 66 FA EB AA C9 D0 E1 1A 73 B7 FF 28 E6 6F 44 27 27 82 0D 68 8A 00 3B 4A 45 D8 B4 0D DF 54 1F B9 40 7F 35 09 7E DF 3F 97 66 B4 27 4A D1 A7 3B 82 AD BB 21 5D 71 12 26 06 8F 81 F6 54 57 6D 6F 1E 4F B3 02 FC BC 15 D6 D8 C6 AA B2 5D BA 27 81 FF 67 80 BE 82 43 EE BA C4 9A 77 99 FC 17 C2 10 C7 47 6F 33 39 A3 9F AD DB 6A 1E 59 07 47 57 C7 56 FA 22 47 03 BD F8 FB AD B7 99 CD 50 D1 66 DD 65 77 9B 18 D5 57 C7 A9 D4 C9 82 18 D5 63 4C 42 0E A9 6E C8 46 C3 05 D9 48 7A 99 8B 46 A5 0A 24 B6 2D 90 BA 30 AF FD 53 11 1D 44 6F C7 7B 6E 07 70 EA 3E 92 D8 CE 5E 05 97 D5 25 7E 08 42 F6 13 E3 08 84 FA 9E E5 4F 80 A5 7A 2B 17 6E 89 E0 80 40 7A 0D F0 87 93 93 77 A4 91 CC 63 BD 8E 36 98 3A 28 99 41 3D F2 03 92 A9 37 39 ED FC 26 3B CC F4 66 B1 9C 25 A9 6F 2C CC 37 EF 6F 30 F6 13 7A 22 96 CE 2C E0 AC 79 44 6E E8 D9 EC B9 D6 26 B6 06 EF AA 0F DF 5B 5A 45 84 62 1B 75 CD 7C 61 0E 27 7E C7 D4 D4 C7 92 70 22 7D 24 EE 35 92 87 C9 EF 36 31 AA AF CC 22 E1 5F 9C 58 10 7B 2A 19 59 F8 EF 6D C0 EE 1D 47 D2 5B 19 CB C0 B2 FA A4 AF C1 08 5E C2 7C 61 10 9F 53 DC A9 F0 14 AF 45 62 ED D1 3C 10 08 0F 41 BE 10 F2 72 6E F4 92 39 8C 77 B1 C6 D3 07 45 13 28 27 BE 40 72 55 26 E7 3D BF 84 C7 79 9E 8C D6 33 84 B5 2D E5 99 86 FD ED E6 1E C2 74 98 00 00 00 01 0C FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF"));
        debugParse(buf);
    }

    /**
     * Returns after the first slice NAL unit (type 1 or 5) is traced, or when the payload runs
     * out. Units before that slice are parsed only to fill state, which SliceHeaderDecoder then
     * reads.
     */
    public static void debugParse(ByteSequence payload) throws DecodeException, FileNotFoundException {
        // One State object is shared across all units, so fields parsed from earlier units are
        // visible when the slice header is decoded.
        LazyNALPacketList.State state = new LazyNALPacketList.State();
        long cursor = 0;
        while (payload.hasByteAt(cursor)) {
            // Moves cursor onto the next start code; each pass of the loop therefore begins at a
            // unit boundary.
            cursor = Util.findNextStartCode(payload, cursor);
            // Searching from cursor + 1 skips the start code just found, so after is where the
            // following unit begins.
            long after = Util.findNextStartCode(payload, cursor + 1);
            ByteSequence buffer;
            // With no later start code, the unit runs to the end of the payload, so an open-ended
            // ShiftedSequence is used in place of a bounded Subsequence.
            if (!payload.hasByteAt(after)) {
                buffer = new ShiftedSequence(payload, cursor);
            } else {
                buffer = new Subsequence(payload, cursor, after - cursor);
            }

            int nalUnitType = NALUnit.nalUnitType(buffer);
            System.out.println("nalUnitType=" + nalUnitType + "   @" + cursor);
            switch (nalUnitType) {
                case 1:
                case 5:
                    NALUnitDecoder nalUnitDecoder = new NALUnitDecoder(buffer);
                    ByteSequence p = nalUnitDecoder.payload;
                    SliceHeaderDecoder sliceHeaderDecoder = new SliceHeaderDecoder(p, state, nalUnitType, nalUnitDecoder.getNalRefIdc());
                    // The parsed header is stored in state before slice_data is read, because
                    // parseAndLog reads state.sh for first_mb_in_slice, the slice type and the
                    // field flag.
                    state.parse(sliceHeaderDecoder);

                    // The slice header may end mid-byte; slice_data() starts bitShift bits into
                    // the header's last byte.
                    int bitShift = (int) (sliceHeaderDecoder.afterLastBit - (sliceHeaderDecoder.getLength() - 1) * 8);
                    // Example: with afterLastBit 37 and a header length of 5 bytes, bitShift is 37
                    // − 4·8 = 5, and p restarts at byte 4, so decoding resumes at bit 5 of that
                    // byte.
                    p = new ShiftedSequence(p, sliceHeaderDecoder.getLength() - 1);

                    goCrazy(p, bitShift, state);
                    return;
            }
            // Non-slice units are decoded straight into state; the null first argument is passed
            // as is.
            NALUnit.parse(null, buffer, state);
            cursor = after;
        }
    }

    /**
     * Any Exception from parseAndLog is caught so that the rows logged up to the failure are still
     * written. The stack trace is appended after the table.
     */
    private static void goCrazy(ByteSequence buffer, int bitShift, LazyNALPacketList.State state) throws FileNotFoundException {
        Throwable t = null;
        List<LogLine> log = new ArrayList<>();
        try {
            parseAndLog(buffer, bitShift, state, log);
        } catch (Exception e) {
            t = e;
        }
        PrintWriter pw = new PrintWriter(new File("/tmp/log.html"));
        pw.println("<table>");
        // The three header cells match the three cells that LogLine.asHtml emits per row, in the
        // same order.
        pw.println("<tr>\n<th>algorithm</th>\n<th>value</th>\n<th>read_bits</th>\n</tr>\n\n");
        for (LogLine logLine : log) {
            pw.println(logLine.asHtml());
        }
        pw.println("</table>");
        if (t != null) {
            pw.println("<pre>");
            t.printStackTrace(pw);
            pw.println("</pre>\n");
        }
        pw.close();
    }

    /**
     * Follows the slice_data() syntax: it logs the header values that steer it, consumes the
     * alignment bits, sets up CABAC, then loops over macroblocks. Each loop pass ends in nyi(),
     * which throws. That exception leaves this method and is recorded by goCrazy.
     */
    private static void parseAndLog(ByteSequence buffer, int bitShift, LazyNALPacketList.State state, List<LogLine> log) throws DecodeException {
        // 7.3.4
        CommonDecoder dec = new CommonDecoder(buffer);
        AEDictionary dictionary = new AEDictionary();
        log.add(new LogLine("sh.first_mb_in_slice", state.sh.firstMbInSlice));
        // Example: mb_adaptive_frame_field_flag set with field_pic_flag clear gives true; a field
        // slice gives false whatever the SPS says.
        boolean MbaffFrameFlag = state.sps.mbAdaptiveFrameFieldFlag && !state.sh.fieldPicFlag;
        log.add(new LogLine("MbaffFrameFlag = (mb_adaptive_frame_field_flag && !field_pic_flag", MbaffFrameFlag));
        log.add(new LogLine("sh.slice_type", state.sh.sliceType));
        log.add(new LogLine("pps.entropy_coding_mode_flag", state.pps.entropyCodingModeFlag));

        log.add(new LogLine("slice_data() {"));
        // CABAC is given the bit shift and the same log list, so its own reads are recorded as
        // rows in the same table.
        CABAC madness = new CABAC(state, dec, bitShift, log);


        log.add( new LogLine("if (entropy_coding_mode_flag)"));
        // Byte alignment, 7.3.4
        log.add(new LogLine("while (!byte_aligned) {"));
        // Reads one bit per pass until the reader reaches a byte boundary; with bitShift 5 that is
        // three bits. The alignment must finish before s9_3_1_2 runs.
        while (!madness.byteAligned()) {
            BitParse x = madness.bitParse(1);
            log.add(new LogLine("  cabac_alignment_one_bit", x.value, x.bitString));
        }
        log.add(new LogLine("}"));
        madness.s9_3_1_2(log);

        // Example: first_mb_in_slice 10 gives 10 without MBAFF and 20 with it, because each MBAFF
        // pair holds two addresses.
        int CurrMbAddr = madness.state.sh.firstMbInSlice * (1+(MbaffFrameFlag ? 1 : 0));
        log.add(new LogLine("CurrMbAddr = first_mb_in_slice * (1+MbaffFrameFlag)", CurrMbAddr));
        boolean moreDataFlag = true;
        log.add(new LogLine("moreDataFlag =", (moreDataFlag ? 1 : 0)));
        boolean prevMbSkipped = false;
        log.add(new LogLine("prevMbSkipped =", (prevMbSkipped ? 1 : 0)));

        while (true) {
            log.add(new LogLine("do {"));
            log.add(new LogLine("  if (slice_type != I && slice_type != SI)"));
            if (!madness.state.sh.isSliceTypeI() && !madness.state.sh.isSliceTypeSI()) {
                log.add(new LogLine("if (!entropy_coding_mode_flag) {"));
                log.add(new LogLine("}"));
                nyi();
            } else {
                log.add(new LogLine("    {...}"));
            }
            log.add(new LogLine("  if (moreDataFlag) {"));
            if (moreDataFlag) {
                log.add(new LogLine("    if (MbaffFrameFlag && (CurrMbAddr % 2 == 0 || (CurrMbAddr %2 == 1 && prevMbSkipped)))"));
                // In MBAFF frames, a top macroblock (even address) or a bottom one after a skipped
                // top leads to nyi(); otherwise the layer is parsed directly.
                if (MbaffFrameFlag && (CurrMbAddr % 2 == 0 || (CurrMbAddr % 2 == 1 && prevMbSkipped))) {
                    nyi();
                } else {
                    log.add(new LogLine("    {...}"));
                }
                macroblockLayer(dictionary, log, madness);
            } else {
                log.add(new LogLine("   ..."));
            }
            nyi();
        }
    }

    /**
     * Parses one macroblock in the order of macroblock_layer(): mb_type, an optional transform
     * flag, the prediction data, the coded block patterns derived from mb_type, then mb_qp_delta
     * and the residual. Results go into dictionary, which later steps read back.
     */
    public static void macroblockLayer(AEDictionary dictionary, List<LogLine> log, CABAC madness) throws DecodeException {
        // 7.3.5
        log.add(new LogLine("macroblock_layer() {"));
        log.add(new LogLine("  transform_8x8_mode_flag ==", madness.state.pps.transform8x8ModeFlag));

        if (madness.state.pps.entropyCodingModeFlag) {
            log.add( new LogLine("  mb_type", "ae(v)"));
            SliceDataDebug.parseMbTypeAE(dictionary, log, madness);
        } else {
            BitParse x = madness.uExpGolomb();
            log.add (new LogLine("  mb_type", x.value, x.bitString));
        }
        log.add(new LogLine("  if (mb_type == I_PCM) {"));

        // The value 25 is tested as I_PCM, as the logged line above states.
        if (dictionary.mb_type == 25) {
            nyi();
        } else {
            boolean noSubMbPartSizeLessThan8x8Flag = true;
            log.add (new LogLine("    noSubMbPartSizeLessThan8x8Flag =", noSubMbPartSizeLessThan8x8Flag ? 1 : 0));
            log.add (new LogLine("    if (mb_type != I_NxN && MbPartPredMode(mb_type, 0) != Intra_16x16 && NumMbPart(mb_type) == 4) {"));
            // mb_type 0 stands for I_NxN here, as the logged condition shows. transformSize8x8Flag
            // is still its default when it is passed to mbPartPredMode at this point.
            if (dictionary.mb_type != 0 && SliceDataDecoder.mbPartPredMode(madness.state.sh, dictionary.mb_type, 0, dictionary.transformSize8x8Flag) != SliceDataDecoder.MbPartPredMode.INTRA_16x16 && SliceDataDecoder.numMbPart(madness.state.sh, dictionary.mb_type) == 4) {
                nyi();
            }
            else {
                log.add (new LogLine("      ... } else {"));
                log.add (new LogLine("        if (transform_8x8_mode_flag && mb_type == I_NxN) { "));
                // The 8x8 transform flag is read only for I_NxN with the PPS flag set; otherwise
                // dictionary keeps false.
                if (madness.state.pps.transform8x8ModeFlag && dictionary.mb_type == 0) {
                    if (madness.state.pps.entropyCodingModeFlag) {
                        dictionary.transformSize8x8Flag = parseTransformSize8x8FlagAE(dictionary, log, madness);
                    }
                    else {
                        dictionary.transformSize8x8Flag = madness.bit();
                    }
                }
                else {
                    log.add(new LogLine("          ..."));
                }
                log.add(new LogLine("        }"));
                mbPred(dictionary, log, madness);
            }
            log.add(new LogLine("      }"));
            // Both coded block patterns come from mb_type through SliceDataDecoder, not from the
            // bitstream, so they depend on the mb_type just decoded.
            int codedBlockPatternLuma = SliceDataDecoder.codedBlockPatternLuma(madness.state.sh, dictionary.mb_type);
            log.add (new LogLine("codedBlockPatternLuma ==", codedBlockPatternLuma));

            int codedBlockPatternChroma = SliceDataDecoder.codedBlockPatternChroma(madness.state.sh, dictionary.mb_type);
            log.add (new LogLine("clodedBlockPatternChroma ==", codedBlockPatternChroma));

            log.add (new LogLine("      if (MbPartPredMode(mb_type, 0) != Intra_16x16) {"));
            if (SliceDataDecoder.mbPartPredMode(madness.state.sh, dictionary.mb_type, 0, dictionary.transformSize8x8Flag) != SliceDataDecoder.MbPartPredMode.INTRA_16x16) {
                nyi();
            }
            else {
                log.add(new LogLine("        ..."));
            }
            log.add(new LogLine("      }"));
            log.add (new LogLine("      if (CodedBlockPatternLuma > 0 || CodedBlockPatternChroma > 0 || MbPartPredMode(mb_type, 0) == Intra_16x16) {"));
            // This tests the negation of the logged condition: the residual is skipped only when
            // both patterns are 0 or below and the mode is not Intra_16x16. Any one of those three
            // terms leads to mb_qp_delta and residual.
            if (codedBlockPatternLuma <= 0 && codedBlockPatternChroma <= 0 && SliceDataDecoder.mbPartPredMode(madness.state.sh, dictionary.mb_type, 0, dictionary.transformSize8x8Flag) != SliceDataDecoder.MbPartPredMode.INTRA_16x16) {
                log.add (new LogLine("        ..."));
            }
            else {
                if (madness.state.pps.entropyCodingModeFlag) {
                    // The signed mb_qp_delta is stored before residual runs, so it is in place for
                    // the later stages of the macroblock.
                    dictionary.mb_qp_delta = parseMbQpDeltaAE(dictionary, log, madness);
                    log.add (new LogLine("      mb_qp_delta =", dictionary.mb_qp_delta));
                }
                else {
                    nyi();
                }
                residual(dictionary, log, madness);
            }
            log.add (new LogLine("      }"));
        }
        log.add(new LogLine("}"));
        nyi();
    }

    /**
     * Handles mb_pred() for intra modes only. For the Intra_16x16 case it reads just
     * intra_chroma_pred_mode, and only when chroma_format_idc is nonzero. The 4x4, 8x8 and
     * non-intra branches go to nyi().
     */
    public static void mbPred(AEDictionary dictionary, List<LogLine> log, CABAC madness) throws DecodeException {
        // 7.3.5.1
        log.add(new LogLine("mb_pred(mb_type) {"));
        log.add(new LogLine("  if (MbPartPredMode(mb_type,0) in (Intra_4x4, Intra_8x8, Intra_16x16) ) {"));
        SliceDataDecoder.MbPartPredMode mbPartPredMode = SliceDataDecoder.mbPartPredMode(madness.state.sh, dictionary.mb_type, 0, dictionary.transformSize8x8Flag);
        if (mbPartPredMode == SliceDataDecoder.MbPartPredMode.INTRA_4x4 || mbPartPredMode == SliceDataDecoder.MbPartPredMode.INTRA_8x8 || mbPartPredMode == SliceDataDecoder.MbPartPredMode.INTRA_16x16) {
            log.add(new LogLine("      if (MbPartPredMode(mb_type, 0) == Intra_4x4) {"));
            if (mbPartPredMode == SliceDataDecoder.MbPartPredMode.INTRA_4x4) {
                nyi();
            }
            else {
                log.add(new LogLine("        ..."));
            }
            log.add(new LogLine("      }"));
            log.add(new LogLine("      if (MbPartPredMode(mb_type, 0) == Intra_8x8) {"));
            if (mbPartPredMode == SliceDataDecoder.MbPartPredMode.INTRA_8x8) {
                nyi();
            }
            else {
                log.add(new LogLine("        ..."));
            }
            log.add(new LogLine("      }"));
            log.add(new LogLine("      chroma_format_idc == ", madness.state.sps.getChromaFormatIdc()));
            log.add(new LogLine("      if (chroma_format_idc != 0) {"));
            if (madness.state.sps.getChromaFormatIdc() != 0) {
                // The result is a truncated unary value, so it lies between 0 and 3.
                dictionary.intra_chroma_pred_mode = parseIntraChromaPredModeAE(dictionary, log, madness);
                log.add(new LogLine("        intra_chroma_pred_mode =", dictionary.intra_chroma_pred_mode));
            }
            else {
                log.add(new LogLine("        ..."));
            }
            log.add(new LogLine("      }"));
            log.add(new LogLine("    } else {"));
            log.add(new LogLine("      ..."));
        }
        else {
            log.add(new LogLine("    ... } else {"));
            nyi();
        }
        log.add(new LogLine("  }"));
        log.add(new LogLine("}"));
    }

    /**
     * With CABAC on, an Intra_16x16 macroblock gets a fresh 16-entry DC level array, and the block
     * parser sees that length as maxNumCoeff.
     */
    public static void residual(AEDictionary dictionary, List<LogLine> log, CABAC madness) throws DecodeException {
        // 7.3.5.3
        log.add (new LogLine("residual() {"));
        if (madness.state.pps.entropyCodingModeFlag) {
            ResidualBlock residualBlock = new ResidualBlockCABAC();
            log.add (new LogLine("  if (MbPartPredMode(mb_type, 0) == Intra_16x16) {"));
            if (SliceDataDecoder.mbPartPredMode(madness.state.sh, dictionary.mb_type, 0, dictionary.transformSize8x8Flag) == SliceDataDecoder.MbPartPredMode.INTRA_16x16) {
                // A new array is allocated for each call, so levels from an earlier macroblock are
                // not carried over.
                dictionary.intra16x16DCLevel = new int[16];
                log.add (new LogLine("    residual_block(intra_16x16_DC_level, " + dictionary.intra16x16DCLevel.length + ")"));
                residualBlock.parse(dictionary.intra16x16DCLevel, dictionary, log, madness);
            }
            else {
                log.add(new LogLine("    ..."));
            }
            nyi();
            log.add(new LogLine("  }"));
            return;
        }
        nyi();
    }

    public static void parseMbTypeAE(AEDictionary dictionary, List<LogLine> log, CABAC madness) throws DecodeException {
        // 7.3.5, binarization of mb_type per Table 9-27
        if (madness.state.sh.isSliceTypeI()) {
            // The values 6 and 3 are passed on as maxBinIdxCtx and ctxIdxOffset, and LazyBitString
            // logs both.
            VBLMatch match = SliceDataDebug.match(madness, 6, 3, table9_27_, log, dictionary);
            if (match == null) {
                throw new DecodeException("no VBL");
            }
            dictionary.mb_type = match.value;
            log.add(new LogLine("T9-27 : " + match.pretty, match.value, match.bits));
        } else {
            nyi();
        }
    }

    public static boolean parseTransformSize8x8FlagAE(AEDictionary dictionary, List<LogLine> log, CABAC madness) throws DecodeException {
        // 7.3.5
        nyi();
        return false;
    }

    public static int parseIntraChromaPredModeAE(AEDictionary dictionary, List<LogLine> log, CABAC madness) throws DecodeException {
        // 7.3.5.1
        return SliceDataDebug.truncatedUnary(madness, 3, 1, 64, log, dictionary);
    }


    public static int parseMbQpDeltaAE(AEDictionary dictionary, List<LogLine> log, CABAC madness) throws DecodeException {
        // 7.3.5, 9.3.2.7
        return SliceDataDebug.s9_3_2_7(madness, 2, 60, log, dictionary);
    }


    /**
     * Picks the CABAC read when entropy_coding_mode_flag is set; the other path goes to nyi().
     */
    public static boolean parseCodedBlockFlag(AEDictionary dictionary, List<LogLine> log, CABAC madness) throws DecodeException {
        if (madness.state.pps.entropyCodingModeFlag) {
            return parseCodedBlockFlagAE(dictionary, log, madness);
        }
        nyi();
        return false;
    }

    public static boolean parseCodedBlockFlagAE(AEDictionary dictionary, List<LogLine> log, CABAC madness) throws DecodeException {
        // 7.3.5.3
        return 0 != SliceDataDebug.fixedLength(madness, 1, 0, 85, log, dictionary);
    }


    /**
     * The LazyBitString is shared by every table entry, so a bin decoded while testing one entry
     * is reused by the next and never decoded twice. Example: bins 1,0,0,0,1,1 fail "0" at bin 0
     * and "100000" at bin 4, then match "100011", giving 4. Only six bins are decoded.
     */
    private static VBLMatch match(CABAC madness, int maxBinIdxCtx, int ctxIdxOffset, VBLMatch[] matches, List<LogLine> log, AEDictionary dictionary) throws DecodeException {
        LazyBitString lbs = new LazyBitString(madness, log, maxBinIdxCtx, ctxIdxOffset, dictionary);
        for (VBLMatch match: matches) {
            if (match.matches(lbs)) {
                return match;
            }
        }
        return null;
    }

    /**
     * No upper bound is applied: bins are decoded until the first 0 appears. Example: bins 1,1,0
     * give 2.
     */
    public static int unary(CABAC madness, int maxBinIdxCtx, int ctxIdxOffset, List<LogLine> log, AEDictionary dictionary) throws DecodeException {
        // Unary: count of 1 bins before the first 0
        LazyBitString lbs = new LazyBitString(madness, log, maxBinIdxCtx, ctxIdxOffset, dictionary);
        int rval = 0;
        while (lbs.getBit(rval)) {
            ++rval;
        }
        return rval;
    }

    /**
     * Example with cMax 3: bins 1,0 give 1. Bins 1,1,1 give 3 without decoding a fourth bin.
     */
    public static int truncatedUnary(CABAC madness, int cMax, int maxBinIdxCtx, int ctxIdxOffset, List<LogLine> log, AEDictionary dictionary) throws DecodeException {
        // Truncated unary: like unary, but stops at cMax
        LazyBitString lbs = new LazyBitString(madness, log, maxBinIdxCtx, ctxIdxOffset, dictionary);
        for (int rval = 0; rval < cMax; ++rval) {
            if (!lbs.getBit(rval)) {
                return rval;
            }
        }
        return cMax;
    }

    /**
     * cMax is used as the number of bins, read most significant first. Example with 3: bins 1,0,1
     * give 5.
     */
    public static int fixedLength(CABAC madness, int cMax, int maxBinIdxCtx, int ctxIdxOffset, List<LogLine> log, AEDictionary dictionary) throws DecodeException {
        LazyBitString lbs = new LazyBitString(madness, log, maxBinIdxCtx, ctxIdxOffset, dictionary);
        int rval = 0;
        for (int binIdx = 0; binIdx < cMax; ++binIdx) {
            rval = (rval << 1) | (lbs.getBit(binIdx) ? 1 : 0);
        }
        return rval;
    }

    /**
     * The unsigned unary count is turned into the signed result by
     * CommonDecoder.golombUnsignedToSigned.
     */
    public static int s9_3_2_7(CABAC madness, int maxBinIdxCtx, int ctxIdxOffset, List<LogLine> log, AEDictionary dictionary) throws DecodeException {
        // 9.3.2.7 mb_qp_delta
        int u = unary(madness, maxBinIdxCtx, ctxIdxOffset, log, dictionary);
        return CommonDecoder.golombUnsignedToSigned(u);
    }




    /**
     * Every unhandled syntax branch calls this. The thrown DecodeException("NYI") leaves the
     * parse, and goCrazy logs its stack trace.
     */
    public static void nyi() throws DecodeException {
        throw new DecodeException("NYI");
    }



    /**
     * Reads bits straight from dec at a fixed bit cursor, without CABAC, and returns the first
     * table entry whose pattern fits. It returns null when none fits.
     */
    private static VBLMatch match(CommonDecoder dec, long cursor, VBLMatch[] table) throws DecodeException {
        for (VBLMatch vbl: table) {
            if (vbl.matches(dec, cursor)) {
                return vbl;
            }
        }
        return null;
    }

    // Table 9-27, the first I slice mb_type values (0-5).
    public static final VBLMatch[] table9_27_ = {
            new VBLMatch(0, "I_4x4", "0"),
            new VBLMatch(1, "I_16x16_0_0_0", "100000"),
            new VBLMatch(2, "I_16x16_1_0_0", "100001"),
            new VBLMatch(3, "I_16x16_2_0_0", "100010"),
            new VBLMatch(4, "I_16x16_3_0_0", "100011"),
            new VBLMatch(5, "I_16x16_0_1_0", "1001000"),
    };



    /**
     * Caches the bins of one syntax element as they are decoded, with bin indexes starting at 0. A
     * new instance is made for each element, so indexes restart and bypassFlag is reset to false.
     */
    public static class LazyBitString {
        CABAC madness;
        ArrayList<Boolean> bits = new ArrayList<Boolean>();
        protected final int maxBinIdxCtx;
        protected final int ctxIdxOffset;
        protected AEDictionary dictionary;
        protected final List<LogLine> log;
        public LazyBitString(CABAC madness, List<LogLine> log, int maxBinIdxCtx, int ctxIdxOffset, AEDictionary dictionary) {
            this.madness = madness;
            this.log = log;
            this.dictionary = dictionary;
            this.maxBinIdxCtx = maxBinIdxCtx;
            log.add(new LogLine("T9-25 : maxBinIdxCtx = ", this.maxBinIdxCtx));
            this.ctxIdxOffset = ctxIdxOffset;
            log.add(new LogLine("T9-25 : ctxIdxOffset = ", this.ctxIdxOffset));
            dictionary.setBypassFlag(false);
            this.log.add(new LogLine("9.3.2 : bypassFlag = ", dictionary.bypassFlag));
        }
        /**
         * Bins are decoded strictly in index order, so asking for bit n also decodes every missing
         * bin below n. A repeated request returns the cached value without reading more of the
         * stream.
         */
        public boolean getBit(int n) throws DecodeException {
            // Decode bins on demand up to index n
            while (n >= bits.size()) {
                int binIdx = bits.size();
                // binIdx is the current cache size, which is the index of the bin being decoded
                // next.
                bits.add(madness.s9_3_3(madness, binIdx, ctxIdxOffset, dictionary, this.log));
            }
            return bits.get(n);
        }
    }

    /**
     * Pairs a decoded value and its display name with its bin string, written as '0' and '1'
     * characters, most significant first.
     */
    public static class VBLMatch {
        public final int value;
        public final String pretty;
        public final String bits;

        public VBLMatch(int value, String pretty, String bits) {
            this.bits = bits;
            this.pretty = pretty;
            this.value = value;
        }

        /**
         * Stops at the first differing bit, so bits past a mismatch are never read; bit i is read
         * at cursor + i.
         */
        public boolean matches(CommonDecoder dec, long cursor) throws DecodeException {
            for (int i = 0; i < bits.length(); ++i) {
                if (bits.charAt(i) != (dec.bitD(cursor + i) ? '1' : '0')) {
                    return false;
                }
            }
            return true;
        }

        public int bitLength() {
            return bits.length();
        }

        /**
         * Goes through lbs.getBit, so checking an entry decodes only as many bins as are needed to
         * reach a mismatch or the end of the pattern.
         */
        public boolean matches(LazyBitString lbs) throws DecodeException {
            for (int i = 0; i < bits.length(); ++i) {
                if (bits.charAt(i) != (lbs.getBit(i) ? '1' : '0')) {
                    return false;
                }
            }
            return true;
        }
    }


    /**
     * One row of the HTML table: a syntax description, an optional value and an optional bit
     * string. A null value or bit string gives an empty cell.
     */
    public static class LogLine {
        public final String algorithm;
        public final Object value;
        public final String bitString;

        public LogLine(String algorithm, Object value, String bitString) {
            this.algorithm = algorithm;
            this.value = value;
            this.bitString = bitString;
        }

        public LogLine(String algorithm, Object value) {
            this(algorithm, value, null);
        }

        public LogLine(String algorithm) {
            this(algorithm, null, null);
        }

        /**
         * The algorithm text is wrapped in pre so the indentation of nested syntax lines stays
         * visible in the browser.
         */
        public String asHtml() {
            StringBuffer rval = new StringBuffer();
            rval.append("<tr>\n<td><pre>" + algorithm + "</pre></td>\n");
            if (value == null) {
                rval.append("<td></td>\n");
            }
            else {
                rval.append("<td>" + value + "</td>\n");
            }
            if (bitString == null) {
                rval.append("<td></td>\n");
            }
            else {
                rval.append("<td>" + bitString + "</td>\n");
            }
            return rval + "</tr>\n";
        }
    }


    /**
     * Records a fixed-length or Exp-Golomb read together with its bit range. offsetBegin and
     * offsetAfter are bit offsets, and offsetAfter is exclusive.
     */
    public static class BitParse {
        public long value;
        public String bitString;
        public long offsetBegin;
        public long offsetAfter;

        public BitParse(CommonDecoder dec, long cursor, int len) throws DecodeException {
            this.offsetBegin = cursor;
            this.offsetAfter = offsetBegin + len;
            this.value = dec.longD(offsetBegin, len);
            setBitString(dec);
        }

        private BitParse() {}

        private void setBitString(CommonDecoder dec) {
            bitString = prettyBitString(dec, offsetBegin, offsetAfter);
        }

        public static String prettyBitString(CommonDecoder dec, long offsetBegin, long offsetAfter) {
            StringBuffer sb = new StringBuffer();
            for (long i = offsetBegin; i < offsetAfter; ++i) {
                // A space goes before each bit whose absolute offset is a multiple of 8, except
                // the first bit. Example: the range 6 to 12 prints two bits, a space, then four
                // bits.
                if (i > offsetBegin && 0 == i % 8) {
                    sb.append(' ');
                }
                sb.append(dec.bit(i) ? '1' : '0');
            }
            return sb.toString();
        }

        public static BitParse uExpGolomb(CommonDecoder dec, long start) throws DecodeException {
            BitParse rval = new BitParse();
            rval.offsetBegin = start;
            // The one-element array serves as an in/out cursor: dec.uExpGolomb advances it past
            // the code, and its final value becomes offsetAfter.
            int[] cursor = { (int) start };
            rval.value = dec.uExpGolomb(cursor);
            rval.offsetAfter = cursor[0];
            rval.setBitString(dec);
            return rval;
        }
    }


    /**
     * Shared state for one macroblock's syntax elements. Parsers write values such as mb_type, and
     * later steps read them to choose branches and prediction modes.
     */
    public static class AEDictionary {
        public boolean bypassFlag;
        public int condTermFlagA;

        public void setBypassFlag(boolean bypass) {
            this.bypassFlag = bypass;
        }

        public Object getMbAddrA() {
            return null;
        }
        public Object getMbAddrB() {
            return null;
        }
        public Object getPrevMbAddr() {
            return null;
        }

        public int mb_type;

        /**
         * Defaults to false so mbPartPredMode has a value even when the flag is not read from the
         * stream.
         */
        public boolean transformSize8x8Flag = false;
        public int intra_chroma_pred_mode;
        public int mb_qp_delta = 0;

        public int[] intra16x16DCLevel = null;
    }

    /**
     * Lets residual() choose a block parser; the length of the array passed in sets maxNumCoeff.
     */
    interface ResidualBlock {
        void parse(int[] vector, AEDictionary dictionary, List<LogLine> log, CABAC madness) throws DecodeException;
    }

    /**
     * A 64-entry block takes coded_block_flag as 1 without reading it; any other length reads it
     * from the stream. The 16-entry DC array therefore always reads the flag.
     */
    public static class ResidualBlockCABAC implements ResidualBlock {
        public void parse(int[] vector, AEDictionary dictionary, List<LogLine> log, CABAC madness) throws DecodeException {
            log.add(new LogLine("residual_block_cabac() {"));
            int maxNumCoeff = vector.length;
            log.add(new LogLine("  if (maxNumCoeff == 64) {"));
            boolean codedBlockFlag;
            if (maxNumCoeff == 64) {
                codedBlockFlag = true;
                log.add(new LogLine("    coded_block_flag =", codedBlockFlag));
                log.add(new LogLine("  } else { ..."));
            }
            else {
                log.add(new LogLine("  ... } else {"));
                codedBlockFlag = parseCodedBlockFlag(dictionary, log, madness);
                log.add(new LogLine("    coded_block_flag = ae(v)", codedBlockFlag));
            }
            log.add(new LogLine("  }"));
            nyi();
        }
    }
}
