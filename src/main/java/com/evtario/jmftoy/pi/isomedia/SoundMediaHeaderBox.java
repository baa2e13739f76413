/*
 * Shows a sound media header box as its full-box header plus its balance field, above a hex dump
 * of the box bytes. There is no child list and no table, because the box holds just that single
 * field after the full-box header.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.SoundMediaHeaderBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class SoundMediaHeaderBox extends FullBox<SoundMediaHeaderBoxDecoder> {
    public static final String DESCRIPTION = "sound media header box";

    public SoundMediaHeaderBox(PacketInterpreter parent, ByteSequence buffer, long packetIndex) throws DecodeException {
        super(parent, packetIndex, new SoundMediaHeaderBoxDecoder(buffer));
    }

    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("sound media header box\n===\n");
        msg.append(fullBoxReport());
        // Balance is the only field reported beyond the full-box header.
        msg.append(report(dec, "balance"));
        return scrolledTextWithHex(msg, dec.buffer);
    }

    public String treeLabel() {
        return "sound media header box";
    }
}
