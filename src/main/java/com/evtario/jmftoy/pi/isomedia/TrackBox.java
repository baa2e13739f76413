/*
 * Shows a track box, a container of nested boxes, as a summary drawn from its descendants.
 * getReadout searches the subtree for a handler reference box, track header, sample entry, audio
 * sample entry and visual sample entry. It adds lines for each one it finds, and each section is
 * independent, so a missing box just leaves out its lines. Child parsing is handled by MultiBox
 * through the constructor arguments.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.BoxPacketDecoder;
import com.evtario.jmftoy.decoders.isomedia.SampleEntryDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;

public class TrackBox extends MultiBox<BoxPacketDecoder> {
    public static final String DESCRIPTION = "track box";
    public static final long BOX_TYPE = 0x7472616B; // "trak"

    public TrackBox(PacketInterpreter parent, ByteSequence buffer, long packetIndex, Set<Long> unrecognizedBoxTypes, DefaultTreeModel model) throws DecodeException {
        // The unrecognized box set and tree model go to MultiBox along with a plain box decoder,
        // since the track box has no fields of its own.
        super(parent, packetIndex, new BoxPacketDecoder(buffer), unrecognizedBoxTypes, model);
    }

    @Override
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append(treeLabel() + "\n===\n");
        msg.append(baseReport());
        msg.append("\n");
        // Each findDescendent result may be null; the null check then skips that section instead
        // of failing.
        HandlerReferenceBox hr = (HandlerReferenceBox)findDescendent(HandlerReferenceBox.class);
        if (null != hr) {
            msg.append("handler : " + uintWithString(hr.dec.getHandlerType()) + "\n");
        }
        TrackHeaderBox thb = (TrackHeaderBox)findDescendent(TrackHeaderBox.class);
        if (null != thb) {
            // A volume of exactly 0.0 is left out, so silent or video tracks show no volume line.
            if (0.0f != thb.dec.getVolume()) {
                msg.append("volume : " + thb.dec.getVolume() + "\n");
            }
            // Dimensions print if either side is nonzero. A 0x0 track header adds no line, while
            // 0x240 still prints "WxH : 0.0x240.0".
            if (0.0f != thb.dec.getWidth() || 0.0f != thb.dec.getHeight()) {
                msg.append("WxH : " + thb.dec.getWidth() + "x" + thb.dec.getHeight() + "\n");
            }
        }
        // The generic SampleEntry search finds any subclass, so the sample entry type line can
        // appear alongside the audio or visual lines below.
        SampleEntry<?> se = (SampleEntry<?>)findDescendent(SampleEntry.class);
        if (null != se) {
            msg.append("sample entry type : " + uintWithString(((SampleEntryDecoder) se.dec).getBoxType()) + "\n");
        }
        AudioSampleEntry ase = (AudioSampleEntry)findDescendent(AudioSampleEntry.class);
        if (null != ase) {
            msg.append("sample rate : " + ase.dec.getSampleRate() + "\n");
        }
        // With both a nonzero track header size and a visual entry present, two WxH lines appear.
        // The first comes from the header, the second from the sample entry.
        VisualSampleEntry vse = (VisualSampleEntry)findDescendent(VisualSampleEntry.class);
        if (null != vse) {
            msg.append(""
                + "WxH : " + vse.dec.getWidth() + "x" + vse.dec.getHeight() + "\n"
                + "resolution : " + vse.dec.getHorizResolution() + "x" + vse.dec.getVertResolution() + "\n"
                + "depth : " + vse.dec.getDepth() + "\n");
        }
        return scrolledTextWithHex(msg, dec.buffer);
    }

    public String treeLabel() {
        return "track box";
    }
}
