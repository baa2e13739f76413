/*
 * Splits an MPEG-2 video elementary stream into access units and hands each one, with the PES
 * timestamps that were current when it began, to an AccessUnitSink. Each PES payload is appended
 * to the inherited buffer and scanned for a 00 00 01 start code followed by a sequence header
 * (0xb3) or picture (0x00) code; the bytes before such a boundary form one unit. The scan
 * position, the index where the newest payload starts and the landmine flag all persist between
 * calls, so a boundary found in one packet can close a unit begun several packets earlier. The
 * static helpers feed the video and audio repacketizers from either a transport stream, split by
 * PID, or a PES stream. They then flush the video repacketizer, the audio repacketizer and the
 * multiplexer in that order.
 */
package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.PESIterator;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.MPEGTransportStream;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the scan state for one video PID; process must be called once per PES packet in stream
 * order, and flush once at the end.
 */
public class M2VideoRepacketizer extends Repacketizer {

    /**
     * Timestamps from the most recent PES header that carried them; the next unit cut takes them,
     * and they are then cleared.
     */
    private TimeStamp currPTS = null;
    private TimeStamp currDTS = null;
    /**
     * Buffer index where the boundary scan resumes, kept across calls so bytes already scanned are
     * not scanned again.
     */
    int cursor = 0;
    /** Where this packet's bytes begin, less 3, or MAX_VALUE: only a boundary from here ends a unit. */
    private int fresh = Integer.MAX_VALUE;
    private AccessUnitSink multiplexer;
    /**
     * Set when a sequence header code is seen, so that the next picture start code is not treated
     * as a boundary and the header stays in the same unit as its picture.
     */
    boolean landmine = false;
    private int pid;

    public M2VideoRepacketizer(AccessUnitSink multiplexer, int pid) {
        this.multiplexer = multiplexer;
        this.pid = pid;
    }

    /**
     * Appends one PES payload, cuts at most one finished unit, then records this packet's PTS/DTS
     * for the unit that follows.
     */
    public void process(ElementaryPacketDecoder pkt)
            throws DecodeException, IOException {
        ByteSequence buf = pkt.getPayloadBuffer();
        // Example: with 100 bytes already buffered, fresh becomes 97, so a start code whose first
        // byte sits at 97..99 and runs into the new payload still counts. With an empty buffer no
        // cut can happen in this call.
        fresh = bytesInBuffer() > 0 ? bytesInBuffer() - 3 : Integer.MAX_VALUE;
        addToBuffer(buf);
        // At most one unit is cut per call, holding every picture begun in earlier packets, such
        // as the two fields of a frame. It is cut before this packet's timestamps are stored,
        // so a unit ending inside this payload keeps the PTS/DTS of the packet that started it.
        extractAccessUnit();
        if(pkt.hasPTS()) {
            currPTS = pkt.getPTS();
            // A DTS is read only when the packet also has a PTS.
            if(pkt.hasDTS()) {
                currDTS = pkt.getDTS();
            }
        }
    }

    /**
     * Scans forward from cursor and sends the bytes before the first qualifying boundary;
     * atPictureBoundary runs for every position, even rejected ones, so landmine tracks every
     * header passed.
     */
    private void extractAccessUnit() {
        // Four bytes (the three-byte prefix plus the code byte) must be present from cursor
        // onward.
        while( cursor + 3 < bytesInBuffer() ) {
            // cursor > 0 keeps a unit from being empty, since a start code at index 0 already
            // heads the unit being built.
            if( atPictureBoundary(cursor) && cursor > 0 && cursor >= fresh ) {
                sendAccessUnit(cursor);
                return;
            }
            cursor++;
        }
    }

    /**
     * Sends the first count buffered bytes as one unit and drops them from the buffer.
     */
    private void sendAccessUnit(int count) {
		if(null != currDTS && 603594L == currDTS.asLong())
            System.err.println("foo");

        multiplexer.sendVideoAccessUnit(pid, currPTS, currDTS, subBuffer(count));
        // Cleared so a later unit whose PES had no timestamps is sent with null PTS/DTS, which the
        // sink accepts.
        currPTS = currDTS = null;
        burnBytes(count);
        // Called from extractAccessUnit with count equal to cursor, this leaves cursor at 1, one
        // past the start code that now heads the buffer, so the same boundary is not found again.
        cursor = cursor - count + 1;
    }

