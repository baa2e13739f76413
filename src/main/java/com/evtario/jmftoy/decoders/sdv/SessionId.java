/*
 * Copies the first ten bytes of a buffer into raw and prints them as three hex groups, of six, one
 * and three bytes, separated by colons.
 */
package com.evtario.jmftoy.decoders.sdv;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.pi.HexDump;

import java.io.IOException;

public class SessionId {

    public final byte[] raw = new byte[10];

    public SessionId(ByteSequence buffer) throws IOException {
        AbstractByteSequence.fullRead(buffer, 0, raw, 0, raw.length);
    }

    @Override
    public String toString() {
        return HexDump.hexDump(raw, 0, 6)
                + ":" + HexDump.hexDump(raw, 6, 1)
                + ":" + HexDump.hexDump(raw, 7, 3);
    }
}
