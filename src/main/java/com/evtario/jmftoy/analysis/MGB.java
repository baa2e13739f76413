/*
 * Measures transport packet rates per PID over a sliding time window and hands each window to a
 * Reporter, which main takes from an MGBPanel shown in a frame. Packet times come from a PCR-based
 * TimeMapper, and packets are counted into fixed-length time buckets. Each time a packet falls
 * into a new bucket, the counts of the most recent buckets are summed and reported as packets per
 * second. main uses 0.1 s buckets and a window of 10 buckets.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.ManyTool;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.timegraph.VideoBitRate;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MGB {
    private MGB() {
        throw new UnsupportedOperationException("this is a utility class");
    }

    public static void main(String[] argv) throws IOException {
        if (argv.length < 1) {
            ManyTool.jigger("MGB analyzer", MGB.class);
        } else {
            Frame fr = new Frame("MGB graph");
            MGBPanel mgbPanel = new MGBPanel();

            fr.add(mgbPanel);
            fr.pack();
            fr.setVisible(true);
            // The listener only prints window events to standard output.
            fr.addWindowListener(new WindowAdapter() {

                public void windowClosed(WindowEvent e) {
                    System.out.println(e);
                }

                public void windowClosing(WindowEvent e) {
                    System.out.println(e);
                }

            });

            Reporter pRep = mgbPanel.getReporter();

            @SuppressWarnings("resource")
            FileByteSequence fbs = new FileByteSequence(new RandomAccessFile(argv[0], "r"), argv[0]);
            TransportPacketList tpl = new TransportPacketList(null, fbs);
            mgbAnalyze(tpl, 0.1, 10, pRep);
        }
    }

    /**
     * <p>
     * For each time interval t_i
     * </p>
     * <p>
     * foreach PID P: m_i^P = count(P) / t_i
     * </p>
     * <p>
     * some c * {t_i} is the window function for G(pid, t0 ... infinity)
     * </p>
     *
     * @param tpl
     * @param tauSeconds
     * @param bucketCount
     * @param pw
     */
    private static void mgbAnalyze(List<PacketInterpreter.Numbered> tpl, double tauSeconds,
            int bucketCount, Reporter pw) {
        // Distinct PIDs in the order they are first seen. This order sets the column order of
        // every report.
        ArrayList<Integer> pids = new ArrayList<Integer>();

        /** map from PID to packet count, per time interval. */
        LinkedList<Map<Integer, int[]>> buckets = new LinkedList<Map<Integer, int[]>>();
        // buckets is pre-filled with bucketCount empty maps and then shifted by one on each bucket
        // change, so it always holds exactly bucketCount maps and every change triggers a report.
        int bucket,
                lastBucket = 0;
        /*
         * fill first bucketCount times, then at each timer tick clean up and
         * report the last bucketCount items
         */

        while (buckets.size() < bucketCount)
            buckets.add(new TreeMap<Integer, int[]>());

        NumberFormat nf6 = NumberFormat.getInstance();
        nf6.setMaximumFractionDigits(6);
        nf6.setGroupingUsed(false);
        MPEGTransportPacket pkt;
        VideoBitRate.TimeMapper timeMap = new VideoBitRate.TimeMapper(tpl, PictureHunter.findPCRPID(tpl, 1000000));
        TimeStamp.F t0 = timeMap.timeFor(0l);
        int pid;
        for (PacketInterpreter.Numbered pi : tpl) {
            if (pi instanceof MPEGTransportPacket) {
                pkt = (MPEGTransportPacket) pi;
                long trueOffset = pkt.decoder.buffer.getTrueOffset(0);
                double t = timeMap.timeFor(trueOffset).minus(t0) / 90000.;
                // The bucket index is the truncated quotient, so with tau 0.1 a packet at t = 0.37
                // s falls into bucket 3. A jump over several indices still adds only one new
                // bucket.
                bucket = (int) (t / tauSeconds);
                if (bucket != lastBucket) {
                    if (buckets.size() >= bucketCount) {
                        double t_n = (bucket - bucketCount) * tauSeconds;
                        // While fewer than bucketCount buckets have passed, deltaT divides by the
                        // time actually covered: with lastBucket 2 and ten buckets it is 0.3 s,
                        // and from lastBucket 9 on it stays at 1.0 s. For a new bucket 15, t_n is
                        // 0.5 s.
                        bucketReport(pids, buckets, Math.min(lastBucket + 1, buckets.size()) * tauSeconds, pw, t_n);
                        buckets.removeFirst();
                    }
                    buckets.add(new TreeMap<Integer, int[]>());
                    lastBucket = bucket;
                }
                Map<Integer, int[]> last = buckets.getLast();

                pid = pkt.getPID();
                // not already present?
                if (!pids.contains(pid))
                    // add it
                    pids.add(pid);

                increment(last, pid);
                // Every packet is also counted under key -1, which bucketReport reads as the total
                // for all PIDs.
                increment(last, -1);
            }
        }
        // Reports the window that is still open when the packets run out, then lets the reporter
        // finish with the full PID list.
        double t_o = (lastBucket - bucketCount) * tauSeconds;
        bucketReport(pids, buckets, Math.min(lastBucket + 1, buckets.size()) * tauSeconds, pw, t_o);
        pw.closeReport(pids);
    }

    /**
     * Sums each PID's counts over every bucket in the window. The window needs at least one
     * counted packet, because the total is read from key -1.
     */
    protected static void bucketReport(List<Integer> pids, List<Map<Integer, int[]>> buckets, double deltaT,
            Reporter pw, double t_n) {
        Map<Integer, int[]> totals = new TreeMap<Integer, int[]>();
        for (Map<Integer, int[]> bucket : buckets) {
            for (Integer pid : bucket.keySet()) {
                add(totals, pid, bucket.get(pid)[0]);
            }
        }
        int totalPackets = totals.get(-1)[0];

        pw.reportHandler(t_n, totalPackets, deltaT, pids, totals);
    }

    /**
     * Writes one tab-separated line per window: t_n, the rate for all PIDs, then one rate per PID
     * in pids order, with 0 for a PID absent from the window. The header line is written only by
     * closeReport, after all the data rows.
     */
    public static class PrintReporter implements Reporter {
        protected final PrintWriter pw;
        NumberFormat nf6;

        public PrintReporter(PrintWriter pw) {
            this.pw = pw;
            nf6 = NumberFormat.getInstance();
            nf6.setMaximumFractionDigits(6);
        }

        public void reportHandler(double t_n, int totalPackets, double deltaT, List<Integer> pids,
                Map<Integer, int[]> totals) {
            pw.print(nf6.format(t_n));
            pw.print("\t" + (totalPackets / deltaT));
            for (Integer pid : pids) {
                int[] ints = totals.get(pid);
                int count = 0;
                if (null != ints)
                    count = ints[0];
                double packetRate = count / deltaT;
                pw.print("\t" + packetRate);
            }
            pw.println();
        }

        public void closeReport(ArrayList<Integer> pids) {
            pw.print("t\tall");
            for (Integer pid : pids)
                pw.print("\t" + pid);
            pw.println();
            pw.flush();
        }
    }

    public static interface Reporter {
        public void reportHandler(double t_n, int totalPackets, double deltaT, List<Integer> pids,
                Map<Integer, int[]> totals);

        public void closeReport(ArrayList<Integer> pids);
    }

    /**
     * Counts are held in one-element arrays, so they are bumped in place without putting a new
     * value into the map.
     */
    public static void increment(Map<Integer, int[]> counts, int pid) {
        int[] x = counts.get(pid);
        if (x == null)
            counts.put(pid, x = new int[1]);
        x[0]++;
    }

    public static void add(Map<Integer, int[]> counts, int pid, int a) {
        int[] x = counts.get(pid);
        if (x == null)
            counts.put(pid, x = new int[1]);
        x[0] += a;
    }
}
