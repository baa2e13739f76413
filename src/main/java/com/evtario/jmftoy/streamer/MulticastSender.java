/*
 * Sends MPEG transport packets as UDP datagrams, paced by their PCR. Producers queue Messages,
 * each holding several 188-byte packets and a PCR, either through sendPacket in groups of seven or
 * through streamOneFile, which reads a transport stream file. A daemon thread takes the messages
 * in FIFO order and maps each PCR to wall-clock milliseconds against a baseline set by the first
 * message (PCR / 90, the PCR counting at 90 kHz). It sleeps until that time and then sends. The
 * queue is guarded by the object's monitor, and notifyAll wakes both the sender thread and callers
 * blocked in waitForQueueShrink.
 */
package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.scte35.SegmentationNulljack;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MulticastSender implements Runnable, PacketSink {

    /**
     * Opened by the constructor and closed when run ends.
     */
    MulticastSocket sock;
    private SocketAddress tgtAddress;

    /**
     * FIFO of messages waiting to be sent; accessed only while holding this object's monitor.
     */
    LinkedList<Message> packetQueue = new LinkedList<MulticastSender.Message>();
    /**
     * Packets collected by sendPacket until seven are present.
     */
    ArrayList<ByteSequence> packetBuffer = new ArrayList<ByteSequence>();

    /**
     * Wall-clock milliseconds minus PCR/90; null until the first message is timed or after
     * resetTime.
     */
    Double transmissionBaseline = null;
    /**
     * Checked by run between messages; once set, run finishes the current message and then closes
     * the socket.
     */
    boolean deactivated = false;

    public MulticastSender(SocketAddress tgtAddress) throws IOException {
        this.tgtAddress = tgtAddress;

        sock = new MulticastSocket();
    }

    public void deactivateThreadCloseSocket() {
        deactivated=true;
    }

    public Thread startThread() {
        Thread t = new Thread(this, "multicast sender");
        // Math.max(5, 10 - 2) gives priority 8; as a daemon the thread does not keep the JVM
        // alive.
        t.setPriority(Math.max(Thread.NORM_PRIORITY, Thread.MAX_PRIORITY - 2));
        debug("sender thread priority = "+t.getPriority());
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * forgets the PCR-to-wallclock baseline; the next message sets a new one
     */
    public void resetTime() {
        transmissionBaseline = null;
    }

    public synchronized void queue(Message msg) throws IOException {
        packetQueue.add(msg);
        notifyAll();
    }

    /**
     * Blocks until at most maxsize messages are queued; with 0 it returns once the sender thread
     * has taken every message. The one-second timed wait rechecks even without a notify, and an
     * interrupt is printed and the wait continues.
     */
    public synchronized void waitForQueueShrink(int maxsize) {
        while(packetQueue.size() > maxsize) {
            try {
                wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void run() {
        try {
            while(!deactivated)
                processOneMessage();
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("transmission loop dying");
        }
        sock.close();
    }

    /**
     * Takes one message, waits until its wall-clock time and sends it as a single datagram.
     */
    private void processOneMessage() throws IOException {
        Message msg;
        synchronized(this) {
            // With nothing queued, it waits up to a second and returns so that run can recheck
            // deactivated.
            if(packetQueue.isEmpty()) {
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
            msg = packetQueue.removeFirst();
            // Wakes callers in waitForQueueShrink now that the queue is shorter.
            notifyAll();
        }
        // A discontinuity drops the baseline, so this message's PCR becomes the new anchor and it
        // is sent at once.
        if(msg.discontinuity) {
            System.out.println("reset time");
            resetTime();
        }
        long targetTime = wallclockForPCR(msg.pcr);
        long now;
        // Sleeps in a loop because a sleep can end early or be interrupted; it only leaves once
        // the clock has reached the target time.
        while(true) {
            now = System.currentTimeMillis();
            if(now >= targetTime) {
                break;
            }
            long millis = targetTime - now;
            if(millis > 100000) {
                new Exception("WTF?");
            }
            if(millis > 100) {
                debug("sleeping for "+millis);
            }
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long slept = System.currentTimeMillis()-now;
            if(slept > millis + 10) {
                debug("overslept by "+(slept-millis)+"ms");
            }
        }
        if(targetTime+10 < now) {
            debug("late by "+(now-targetTime)+"ms");
        }

        // The whole message is one datagram; seven packets make 7 × 188 = 1316 bytes.
        DatagramPacket pkt = new DatagramPacket(msg.packets, msg.packets.length, tgtAddress);
        sock.send(pkt);
    }

    /**
     * Only packets of exactly 188 bytes are accepted. A message is queued on every seventh call,
     * carrying that call's pcr and discontinuity values; the values passed with the other six
     * calls are not used, and fewer than seven leftover packets stay buffered.
     */
    public void sendPacket(ByteSequence pkt, TimeStamp.F pcr, boolean discontinuity) {
        if(pkt.getLength() != 188) {
            throw new IllegalArgumentException(
                    "byte sequence.getLength() == "+pkt.getLength()
                            +" != "+188);
        }

        packetBuffer.add(pkt);

        int nPackets = 7;

        if(packetBuffer.size() < nPackets) {
            return;
        }


        try {
            byte[] buffer = new byte[packetBuffer.size() * 188];
            for (int i = 0; i < packetBuffer.size(); i++) {
                ByteSequence b2 = packetBuffer.get(i);
                AbstractByteSequence.fullRead(b2, 0, buffer, i*188, (int)b2.getLength());
            }
            Message msg = new Message(buffer, pcr, discontinuity);
            queue(msg);
            packetBuffer.clear();
        } catch(IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shared by all instances. debug prints only every eleventh message: calls 1 to 10 are
     * dropped, call 11 prints and resets the count.
     */
    static int rhino = 0;
    private static void debug(String msg) {
        rhino++;
        if(rhino > 10) {
            debug_(msg);
            rhino=0;
        }
    }
    private static void debug_(String msg) {
        System.out.println(msg);
    }

    private long wallclockForPCR(TimeStamp.F pcr) {
        final long now = System.currentTimeMillis();
        return wallclockForPCR_(pcr,now);
    }
    /**
     * On the first call the baseline becomes now − PCR/90 and the current time is returned, so the
     * first message is sent immediately. Later calls return baseline + PCR/90; for example, with a
     * baseline of 12e9 and a PCR of 90, the result is 12000000001.
     */
    private long wallclockForPCR_(TimeStamp.F pcr, long now) {
        if(transmissionBaseline == null) {
            final long rval = System.currentTimeMillis();
            transmissionBaseline = rval-pcr.asDouble()/90.0;
            return rval;
        }
        long rval = (long)(transmissionBaseline + pcr.asDouble()/90.0);
        // far behind the clock: the 33-bit PCR has wrapped, so move the baseline on by one full wrap
        if(rval < now && (rval + (double)(1L<<32)/90.0) < now) {
            transmissionBaseline = transmissionBaseline + (double)(1L<<33)/90.0;
            rval = (long)(transmissionBaseline + pcr.asDouble()/90.0);
        }

        return rval;
    }

    public static void assertEquals(long a, long b) {
        if(a==b)
            return;
        throw new IllegalStateException("assertion failed : "+a+" != "+b);
    }

    /**
     * Covers three cases: on time, slightly late and left alone, and far late and moved by one PCR
     * wrap. main runs it first, so a failure stops the program before streaming.
     */
    protected static void test1() throws IOException {
        final MulticastSender ms = new MulticastSender(null);
        ms.transmissionBaseline = 12.0E9;
        assertEquals(12000000001L, ms.wallclockForPCR_(new TimeStamp.F(90.0), 12000000000L));
        assertEquals(12000000001L, ms.wallclockForPCR_(new TimeStamp.F(90.0), 12000000040L));
        assertEquals(12095443718L, ms.wallclockForPCR_(new TimeStamp.F(90.0), 12095000000L));
    }

    /**
     * Streams one transport stream file with its own sender thread, seven packets per message, and
     * returns once every message has been sent and the thread has ended.
     */
    public static void streamOneFile(RandomAccessFile raf, InetSocketAddress tgtAddress)
            throws IOException, DecodeException {
        long start = System.currentTimeMillis();
        ByteSequence buffer = new FileByteSequence(raf, "unspecified");
        TransportPacketBag bag = new TransportPacketBag(buffer);

        MulticastSender ms = new MulticastSender(tgtAddress);
        Thread sender = ms.startThread();
        // Preloaded from the whole bag before iteration starts, and required to be valid
        // afterwards; otherwise streaming is refused.
        SegmentationNulljack.PCREstimator pcrEstimator = new SegmentationNulljack.PCREstimator();
        pcrEstimator.preload(bag);
        Iterator<MPEGTransportPacketDecoder> iter = bag.iterator();
        if(!pcrEstimator.valid()) {
            throw new IllegalStateException("failed to initialize pcr estimator");
        }
        long elapsed = System.currentTimeMillis() - start;
        System.out.println("start-up consumed "+elapsed+"ms");
        boolean first = true;
        while(true) {
            // Only the first message is marked as a discontinuity, which restarts PCR timing for
            // this file.
            Message m = assembleMessage(iter, 7, pcrEstimator, first);
            first = false;
            if(null == m) {
                // The queued messages go out before the sender stops.
                ms.waitForQueueShrink(0);
                ms.deactivateThreadCloseSocket();
                try {
                    sender.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
            ms.queue(m);
            // Keeps at most 40 messages queued, so reading stays a bounded distance ahead of
            // sending.
            ms.waitForQueueShrink(40);
        }
    }

    public static void usage(PrintStream pw) {
        pw.println("Usage: \n  java "+ MulticastSender.class.getName()
                +" [ dst-addr dst-port ] file1 [ file2 ... ]");

    }

    /**
     * Address and port are taken only when at least three arguments are given, and before -loop is
     * looked for; with fewer, a fixed default address and port are used. Each file is streamed in
     * turn, and with -loop the whole list repeats without end.
     */
    public static void main(String[] args) throws IOException, DecodeException {
        test1();
        List<String> argv = new ArrayList<String>(Arrays.asList(args));
        if(argv.size() < 1) {
            usage(System.out);
            System.exit(1);
        }

        InetSocketAddress tgtAddress;
        if(argv.size() >= 3) {
            final InetAddress ip = InetAddress.getByName(argv.remove(0));
            int port = Integer.parseInt(argv.remove(0));
            tgtAddress = new InetSocketAddress(ip, port);
        } else {

            tgtAddress = new InetSocketAddress(
                    InetAddress.getByName("225.1.2.69"),
                2580);
        }

        boolean loop = false;
        if( "-loop".equals(argv.get(0)) ) {
            argv.remove(0);
            loop = true;
        }

        while(argv.size() > 0) {
            for (String fname : argv) {

                RandomAccessFile raf = new RandomAccessFile(fname, "r");
                try {
                    streamOneFile(raf, tgtAddress);
                } finally {
                    raf.close();
                }
                System.out.println("done streaming "+fname);
            }
            if(!loop)
                break;
            else
                System.out.println("loop");
        }

    }

    /**
     * @param iter
     * @param nPackets
     * @param pcrEstimator fed every packet; supplies the message's PCR
     * @param discontinuity
     * @return null if no more packets
     * @throws IOException
     */
    private static Message assembleMessage(Iterator<MPEGTransportPacketDecoder> iter
            , final int nPackets, SegmentationNulljack.PCREstimator pcrEstimator
            , boolean discontinuity)
            throws IOException {
        // Reads up to nPackets packets into one array and feeds each to the estimator before the
        // message takes its PCR.
        final int plen = 188;
        byte[] buffer = new byte[nPackets*plen];
        int i;
        for(i=0;i<nPackets && iter.hasNext(); ++i) {
            MPEGTransportPacketDecoder pkt = iter.next();
            AbstractByteSequence.fullRead(pkt.buffer, 0, buffer, i*plen, plen);
            try {
                pcrEstimator.process(pkt);
            } catch (DecodeException e) {
                e.printStackTrace();
            }
        }
        // No packet read means the iterator is exhausted, which ends streaming.
        if(i < 1) {
            debug_("out of packets");
            return null;
        }
        // A short final group is trimmed to its real length; for example, three packets give a
        // 564-byte message.
        if(i*plen < buffer.length) {
            byte[] temp = new byte[i*plen];
            System.arraycopy(buffer, 0, temp, 0, temp.length);
            buffer = temp;
        }

        return new Message(buffer, pcrEstimator.currentPCR(), discontinuity);
    }


    /**
     * Opens a writer on a fixed log path; returns null if it cannot be opened.
     */
    private static PrintWriter xx() {
        try {
            return new PrintWriter(new FileWriter("/tmp/pcr.log"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }


    }

    /**
     * One datagram's worth of packets, the PCR that sets its send time, and whether the timing
     * baseline must be reset first.
     */
    public static class Message {
        TimeStamp.F pcr;
        byte[] packets;
        boolean discontinuity;

        public Message(byte[] packets, TimeStamp.F pcr, boolean discontinuity) {
            this.packets = packets;
            this.pcr = pcr;
            this.discontinuity = discontinuity;
        }
    }
}