    /**
     * Whatever remains in the buffer goes out as a final unit even without a closing boundary, and
     * then the sink is told to flush.
     */
    public void flush() {
        int n = bytesInBuffer();
        if(n > 0 ) {
            sendAccessUnit(n);
        }
        multiplexer.flushVideoAccessUnits();
    }

    /**
     * Returns true at a sequence header code, and at a picture start code unless a sequence header
     * came first. In that case it clears landmine and returns false, so its result depends on the
     * order of calls. Every other start code returns false.
     */
    private boolean atPictureBoundary(int idx) {
        if(idx + 3 >= bytesInBuffer()) {
            return false;
        }
        if( !atStartCode(idx) ) {
            return false;
        }
        // we're at start code, check code
        int startCode = 0xff & getByteAt(idx+3);
        if(startCode == 0xb3) {            // sequence header just precedes I pictures
            landmine = true;
            return true;
        }
        if(startCode == 0x00) {
            if(!landmine) {
                return true;
            } else {
                landmine = false;
                return false;
            }
        }
        return false;
    }

    private boolean atStartCode(int idx) {
        return getByteAt(idx+0) == 0x00
                && getByteAt(idx+1) == 0x00
                && getByteAt(idx+2) == 0x01;
    }

    /**
     * Receives the units cut by the repacketizer; here it is the transport multiplexer, either
     * directly or wrapped.
     */
    public static interface AccessUnitSink {
        /**
         * @param pid
         * @param pts may be null
         * @param dts may be null
         * @param data
         */
        public void sendVideoAccessUnit(int pid, TimeStamp pts, TimeStamp dts, ByteSequence data);

        /**
         * Called once by flush, after the last unit has been sent.
         */
        public void flushVideoAccessUnits();
    }

    /**
     * Remultiplexes the file named by the first argument into a fixed local output file, with no
     * multicast sender.
     */
    public static void main(String[] args) throws IOException {
        List<String> argv = new ArrayList<String>(Arrays.asList(args));

        MulticastSender ms = null;
        PacketSink sink = new FileSink("/var/tmp/debug.mpeg", null);


        String fname = argv.get(0);
        ByteSequence fbs = new FileByteSequence(new RandomAccessFile(fname,"r"),fname);
        coreLoop(fbs, sink, ms);
        System.err.println("done");

	}

    /**
     * Builds a transport multiplexer with fixed video and audio PIDs and sends the input through
     * it, detecting whether the input is a transport stream or a PES stream.
     */
    public static void coreLoop(ByteSequence fbs, PacketSink sink, MulticastSender ms)
            throws IOException {
        int videoPid = 0x1e1;
        int audioPid = 0x1e2;
        TransportMultiplexer multiplexer = new TransportMultiplexer(
                sink, 3750000, 4000,
                480, 4000, videoPid,
                new VideoPIDGob(videoPid, 3300000, Math.max(57344, 21000)) {
                    @Override public ByteSequence fabricatePMTElement(int pid) {
                        return TransportMultiplexer.PED_MPEG2Video(pid); // the video is MPEG-2
                    }
                },
                new AudioPIDGob.AC3(audioPid, 200000)
        );
        M2VideoRepacketizer vr = new M2VideoRepacketizer(multiplexer, videoPid);
        Repacketizer ar = new AC3AudioRepacketizer(multiplexer, audioPid);

        // A transport stream is split by PID; anything else is read as a sequence of PES packets.
        boolean iterateTransportStream =
                MPEGTransportStream.probablyTransportStream(fbs);

        if(iterateTransportStream)
            remultiplexTransportStream(fbs, vr, ar, ms);
        else {
            Iterator<? extends PacketInterpreter.Numbered> iter = new PESIterator(null, fbs);
            multiplexPEStoTransport(fbs, vr, ar, ms, iter);
        }

        // The repacketizers flush first, so their last units reach the multiplexer before it
        // flushes.
        vr.flush();
        ar.flush();
        multiplexer.flush();
        // With a sender, this blocks until its queue is empty.
        if(null != ms) {
            System.err.println("clearing queue");
            ms.waitForQueueShrink(0);
        }
    }

