/*
 * Base for the LSC packet interpreters: it holds the decoder and the packet's sequence number, and
 * its static parse reads the op code at byte 2 of a buffer to choose which subclass and decoder to
 * build. Subclasses show shortReport's common header fields followed by their own, and pause and
 * resume format their NPT fields through interpretNPT.
 */
package com.evtario.jmftoy.pi.lsc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.lsc.LSCPacketDecoder;
import com.evtario.jmftoy.decoders.lsc.LSCPauseDecoder;
import com.evtario.jmftoy.decoders.lsc.LSCReplyDecoder;
import com.evtario.jmftoy.decoders.lsc.LSCResumeDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.IOException;

import javax.swing.tree.TreeNode;

public abstract class LSCPacket<DEC extends LSCPacketDecoder> extends LeafPacketInterpreter implements PacketInterpreter.Numbered, PacketInterpreter.NestableReport {
    public DEC dec;
    public final long index;
    public LSCPacket(TreeNode parent, DEC dec, long index) {
        super(parent);
        this.dec = dec;
        this.index = index;
    }

    @Override
    public long getLength() {
        return dec.getLength();
    }
    
    @Override
    public long getIndex() {
        return index;
    }

    /**
     * Concatenates the five header fields shared by every LSC packet in a fixed order; subclasses
     * append their own fields after this.
     */
    public static String shortReport(LSCPacketDecoder dec) {
        return report(dec, "version") + report(dec, "transaction id") + report(dec, "op code") + report(dec, "status code") + report(dec, "stream handle");
    }
    public static LSCPacket<?> parse(PacketInterpreter parent, ByteSequence buffer, long index) throws DecodeException {
        // Byte 2 must exist before the op code can be read, so a shorter buffer is rejected here
        // rather than inside a decoder.
        if (!buffer.hasByteAt(2))
            throw new DecodeException("buffer too short to be an LSC packet " + buffer.getLength() + "<8", buffer);
        
        int opCode;
        try {
            opCode = buffer.getUnsignedByte(2);
        } catch (IOException e) {
            throw new DecodeException(e, buffer);
        }
        
        // Example: op code 0x83 gives an LSCReply, 3 gives a header-only "status" node, and any
        // unlisted code such as 5 still yields a header-only node labelled with its decimal value.
        switch (opCode) {
        case 1 : return new LSCPause(parent, new LSCPauseDecoder(buffer), index);
        case 2 : return new LSCResume(parent, new LSCResumeDecoder(buffer), index);
        case 3 : return new LSCNoParameters(parent, new LSCPacketDecoder(buffer), index, "status");
        case 4 : return new LSCNoParameters(parent, new LSCPacketDecoder(buffer), index, "reset");
        case 0x81 :
        case 0x82 :
        case 0x83 :
        case 0x84 :
        case 0x85 :
        case 0x86 : return new LSCReply(parent, new LSCReplyDecoder(buffer), index);
        default  : return new LSCNoParameters(parent, new LSCPacketDecoder(buffer), index, "uknown " + opCode);
        }
    }
    /**
     * 0x80000000 is Integer.MIN_VALUE, so that sentinel prints as "-2147483648 means now";
     * 0x7fffffff prints as "2147483647 means end", and any other value is shown as milliseconds.
     */
    public static String interpretNPT(int npt) {
        if (npt == 0x80000000) {
            return npt + " means now";
        }
        if (npt == 0x7fffffff) {
            return npt + " means end";
        }
        
        return npt + "ms";
    }
}
