package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.H264PacketScanner;
import com.evtario.jmftoy.H264StreamAssembler;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.ManyTool;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.h264.SEIPicTimingDecoder;
import com.evtario.jmftoy.decoders.h264.SliceHeaderDecoder;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.h264.NALSlice;
import com.evtario.jmftoy.pi.h264.NALUnit;
import com.evtario.jmftoy.pi.h264.SEI;
import com.evtario.jmftoy.pi.h264.SEIPicTiming;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * <p>
 * This tool finds the longest GOPs in the video stream and lists them out,
 * largest first.
 * </p>
 *
 */
public class ListLongestGOPs extends JPanel implements ProgramElementDecider {
    /**
     * PIDs that already have an assembler, so a repeated decision for the same PID does not attach
     * a second assembler and a second set of windows.
     */
    Set<Integer> perPID = new TreeSet<Integer>();

    /**
     * With no arguments, hands over to ManyTool.jigger instead of scanning. An optional leading
     * -stdout flag is removed before the file name is taken from the first remaining argument.
     */
    public static void main(String[] argv_) throws IOException {
        if (argv_.length < 1) {
            ManyTool.jigger("list longest GOPs", ListLongestGOPs.class);
            return;
        }

        List<String> argv = new ArrayList<String>(Arrays.asList(argv_));
        boolean stdout = false;
        if ("-stdout".equals(argv.get(0))) {
            argv.remove(0);
            stdout = true;
        }

        String fname = argv.get(0);
        RandomAccessFile f = new RandomAccessFile(fname, "r");

        FileByteSequence buffer = new FileByteSequence(f, fname);

        // The scanner walks these numbered transport packets and notifies its callbacks; this
        // instance receives elementary-stream decisions through the ProgramDecider wrapped in the
        // program association analyzer.
        List<PacketInterpreter.Numbered> packets = new TransportPacketList(null, buffer);
        ScanTransportPackets scanner = new ScanTransportPackets(packets);

        ListLongestGOPs x = new ListLongestGOPs();
        scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null, x, null), null));

        Util.Timer timer = new Util.Timer();
        scanner.run();
        timer.elapsed();
    }

    /**
     * Only H.264 elements are followed and other stream types are ignored. The harvester is
     * attached to the new assembler so that it sees each PES packet of this PID.
     */
    public void decideElementaryStream(ProgramElement elt, ScanTransportPackets scanner, int PCR_PID) {
        if (elt.decoder.isH264()) {
            final int pid = elt.decoder.getElementaryPID();
            if (!perPID.contains(pid)) {
                ElementaryStreamAssembler esa = new ElementaryStreamAssembler(pid);
                scanner.addCallback(esa);
                perPID.add(pid);
                esa.addCallback(new StreamIDHarvester(esa));
            }
        }
    }

    public void startDecidingElementaryStreams() {
    }

    public void stopDecidingElementaryStreams() {
    }

    public static class PerStream implements H264PacketScanner {
        private final int streamID;
        protected int idr_count = 0;
        protected int I_count = 0;
        protected int count_Bs = 0;
        protected int count_Ps = 0;
        protected int count_Is = 0;
        protected int count_SPs = 0;
        protected int count_SIs = 0;
        protected TimeStamp previousI_DTS = null;
        protected TimeStamp previousIDR_DTS = null;
        protected ResultsTable tbl_I;
        protected ResultsTable tbl_IDR;
        /**
         * Most recent pic-timing time code seen in an SEI. It is attached to every later row until
         * another one arrives, and stays null until the first one.
         */
        protected SEIPicTimingDecoder.TimeStamp recentTimeCode = null;

        public PerStream(int streamID, ResultsTable tbl_I, ResultsTable tbl_IDR) {
            this.streamID = streamID;
            this.tbl_I = tbl_I;
            this.tbl_IDR = tbl_IDR;
        }

        public void preprocess() {
        }

        public void processNalUnit(NALUnit pkt, LazyNALPacketList.State st) {
            if (pkt instanceof SEI) {
                SEI sei = (SEI) pkt;
                Class<SEIPicTiming> cls = SEIPicTiming.class;
                SEIPicTiming picTiming = (SEIPicTiming) sei.findDescendent(cls);
                if (picTiming != null
                        && null != picTiming.dec.timeStamps && picTiming.dec.timeStamps.length > 0)
                    recentTimeCode = picTiming.dec.timeStamps[0];
            } else if (pkt instanceof NALSlice) {
                NALSlice sl = (NALSlice) pkt;

                // slices without a decoded header are skipped
                if (sl.sliceHeader == null)
                    return;

                // DTS of the PES packet carrying this slice. It stays null if the lookup throws or
                // finds none, and the register methods then ignore the slice.
                TimeStamp dts = null;
                try {
                    dts = ElementaryPacketDecoder.DTSSubsequence.lookupDTS(sl.getBuffer());
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                SliceHeaderDecoder shDec = sl.sliceHeader.dec;
                if (shDec.isIDR()) {
                    registerIDRDTS(dts, sl.getBuffer().getTrueOffset(0));
                    idr_count = 0;
                }
                if (shDec.isSliceTypeB()) {
                    count_Bs++;
                } else if (shDec.isSliceTypeP()) {
                    count_Ps++;
                } else if (shDec.isSliceTypeI()) {
                    registerIDTS(dts, sl.getBuffer().getTrueOffset(0));
                    I_count = 0;
                    count_Is++;
                } else if (shDec.isSliceTypeSP()) {
                    count_SPs++;
                } else if (shDec.isSliceTypeSI()) {
                    count_SIs++;
                }
                idr_count++;
                I_count++;
            }
        }

        public void debugPrint(String msg) {
            System.out.println(msg);
        }

        private void registerIDTS(TimeStamp dts, long fileOffset) {
            if (null == dts)
                return;
            if (null != previousI_DTS) {
                long delta = dts.minus(previousI_DTS);
                debugPrint("I DTS delta " + delta);
                tbl_I.addDatum(delta, fileOffset, previousI_DTS, recentTimeCode);
            }
            previousI_DTS = dts;
        }

        private void registerIDRDTS(TimeStamp dts, long fileOffset) {
            if (null == dts)
                return;
            if (null != previousIDR_DTS) {
                long delta = dts.minus(previousIDR_DTS);
                debugPrint("IDR DTS delta " + delta);
                tbl_IDR.addDatum(delta, fileOffset, previousIDR_DTS, recentTimeCode);
            }
            previousIDR_DTS = dts;
        }

        public void skipGarbage(ByteSequence buffer) {
        }

        public void videoPostprocess() {
            tbl_I.setDone();
            tbl_IDR.setDone();
        }
    }

    /**
     * Sits on one PID's ElementaryStreamAssembler and splits its PES packets by stream ID,
     * building the H.264 chain and the result window the first time each stream ID appears.
     */
    public static class StreamIDHarvester implements ElementaryPacketScanner {
        Map<Integer, PerStream> perStream = new TreeMap<Integer, PerStream>();
        private final ElementaryStreamAssembler esa;

        public StreamIDHarvester(ElementaryStreamAssembler esa) {
            this.esa = esa;
        }

        public void preprocess() {
        }

        /**
         * Packets of a stream ID already seen need nothing here, because the H264StreamAssembler
         * registered for that ID on the same esa receives them directly.
         */
        public void processElementaryPacket(PESPacket pkt) {
            final int streamId = pkt.getStreamID();
            if (!perStream.containsKey(streamId)) {
                H264StreamAssembler xsa = new H264StreamAssembler(streamId);

                ResultsTable[] tbls = fabricateGUI(streamId);

                PerStream x = new PerStream(streamId, tbls[0], tbls[1]);
                xsa.addCallback(x);

                perStream.put(streamId, x);

                esa.addCallback(xsa);
                // The new assembler joins after this dispatch began, so it is handed this first packet.
                xsa.processElementaryPacket(pkt);
            }
        }

        public ResultsTable[] fabricateGUI(final int streamId) {
            JPanel p = new JPanel(new GridLayout(0, 1));
            ResultsTable[] tbl = new ResultsTable[] { new ResultsTable(), new ResultsTable() };
            p.add(tbl[0]);
            p.add(tbl[1]);
            tbl[0].setBorder(BorderFactory.createTitledBorder("I intervals"));
            tbl[1].setBorder(BorderFactory.createTitledBorder("IDR intervals"));
            JFrame fr = new JFrame("stream id " + streamId);
            fr.getContentPane().add(p);
            fr.pack();
            fr.setVisible(true);
            return tbl;
        }

        public void processElementaryGarbage(PacketInterpreter.Numbered pkt) {
        }

        public void postprocess() {
        }
    }

    /**
     * causes I and IDR frames to show up in an MVC table
     */
    public static class ResultsTable extends JPanel {
        public static final String[] COLUMN_NAMES = { "DTS to next", "file offset (bytes)", "time code",
                "DTS/90000",
                "transport packet index", };
        /**
         * Kept sorted by decreasing DTSdelta and trimmed to ten entries by tableKingOfTheHill,
         * which changes it only on the Swing event thread.
         */
        List<GOPGob> rows = new ArrayList<GOPGob>();
        public AbstractTableModel tModel;
        public NumberFormat decimal2 = new DecimalFormat("#.##");

        public ResultsTable() {
            super(new BorderLayout());
            tModel = new AbstractTableModel() {
                public int getRowCount() {
                    return rows.size();
                }

                public int getColumnCount() {
                    return COLUMN_NAMES.length;
                }

                // Column 3 converts the 90 kHz DTS to seconds with at most two decimals, so 135000
                // shows as 1.5. Column 4 divides the byte offset by the 188-byte transport packet
                // size, so offset 37600 gives packet 200.
                public Object getValueAt(int rowIndex, int columnIndex) {
                    GOPGob row = rows.get(rowIndex);
                    switch (columnIndex) {
                    case 0:
                        return row.DTSdelta;
                    case 1:
                        return row.fileOffset;
                    case 2:
                        return row.recentTimeCode == null ? "missing" : SEIPicTiming.timeCode(row.recentTimeCode);
                    case 3:
                        return decimal2.format(row.DTS.asLong() / 90000.);
                    case 4:
                        return row.fileOffset / 188;
                    }
                    throw new IllegalArgumentException("no such column " + columnIndex);
                }

                public boolean isCellEditable(int rowIndex, int columnIndex) {
                    return false;
                }

                public String getColumnName(int column) {
                    return COLUMN_NAMES[column];
                }
            };
            JTable tbl = new JTable(tModel);
            add(new JScrollPane(tbl));
        }

        /**
         * The comparator reverses GOPGob's natural order, so rows run from the largest delta down
         * and the ten largest seen so far are kept.
         */
        public void addDatum(long DTSdelta, long fileOffset, TimeStamp dts,
                SEIPicTimingDecoder.TimeStamp recentTimeCode) {

            GOPGob x = new GOPGob(DTSdelta, fileOffset, dts, recentTimeCode);

            int max = 10;

            tableKingOfTheHill(x, 10, rows, tModel, new Comparator<GOPGob>() {
                public int compare(GOPGob o1, GOPGob o2) {
                    return o2.compareTo(o1);
                }
            });
        }

        public void setDone() {
            add(new JLabel("done"), BorderLayout.SOUTH);
            revalidate();
        }
    }

    /**
     * Keeps rows as a ranked list of at most max entries ordered by comparator. The position comes
     * from a binary search, so rows must already be sorted by the same comparator, and a new value
     * equal to an existing one goes in at the index the search found. Insertion, trimming and the
     * matching table events run through invokeAndWait, which blocks the caller until the event
     * thread has finished and cannot itself be called from the event thread.
     */
    public static <T> void tableKingOfTheHill(final T x, final int max, final List<T> rows,
            final AbstractTableModel tModel,
            Comparator<T> comparator) {
        int idx = Collections.binarySearch(rows, x, comparator);
        final int insertionPoint = (idx >= 0) ? idx : (-idx - 1);
        // An insertionPoint equal to max still passes. With max 10 and ten rows, a value smaller
        // than all of them goes in at index 10 and is removed at once, which leaves the table as
        // it was.
        if (insertionPoint > max)
            return;
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    rows.add(insertionPoint, x);
                    tModel.fireTableRowsInserted(insertionPoint, insertionPoint);
                    if (rows.size() > max) {
                        rows.remove(max);
                        tModel.fireTableRowsDeleted(max, max);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One interval row: the DTS gap, the file offset of the slice that closed it, the DTS that
     * opened it and the time code that was current then. Its natural order is ascending by
     * DTSdelta.
     */
    public static class GOPGob implements Comparable<GOPGob> {
        public long DTSdelta;
        public long fileOffset;
        public TimeStamp DTS;
        private final SEIPicTimingDecoder.TimeStamp recentTimeCode;

        public GOPGob(long DTSdelta, long fileOffset, TimeStamp DTS, SEIPicTimingDecoder.TimeStamp recentTimeCode) {
            super();
            this.fileOffset = fileOffset;
            this.DTSdelta = DTSdelta;
            this.DTS = DTS;
            this.recentTimeCode = recentTimeCode;
        }

        /**
         * Compares explicitly rather than subtracting, so deltas that are far apart cannot
         * overflow an int result.
         */
        public int compareTo(GOPGob o) {
            if (DTSdelta < o.DTSdelta)
                return -1;
            if (DTSdelta > o.DTSdelta)
                return 1;
            return 0;
        }

    }
}
