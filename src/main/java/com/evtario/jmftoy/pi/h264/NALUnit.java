/*
 * Abstract base for H.264 NAL unit tree nodes, plus the factory that picks a node class from the
 * unit's 5-bit type field. parse builds the node and records slices, SPS and PPS in the shared
 * LazyNALPacketList.State. SEI nodes receive that state, while delimiter, filler and unknown units
 * do not. Length always comes from the subclass's buffer.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import javax.swing.tree.TreeNode;

public abstract class NALUnit extends ParentPacketInterpreter<PacketInterpreter> {
    public NALUnit(TreeNode parent) {
        super(parent);
    }

    public abstract ByteSequence getBuffer();

    public long getLength() {
        return getBuffer().getLength();
    }

    /**
     * Each unit is recorded in the state only after its constructor finished without throwing. A
     * DecodeException from a constructor propagates to the caller. Types with no case, such as
     * partition slices 2 to 4, become UnknownNALUnit.
     */
    public static NALUnit parse(TreeNode parent,ByteSequence buffer,LazyNALPacketList.State state) throws DecodeException {
        switch(nalUnitType(buffer)) {
        case NALSlice.UNIT_TYPE:
        case NALSlice.IDR_UNIT_TYPE:
            {
                NALSlice rval = new NALSlice(parent,buffer,state);
                state.parse(rval);
                return rval;
            }
        case 6:
            return new SEI(parent,buffer,state);
        case 7:
            {
                SequenceParameterSet rval = new SequenceParameterSet(parent,buffer);
                state.parse(rval.dec);
                return rval;
            }
        case 8:
            {
                PictureParameterSet rval = new PictureParameterSet(parent,buffer);
                state.parse(rval.dec);
                return rval;
            }
        case 9:
            return new AccessUnitDelimiter(parent,buffer);
        case 12:
            return new NALFiller(parent,buffer);
        default:
            return new UnknownNALUnit(parent,buffer);
        }
    }

    /**
     * Reads 5 bits at bit offset 27, the low five bits of the fourth byte. That is where
     * nal_unit_type sits when the NAL header byte is the buffer's fourth byte.
     */
    public static int nalUnitType(ByteSequence buffer) {
        return new CommonDecoder(buffer).integer(27,5);
    }

    /**
     * Zero and values from 24 up are "unspecified"; types with no case fall to "reserved". For
     * example, 20 gives "reserved 20" and 30 gives "unspecified 30".
     */
    protected static String interpretNalUnitType(int nalUnitType) {
        if ((nalUnitType == 0) || (nalUnitType >= 24)) {
            return "unspecified " + nalUnitType;
        } else switch(nalUnitType) {
            case NALSlice.UNIT_TYPE: return "non-IDR slice";
            case 2: return "partition A slice";
            case 3: return "partition B slice";
            case 4: return "partition C slice";
            case NALSlice.IDR_UNIT_TYPE: return "IDR slice";
            case 6: return "SEI";
            case 7: return "sequence parameter set";
            case 8: return PictureParameterSet.DESCRIPTION;
            case 9: return "access unit delimiter";
            case 10: return "end of sequence";
            case 11: return "end of stream";
            case 12: return "filler data";
            case 13: return "sequence parameter set extension";
            case 19: return "without partitioning slice";
            default: return "reserved " + nalUnitType;
        }
    }
}
