/*
 * Tree node for an MPEG video group-of-pictures header. GOPHeaderDecoder decodes it over its
 * buffer, and the pictures that follow are added later as children through addChild. The readout
 * shows the raw and the formatted time code, the closed GOP and broken link flags, and a picture
 * structure string with one code per child. The static helpers unpack the fields of the packed
 * time code int and format them.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.SwingThread;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.video.GOPHeaderDecoder;
import com.evtario.jmftoy.pi.FrobbableParentPacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class GOPHeader extends VideoPacket implements FrobbableParentPacketInterpreter {
    public GOPHeaderDecoder decoder;

    public static final String DESCRIPTION = Messages.getString("GOPHeader.0");

    public GOPHeader(TreeNode parent, ByteSequence buffer) throws DecodeException {
        super(parent);
        decoder = new GOPHeaderDecoder(buffer);
    }

    @Override
    public Component getReadout() {
        String msg = DESCRIPTION + "\n==\n" + Messages.getString("GOPHeader.4") + decoder.getTimeCode() + Messages.getString("GOPHeader.5")
                + interpretTimeCode() + "\n" + report(decoder, "Closed GOP") + report(decoder, "Broken link") + pictureStructure() + '\n';

        return scrolledTextWithHex(msg, getBuffer());
    }

    public String interpretTimeCode() {
        return interpretTimeCode(decoder.getTimeCode());
    }

    private String pictureStructure() {
        StringBuffer rval = new StringBuffer();

        Iterator iter = children.iterator();

        while (iter.hasNext()) {
            PacketInterpreter pi = (PacketInterpreter) iter.next();
            rval.append(codeForPicture(pi));
        }

        return rval.toString();
    }

    /**
     * Returns the picture's coding type letter. The letter is lowercased when the first child is a
     * PictureCodingExtension whose structure is not 3, which means not a frame picture, and a "+"
     * is added when repeat_first_field is set. For example, a B field picture with that flag gives
     * "b+", and any child that is not a picture gives "x".
     */
    public static String codeForPicture(PacketInterpreter pi) {
        if (!(pi instanceof PictureHeader))
            return "x";

        PictureHeader ph = (PictureHeader) pi;
        String rval = Character.toString(ph.decoder.getPictureCodingTypeChar());
        Enumeration en = ph.children();

        if (en.hasMoreElements()) {
            pi = (PacketInterpreter) en.nextElement();

            if (pi instanceof PictureCodingExtension) {
                PictureCodingExtension ext = (PictureCodingExtension) pi;

                if (0x3 != ext.decoder.getPictureStructure())
                    rval = rval.toLowerCase();

                if (ext.decoder.getRepeatFirstField())
                    rval = rval + "+";
            }
        }

        return rval;
    }

    @Override
    public void addChild(PacketInterpreter child, DefaultTreeModel model) {
        // children may not have been set up as a mutable list yet
        if (!(children instanceof ArrayList)) {
            children = new ArrayList<PacketInterpreter>();
        }

        this.addChild_(child, model);
        // The model is told this node changed so that the child count in its label is refreshed.
        SwingThread.nodeChanged(model, this);
    }

    /**
     * @return short description suitable for labeling a heading
     */
    @Override
    public String treeLabel() {
        // The bracketed number counts every child, including children that are not pictures.
        return DESCRIPTION + " [" + children.size() + "]";
    }

    /**
     * Pads the value to at least two digits, so 7 becomes "07" and 12 stays "12".
     */
    public static String _02d(int value) {
        String rval = Integer.toString(value);

        if (rval.length() < 2)
            rval = "0" + rval;

        return rval;
    }

    /**
     * Drop-frame codes are shown as D with a ';' before the frames field, so drop frame with hours
     * 1, minutes 2, seconds 3 and frames 4 gives "D 01:02:03;04", and non-drop gives "_
     * 01:02:03:04".
     */
    public static String interpretTimeCode(int timeCode) {
        return (timeCodeDropFrame(timeCode) ? "D" : "_") + " " + _02d(timeCodeH(timeCode)) + ":" + _02d(timeCodeM(timeCode)) + ":"
                + _02d(timeCodeS(timeCode)) + (timeCodeDropFrame(timeCode) ? ";" : ":") + _02d(timeCodeF(timeCode));
    }

    public static boolean timeCodeDropFrame(int timeCode) {
        // The packed layout is frames in bits 0 to 5, seconds in bits 6 to 11, minutes in bits 13
        // to 18, hours in bits 19 to 23 and the drop-frame flag in bit 24. Bit 12 is skipped by
        // every getter.
        return (timeCode & (1 << (6 + 6 + 1 + 6 + 5))) != 0;
    }

    public static int timeCodeF(int timeCode) {
        return timeCode & ((1 << 6) - 1);
    }

    public static int timeCodeS(int timeCode) {
        return (timeCode >> 6) & ((1 << 6) - 1);
    }

    public static int timeCodeM(int timeCode) {
        return (timeCode >> (6 + 6 + 1)) & ((1 << 6) - 1);
    }

    public static int timeCodeH(int timeCode) {
        return (timeCode >> (6 + 6 + 1 + 6)) & ((1 << 5) - 1);
    }

    @Override
    public long getLength() {
        return getBuffer().getLength();
    }

    /**
     * The header's length and its hex dump both come from the decoder's buffer.
     */
    protected ByteSequence getBuffer() {
        return decoder.buffer;
    }
}
