/*
 * Shows a track header box as text: its header fields, then a 3x3 matrix, then width and height,
 * above a hex dump.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.TrackHeaderBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class TrackHeaderBox extends FullBox<TrackHeaderBoxDecoder> {
    public static final String DESCRIPTION = "track header box";

    public TrackHeaderBox(PacketInterpreter parent, ByteSequence buffer, long packetIndex) throws DecodeException {
        super(parent, packetIndex, new TrackHeaderBoxDecoder(buffer));
    }

    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("track header box\n===\n");
        msg.append(fullBoxReport());
        // These fields are printed in the order listed here. Width and height are held back until
        // after the matrix.
        msg.append(multiReport(dec, "creation time", "modification time", "track ID", "duration", "layer", "alternate group", "volume"));
        msg.append("matrix:\n");
        // The matrix prints one bracketed row per line, read cell by cell through getMatrix(r, c).
        // Each value is followed by a tab, giving for example "[a\tb\tc\t]".
        for (int r = 0; r < 3; ++r) {
            msg.append("[");
            for (int c = 0; c < 3; ++c) {
                msg.append(dec.getMatrix(r, c) + "\t");
            }
            msg.append("]\n");
        }
        msg.append(multiReport(dec, "width", "height"));
        return scrolledTextWithHex(msg, dec.buffer);
    }

    public String treeLabel() {
        return "track header box";
    }
}
