/*
 * Presents a sample description box as a tree node whose children are its sample entries. The
 * constructor decodes the box, then wraps each decoded entry as a child indexed by its position.
 * getReadout shows the full-box header and entry count above a hex view.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.SampleDescriptionBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Set;

public class SampleDescriptionBox extends FullBox<SampleDescriptionBoxDecoder> {
    public static final String DESCRIPTION = "sample description box";

    /**
     * The given set of unrecognized box types goes to the decoder, so entries it cannot identify
     * are recorded there while it decodes.
     */
    public SampleDescriptionBox(PacketInterpreter parent, ByteSequence buffer, long packetIndex, Set<Long> unrecognizedBoxTypes) throws DecodeException {
        super(parent, packetIndex, new SampleDescriptionBoxDecoder(buffer, unrecognizedBoxTypes));
        // The children list is built only after super has run, because it needs the decoded dec.
        // With zero entries it stays empty rather than null.
        children = new ArrayList<>();
        for (int i = 0; i < dec.entries.length; ++i) {
            CommonDecoder entry = dec.entries[i];
            // Each child takes its array position as its index and this box as its parent, so tree
            // order follows decode order.
            children.add(wrap(entry, i, this));
        }
    }

    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("sample description box\n===\n");
        msg.append(fullBoxReport());
        msg.append(report(dec, "entry count"));
        return scrolledTextWithHex(msg, dec.buffer);
    }

    public String treeLabel() {
        return "sample description box";
    }
}
