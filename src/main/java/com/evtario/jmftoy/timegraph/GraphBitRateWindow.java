/*
 * A command-line viewer that plots a sliding-window bit rate for the PES packets in the file named
 * by the first argument. A low-priority background thread walks the packets, groups payload bytes
 * by decoding timestamp, and keeps a queue of those groups that spans a fixed number of 90 kHz
 * ticks. For each timestamp after the queue first fills, it adds the window's bits divided by its
 * duration in seconds to the model. The model notifies the graph, which draws on the Swing event
 * thread, while zoom limits come from the graph's overall data extent.
 */
package com.evtario.jmftoy.timegraph;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.PESIterator;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JFrame;

public class GraphBitRateWindow
{

  public static void main(String [] argv)
    throws IOException
  {
    // A missing argument ends the program with ArrayIndexOutOfBoundsException.
    String fname = argv[0];
    FileByteSequence fbs =
        new FileByteSequence(
                             new RandomAccessFile(fname, "r")
                             ,
                             fname
                             );
    PESIterator iter = new PESIterator(null, fbs);
    JFrame fr = new JFrame("graph bit rate - window");
    // The constructor ignores its argument.
    BufferGraphModel model =
        new BufferGraphModel(-1);
    final GenericGraph<TimeStamp, TimeStamp, Long, Double, Double, Double> g =
        GraphBufferLevels.canonicalGraph(model);
    // The zoom limits follow the extent of all the graph's models, read at the moment they are
    // asked for.
    ClicheDoubleZoomBrain vZoom = new ClicheDoubleZoomBrain(1) {

      @Override
      public Double maximumDatum()
      {
        return g.getMaximumYDatum();
      }

      @Override
      public Double minimumDatum()
      {
        return g.getMinimumYDatum();
      }

    };
    ClicheTimeStampZoomBrain hZoom = new ClicheTimeStampZoomBrain(1) {

      @Override
      public TimeStamp maximumDatum()
      {
        return g.getMaximumXDatum();
      }

      @Override
      public TimeStamp minimumDatum()
      {
        return g.getMinimumXDatum();
      }

    };
    GraphPlus<TimeStamp, TimeStamp, Long, Double, Double, Double> gPlus =
        new GraphPlus<TimeStamp, TimeStamp, Long, Double, Double, Double>(
                                                                          g,
                                                                          hZoom,
                                                                          vZoom,
                                                                          new ClicheSetOMatic_TimestampDouble(g)
                                                                          );
    g.addModel(model);
    fr.getContentPane().add(gPlus);

    int windowSizePCRs = 90000; // 1 s
    int bitRate = 2000000; // 2 Mb/s
    // window length in 90 kHz ticks: time to send bufferSizeBits at bitRate
    long bufferSizeBits = 4800000;
    // Window length in 90 kHz ticks: 4800000 * 90000 / 2000000 = 216000 ticks, which is 2.4 s. The
    // bit count is a long because the intermediate 4.32e11 would overflow an int.
    windowSizePCRs = (int)(bufferSizeBits * 90000 / bitRate);

    gPlus.setBorder(
                    BorderFactory.createTitledBorder(
                                                     fname + " window="+windowSizePCRs+" PCRs"
                                                     )
                    );
    Thread t = new Thread(
                          new BufferWindowPESScanner(iter, model, g, windowSizePCRs)
                          );
    t.setPriority(Thread.MIN_PRIORITY);
    // The scan starts before the frame is shown; until then, adjustCore returns early because the
    // component has no graphics context.
    t.start();
    fr.pack();
    fr.setVisible(true);
  } // end main()

  /* ******************************************************************** *
   * Nested Class(es)                                                     *
   * ******************************************************************** */

