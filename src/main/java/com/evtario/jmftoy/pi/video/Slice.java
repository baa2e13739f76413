/*
 * Models one slice of an MPEG video stream as a tree node backed by SliceDecoder, which decodes
 * the buffer using the given stream state. The readout combines decoded header fields, any decoder
 * explanation and, when there are macroblocks, a canvas filled on a background thread. getImage
 * wraps the macroblocks in a MacroblockImageProducer that renders on its own thread. The node's
 * children are a LazyMacroBlocks list, which shows a "scanning..." placeholder until a shared
 * scanner thread has appended the macroblocks on the Swing thread.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.SwingThread;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.video.MacroBlockDecoded;
import com.evtario.jmftoy.decoders.video.SliceDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.LabelNode;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.seeker.AbstractImageRelay;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class Slice extends VideoPacket {
    public SliceDecoder decoder;

    public Slice(MPEGVideoStream.State state, TreeNode parent, ByteSequence buffer, 
            DefaultTreeModel model) 
    throws DecodeException {
        super(parent);
        decoder = new SliceDecoder(state, buffer);
        children = new LazyMacroBlocks(model);
    }
    
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append(Messages.getString("Slice.0") + decoder.getSliceNumber() + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                + "==" + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                + Messages.getString("Slice.2") + decoder.buffer.getTrueOffset(0) + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                + report(decoder, "Quantiser scale code")); //$NON-NLS-1$
        // The extension fields are read only when the flag says they exist; a DecodeException from
        // them is shown as its message in their place.
        try {
            if (decoder.getSliceExtensionFlag()) {
                byte[] extraInformation = decoder.getExtraInformation();
                msg.append(report(decoder, "Intra slice") //$NON-NLS-1$
                        + report(decoder, "Slice picture id enable") //$NON-NLS-1$
                        + report(decoder, "Slice picture id") //$NON-NLS-1$
                        + HexDump.hexDump(extraInformation, 0, extraInformation.length));
            }
        } catch (DecodeException e) {
            msg.append(e.getMessage());
        }
        
        if (decoder.explanation.length() > 0) {
            msg.append("\n\n" + decoder.explanation); //$NON-NLS-1$
        }
        
        JPanel p = new JPanel(new BorderLayout());
        if (!decoder.getMacroBlocks().isEmpty()) {
            final MacroblockCanvas mc;
            // One canvas column per 16-pixel macroblock across the picture (45 for a horizontal
            // size of 720) and a single row.
            mc = new MacroblockCanvas(decoder.state.getHorizontalSize()/16, 1);
            p.add(mc, BorderLayout.NORTH);
            // Rendering runs on a new thread so the panel can be returned at once.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    mc.setMacroBlocks(-1, decoder.getMacroBlocks());
                }
                
            }, "rendering macroblocks"); //$NON-NLS-1$
            
            t.start();
        }
        
        p.add(scrolledTextWithHex(msg.toString(), getBuffer(), decoder.partitions), BorderLayout.CENTER);
        return p;
    }

    public String treeLabel() {
        return "slice [" + getBuffer().getLength() + "]" //$NON-NLS-1$ //$NON-NLS-2$
            + (decoder.explanation.length() > 0 ? " E" : ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public long getLength() {
        return getBuffer().getLength();
    }

    private Image img;
    
    /**
     * Built once and cached, with each macroblock drawn 16 by 16. Calling this with no macroblocks
     * throws IllegalStateException.
     */
    public Image getImage() {
        if (img == null) {
            List<MacroBlockDecoded> blocks = decoder.getMacroBlocks();
            if (blocks.isEmpty()) {
                throw new IllegalStateException("where are my macroblocks?"); //$NON-NLS-1$
            } else {
                int w = 16;
                int h = 16;
                ImageProducer producer = new MacroblockImageProducer(blocks, w, h); 
                int mag = 1;
                img = Toolkit.getDefaultToolkit().createImage(producer);
            }
        }
        return img;
    }
    
    /**
     * Produces a one-macroblock-high strip by filling a pixel array on a render thread and sending
     * each finished block through setPixels. Consumers that arrive late are sent what has been
     * rendered so far through catchUp.
     */
    public static class MacroblockImageProducer 
    extends AbstractImageRelay implements Runnable {
        private int iw = 0;
        /**
         * Stays null until run fixes the dimensions, which is how catchUp tells whether there is
         * anything to send yet.
         */
        private Integer ih = null;
        private final List<MacroBlockDecoded> macroBlocks;
        private final int mbw;
        private final int mbh;
        protected int[] pix;
        private ColorModel colorModel = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
        private int blockCursor = 0;
        Thread renderThread = null;

        public MacroblockImageProducer(List<MacroBlockDecoded> macroBlocks,
                int mbw, int mbh) {
            this.macroBlocks = macroBlocks;
            this.mbw = mbw;
            this.mbh = mbh;
        }
        
        public void run() {
            int x = 0;
            int y = 0;
            // Skipped macroblocks count too: increments 1, 3, 1 give 5 columns and an
            // 80-pixel-wide strip.
            int mbCount = macroBlockCountPlusSkipped(macroBlocks);
            // Dimensions and the pixel array are set under the lock, so a concurrent catchUp does
            // not see ih set before pix exists.
            synchronized (this) {
                iw = 16 * mbCount;
                ih = 16;
                setDimensions(iw, ih);
                pix = new int[iw * ih];
            }
            
            for (MacroBlockDecoded mb : macroBlocks) {
                // Step past the blocks this one skipped. With increments 1, 3, 1 the blocks land
                // at x 0, 3 and 4, and columns 1 and 2 stay zero, which this colour model shows as
                // black.
                x += mb.macroblockAddressIncrement - 1;
                mb.render(pix, x * mbw + y * iw * mbh, iw);
                advanceCursor(x);
                x += 1;
            }
            
            imageComplete(ImageConsumer.STATICIMAGEDONE);
        }

        @Override
        public synchronized void startProduction(ImageConsumer ic) {
            super.startProduction(ic);
            if (null == renderThread) {
                renderThread = new Thread(this, "rendering macroblocks");  // $NON-NLS-1$
                renderThread.start();
            } else {
                catchUp(ic);
            }
        }

        @Override
        public synchronized void requestTopDownLeftRightResend(ImageConsumer ic) {
            super.requestTopDownLeftRightResend(ic);
            catchUp(ic);
        }
        
        /**
         * Synchronized with catchUp so that blockCursor and the sent pixels stay in step.
         * setPixels sends only this block's mbw-wide column, read from pix with row stride iw.
         */
        private synchronized void advanceCursor(int newBlockX) {
            blockCursor = 1 + newBlockX;
            setPixels(newBlockX * mbw, 0, mbw, mbh, 
                      colorModel, pix, newBlockX * mbw, iw);
        }
        
        /**
         * Sends everything rendered so far as one rectangle mbw * blockCursor wide, and completes
         * the image once that covers the full width (cursor 5 with mbw 16 reaches iw 80). Before
         * run sets the dimensions, only the colour model and hints are sent.
         */
        protected synchronized void catchUp(ImageConsumer ic) {
            ic.setColorModel(colorModel);
            ic.setHints(ImageConsumer.RANDOMPIXELORDER);
            if (null != ih) {
                ic.setDimensions(iw, ih);
                ic.setPixels(0, 0, mbw * blockCursor, mbh, 
                             colorModel, pix, 0, iw);
                if (mbw * blockCursor >= iw) {
                    ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
                }
            }
        }
    }
    
    /**
     * Each entry counts itself plus the macroblocks it skipped, so increments 1, 3, 1 give 5; an
     * empty list gives 0.
     */
    public static int macroBlockCountPlusSkipped(List<MacroBlockDecoded> l3) {
        int rval = 0;
        for (MacroBlockDecoded mb :l3) {
            rval += mb.macroblockAddressIncrement;
        }

        return rval;
    }
    
    protected ByteSequence getBuffer() {
        return decoder.buffer;
    }

    /**
     * Tree child list over the built MacroBlock nodes, plus a trailing placeholder while scanning.
     * state is 0 before scanning is requested, 1 once it is queued, and 2 when it has finished.
     */
    public class LazyMacroBlocks extends AbstractList<PacketInterpreter> {
        List<MacroBlock> macroBlocks = new ArrayList<MacroBlock>();
        DefaultTreeModel model;
        int state;
        
        public LazyMacroBlocks(DefaultTreeModel model) {
            this.model = model;
            this.state = 0;
        }
        
        @Override
        public synchronized PacketInterpreter get(int idx) {
            // The first lookup of any index queues this list on the shared scanner thread and
            // answers with a placeholder, so expanding the node does not wait for decoding.
            switch (state) {
            case 0:
                macroBlockScannerThread.addWork(this);
                state = 1;
                return new LabelNode<MacroBlock>("scanning...", //$NON-NLS-1$
                        Slice.this, new ArrayList<MacroBlock>());
            default:
                // An index not yet built, such as the placeholder slot, gets a fresh "scanning..."
                // node each time.
                if (idx < macroBlocks.size()) {
                    return macroBlocks.get(idx);
                } else {
                    return new LabelNode<MacroBlock>(
                            "scanning...", //$NON-NLS-1$
                            Slice.this, new ArrayList<MacroBlock>());
                }
            }
        }

        public synchronized int size() {
            if (state > 1) {
                // scanning is finished; no placeholder node
                return macroBlocks.size();
            } else {
                // include the "scanning..." placeholder node
                return macroBlocks.size() + 1;
            }
        }

        private List<MacroBlock> getMBs() {
            if (macroBlocks == null) {
                macroBlocks = new ArrayList<MacroBlock>();
                for (MacroBlockDecoded mbd : decoder.getMacroBlocks()) {
                    macroBlocks.add(new MacroBlock(Slice.this, mbd, "ff" + (mbd.failure == null ? "" : " E"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
            return macroBlocks;
        }

        /**
         * Each MacroBlock is appended and announced to the model inside invokeAndWait, so the list
         * grows on the Swing thread and every new node is inserted just before the placeholder's
         * slot. A failed hand-off is printed and the loop goes on.
         */
        public void computeMacroblocks() {
            for (final MacroBlockDecoded mbd : decoder.getMacroBlocks()) {
                Runnable job = new Runnable() {
                    public void run() {
                        int idx = macroBlocks.size();
                        macroBlocks.add(new MacroBlock(Slice.this, mbd, "ff" + (mbd.failure == null ? "" : " E"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        model.nodesWereInserted(Slice.this, new int[] {idx });
                    }
                };
                
                try {
                    SwingUtilities.invokeAndWait(job);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // Setting state 2 under the lock makes size stop counting the placeholder.
            synchronized (this) {
                state = 2;
            }
            
            // Reports the placeholder removed at its old index, which equals the final macroblock
            // count; with 3 blocks the placeholder was at index 3.
            SwingThread.nodesWereRemoved(
                model, Slice.this, 
                new int[] {macroBlocks.size()}, new Object[] {"que?"}); //$NON-NLS-1$
        }
    }

    /**
     * One scanner thread, shared by all slices and started when the class loads; each slice's list
     * queues itself on it from LazyMacroBlocks.get.
     */
    static MacroBlockScannerThread macroBlockScannerThread = new MacroBlockScannerThread();
    static {
        macroBlockScannerThread.start();
    }
    
}
