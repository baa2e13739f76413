package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.video.DefineWindowDecoder;
import com.evtario.jmftoy.decoders.video.ServiceBlockDecoder;
import com.evtario.jmftoy.decoders.video.SetPenAttributesDecoder;
import com.evtario.jmftoy.decoders.video.SetPenColorDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * Leaf node for one DTVCC service block. Its block_data is rendered as quoted text runs and
 * control-code mnemonics.
 */
public class ServiceBlock extends LeafPacketInterpreter {
    public static final String DESCRIPTION = "service_block"; //$NON-NLS-1$
    ServiceBlockDecoder dec;

    public ServiceBlock(TreeNode parent, ByteSequence buffer) throws DecodeException {
        super(parent);
        this.dec = new ServiceBlockDecoder(buffer);
    }
    
    public long getLength() {
        return dec.getLength();
    }

    @Override
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("service_block\n===\n"); //$NON-NLS-1$
        msg.append(shortReport());
        return scrolledTextWithHex(msg, dec.buffer);
    }

    /**
     * The extended service number is reported only when the decoder says it is present. An
     * IOException while reading block_data is shown inline as a stack trace rather than failing
     * the readout.
     */
    public StringBuilder shortReport() {
        StringBuilder msg = new StringBuilder();
        msg.append(report(dec, "block size") //$NON-NLS-1$
                + report(dec, "service number")); //$NON-NLS-1$
        if (dec.hasExtendedServiceNumber()) {
            msg.append(report(dec, "extended service number")); //$NON-NLS-1$
        }
        try {
            ByteSequence data = dec.getBlockData();
            msg.append(interpretDTVCCCodes(data) + "\n"); //$NON-NLS-1$
        } catch (IOException e) {
            msg.append("\n"); //$NON-NLS-1$
            msg.append(ExceptionPanel.stringStackTrace(e));
        }
        return msg;
    }
    
    /** Interpret the block_data as DTVCC codes.
     * 
     * @return the text runs in quotes, followed by the control codes
     */
    public StringBuilder interpretDTVCCCodes() throws IOException {
        return interpretDTVCCCodes(dec.getBlockData());
    }
    
    /**
     * Convert the block_data to strings and control code objects.
     */
    public List<Object> interpretDTVCCCodes2() throws IOException {
        return interpretDTVCCCodes2(dec.getBlockData());
    }
    
    /** Do the dirty work of interpreting block_data.
     */
    public static StringBuilder interpretDTVCCCodes(ByteSequence data)
    throws IOException {
        // A quote opened for a text run is always closed before the next control code and at the
        // end. Empty data yields an empty builder.
        boolean inString = false;
        StringBuilder msg = new StringBuilder();
        for (int i = 0; data.hasByteAt(i); i++) {
            int datum = data.getUnsignedByte(i);
            if (isControlCode(datum)) {
                if (inString) {
                    msg.append("\" "); //$NON-NLS-1$
                    inString = false;
                }
                // The returned index is the last byte the code consumed; the loop's i++ then moves
                // past its arguments.
                i = interpretControlCode(data, msg, i, datum);
            } else {
                if (!inString) {
                    msg.append("\""); //$NON-NLS-1$
                    inString = true;
                }
                msg.append((char) datum);
            }
        }
        
        if (inString) {
            msg.append("\" "); //$NON-NLS-1$
        }
        return msg;
    }

    /** Interpret block_data as a list of strings and ControlCode objects.
     * 
     * @return a List of String and ControlCode objects
     */
    public static List<Object> interpretDTVCCCodes2(ByteSequence data)
        throws IOException {
        // Each control code becomes its own ControlCode entry, and each run of text between codes
        // becomes one String. An empty string is never added, because a text builder exists only
        // once a text byte has been seen.
        List<Object> rval = new ArrayList<Object>();
        StringBuilder msg = null;
        for (int i = 0; data.hasByteAt(i); i++) {
            int datum = data.getUnsignedByte(i);
            if (isControlCode(datum)) {
                if (msg != null) {
                    rval.add(msg.toString());
                }
                msg = new StringBuilder();
                i = interpretControlCode(data, msg, i, datum);
                rval.add(new ServiceBlockDecoder.ControlCode(msg.toString()));
                msg = null;
            } else {
                if (msg == null) {  // String in progress?
                    msg = new StringBuilder();
                }  // else, not null and continue string in progress
                msg.append((char) datum);
            }
        }
        
        if (msg != null) {
            rval.add(msg.toString());
        }
        return rval;
    }

    /**
     * A byte is a control code when bits 5 and 6 are both clear, that is 0x00-0x1F and 0x80-0x9F.
     * For example, 0x41 & 0x60 = 0x40, so it is text, while 0x98 & 0x60 = 0, so it is a code.
     * Bytes 0xA0-0xFF count as text and become chars U+00A0-U+00FF.
     */
    private static boolean isControlCode(int datum) {
        return (datum & 0x60) == 0;
    }

    /** Consume one control code, advance the source data and update the string.
     * 
     * 
     * @param data source of bytes
     * @param msg destination for output
     * @param i input source position
     * @param datum single byte of the whole block_data
     * @return update source position
     */
    public static int interpretControlCode(ByteSequence data, StringBuilder msg,
            int i, int datum) throws IOException {
        // The method must return the index of the last byte belonging to this code, never the next
        // one, because both callers increment afterwards.
        if (0x03 == datum) {
            msg.append("ETX  "); //$NON-NLS-1$
        } else if (0x0d == datum){
            msg.append("CR  "); //$NON-NLS-1$
        } else if (0x80 == (datum & ~0x07)){
            msg.append("CW" +(datum & 7) + "  "); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (0x8c == datum) {
            // DLW has a single argument byte.
            i++;
            int args = data.getUnsignedByte(i); // 8 bits
            msg.append("DLW(" + Util.bitString(args) + ")  "); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (0x98 == (datum & ~0x07)){
            // The decoder reads from the command byte onward; the i += 6 below then skips the six
            // parameter bytes.
            DefineWindowDecoder dec = new DefineWindowDecoder(new ShiftedSequence(data, i));
            msg.append("DefineWindow(" //$NON-NLS-1$
                    + dec.getWindowId() + "," //$NON-NLS-1$
                    + dec.getPriority() + "," //$NON-NLS-1$
                    + dec.getAnchorPoint() + "," //$NON-NLS-1$
                    + dec.getRelativePositioning() + "," //$NON-NLS-1$
                    + dec.getAnchorVertical() + "," //$NON-NLS-1$
                    + dec.getAnchorHorizontal() + "," //$NON-NLS-1$
                    + dec.getRowCount() + "," //$NON-NLS-1$
                    + dec.getColumnCount() + "," //$NON-NLS-1$
                    + dec.getRowLock() + "," //$NON-NLS-1$
                    + dec.getColumnLock() + "," //$NON-NLS-1$
                    + dec.getVisible() + "," //$NON-NLS-1$
                    + dec.getWindowStyleId() + "," //$NON-NLS-1$
                    + dec.getPenStyleId() + ")  "); //$NON-NLS-1$
            i += 6;
        } else if (0x90 == datum){
            // SPA has two parameter bytes, skipped by i += 2.
            SetPenAttributesDecoder dec = new SetPenAttributesDecoder(new ShiftedSequence(data, i));
            msg.append("SPA(" + dec.getPenSize() + "," //$NON-NLS-1$ //$NON-NLS-2$
                    + dec.getFontStyle() + "," + dec.getTextTag() + "," //$NON-NLS-1$ //$NON-NLS-2$
                    + dec.getOffset() + "," + dec.getItalics() + "," //$NON-NLS-1$ //$NON-NLS-2$
                    + dec.getUnderline() + "," + dec.getEdgeType() + ")  "); //$NON-NLS-1$ //$NON-NLS-2$
            i += 2;
        } else if (0x91 == datum) {
            // SPC has three parameter bytes, skipped by i += 3.
            SetPenColorDecoder dec = new SetPenColorDecoder(new ShiftedSequence(data, i));
            msg.append("SPC(" //$NON-NLS-1$
                    + dec.getFgColor() + "," //$NON-NLS-1$
                    + dec.getFgOpacity() + "," //$NON-NLS-1$
                    + dec.getBgColor() + "," //$NON-NLS-1$
                    + dec.getBgOpacity() + "," //$NON-NLS-1$
                    + dec.getEdgeColor() + ")  "); //$NON-NLS-1$
            i += 3;
        } else if (0x92 == datum) {
            // SPL reads two argument bytes: the row from the low 4 bits of the first and the
            // column from the low 6 bits of the second.
            i++;
            int r = 0x0f & data.getUnsignedByte(i);
            i++;
            int c = 0x3f & data.getUnsignedByte(i);
            msg.append("SPL(" + r + "," + c + ")  "); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            // Any other code is printed in hex and consumes no arguments, so arguments of codes
            // not listed above are read as following data.
            msg.append("0x" + Util.hex(datum, 2) + " "); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return i;
    }

    @Override
    public String treeLabel() {
        return "service_block"; //$NON-NLS-1$
    }
}
