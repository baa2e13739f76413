/*
 * Represents a picture header and owns the slices and user data under it. The constructor decodes
 * the header and takes the PES header pending in the stream state. It also keeps a stable copy of
 * that state, whose picture size drives rendering. getReadout offers tabs for parameters, a
 * button-started macroblock render, and closed captions gathered from UserData children. The
 * static render helpers walk Slice children in order, place macroblocks by running address and
 * build an AWT image. A full version and a 2-pixels-per-macroblock thumbnail version are
 * available.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.video.BlockDecoded;
import com.evtario.jmftoy.decoders.video.MacroBlockDecoded;
import com.evtario.jmftoy.decoders.video.PictureHeaderDecoder;
import com.evtario.jmftoy.decoders.video.SliceDecoder;
import com.evtario.jmftoy.pi.CCData;
import com.evtario.jmftoy.pi.FrobbableParentPacketInterpreter;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.SCTE20;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class PictureHeader extends VideoPacket implements FrobbableParentPacketInterpreter {
    public PictureHeaderDecoder decoder;
    /**
     * Either timestamp may be null; paramsReport prints only those that are present.
     */
    public final TimeStamp DTS;
    public final TimeStamp PTS;
    /**
     * Taken from the state at construction, so that PES header belongs to this picture only.
     */
    public final ElementaryPacketDecoder pesHeader;
    /**
     * A stable clone rather than the live state, so the sizes used for rendering stay as they were
     * when this picture was parsed.
     */
    public MPEGVideoStream.State state;
    public final static String DESCRIPTION = Messages.getString("PictureHeader.0"); //$NON-NLS-1$
    /**
     * Static, so every PictureHeader readout opens on the tab last chosen in any of them.
     */
    protected static int rememberedTab = 0;

    public PictureHeader(final TreeNode parent, final ByteSequence buffer, final TimeStamp DTS, final TimeStamp PTS, final MPEGVideoStream.State state)
    throws DecodeException {
        super(parent);
        decoder = new PictureHeaderDecoder(buffer);
        this.DTS = DTS;
        this.PTS = PTS;
        // eatLastPESHeader is called before getStableClone, so the clone reflects the state after
        // the header was consumed.
        pesHeader = state.eatLastPESHeader();
        this.state = state.getStableClone();
    }

    public Component getReadout() {
        final JTabbedPane pane = new JTabbedPane();
        pane.addTab("parameters", scrolledTextWithHex(paramsReport(), getBuffer()));
        pane.addTab("image", imagePanel());
        final String text = ccReport();
        if (text.length() > 0) {
            pane.addTab("closed caption", scrolledText(text));
        }
        // The remembered index is applied only if that tab exists. For example, if index 2 was
        // saved, a picture without a closed caption tab has only 2 tabs and keeps the default
        // selection.
        if (rememberedTab < pane.getTabCount()) {
            pane.setSelectedIndex(rememberedTab);
        }
        pane.addChangeListener(new ChangeListener() {
            public void stateChanged(final ChangeEvent e) {
                PictureHeader.rememberedTab = pane.getModel().getSelectedIndex();
            }
        });
        return pane;
    }

    private String paramsReport() {
        final StringBuffer msg = new StringBuffer();
        // The coding type decides which vector fields follow: 2 adds the forward fields, and 3
        // adds both forward and backward.
        final int pct = decoder.getPictureCodingType();
        msg.append(DESCRIPTION + "\n==\n"
                + report(decoder, "Temporal reference") + Messages.getString("PictureHeader.5")
                + decoder.getPictureCodingType() + Messages.getString("PictureHeader.6")
                + interpretPictureCodingType(pct)
                + "\n" + report(decoder, "VBV delay"));
        if (PTS != null) {
            msg.append(Messages.getString("PictureHeader.9") + PTS + "\n");
        }
        if (DTS != null) {
            msg.append(Messages.getString("PictureHeader.10") + DTS + "\n");
        }
        if (pct == 2 || pct == 3) {
            msg.append(report(decoder, "Full pel forward vector")
                    + report(decoder, "Forward f code"));
        }
        if (pct == 3) {
            msg.append(report(decoder, "Full pel backward vector")
                    + report(decoder, "Backward f code"));
        }
        final byte[] extra = decoder.getExtraInformation();
        // The extra information bytes are shown in hex between two localized labels, even when the
        // array is empty.
        msg.append(Messages.getString("PictureHeader.15") + HexDump.hexDump(extra, 0, extra.length)
                + Messages.getString("PictureHeader.16") + "\n");

        // The transport packet number is optional; a failed lookup or a null result leaves the
        // line out.
        try {
            final Long packetNumber = MPEGTransportPacket.lookupPacketNumber(getBuffer());
            if (packetNumber != null) {
                msg.append("\n transport packet # " + packetNumber + "\n");
            }
        } catch (final IOException e) {
        }
        return msg.toString();
    }

    /**
     * The panel starts with only a button; pressing it replaces the contents with a canvas and
     * starts rendering.
     */
    private JPanel imagePanel() {
        final JPanel p = new JPanel(new BorderLayout());
        final JButton b = new JButton(Messages.getString("PictureHeader.21"));
        p.add(b, BorderLayout.NORTH);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                triggerImageRender(p);
            }
        });
        return p;
    }

    private void triggerImageRender(final JPanel p) {
        // The sizes are rounded up to whole 16-pixel macroblocks. For example, a height of 1080
        // gives (1080+15)/16 = 68 rows, which is 1088 pixels.
        final int cols = (state.getHorizontalSize() + 15) / 16;
        final int rows = (state.getVerticalSize() + 15) / 16;
        final MacroblockCanvas mc = new MacroblockCanvas(cols, rows);
        p.removeAll();
        p.add(mc, BorderLayout.CENTER);
        p.revalidate();
        p.repaint();
        // Rendering runs on its own thread so the UI stays responsive. The canvas repaints each
        // cell as it is written.
        final Thread t = new Thread(new Runnable() {
            public void run() {
                final long start = System.currentTimeMillis();
                // Starts at -1 so that the first address increment of 1 places the first
                // macroblock at address 0. The value returned for each slice carries the position
                // into the next one.
                int mbCursor = -1;
                for (final Object child : children) {
                    if (child instanceof Slice) {
                        final Slice slice = (Slice) child;
                        mbCursor = mc.setMacroBlocks(mbCursor, slice.decoder.getMacroBlocks());
                    }
                }
                final long elapsed = System.currentTimeMillis() - start;
                // The timing label is added on the event dispatch thread because Swing components
                // must be changed there.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        p.add(new JLabel(elapsed + " ms elapsed"), BorderLayout.SOUTH);
                        p.revalidate();
                        p.repaint();
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Scans only direct UserData children and, inside them, CCData and SCTE20 packets. It returns
     * an empty string when there are none, which hides the caption tab.
     */
    private String ccReport() {
        final StringBuffer rval = new StringBuffer();
        final Iterator iter = children.iterator();
        while (iter.hasNext()) {
            final PacketInterpreter pi = (PacketInterpreter) iter.next();
            if (pi instanceof UserData) {
                final UserData ud = (UserData) pi;
                final Iterator childIter = ud.getIterator();
                while (childIter.hasNext()) {
                    final PacketInterpreter child = (PacketInterpreter) childIter.next();
                    if (child instanceof CCData) {
                        final CCData ccData = (CCData) child;
                        rval.append("CEA-708-B\n" + ccData.shortReport() + "\n");
                    } else if (child instanceof SCTE20) {
                        final SCTE20 scte20 = (SCTE20) child;
                        rval.append("SCTE20\n" + scte20.shortReport() + "\n");
                    }
                }
            }
        }
        return rval.toString();
    }

    /**
     * Maps coding types 1, 2 and 3 to their localized names; any other value gets the default
     * message.
     */
    public static String interpretPictureCodingType(final int pct) {
        switch (pct) {
        case 0x01:
            return Messages.getString("PictureHeader.23"); //$NON-NLS-1$

        case 0x02:
            return Messages.getString("PictureHeader.24"); //$NON-NLS-1$

        case 0x03:
            return Messages.getString("PictureHeader.25"); //$NON-NLS-1$

        default:
            return Messages.getString("PictureHeader.26"); //$NON-NLS-1$
        }
    }

    public void addChild(final PacketInterpreter child, final DefaultTreeModel model) {
        // children is replaced with an ArrayList before adding, so getImage can pass it to
        // renderMacroblocks, which takes a List.
        if (!(children instanceof ArrayList)) {
            children = new ArrayList();
        }
        addChild_(child, model);
    }

    private Image getImage() {
        return renderMacroblocks(state, children);
    }

    /**
     * Builds a buffer padded to whole macroblocks, w by h, and renders each macroblock at address
     * mbN. That address is the column mbN % w2 and the row mbN / w2, at pixel offset x*16 +
     * y*16*w. The returned image has the true picture size but reads with stride w, so padding
     * rows and columns are dropped.
     */
    public static Image renderMacroblocks(final MPEGVideoStream.State state, final List slices) {
        final int w2 = (state.getHorizontalSize() + 15) / 16;
        final int w = 16 * w2;
        final int h2 = (state.getVerticalSize() + 15) / 16;
        final int h = 16 * h2;
        final int[] rgb = new int[w * h];

        int mbN = -1;
        long elapsed;
        // Resets the shared static timing counter so the printed figure covers only this render.
        BlockDecoded.msElapsed = 0;
        // Scratch arrays for the luma block and the two 8x8 chroma blocks. They are reused for
        // every macroblock instead of being allocated each time.
        final int[] Y = new int[16 * 16];
        final int[] CB = new int[8 * 8];
        final int[] CR = new int[8 * 8];
        final long start = System.currentTimeMillis();
        loop1:
            for (final Iterator iter = slices.iterator(); iter.hasNext();) {
                final PacketInterpreter pi = (PacketInterpreter) iter.next();
                if (pi instanceof Slice) {
                    final Slice slice = (Slice) pi;
                    final Collection macroBlocks = slice.decoder.getMacroBlocks();
                    for (final Iterator ii = macroBlocks.iterator(); ii.hasNext();) {
                        final MacroBlockDecoded mb = (MacroBlockDecoded) ii.next();
                        mbN += mb.macroblockAddressIncrement;
                        if (mb.macroblockAddressIncrement != 1) {
                            System.out.println("surprise");
                        }
                        final int x = mbN % w2;
                        final int y = mbN / w2;
                        mb.render(Y, CB, CR, rgb, x * 16 + y * 16 * w, w);
                        // Rendering stops once the running address reaches the number of
                        // macroblock cells, w2*h2.
                        if (mbN >= w2 * h2) {
                            break loop1;
                        }
                        if (mbN == 515) {
                            SliceDecoder.dumpSliceToDebugFile(slice.decoder.buffer);
                        }
                    }
                }
            }
        elapsed = System.currentTimeMillis() - start;
        System.out.println("ms to render macroblocks (" + BlockDecoded.msElapsed + ")");
        // A scanline of w with a width of getHorizontalSize crops the padding; for example, 1080
        // rows come from a 1088-row buffer.
        final MemoryImageSource mis = new MemoryImageSource(state.getHorizontalSize(), state.getVerticalSize(), rgb, 0, w);
        Image rval = Toolkit.getDefaultToolkit().createImage(mis);
        // A 352 by 480 picture is stretched only horizontally, to 704 by 480, by pixel
        // replication.
        if (state.getHorizontalSize() == 352 && state.getVerticalSize() == 480) {
            rval = rval.getScaledInstance(704, 480, Image.SCALE_REPLICATE);
        }
        return rval;
    }

    /**
     * A thumbnail form: each macroblock becomes a scale-by-scale patch, 2x2 here, written by
     * renderStamp. For example, 720x480 gives 45x30 macroblocks and a 90x60 image. It walks and
     * stops the same way as renderMacroblocks.
     */
    public static Image renderMacroblocksStamp(final MPEGVideoStream.State state, final List slices) {
        final int w2 = (state.getHorizontalSize() + 15) / 16;
        final int scale = 2;
        final int w = scale * w2;
        final int h2 = (state.getVerticalSize() + 15) / 16;
        final int h = scale * h2;
        final int[] rgb = new int[w * h];

        int mbN = -1;
        BlockDecoded.msElapsed = 0;
        final long start = System.currentTimeMillis();
        loop1:
            for (final Iterator iter = slices.iterator(); iter.hasNext();) {
                final PacketInterpreter pi = (PacketInterpreter) iter.next();
                if (pi instanceof Slice) {
                    final Slice slice = (Slice) pi;
                    final Collection macroBlocks = slice.decoder.getMacroBlocks();
                    for (final Iterator ii = macroBlocks.iterator(); ii.hasNext();) {
                        final MacroBlockDecoded mb = (MacroBlockDecoded) ii.next();
                        mbN += mb.macroblockAddressIncrement;
                        if (mb.macroblockAddressIncrement != 1) {
                            System.out.println("surprise");
                        }
                        final int x = mbN % w2;
                        final int y = mbN / w2;
                        mb.renderStamp(rgb, x * scale + y * scale * w, w);
                        if (mbN >= w2 * h2) {
                            break loop1;
                        }
                    }
                }
            }
        final long elapsed = System.currentTimeMillis() - start;
        System.out.println(elapsed + "ms to render macroblocks (" + BlockDecoded.msElapsed + ")");
        final MemoryImageSource mis = new MemoryImageSource(w, h, rgb, 0, w);
        final Image rval = Toolkit.getDefaultToolkit().createImage(mis);
        return rval;
    }

    public String treeLabel() {
        return DESCRIPTION + " [" + getBuffer().getLength() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public long getLength() {
        return getBuffer().getLength();
    }

    /**
     * Shared by the parameters hex view, treeLabel and getLength.
     */
    protected ByteSequence getBuffer() {
        return decoder.buffer;
    }
}
