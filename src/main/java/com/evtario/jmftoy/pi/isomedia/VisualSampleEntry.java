/*
 * Presents a visual sample entry whose optional trailing boxes become its tree children. The
 * readout lists the sample entry fields, then the visual fields in a fixed order. The decoder's
 * optionals list supplies the children, each wrapped with its list position as index.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.isomedia.VisualSampleEntryDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;

public class VisualSampleEntry extends SampleEntry<VisualSampleEntryDecoder> {
    public static final String DESCRIPTION = "visual sample entry box";

    public VisualSampleEntry(PacketInterpreter parent, long idx, VisualSampleEntryDecoder decoder) {
        super(parent, idx, decoder);
        // Replaces any children list with a new one filled from the decoder. An empty optionals
        // list leaves it empty, not null.
        children = new ArrayList<>();
        for (int i = 0; i < dec.optionals.size(); ++i) {
            CommonDecoder optional = dec.optionals.get(i);
            // Children follow the decoder's list order, so the index matches the optional's
            // position.
            children.add(wrap(optional, i, this));
        }
    }

    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("visual sample entry box\n===\n");
        // The shared sample entry report comes first, then the visual fields in the order of the
        // concatenation below.
        msg.append(sampleEntryReport());
        msg.append(report(dec, "width") + report(dec, "height") + report(dec, "horiz resolution") + report(dec, "vert resolution")
            + report(dec, "frame count") + report(dec, "compressorname") + report(dec, "depth"));
        return scrolledTextWithHex(msg, dec.buffer);
    }

    public String treeLabel() {
        return "visual sample entry box";
    }
}