  protected static class BufferWindowPESScanner
    implements Runnable
  {

    private final PESIterator iter;
    protected DoubleVsTimeStamp_GraphModel model;
    protected GenericGraph<TimeStamp, TimeStamp, Long, Double, Double, Double> graph;
    /**
     * Oldest group first; byteSum is the sum of the queued byte counts plus any bytes not yet
     * assigned to a group.
     */
    LinkedList<Gob> window = new LinkedList<Gob>();
    /**
     * The timestamp of the most recently evicted group; it stays null until the first eviction.
     */
    TimeStamp windowStart = null;

    public static class Gob
    {

      public final TimeStamp dts;
      /**
       * The bytes collected since the previous group was recorded, not a running total.
       */
      public final long byteCount;

      public Gob(TimeStamp dts, long byteCount)
      {
        super();
        this.byteCount = byteCount;
        this.dts = dts;
      }

    } // end class Gob

    public final long windowSizePCRs;

    protected long byteSum = 0;

    protected BufferWindowPESScanner(
                                     PESIterator iter,
                                     DoubleVsTimeStamp_GraphModel model,
                                     GenericGraph<TimeStamp, TimeStamp, Long, Double, Double, Double> graph,
                                     long windowSizePCRs
                                     )
    {
      this.iter = iter;
      this.model = model;
      this.graph = graph;
      this.windowSizePCRs = windowSizePCRs;
    } // end constructor

    @Override
    public void run()
    {
      long bufferLevel = 0;
      int count = 0;
      TimeStamp lastDTS = null;
      while (iter.hasNext()) {
        PacketInterpreter.Numbered pi = iter.next();
        count++;
        if (!(pi instanceof PESPacket))
          continue;
        PESPacket pes = (PESPacket)pi;
        // Each packet's payload is counted in both totals before its timestamp is known.
        long payloadLength = pes.getPayloadBuffer().getLength();
        bufferLevel += payloadLength;
        byteSum += payloadLength;
        TimeStamp dts = null;
        try {
          // Padding and the other header-less streams carry no PTS/DTS fields to read.
          if (pes.decoder.hasOptionalPESHeader())
            dts = pes.decoder.getLogicalDTS();
        } catch (DecodeException e) {
          e.printStackTrace();
        }
        // A packet without its own timestamp reuses the last one, so consecutive groups can share
        // a timestamp.
        if (dts == null)
          dts = lastDTS;
        if (dts != null) {
          Gob g = new Gob(dts, bufferLevel);
          window.add(g);
          // Evicts groups at least a full window older than the newest one. The newest group
          // differs from itself by 0, so the loop ends before the queue empties as long as the
          // window size is positive. For example, with groups at 0, 100000 and 220000 and a window
          // of 216000, only the group at 0 is removed.
          for (
               Gob oldest = window.getFirst();
               dts.minus(oldest.dts) >= windowSizePCRs;
               oldest = window.getFirst()
               ) {
            byteSum -= oldest.byteCount;
            windowStart = oldest.dts;
            window.removeFirst();
          }
          GraphBufferLevels.maybeZoom(dts, byteSum * 8, model, graph);
          // Nothing is plotted until the stream has covered a full window. In the example above,
          // the duration is (220000 - 0) / 90000, about 2.44 s.
          if (null != windowStart) {
            // add datum
            double seconds = dts.minus(windowStart) / 90000d;
            model.addDatum(dts.asLong(), byteSum * 8 / seconds);
          }
          // Reset only after a group is recorded; bytes seen before the first timestamp carry over
          // into the first group.
          bufferLevel = 0; // flush
          lastDTS = dts;
        }
      } // end for all PES
      // The count includes packets that are not PES packets.
      System.out.println(count+" packets scanned");
    } // end run()

  } // end class BufferWindowPESScanner

  public static class BufferGraphModel
    extends DoubleVsTimeStamp_GraphModel
  {

    public BufferGraphModel(int bitRate)
    {
    }

    @Override
    public synchronized void addDatum(long ts, double y)
    {
      super.addDatum(ts, y);
    }

  } // end class BufferGraphModel

} // end class GraphBitRateWindow
