package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CCDataDecoder;
import com.evtario.jmftoy.decoders.SCTE20Decoder;
import com.evtario.jmftoy.decoders.video.ServiceBlockDecoder;
import com.evtario.jmftoy.pi.CCData;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.tree.TreeNode;

public class CEA708Line21Sequence extends LeafPacketInterpreter {
    public static final String DESCRIPTION = "CEA-708-B Line21 stream"; //$NON-NLS-1$

    DefaultStyledDocument doc;

    public final ByteSequence rawBuffer;

    public static class ScannerContext {
        /**
         * Stays null between runs. While non-null it holds characters that have not yet been
         * written to the document.
         */
        StringBuilder characterRun = null;

        public DefaultStyledDocument doc;

        public ScannerContext(DefaultStyledDocument doc) {
            this.doc = doc;
        }

        public void addPair(CCDataDecoder.Pair pair) {
            addPair(pair.data1, pair.data2);
        }

        public void addPair(int d1, int d2) {
            d1 &= 0x7f;
            d2 &= 0x7f;

            if (d1 == 0x00 && d2 == 0x00)
                return;

            if (SCTE20Decoder.isControlCode(d1)) {
                // The pending text is written before the control code so that text and codes
                // appear in the document in the order they were received.
                if (null != characterRun) {
                    CaptionStyledDocument.appendStyledCaption(doc, characterRun.toString());
                    characterRun = null;
                }

                String rep = null;

                // Masking out bit 3 lets both 0x14 and 0x1c select the PREFIX_x14 table. The
                // second byte indexes that table from 0x20, so 0x14 0x2C looks up entry 12, and an
                // index outside the table falls back to hex.
                if ((d1 & ~(1 << 3)) == 0x14) {
                    int idx = d2 - 0x20;
                    if (idx >= 0 && idx < SCTE20Decoder.PREFIX_x14.length)
                        rep = SCTE20Decoder.PREFIX_x14[idx];
                }

                if (null == rep)
                    rep = "0x" + Util.hex(d1, 2) + Util.hex(d2, 2);

                CaptionStyledDocument.appendStyledCaption(doc, new ServiceBlockDecoder.ControlCode(rep));

            } else {
                if (null == characterRun)
                    characterRun = new StringBuilder();

                // Each non-control pair adds d1, and adds d2 unless it is zero, so 0x48 0x49 adds
                // "HI" and 0x41 0x00 adds only "A".
                characterRun.append((char) d1);
                if (d2 != 0x00)
                    characterRun.append((char) d2);
            }
        }

        public void finish() {
            // The final run has no control code after it to trigger a flush, so the caller has to
            // invoke finish once the last pair has been passed in.
            if (null != characterRun) {
                CaptionStyledDocument.appendStyledCaption(doc, "\"" + characterRun + "\"");
                characterRun = null;
            }
        }
    }

    public CEA708Line21Sequence(TreeNode parent, final List<PacketInterpreter> packets) {
        super(parent);

        doc = new DefaultStyledDocument();
        insertDocumentHeader();

        // Only the hex pane reads this buffer. The caption text comes from the scan below.
        rawBuffer = new MPEGVideoStream.SCTE21Line21Buffer(packets.iterator());

        // The scan runs off the caller's thread, so the document keeps growing after construction
        // has finished.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                addPacketsToLog(packets);
            }
        });
        t.setPriority(SCTE20Sequence.CAPTION_SCAN_PRIORITY);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public long getLength() {
        return 0;
    }

    @Override
    public Component getReadout() {
        return scrolledDocumentWithHex(doc, rawBuffer);
    }

    @Override
    public String treeLabel() {
        return DESCRIPTION;
    }

    private void insertDocumentHeader() {
        try {
            CaptionStyledDocument.fabricateStyles(doc);

            doc.insertString(doc.getLength(), DESCRIPTION + "\n===\n\n", doc.getStyle("title")); //$NON-NLS-1$ //$NON-NLS-2$

        } catch (BadLocationException e) {
            e.printStackTrace();
            // swallow
        }
    }

    protected void addPacketsToLog(Iterable<PacketInterpreter> packets) {
        ScannerContext ctx = new ScannerContext(doc);

        Iterator<List<UserData>> userDataIter = new UserDataListReorderedIterator(packets.iterator());

        while (userDataIter.hasNext()) {
            List<UserData> multi = userDataIter.next();
            addSomePacketsToLog(multi, ctx);
        }
        ctx.finish();
    }

    /**
     * @param multi A List of {@link UserData}s we're interested in scanning for line21 data.
     * @param ctx Stateful context object
     */
    private void addSomePacketsToLog(List<UserData> multi, ScannerContext ctx) {
        if (null == multi)
            return;

        for (UserData ud : multi) {
            addUserDataPacketToLog(ctx, ud);
        }
    }

    /**
     * Only the direct children of this UserData are examined, and only the CCData among them
     * contribute pairs.
     */
    public void addUserDataPacketToLog(ScannerContext ctx, UserData ud) {
        for (int i = 0; i < ud.getChildCount(); i++) {
            TreeNode child = ud.getChildAt(i);
            if (child instanceof CCData) {
                CCData ccData = (CCData) child;
                addOnePacketToLog(ccData, ctx);
            }
        }
    }

    private void addOnePacketToLog(CCData ccData, ScannerContext ctx) {
        for (CCDataDecoder.Pair pair : ccData.dec.getPairs()) {
            // Pairs flagged as invalid never reach the context, so they neither add text nor flush
            // a pending run.
            if (!pair.valid)
                continue;

            if (pair.type == 0 || pair.type == 1) { // types 0 and 1 carry line 21 caption pairs
                ctx.addPair(pair);
            }
        }
    }
}
