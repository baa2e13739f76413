/*
 * Fallback node for boxes that have no dedicated class: it shows only the common box report and a
 * hex dump. Its tree label uses the box type when maybeStringForUint can render it.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.BoxPacketDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class UnknownBox extends BoxPacket<BoxPacketDecoder> {
    public static final String DESCRIPTION = "box";

    /**
     * Decodes the buffer first, which can throw DecodeException, then hands off to the constructor
     * that takes a decoder.
     */
    public UnknownBox(PacketInterpreter parent, long packetIndex, ByteSequence buffer) throws DecodeException {
        this(parent, packetIndex, new BoxPacketDecoder(buffer));
    }

    /**
     * Takes an already decoded box, so no decoding happens here and nothing is thrown.
     */
    public UnknownBox(PacketInterpreter parent, long idx, BoxPacketDecoder dec) {
        super(parent, idx, dec);
    }

    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("box\n===\n");
        msg.append(baseReport());
        return scrolledTextWithHex(msg, dec.buffer);
    }

    public String treeLabel() {
        String s = maybeStringForUint(dec.getBoxType());
        // A null from maybeStringForUint falls back to the plain label. Otherwise the string is
        // prefixed, so "abcd" gives "abcd box".
        if (null == s) {
            return "box";
        } else {
            return s + " " + "box";
        }
    }
}
