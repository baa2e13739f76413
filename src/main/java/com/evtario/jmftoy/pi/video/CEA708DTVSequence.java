/*
 * Builds a tree node and a styled caption log for CEA-708 DTV caption data carried in video user
 * data. The constructor sets up the document and its title and wraps the packets in an
 * SCTE21DTVBuffer for the hex pane. It then starts a low-priority daemon thread that walks lists
 * of UserData and feeds the bytes of type 3 and type 2 cc_data pairs into a ScannerContext. Each
 * time a new packet starts, and once more at the end, the context turns the bytes gathered so far
 * into a CaptionChannelPacket child and appends that packet's decoded captions to the document.
 * Children and document text are therefore filled in on the scanning thread, after the constructor
 * has returned.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.decoders.CCDataDecoder;
import com.evtario.jmftoy.pi.CCData;
import com.evtario.jmftoy.pi.FrobbableParentPacketInterpreter;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class CEA708DTVSequence extends ParentPacketInterpreter implements FrobbableParentPacketInterpreter {
    public static final String DESCRIPTION = "CEA-708-B DTV stream"; //$NON-NLS-1$

    DefaultStyledDocument doc;

    public final ByteSequence rawBuffer;

    private DefaultTreeModel model;

    /**
     * Gathers the bytes of one caption channel packet across cc_data pairs, which may come from
     * several UserData blocks, and emits the packet once the next start marker arrives or the scan
     * ends.
     */
    public static class ScannerContext {
        protected FrankensteinByteSequence buffer = new FrankensteinByteSequence();
        protected FrobbableParentPacketInterpreter packetParent;
        protected DefaultTreeModel model;
        protected DefaultStyledDocument doc;

        public ScannerContext(FrobbableParentPacketInterpreter packetParent, DefaultTreeModel model,
                DefaultStyledDocument doc) {
            this.packetParent = packetParent;
            this.model = model;
            this.doc = doc;
        }

        public void packetStart() {
            wrapUpPreviousPacket();
        }

        public void wrapUpPreviousPacket() {
            // Nothing has been gathered since the last emit, as happens on the very first start
            // marker, so no packet is produced.
            if (!buffer.hasByteAt(0))
                return;

            CaptionChannelPacket ccp = new CaptionChannelPacket(packetParent, buffer);
            packetParent.addChild(ccp, model);
            // Null entries in the decoded list mark the ends of service blocks and are written as
            // line breaks.
            CaptionStyledDocument.appendStyledCaptions(doc, ccp.interpretDTVCCCodes2());

            // The new CaptionChannelPacket was built over the old buffer object, so a fresh buffer
            // is started instead of reusing that one.
            buffer = new FrankensteinByteSequence();
        }

        public void finished() {
            // The last packet has no following start marker to close it, so it has to be flushed
            // here.
            wrapUpPreviousPacket();
        }

        public void addData(ByteSequence dataBuffer) {
            buffer.add(dataBuffer);
        }

        public void addData(int ccData1, int ccData2) {
            // Only the low 8 bits of each value are kept by the byte casts.
            buffer.add(new ByteArraySequence(new byte[] { (byte) ccData1, (byte) ccData2 }));
        }
    }

    public CEA708DTVSequence(final TreeNode parent, final Iterable<PacketInterpreter> packets, DefaultTreeModel model) {
        super(parent);

        this.model = model;
        this.doc = new DefaultStyledDocument();

        insertDocumentHeader();

        rawBuffer = new MPEGVideoStream.SCTE21DTVBuffer(packets.iterator());

        // The list must exist before the scanning thread begins adding CaptionChannelPacket
        // children through addChild.
        children = new ArrayList<PacketInterpreter>();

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
    public void addChild(PacketInterpreter child, DefaultTreeModel model) {
        // ScannerContext reaches this node only through the FrobbableParentPacketInterpreter
        // interface, and this override routes those calls to addChild_.
        this.addChild_(child, model);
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
        ScannerContext ctx = new ScannerContext(this, model, doc);

        // The iterator yields whole lists of UserData, and a null list is skipped by
        // addSomePacketsToLog.
        Iterator<List<UserData>> userDataIter = new UserDataListReorderedIterator(packets.iterator());

        while (userDataIter.hasNext()) {
            List<UserData> multi = userDataIter.next();
            addSomePacketsToLog(multi, ctx);
        }
        ctx.finished();
    }

    private void addSomePacketsToLog(List<UserData> multi, ScannerContext ctx) {
        if (null == multi)
            return;

        for (UserData ud : multi) {
            for (int i = 0; i < ud.getChildCount(); i++) {
                TreeNode child = ud.getChildAt(i);
                if (child instanceof CCData) {
                    CCData ccData = (CCData) child;
                    addOnePacketToLog(ccData, ctx);
                }
            }
        }
    }

    private void addOnePacketToLog(CCData ccData, ScannerContext ctx) {
        for (CCDataDecoder.Pair pair : ccData.dec.getPairs()) {
            if (!pair.valid)
                continue;

            // Type 3 begins a new caption channel packet, so the previous packet is closed before
            // this pair's bytes are stored. Type 2 continues the current packet. Any other type is
            // ignored here.
            if (pair.type == 3) {
                ctx.packetStart();
                ctx.addData(pair.getDataBuffer());
                continue;
            }

            if (pair.type == 2) {
                ctx.addData(pair.getDataBuffer());
                continue;
            }
        }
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

}
