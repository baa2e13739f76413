/*
 * Builds the packet browser's tree over sample files, or over bytes made in the test, and checks
 * the nodes and readouts that appear as background scans fill it in. browse wraps a file in a
 * SpotlightPacketInterpreter rooted in a fresh tree model and returns the child chosen for the
 * file. pick drives a node's PID table the way a user would, and waitFor polls until the expected
 * node, readout or count appears. find, table, text and component search tree nodes or Swing
 * containers depth-first. The closing tests check single classes on a few hand-built packets or
 * bytes.
 */
package com.evtario.jmftoy.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.PIDTable;
import com.evtario.jmftoy.PacketBrowser;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.descriptors.AC3AudioDescriptorDecoder;
import com.evtario.jmftoy.decoders.dsmcc.CompatibilityDescriptorsDecoder;
import com.evtario.jmftoy.decoders.isomedia.BoxPacketDecoder;
import com.evtario.jmftoy.decoders.scte35.SpliceInfoSectionDecoder;
import com.evtario.jmftoy.decoders.scte35.TimeSignalDecoder;
import com.evtario.jmftoy.pi.ac3.AC3Stream;
import com.evtario.jmftoy.pi.ac3.AC3SyncFrame;
import com.evtario.jmftoy.pi.audio.ADTSStream;
import com.evtario.jmftoy.pi.catalog.ProgramAssociationCatalog;
import com.evtario.jmftoy.pi.dsmcc.CompatibilityDescriptors;
import com.evtario.jmftoy.pi.gxf.GXFFLTPacket;
import com.evtario.jmftoy.pi.gxf.GXFMapPacket;
import com.evtario.jmftoy.pi.gxf.GXFMediaPacket;
import com.evtario.jmftoy.pi.gxf.GXFStream;
import com.evtario.jmftoy.pi.h264.AccessUnitDelimiter;
import com.evtario.jmftoy.pi.h264.NALStream;
import com.evtario.jmftoy.pi.h264.SequenceParameterSet;
import com.evtario.jmftoy.pi.isomedia.ISOMediaStream;
import com.evtario.jmftoy.pi.isomedia.SampleDescriptionBox;
import com.evtario.jmftoy.pi.isomedia.VisualSampleEntry;
import com.evtario.jmftoy.pi.pcap.PacketStream;
import com.evtario.jmftoy.pi.pcap.TCPConversationStream;
import com.evtario.jmftoy.pi.scte35.SegmentationDescriptor;
import com.evtario.jmftoy.pi.scte35.SpliceInsert;
import com.evtario.jmftoy.pi.video.MacroblockCanvas;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.SequenceHeader;
import com.evtario.jmftoy.scte35.PMTAddSCTE35;
import com.evtario.jmftoy.scte35.SCTE35Catalog;
import com.evtario.jmftoy.scte35.SegmentationNulljack;
import com.evtario.jmftoy.seeker.EditList;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Test;

/**
 * The packet browser's tree, built through the root PacketBrowser makes (SpotlightPacketInterpreter
 * with the standard factories), driven through the PID tables as a user picks interpretations.
 */
public class PacketTreeTest {
    /**
     * Every root browse makes is kept here so that stop can deactivate it after the test; JUnit
     * makes a new instance for each test, so this list holds only the current test's roots.
     */
    private final List<MPEGFileNode> roots = new ArrayList<>();

    @After
    public void stop() {
        for (MPEGFileNode n : roots) n.deactivate();
    }

    private TreeNode browse(String name, PacketBrowser.PacketInterpreterFactory... pifs) throws Exception {
        return browse(new File(PacketTreeTest.class.getResource("/streams/" + name).toURI()), pifs);
    }

    private TreeNode browse(File f, PacketBrowser.PacketInterpreterFactory... pifs) throws Exception {
        // The file is opened read-only.
        ByteSequence buf = new FileByteSequence(new RandomAccessFile(f, "r"), f.getPath());
        DefaultTreeModel model = new DefaultTreeModel(new DefaultMutableTreeNode("x"), true);
        SpotlightPacketInterpreter root = new SpotlightPacketInterpreter(buf, null, model,
                pifs.length > 0 ? pifs : SpotlightPacketInterpreter.STANDARD_PACKET_INTERPRETERS);
        model.setRoot(root);
        roots.add(root);
        // Child 0 of the root is the interpreter picked for the file's contents, and each test
        // casts it to the type it expects.
        return root.getChildAt(0);
    }

