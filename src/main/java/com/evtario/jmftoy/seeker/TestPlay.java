/*
 * Decodes one video stream from an MPEG transport stream file and paints each decoded picture into
 * a Swing component as soon as it is ready. Bytes reach the LibMPEG renderer through feed in one
 * of three ways: as PES payloads from the elementary-packet callback, as transport payloads
 * reassembled by a PESBuffer, or, in main, from a TransportBuffer that scans the raw file for the
 * chosen PID. After every feed, all pictures the renderer has finished are drained and drawn one
 * after another, and img keeps the most recent one.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.analysis.ElementaryPacketScanner;
import com.evtario.jmftoy.analysis.TransportStreamScanner;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class TestPlay extends JComponent implements ElementaryPacketScanner, TransportStreamScanner
{
    /**
     * Only PES packets whose stream ID equals this value are decoded; main passes -1 because it
     * feeds bytes through its own callback instead.
     */
    protected int streamID;

    LibMPEG renderer = new LibMPEG();

    Image img;
    /**
     * Reset to 0 right after each increment, so the test in feed always passes and every fetched
     * picture is painted.
     */
    int cycle=0;

    com.evtario.jmftoy.analysis.tstd.PESBuffer pb;

    public TestPlay(int streamID) throws IOException {
        this.streamID = streamID;
        pb = new com.evtario.jmftoy.analysis.tstd.PESBuffer(streamID);
        setDoubleBuffered(false);
    }

    public void paint(Graphics g)
    {
        if (img != null) {
            g.drawImage(img, 0, 0, null);
        }
    }
    public Dimension getPreferredSize()
    {
        return new Dimension(800,600);
    }

    /**
     * Reads the whole sequence into one array before decoding; the length is narrowed to int
     * first.
     */
    private void feed(ByteSequence seq) throws IOException {
        int length = (int)seq.getLength();
        byte[] bytes = new byte[length];
        AbstractByteSequence.fullRead(seq, bytes);
        feed(bytes);
    }

    private void feed(byte[] bytes) {
        renderer.feed(bytes);
        // Drains the renderer, since one feed can complete several pictures or none.
        while (true) {
            GOP.Buffer gb = renderer.maybeFetchImage();
            if (gb == null)
                break;
            if ( (++cycle) > 0) {
                cycle = 0;
                img = createImage(gb.getMIS());
                // Paints straight onto the component's graphics instead of calling repaint, so
                // each picture shows while the decoding loop is still running.
                paint(getGraphics());
            }
        }
    }

    public void preprocess() {}
    public void processElementaryPacket(PESPacket pkt)
    {
        try {
            if (streamID == pkt.getStreamID()) {
                ByteSequence seq = pkt.getPayloadBuffer();
                feed(seq);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void processElementaryGarbage(PacketInterpreter.Numbered p) {}
    public void postprocess() {}

    public void processGarbage(PacketInterpreter p) {}
    public void processTransportPacket(MPEGTransportPacket pkt, ScanTransportPackets scanner) {
        // Only transport packets with PID 481 are handled; all others return at once.
        if (481 != pkt.getPID())
            return;

        try {
            if (pkt.payload == null)
                return;
            ByteSequence seq = pkt.payload.getBuffer();
            // Loads the packet payload into the PESBuffer; check then yields entries until it
            // returns null, and only entries that carry a buffer are decoded, the rest being
            // dropped.
            pb.load(0.0, seq.getLength(), 1.0, seq);
            com.evtario.jmftoy.analysis.tstd.PESBuffer.FillOrDiscard fill;
            while ( null != (fill = pb.check()) ) {
                if (fill.buffer != null) {
                    feed(fill.buffer);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void transportPostprocess() {}

    public static void main(String[] argv) throws IOException {
        final TestPlay x;
        final TransportBuffer tb;

        String fname = argv[0];
        RandomAccessFile raf = new RandomAccessFile(fname, "r");
        FileByteSequence fbs = new FileByteSequence(raf, fname);
        // Chooses the video PID by scanning the file's packet list; a negative result means none
        // was found.
        int pid = PictureHunter.findVideoPID(new TransportPacketList(null, fbs), 20000);
        if (pid < 0)
            throw new IllegalArgumentException("Unable to determine video PID");

        PictureHunter.findVideoStream(new TransportPacketBag(fbs), pid);

        x = new TestPlay(-1);


        FileInputStream istr = new FileInputStream(fname);
        // Reads the file a second time as a plain stream; TransportBuffer hands each reassembled
        // PES chunk to the callback below.
        tb = new TransportBuffer(istr, pid);

        Runnable runnable = new Runnable()
        {
            public void run()
            {
                try {
                    tb.run_(new PESBuffer.Callback()
                    {
                        public void feed(byte[] buffer, int offset, int length)
                        {
                            // Copies just the given slice, because feed takes a whole array.
                            byte[] tmp = new byte[length];
                            System.arraycopy(buffer, offset, tmp, 0, length);
                            x.feed(tmp);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        JFrame f = new JFrame("test play");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.getContentPane().add(x);
        f.pack();
        f.show();

        // Decoding runs on the calling thread after the frame is shown, and the printed time
        // covers the whole file.
        if (runnable != null) {
            Util.Timer t = new Util.Timer();
            runnable.run();
            System.out.println(t.elapsed() + "ms elapsed");
        }
    }

    /**
     * Registers a new instance with an existing scanner, so it decodes packets as the scanner
     * delivers them.
     */
    public static TestPlay jigger(ScanTransportPackets scan, int pid, int streamID) throws IOException
    {
        TestPlay x = new TestPlay(streamID);
        scan.addCallback(x);
        return x;
    }
}
