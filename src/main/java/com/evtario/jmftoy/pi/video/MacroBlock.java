/*
 * Shows one decoded macroblock as a tree node, holding its MacroBlockDecoded and a tag. getReadout
 * builds a text listing of the header flags, motion vectors and quantiser code from the decoder.
 * It places that text below an enlarged preview picture, in a text-and-hex pane over
 * decoder.buffer split by decoder.partitions. getImage renders the preview on first use and then
 * reuses it.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.decoders.video.MacroBlockDecoded;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

public class MacroBlock extends VideoPacket {
    /**
     * Source of every value shown; the readout reads its fields directly and calls render for the
     * preview.
     */
    public MacroBlockDecoded decoder;
    /**
     * Cached preview; it stays null until the first getImage call, and later readouts reuse it.
     */
    private Image img;
    public final static String DESCRIPTION = Messages.getString("MacroBlock.0");
    /**
     * Appended after DESCRIPTION in treeLabel so sibling macroblocks can be told apart.
     */
    String tag;

    public MacroBlock(final TreeNode parent, final MacroBlockDecoded decoded, final String tag) {
        super(parent);
        decoder = decoded;
        this.tag = tag;
    }

    public Component getReadout() {
        // The text is built in order: address increment, the macroblock_type flags, motion and DCT
        // types, motion vectors, then the optional quantiser code and the decoder's explanation.
        final StringBuffer msg = new StringBuffer(DESCRIPTION + "\n==\n" //$NON-NLS-1$
                + Messages.getString("MacroBlock.4") //$NON-NLS-1$
                + decoder.macroblockAddressIncrement + "\n");
        msg.append("macroblock_type() {\n" + Messages.getString("MacroBlock.6") + decoder.macroblockType.quant + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                + Messages.getString("MacroBlock.8") + decoder.macroblockType.motionForward + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                + Messages.getString("MacroBlock.10") + decoder.macroblockType.motionBackward + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                + Messages.getString("MacroBlock.12") + decoder.macroblockType.pattern + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                + Messages.getString("MacroBlock.14") + decoder.macroblockType.intra + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                + Messages.getString("MacroBlock.16") + decoder.macroblockType.spatialTemporalWeightCodeFlag //$NON-NLS-1$
                + "\n" + "}\n");  //$NON-NLS-1$//$NON-NLS-2$

        msg.append(Messages.getString("MacroBlock.18") + decoder.motionType + "\n" + Messages.getString("MacroBlock.20") + decoder.DCTType + "\n");
        // The s loop runs over the length of motion_code[0], and a motion_vectors(s) block appears
        // only when motion_code[0][s] is set. Inside it, each r in 0..1 is printed only when
        // motion_code[r][s] is non-null, with two t components each. dmvector is always shown as
        // "?".
        for (int s = 0; s < decoder.motion_code[0].length; s++) {
            if (decoder.motion_code[0][s] != null) {
                msg.append("motion_vectors(" + s + ") {\n");
                for (int r = 0; r < 2; r++) {
                    if (decoder.motion_code[r][s] != null) {
                        msg.append("  motion_vertical_field_select[" + r + "][" + s + "] = " + decoder.motion_vertical_field_select[r][s] + "\n");
                        msg.append("  motion_vector(" + r + "," + s + ") {\n");
                        for (int t = 0; t < 2; t++) {
                            final String rst = "[" + r + "][" + s + "][" + t + "]";
                            msg.append("    motion_code" + rst + " = " + decoder.motion_code[r][s][t] + "\n");
                            msg.append("    motion_residual" + rst + " = " + decoder.motion_residual[r][s][t] + "\n");
                            msg.append("    dmvector[" + t + "] = ?\n");
                        }
                        msg.append("  }\n");
                    }
                }
                msg.append("}\n");
            }
        }
        // The quantiser scale code is listed only when the macroblock type's quant flag is set.
        if (decoder.macroblockType.quant) {
            msg.append(Messages.getString("MacroBlock.22") + decoder.quantiserScaleCode + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        msg.append(decoder.explanation);
        // Row 0 holds the preview anchored to the east. Row 1 gets both weights of 1.0 and BOTH
        // fill, so the text pane takes all the extra space.
        final JPanel p = new JPanel(new GridBagLayout());
        final GridBagConstraints gbc = new GridBagConstraints();
        final JLabel label = new JLabel(new ImageIcon(getImage()));
        gbc.anchor = GridBagConstraints.EAST;
        p.add(label, gbc);
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        p.add(scrolledTextWithHex(msg, decoder.buffer, decoder.partitions), gbc);
        return p;
    }

    /**
     * Renders the 16x16 block into a 256-int array (offset 0, scanline 16) and wraps it in a
     * MemoryImageSource with the default RGB model. It is then scaled fourfold with pixel
     * replication to 64x64, so block edges stay sharp.
     */
    private Image getImage() {
        if (img == null) {
            final int w = 16;
            final int h = 16;
            final int[] pix = new int[w * h];
            decoder.render(pix, 0, w);
            final MemoryImageSource mis = new MemoryImageSource(w, h, pix, 0, w);
            img = Toolkit.getDefaultToolkit().createImage(mis).getScaledInstance(w * 4, h * 4, Image.SCALE_REPLICATE);
        }
        final Image cached = img;
        return cached;
    }

    public String treeLabel() {
        return DESCRIPTION + " " + tag;
    }

    /**
     * A fixed length of 1, independent of how many bytes the macroblock used.
     */
    public long getLength() {
        return 1L;
    }
}