    /**
     * Sends PES packets with stream id 0xe0 to the video repacketizer and those with 0xc0 or 0xbd
     * to the audio one; any other stream id and any non-PES packet is skipped.
     */
    public static void multiplexPEStoTransport(
            ByteSequence stream, Repacketizer vr, Repacketizer ar, MulticastSender ms,
            Iterator<? extends PacketInterpreter.Numbered> iter) throws IOException {
        while(iter.hasNext()) {
            PacketInterpreter pi = iter.next();
            if(pi instanceof PESPacket) {
                PESPacket pkt = (PESPacket) pi;
                int streamID = pkt.getStreamID();
                try {
                    long start = System.currentTimeMillis();
                    if( 0xe0 == streamID ) {
                        vr.process(pkt.decoder);
                    } else if( 0xc0 == streamID ) {
                        ar.process(pkt.decoder);
                    } else if( 0xbd == streamID ) {
                        ar.process(pkt.decoder);
                    }

                    long elapsed = (System.currentTimeMillis() - start);
                    if(elapsed > 10) {
                        debug("process took "+elapsed+"ms");
                    }
                } catch (DecodeException e) {
                    e.printStackTrace();
                }
                // Throttles reading so that at most 2493 messages wait in the sender's queue.
                if(null != ms) {
                    ms.waitForQueueShrink(2493);
                }
            }
        }
    }

    /**
     * Rebuilds PES packets from transport packets. The payloads of each PID are collected until
     * the next payload-unit-start flag on that PID, then the whole collection is passed to the
     * repacketizer as one packet.
     */
    public static void remultiplexTransportStream(ByteSequence stream, M2VideoRepacketizer vr, Repacketizer ar, MulticastSender ms)
            throws IOException {
        TransportPacketBag bag = new TransportPacketBag(stream);
        Iterator<MPEGTransportPacketDecoder> iter = bag.iteratorStartingAt(0);
        FrankensteinByteSequence videoBuffer = new FrankensteinByteSequence();
        FrankensteinByteSequence audioBuffer = new FrankensteinByteSequence();
        while(iter.hasNext()) {
            MPEGTransportPacketDecoder pi = iter.next();
            // 481 is 0x1e1, the video PID used by coreLoop.
            if(481 == pi.getPID()) {	// hack
                // A new PES starts here, so the previous one is complete and is handed over before
                // a fresh buffer begins.
                if(pi.getPayloadUnitStartIndicator()) {
                    try {
                        if(videoBuffer.hasByteAt(0)) {
                            vr.process(new ElementaryPacketDecoder(videoBuffer));
                        }
                    } catch (DecodeException e) {
                        e.printStackTrace();
                    }
                    videoBuffer = new FrankensteinByteSequence();
                }
                try {
                    if(pi.hasPayload()) {
                        videoBuffer.add(pi.getPayloadBuffer());
                    }
                } catch (DecodeException e) {
                    e.printStackTrace();
                }
            } else if(482 == pi.getPID()) {
                if(pi.getPayloadUnitStartIndicator()) {
                    try {
                        if(audioBuffer.hasByteAt(0)) {
                            ar.process(new ElementaryPacketDecoder(audioBuffer));
                        }
                    } catch (DecodeException e) {
                        e.printStackTrace();
                    }
                    audioBuffer = new FrankensteinByteSequence();
                }
                try {
                    if(pi.hasPayload()) {
                        audioBuffer.add(pi.getPayloadBuffer());
                    }
                } catch (DecodeException e) {
                    e.printStackTrace();
                }
            }
        }
        // The last PES of each PID has no following start flag, so it is processed here, audio
        // before video.
        if(audioBuffer.hasByteAt(0)) {
            try {
                ar.process(new ElementaryPacketDecoder(audioBuffer));
            } catch (DecodeException e) {
                e.printStackTrace();
            }
        }
        if(videoBuffer.hasByteAt(0)) {
            try {
                vr.process(new ElementaryPacketDecoder(videoBuffer));
            } catch (DecodeException e) {
                e.printStackTrace();
            }
        }
    }
}
