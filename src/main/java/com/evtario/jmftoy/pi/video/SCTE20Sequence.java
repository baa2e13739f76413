/*
 * Builds a single leaf node holding all SCTE 20 caption data from a packet sequence. The
 * constructor joins the packets' raw bytes into an SCTE20Buffer for the hex view and prepares a
 * styled document with a title. It then starts a low-priority daemon thread to fill the document.
 * That thread walks UserData packets in the order given by UserDataListReorderedIterator. For each
 * SCTE20 child, it feeds every caption byte pair into one shared ScannerContext. getReadout shows
 * the document as it stands, so it may still be growing.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.SCTE20Decoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.SCTE20;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.tree.TreeNode;

/**
 * The collected stream of all SCTE20 packets; their caption pairs are
 * decoded into a document on a background thread.
 */
public class SCTE20Sequence extends LeafPacketInterpreter {
    public final static String DESCRIPTION = "SCTE 20 stream"; //$NON-NLS-1$
    /**
     * NORM_PRIORITY - 1 is 4; max keeps it from going below MIN_PRIORITY.
     */
    public static final int CAPTION_SCAN_PRIORITY = Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1);
    public final ByteSequence rawBuffer;
    /**
     * Written by the background scanner thread, possibly while a readout is already showing it.
     */
    DefaultStyledDocument doc;
    
    public SCTE20Sequence(final TreeNode parent,
            final Iterable<PacketInterpreter> packets)
    {
        super(parent);
        // Consumes one iterator here. addPacketsToLog later asks for a fresh one, so packets must
        // support being iterated more than once.
        rawBuffer = new MPEGVideoStream.SCTE20Buffer(packets.iterator());
        doc = new DefaultStyledDocument();
        // The styles must be created first because the title insertion and the scanner look them
        // up by name.
        CaptionStyledDocument.fabricateStyles(doc);
        try {
            doc.insertString(0, "SCTE 20 stream\n===\n\n",  doc.getStyle("title"));
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                addPacketsToLog(packets);
            }
        });
        t.setPriority(CAPTION_SCAN_PRIORITY);
        // A daemon thread, so an unfinished caption scan does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    public long getLength() {
        // Reports zero length regardless of how many bytes rawBuffer holds.
        return 0;
    }

    public Component getReadout() {
        return scrolledDocumentWithHex(doc, rawBuffer);
    }

    public String treeLabel() {
        return DESCRIPTION;
    }
    
    public void addPacketsToLog(final Iterable<PacketInterpreter> packets) {
        // A single context is used for the whole stream, so caption state carries from one packet
        // to the next.
        CEA708Line21Sequence.ScannerContext ctx = new CEA708Line21Sequence.ScannerContext(doc);
        // Yields groups of UserData packets already reordered; each group is logged in list order.
        Iterator<List<UserData>> iter = new UserDataListReorderedIterator(packets.iterator());
        while (iter.hasNext()) {
            List<UserData> multi = iter.next();
            for (UserData userData : multi) {
                addUserDataPacketToLog(userData, ctx);
            }            
        }
    }
    
    /**
     * Looks only at direct SCTE20 children of the UserData; other kinds of child are skipped.
     */
    private static void addUserDataPacketToLog(UserData ud, CEA708Line21Sequence.ScannerContext ctx) {
        for (int i=0;i<ud.getChildCount();i++) {
            TreeNode child = ud.getChildAt(i);
            if (child instanceof SCTE20) {
                addOnePacketToLog(((SCTE20) child).dec, ctx);
            }
        }
    }

    /**
     * Passes the pairs to the context in index order, 0 to getCCCount()-1; a count of zero adds
     * nothing.
     */
    private static void addOnePacketToLog(SCTE20Decoder scte20dec, CEA708Line21Sequence.ScannerContext ctx) {
        int n = scte20dec.getCCCount();
        for (int i=0;i<n;i++) {
            ctx.addPair(scte20dec.getCCData1(i), scte20dec.getCCData2(i));
        }
    }
}
