/*
 * Shows a video media header box as its full-box header, graphics mode and three opcolor
 * components, above a hex dump.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.VideoMediaHeaderBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class VideoMediaHeaderBox extends FullBox<VideoMediaHeaderBoxDecoder> {
    public static final String DESCRIPTION = "video media header box";

    public VideoMediaHeaderBox(PacketInterpreter parent, ByteSequence buffer, long packetIndex) throws DecodeException {
        super(parent, packetIndex, new VideoMediaHeaderBoxDecoder(buffer));
    }

    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("video media header box\n===\n");
        msg.append(fullBoxReport());
        // The opcolor components are read by index 0 to 2 and joined on one line, as "opcolor = {
        // r, g, b }".
        msg.append(report(dec, "graphics mode")
               + "opcolor = { " + dec.getOpcolor(0) + ", " + dec.getOpcolor(1) + ", " + dec.getOpcolor(2) + " }\n");
        return scrolledTextWithHex(msg, dec.buffer);
    }

    public String treeLabel() {
        return "video media header box";
    }
}