    /**
     * Polls up to 200 times, 50 ms apart, for about 10 s. A null result and any RuntimeException,
     * such as asking for a child that does not exist yet, both count as not ready; only after the
     * last try does it fail.
     */
    private static <T> T waitFor(Supplier<T> s) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            try {
                T v = s.get();
                if (v != null) return v;
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(TreeNode n, Class<T> cl, String label) {
        if (cl.isInstance(n) && (label == null || ((PacketInterpreter) n).treeLabel().equals(label))) return (T) n;
        for (int i = 0; i < n.getChildCount(); i++) {
            T r = find(n.getChildAt(i), cl, label);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Returns the first PIDTable found depth-first in the component tree, or null if there is
     * none.
     */
    private static PIDTable<?, ?> table(Component c) {
        if (c instanceof PIDTable) return (PIDTable<?, ?>) c;
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents()) {
                PIDTable<?, ?> t = table(k);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * Joins the text of every text component, depth-first and with no separator, so each needle
     * must lie within one component or span an exact join.
     */
    static String text(Component c) {
        StringBuilder sb = new StringBuilder();
        if (c instanceof JTextComponent) sb.append(((JTextComponent) c).getText());
        if (c instanceof Container) for (Component k : ((Container) c).getComponents()) sb.append(text(k));
        return sb.toString();
    }

    /** Picks, in the node's PID table, the interpreter whose name ends with action for key. */
    private static void pick(PacketInterpreter node, Object key, String action) throws Exception {
        // Both waits poll, because the readout's table may be built in the background and a key's
        // row appears only once that stream has been found.
        PIDTable<?, ?> t = waitFor(() -> table(node.getReadout()));
        waitFor(() -> row(t, key));
        SwingUtilities.invokeAndWait(() -> {
            // looked up again here: a stream found meanwhile may have moved the row
            int row = row(t, key);
            // The editor component for column 1 is the combo box a user would open, and its items
            // are the interpreters offered for this key.
            JComboBox<?> menu = (JComboBox<?>) t.getCellEditor(row, 1).getTableCellEditorComponent(t, null, false, row, 1);
            for (int i = 0; i < menu.getItemCount(); i++)
                if (menu.getItemAt(i).toString().endsWith(action)) {
                    // Writing the chosen item into column 1 of the model makes the choice just as
                    // committing the menu would.
                    t.getModel().setValueAt(menu.getItemAt(i), row, 1);
                    return;
                }
            // Thrown on the event thread, this error reaches the caller of invokeAndWait wrapped
            // in an InvocationTargetException.
            throw new AssertionError("no action " + action);
        });
    }

    /**
     * Column 0 is compared with equals, so the key's boxed type must match the cells; an int
     * argument such as 483 becomes an Integer. Returns null when the row is absent, which waitFor
     * treats as not ready yet.
     */
    private static Integer row(PIDTable<?, ?> t, Object key) {
        for (int r = 0; r < t.getRowCount(); r++) if (key.equals(t.getValueAt(r, 0))) return r;
        return null;
    }

    @Test
    public void mpeg2TransportStreamShowsPMTAndAC3SyncFrames() throws Exception {
        // For a transport stream file, the root's child is the MPEGTransportStream itself.
        MPEGTransportStream ts = (MPEGTransportStream) browse("mpeg2.ts");
        ProgramAssociationCatalog pacat = find(ts, ProgramAssociationCatalog.class, null);
        // The program element appears only after the PMT has been parsed, hence the wait.
        ProgramElement ac3 = waitFor(() -> find(pacat, ProgramElement.class, "PID482 user private #129"));
        // 1094921523 = 0x41432D33, the bytes 'A', 'C', '-', '3' read big-endian.
        assertTrue(text(((PacketInterpreter) ac3.getChildAt(0)).getReadout()).contains("Format identifier : 1094921523 =\"AC-3\""));
        pick(ts, 483, "hex dump");
        waitFor(() -> find(ts, HexDump.class, "PID 483")); // the PID's label, not a fixed "hex"

        pick(ts, 482, "PES packet stream");
        MPEGElementaryStream pes = waitFor(() -> find(ts, MPEGElementaryStream.class, "PID 482"));
        // Within PID 482 the AC-3 is carried in stream id 189.
        pick(pes, 189, "AC-3 stream");
        AC3Stream stream = waitFor(() -> find(pes, AC3Stream.class, null));
        // the scan ends at the end of the PID's payload: one closed block of 27 frames
        PacketInterpreter block = waitFor(() -> {
            PacketInterpreter b = (PacketInterpreter) stream.getChildAt(0);
            return b.treeLabel().equals("0..26") ? b : null;
        });
        // The label 0..26 covers 27 frames, one child each.
        assertEquals(27, block.getChildCount());
        AC3SyncFrame frame = (AC3SyncFrame) block.getChildAt(0);
        String syncInfo = text(((PacketInterpreter) frame.getChildAt(0)).getReadout());
        // In the AC-3 frame size table, frmsizecod 20 at 48 kHz is a 192 kbit/s frame.
        assertTrue(syncInfo, syncInfo.contains("fscod : 0 (48 kHz)") && syncInfo.contains("frmsizecod : 20"));
    }

    @Test
    public void readoutOfANodeShownBeforeIsRepaintedWhenSelectedAgain() throws Exception {
        MPEGTransportStream ts = (MPEGTransportStream) browse("mpeg2.ts");
        ProgramAssociationCatalog pacat = find(ts, ProgramAssociationCatalog.class, null);
        int[] repaints = { 0 };
        // Counts repaint requests instead of painting; repaint() and the other repaint forms all
        // end in this five-argument one.
        JPanel readout = new JPanel(new BorderLayout()) {
            public void repaint(long tm, int x, int y, int width, int height) {
                repaints[0]++;
            }
        };
        // The tree is built over the root, which is ts's parent, because the selection paths start
        // there.
        JTree tree = new JTree(ts.getParent());
        tree.addTreeSelectionListener(new PacketBrowser.ReadoutListener(readout, tree));
        TreePath tsPath = new TreePath(new Object[] { ts.getParent(), ts });
        // All three selections run in one event-thread task, so the counter reset falls between
        // the second and third selection.
        SwingUtilities.invokeAndWait(() -> {
            tree.setSelectionPath(tsPath);
            tree.setSelectionPath(tsPath.pathByAddingChild(pacat));
            repaints[0] = 0; // the stream's readout comes back with the size it had: no layout change paints it
            tree.setSelectionPath(tsPath);
        });
        // assertEquals on a component compares identity, so the panel must hold the stream's own
        // readout again.
        assertEquals(ts.getReadout(), readout.getComponent(0));
        // At least one repaint after the reset shows that reselecting a node repaints its readout
        // even when the layout does not change.
        assertTrue(repaints[0] > 0);
    }

    @Test
    public void h264TransportStreamShowsSPSAndADTSFrames() throws Exception {
        MPEGTransportStream ts = (MPEGTransportStream) browse("h264.ts");
        // Two picks form a chain: first PID 256 is read as a PES stream, then stream id 224 inside
        // it is read as a NAL stream.
        pick(ts, 256, "PES packet stream");
        MPEGElementaryStream video = waitFor(() -> find(ts, MPEGElementaryStream.class, "PID 256"));
        pick(video, 224, "MPEG4 video");
        NALStream nal = waitFor(() -> find(video, NALStream.class, null));
        SequenceParameterSet sps = waitFor(() -> find(nal, SequenceParameterSet.class, null));
        assertTrue(text(sps.getReadout()).contains("profile idc : 77"));

        pick(ts, 257, "PES packet stream");
        MPEGElementaryStream audio = waitFor(() -> find(ts, MPEGElementaryStream.class, "PID 257"));
        pick(audio, 192, "ADTS stream");
        ADTSStream adts = waitFor(() -> find(audio, ADTSStream.class, null));
        PacketInterpreter frame = waitFor(() -> find(adts, com.evtario.jmftoy.pi.audio.ADTSFrame.class, null));
        assertTrue(text(frame.getReadout()).contains("sampling frequency index : 3 (means 48000Hz)"));
    }

    @Test
    public void programStreamShowsMPEG2SequenceHeader() throws Exception {
        MPEGElementaryStream ps = (MPEGElementaryStream) browse("ps-3s.mpg");
        // all three streams (padding 190, audio 192, video 224) listed first: a stream found
        // while the choice is made would move the rows under it
        waitFor(() -> table(ps.getReadout()).getRowCount() == 3 ? Boolean.TRUE : null);
        pick(ps, 224, "MPEG2 video");
        SequenceHeader seq = waitFor(() -> find(ps, SequenceHeader.class, null));
        String header = text(seq.getReadout());
        assertTrue(header, header.contains("Horizontal size value : 176"));
    }

    @Test
    public void pcapUDPFlowReadAsTransportStream() throws Exception {
        PacketInterpreter pcap = (PacketInterpreter) browse("mpeg2-udp-cut.pcap");
        // the flow table is built from the flows found when the readout is first asked for
        waitFor(() -> pcap.getChildCount() == 2 ? pcap : null); // all packets, the one UDP flow
        // The flow's key is not fixed in the test, so the value in row 0, column 0 is read once
        // the table has a row and is then passed to pick.
        pick(pcap, waitFor(() -> {
            PIDTable<?, ?> t = table(pcap.getReadout());
            return t.getRowCount() > 0 ? t.getValueAt(0, 0) : null;
        }), "MPEG transport stream");
        MPEGTransportStream ts = waitFor(() -> find(pcap, MPEGTransportStream.class, null));
        // The program element appears only after the PMT carried in the UDP payloads has been
        // parsed.
        ProgramElement video = waitFor(() -> find(ts, ProgramElement.class, "PID481 13818 video"));
        assertTrue(text(video.getReadout()).contains("Elementary PID : 481"));
    }

    @Test
    public void pcapTCPTalkOnOneAddressIsOneFlowWithBothSides() throws Exception {
        // 127.0.0.1:5001 -> 6000, 6000 -> 5001, 5001 -> 6000
        PacketInterpreter pcap = (PacketInterpreter) browse("tcp-talk.pcap");
        // Waits until the first block under all packets is labelled 0..2, meaning all three
        // captured packets were scanned, before the flow count is checked.
        waitFor(() -> ((PacketInterpreter) pcap.getChildAt(0).getChildAt(0)).treeLabel().equals("0..2") ? pcap : null);
        assertEquals(2, pcap.getChildCount()); // all packets, the one TCP flow
        pick(pcap, table(pcap.getReadout()).getValueAt(0, 0), "TCP conversation");
        TCPConversationStream talk = waitFor(() -> find(pcap, TCPConversationStream.class, null));
        // Takes the conversation's last child; the wait below needs its first child to hold all
        // three packets, from both directions of the one address pair.
        TreeNode ipPackets = talk.getChildAt(talk.getChildCount() - 1);
        waitFor(() -> ipPackets.getChildAt(0).getChildCount() == 3 ? talk : null);
    }

    @Test
    public void pcapTCPEdgeHexDumpHoldsBothSides() throws Exception {
        PacketInterpreter pcap = (PacketInterpreter) browse("tcp-talk.pcap");
        waitFor(() -> ((PacketInterpreter) pcap.getChildAt(0).getChildAt(0)).treeLabel().equals("0..2") ? pcap : null);
        pick(pcap, table(pcap.getReadout()).getValueAt(0, 0), "hex dump");
        // Child 1 comes after child 0, all packets, and is the hex dump of the chosen flow.
        HexDump dump = waitFor(() -> pcap.getChildAt(1) instanceof HexDump ? (HexDump) pcap.getChildAt(1) : null); // after all packets
        StringBuilder bytes = new StringBuilder();
        // Reads the dump's byte sequence up to its end, turning each byte into a char, which is
        // enough for this ASCII exchange.
        for (long i = 0; dump.buffer.hasByteAt(i); ++i)
            bytes.append((char) dump.buffer.getByte(i));
        // The client and server payloads appear in capture order, so the dump of one edge holds
        // both directions.
        assertEquals("hello from the client\nhello from the server\nbye\n", bytes.toString());
    }

    /** Edges of all three kinds from one host to two others: the edge maps need an order that is transitive across kinds. */
    @Test
    public void pcapEdgeOrderIsTransitiveAcrossKinds() {
        // Builds 10 keys: for each destination, one IP edge, plus one UDP and one TCP edge for
        // each of ports 1 and 2.
        List<PacketStream.EdgeParams> keys = new ArrayList<>();
        for (String dest : new String[] { "10.0.0.2", "10.0.0.3" }) {
            keys.add(new PacketStream.IPEdgeParams("10.0.0.1", dest));
            for (int port = 1; port <= 2; ++port) {
                keys.add(new PacketStream.UDPEdgeParams("10.0.0.1", port, dest, 5));
                keys.add(new PacketStream.TCPEdgeParams("10.0.0.1", port, dest, 80));
            }
        }
        PacketStream.EdgeComparator order = new PacketStream.EdgeComparator();
        // Checks all 1000 ordered triples: whenever a < b and b < c, a < c must also hold, the
        // rule that sorted maps and sorting depend on.
        for (PacketStream.EdgeParams a : keys)
            for (PacketStream.EdgeParams b : keys)
                for (PacketStream.EdgeParams c : keys)
                    if (order.compare(a, b) < 0 && order.compare(b, c) < 0)
                        assertTrue(a + " < " + b + " < " + c, order.compare(a, c) < 0);
    }

    /**
     * Used as the only factory, so browse builds an SCTE35Catalog over the file; likely answers
     * true for any bytes.
     */
    private static final PacketBrowser.PacketInterpreterFactory SCTE35_CATALOG = new PacketBrowser.PacketInterpreterFactory() {
        public MPEGFileNode make(ByteSequence b, TreeNode p, DefaultTreeModel m) {
            return new SCTE35Catalog(m, b);
        }
        public boolean likely(ByteSequence b) {
            return true;
        }
    };

    @Test
    public void scte35CatalogListsTheSCTE35PID() throws Exception {
        TreeNode catalog = browse("scte35-pmt-200pkts.ts", SCTE35_CATALOG);
        assertEquals("weird NULL packets", ((PacketInterpreter) catalog.getChildAt(1)).treeLabel());
        PSIStream scte = waitFor(() -> find(catalog, PSIStream.class, "PID 484"));
        // The SCTE-35 PSI stream hangs directly under the catalog.
        assertEquals(catalog, scte.getParent());
        // the PMT names PID 484 but no packet carries it: no section, not a block with no bytes
        assertFalse(scte.psiPackets.iterator().hasNext());
    }

    @Test
    public void scte35CatalogShowsSpliceInsertCues() throws Exception {
        File f = File.createTempFile("cues", ".ts");
        File cues = new File(f.getPath() + ".new");
        f.deleteOnExit();
        cues.deleteOnExit();
        // The sample is copied to a temporary file the test owns; both the copy and the .new file
        // are deleted when the JVM exits.
        Files.copy(PacketTreeTest.class.getResourceAsStream("/streams/mpeg2.ts"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The edit list is built from the copy's transport packets, and the one avail line read
        // below is added to it.
        EditList edits = PMTAddSCTE35.editListFor(new TransportPacketBag(f.getPath(), "r"));
        PMTAddSCTE35.addAvailsFromFile(edits, new StringReader("NULL,0:00:10,0:00:20,NULL"));
        PMTAddSCTE35.insertTimelySCTE35(f.getPath(), edits.edits);

        // Browses the .new file next to the copy, which is what insertTimelySCTE35 produced from
        // it.
        TreeNode catalog = browse(cues, SCTE35_CATALOG);
        PSIStream scte = waitFor(() -> find(catalog, PSIStream.class, "PID 484"));
        SpliceInsert in = waitFor(() -> find(scte, SpliceInsert.class, null));
        assertEquals("splice info section <splice_insert>", ((PacketInterpreter) in.getParent()).treeLabel());
        String readout = text(in.getReadout());
        // The readout's exact text is checked, including its newlines and the two-space indent of
        // the lines that belong to the splice time.
        assertTrue(readout, readout.contains("splice event ID : 1\n") && readout.contains("out of network indicator : true\n")
                && readout.contains("  PTS time : 159033\n  auto return : false\n  duration : 30030\n"));
    }

    @Test
    public void scte35CatalogShowsASegmentationDescriptorAfterItsComponentsAndDuration() throws Exception {
        // The 41 descriptor bytes after tag and length are: identifier 4, event id 4, cancel byte
        // 1, flags 1, component count 1, two components of 6 bytes each (tag plus a 5-byte
        // offset), duration 5, upid type and length 2, upid 8, and the final three fields 3. The
        // duration 0x005265C0 = 5400000 ticks is 60 s at 90 kHz.
        byte[] segmentation = { 0x02, 41, 'C', 'U', 'E', 'I', 0, 0, 0, 7, 0x7F,
                0x7F, // program_segmentation_flag 0, segmentation_duration_flag 1
                2, 1, (byte) 0xFE, 0, 0, 0, 0, 2, (byte) 0xFE, 0, 0, 0, 0, // two components
                0, 0, 0x52, 0x65, (byte) 0xC0, // duration 60 s
                8, 8, 0, 0, 0, 0, 0x0A, 0x0B, 0x0C, 0x0D, // upid type 8, 8 bytes
                0x30, 2, 3 }; // type id, chapter, chapter count
        // Wraps the descriptor in a splice_info_section with a time_signal at 900000 ticks, which
        // is 10 s at 90 kHz.
        ByteSequence cue = SpliceInfoSectionDecoder.fabricate(new TimeStamp(0), TimeSignalDecoder.SPLICE_COMMAND_TYPE,
                TimeSignalDecoder.fabricate(new TimeStamp(900000)), new ByteSequence[] { new ByteArraySequence(segmentation) });
        File f = File.createTempFile("cue", ".ts");
        f.deleteOnExit();
        Files.copy(PacketTreeTest.class.getResourceAsStream("/streams/scte35-pmt-200pkts.ts"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Append mode puts the new packet after all of the sample's packets.
        try (OutputStream o = new FileOutputStream(f, true)) { // on PID 484, which the PMT names
            AbstractByteSequence.saveStreamTo(SegmentationNulljack.transportPacketFor(new SpliceInfoSectionDecoder(cue), 484, 0), o);
        }

        TreeNode catalog = browse(f, SCTE35_CATALOG);
        SegmentationDescriptor seg = waitFor(() -> find(catalog, SegmentationDescriptor.class, null));
        String readout = text(seg.getReadout());
        assertTrue(readout, readout.contains("segmentation upid type : 8\nsegmentation upid length : 8\nsegmentation upid: 00 00 00 00 0A 0B 0C 0D")
                && readout.contains("segmentation type id : 48\nchapter : 2\nchapter count : 3\n"));
    }

    @Test
    public void mpeg2ElementaryStreamShowsIntraPictureHeader() throws Exception {
        // For a .m2v file, the root's child is the video stream itself, with no transport or PES
        // layer above it.
        MPEGVideoStream video = (MPEGVideoStream) browse("clip-1pic.m2v");
        PictureHeader pic = waitFor(() -> find(video, PictureHeader.class, null));
        String readout = text(pic.getReadout());
        assertTrue(readout, readout.contains("Picture coding type : 1 = I (intra-coded)"));
    }

    @Test
    public void h264ElementaryStreamGroupsAccessUnits() throws Exception {
        NALStream nal = (NALStream) browse("clip-2au.h264");
        // the first access unit's label sums up its slices once they are parsed
        AccessUnitDelimiter aud = waitFor(() -> find(nal, AccessUnitDelimiter.class, "AUD [slice 5/I*#0 PPS=0]"));
        SequenceParameterSet sps = (SequenceParameterSet) aud.getChildAt(0);
        assertTrue(text(sps.getReadout()).contains("profile idc : 100"));
    }

    @Test
    public void gxfShowsMapFieldLocatorsAndMediaPackets() throws Exception {
        GXFStream gxf = (GXFStream) browse("clip-8k.gxf");
        // the readout names the packet types the background scan has met so far
        waitFor(() -> text(gxf.getReadout()).contains("packet types : 188, 252, 253, 191\n") ? gxf : null);
        // The map packet's readout gives the media file name and the last field, 60.
        GXFMapPacket map = waitFor(() -> find(gxf, GXFMapPacket.class, null));
        String material = text(map.getReadout());
        assertTrue(material, material.contains("media file name : \"EXT:/PDR/default/clip.gxf") && material.contains("last field : 60\n"));
        GXFFLTPacket flt = waitFor(() -> find(gxf, GXFFLTPacket.class, null));
        // The field locator table holds 60 entries, matching that last field.
        assertTrue(text(flt.getReadout()).contains("count : 60"));
        assertEquals("media 10 t1", waitFor(() -> find(gxf, GXFMediaPacket.class, null)).treeLabel());
    }

    @Test
    public void mp4ShowsTheBoxTree() throws Exception {
        ISOMediaStream mp4 = (ISOMediaStream) browse("clip.mp4");
        SampleDescriptionBox stsd = waitFor(() -> find(mp4, SampleDescriptionBox.class, null));
        // moov / trak / mdia / minf / stbl / stsd
        assertEquals("movie box", ((PacketInterpreter) stsd.getParent().getParent().getParent().getParent().getParent()).treeLabel());
        String entry = text(((VisualSampleEntry) stsd.getChildAt(0)).getReadout());
        // 1635148593 is 'avc1' read as a big-endian 32-bit number.
        assertTrue(entry, entry.contains("box type: 1635148593='avc1'") && entry.contains("width : 320\nheight : 240"));
    }

    /**
     * Returns the first component of the given class found depth-first, or null if none.
     */
    private static <T> T component(Component c, Class<T> cl) {
        if (cl.isInstance(c)) return cl.cast(c);
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents()) {
                T t = component(k, cl);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void transportStreamIntraPictureImageIsPainted() throws Exception {
        MPEGTransportStream ts = (MPEGTransportStream) browse("mpeg2.ts");
        pick(ts, 481, "PES packet stream");
        MPEGElementaryStream pes = waitFor(() -> find(ts, MPEGElementaryStream.class, "PID 481"));
        pick(pes, 224, "MPEG2 video");
        PictureHeader pic = waitFor(() -> find(pes, PictureHeader.class, null));
        assertEquals(1, pic.decoder.getPictureCodingType());
        waitFor(() -> pic.getChildCount() == 16 ? pic : null); // coding extension and 15 slices, one a macroblock row
        JTabbedPane tabs = (JTabbedPane) pic.getReadout();
        // The readout is tabbed, and the image tab holds the start button and the canvas.
        JPanel image = (JPanel) tabs.getComponentAt(tabs.indexOfTab("image"));
        // The button is clicked on the event thread to start drawing.
        SwingUtilities.invokeAndWait(() -> component(image, AbstractButton.class).doClick());
        waitFor(() -> component(image, JLabel.class)); // "n ms elapsed" once every slice is drawn
        MacroblockCanvas canvas = component(image, MacroblockCanvas.class);
        // 352 × 240 is 22 × 15 macroblocks of 16 × 16, one row for each of the 15 slices.
        assertEquals(new Dimension(352, 240), canvas.getPreferredSize());
        BufferedImage painted = new BufferedImage(352, 240, BufferedImage.TYPE_INT_RGB);
        Graphics g = painted.getGraphics();
        // The clip is set to the whole image, so a paint that limits itself to its clip still
        // covers every pixel.
        g.setClip(0, 0, 352, 240);
        canvas.paint(g);
        int lit = 0;
        // Masks off the alpha byte, so a pixel counts as lit when any colour channel is non-zero.
        for (int y = 0; y < 240; y++) for (int x = 0; x < 352; x++) if ((painted.getRGB(x, y) & 0xFFFFFF) != 0) lit++;
        // More than 9/10 of 84480 pixels, that is, more than 76032.
        assertTrue("lit pixels " + lit, lit > 352 * 240 * 9 / 10);
    }

    // The parts of the tree below, on a few constructed packets or bytes.

    @Test(timeout = 10000)
    public void transportPacketListShortensEveryPacketBeforeAResync() throws Exception {
        // Forty zero-filled packets, each starting with sync byte 0x47.
        byte[] b = new byte[40 * 188];
        for (int i = 0; i < 40; i++) b[i * 188] = 0x47;
        TransportPacketList list = new TransportPacketList(null, new ByteArraySequence(b));
        // Wrapped in an ArrayList so the list can change size, which Arrays.asList alone cannot.
        list.debug_setImperfections(new ArrayList<>(Arrays.asList(new long[] { 2, -10 }, new long[] { 4, -20 },
                new long[] { 6, -30 }, new long[] { 8, -40 }, new long[] { 10, -50 })));
        // Each packet just before a listed index (1, 3, 5, 7, 9) comes out at 178 bytes, ten short
        // of 188, even though the listed values differ from entry to entry.
        for (int i = 1; i < 10; i += 2) assertEquals("packet " + i, 178, list.findLength(i));
        // Listed packet 2 itself keeps its full 188 bytes.
        assertEquals(188, list.findLength(2));
        TransportPacketList one = new TransportPacketList(null, new ByteArraySequence(b));
        one.debug_setImperfections(new ArrayList<>(Arrays.<long[]>asList(new long[] { 5, -10 })));
        // With a single entry at 5, packet 0 still keeps its full 188 bytes.
        assertEquals(188, one.findLength(0));
    }

    @Test
    public void lazySparseBlockAddsAPacketAfterItsChildrenWereListed() {
        List<BogusPacket> all = new ArrayList<>();
        for (int i = 0; i < 5; i++) all.add(new BogusPacket("bogus", null, null, i));
        LazyPIDTree.LazySparseBlock<BogusPacket, BogusPacket> block = new LazyPIDTree.LazySparseBlock<>(null, null, all, null, all.get(0));
        block.add(all.get(1));
        block.children(); // fills the cache with the packets added so far
        // Packet 2 is added after the cache was filled, and the count below shows the cache picks
        // it up.
        block.add(all.get(2));
        // The three children are packet 0, given at construction, plus packets 1 and 2 added
        // later.
        assertEquals(3, block.getChildCount());
        assertEquals(all.get(2), block.getChildAt(2));
    }

    @Test
    public void issueNodeChangesReportsEachRemovalAtItsIndexAfterTheEarlierOnes() throws Exception {
        List<String> removed = new ArrayList<>();
        DefaultTreeModel model = new DefaultTreeModel(new DefaultMutableTreeNode("x")) {
            // Records each removal call instead of firing tree events.
            public void nodesWereRemoved(TreeNode node, int[] childIndices, Object[] removedChildren) {
                removed.add(Arrays.toString(childIndices) + Arrays.toString(removedChildren));
            }
        };
        // Old children A to E, new children A, C and E, so B and D go.
        ParentPacketInterpreter.issueNodeChanges((TreeNode) model.getRoot(), model, Arrays.asList("A", "B", "C", "D", "E"),
                Arrays.asList("A", "C", "E"));
        SwingUtilities.invokeAndWait(() -> { }); // the removals are reported on the event thread
        // B is reported at index 1, and D, at 3 in the old list, at 2 once B is gone; each index
        // is the child's position at the moment it is removed.
        assertEquals(Arrays.asList("[1][B]", "[2][D]"), removed);
    }

    @Test
    public void compatibilityDescriptorsReportSkipsTheBogusDescriptor() throws Exception {
        // descriptor count 1, but no byte of the descriptor
        CompatibilityDescriptors cds = new CompatibilityDescriptors(null,
                new CompatibilityDescriptorsDecoder(new ByteArraySequence(new byte[] { 0, 2, 0, 1 })));
        // The declared descriptor with no bytes becomes a BogusPacket child.
        assertTrue(cds.getChildAt(0) instanceof BogusPacket);
        String report = cds.shortReport();
        // The report still shows the declared count.
        assertTrue(report, report.contains("descriptor count : 1"));
    }

    @Test
    public void boxStringLengthCountsATwoByteCharacterAsTwoBytes() throws Exception {
        // "é" and its terminator, then bytes of the next field
        ByteSequence b = new ByteArraySequence(new byte[] { (byte) 0xC3, (byte) 0xA9, 0, 0x78, 0x79 });
        // The result is 2: the two bytes of é, C3 A9, without the terminating zero, so the
        // character counts by its bytes rather than as one.
        assertEquals(2, BoxPacketDecoder.countBytesUTF8String(b, 0));
    }

    @Test
    public void mpeg1PacketWithSTDBufferAndPTSHasNoStuffingErrors() throws Exception {
        // audio packet: STD buffer 60 20, PTS 21 00 01 00 01, three payload bytes
        byte[] b = { 0, 0, 1, (byte) 0xC0, 0, 10, 0x60, 0x20, 0x21, 0, 1, 0, 1, 9, 9, 9 };
        List<DiagnosticSink.Diagnostic> found = new ArrayList<>();
        new Packet11172(null, new ByteArraySequence(b), 0, null).scanForErrors(found::add);
        // "[]" is the toString of an empty list, so no diagnostic was found.
        assertEquals("[]", found.toString());
    }

    @Test
    public void ac3AudioDescriptorWithoutTextHasNoAdditionalInfo() throws Exception {
        // tag 0x81, 4 bytes: sample rate/bsid, bit rate, bsmod/num_channels 15, langcod
        AC3AudioDescriptorDecoder ac3 = new AC3AudioDescriptorDecoder(new ByteArraySequence(new byte[] { (byte) 0x81, 4, 8, 0x10, 0x0F, 0 }));
        assertEquals(0, ac3.getAdditionalInfo().getLength());
    }

    @Test
    public void pesExtensionPSTDBufferFollowsTheProgramPacketSequenceCounter() throws Exception {
        // PES extension flags 0x30: program packet sequence counter 81 05, then P-STD buffer 67 2A
        byte[] b = { 0, 0, 1, (byte) 0xE0, 0, 8, (byte) 0x80, 1, 5, 0x30, (byte) 0x81, 5, 0x67, 0x2A };
        ElementaryPacketDecoder pes = new ElementaryPacketDecoder(new ByteArraySequence(b));
        assertTrue(pes.getPSTDBufferScale());
        // In bits, 67 2A is marker 01, scale 1 (true), then the 13-bit size 0 0111 0010 1010 =
        // 0x72A = 1834.
        assertEquals(1834, pes.getPSTDBufferSize());
    }
}
