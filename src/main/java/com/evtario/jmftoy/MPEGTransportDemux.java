/*
 * JMF demultiplexer that reads 188-byte transport packets in order from the first stream of a pull
 * data source and exposes one video track. getTracks reads packets until a PAT gives the PMT PID
 * and a PMT names a video PID, then builds the track. The track's readFrame calls consumePayload,
 * which re-parses PAT and PMT packets as they recur and returns the next payload for the track's
 * PID. It drops packets for unregistered PIDs and waits on a packet that belongs to another
 * registered track. Exactly one pending packet is held in transportPacket, and a new one is read
 * only when it is null, so every branch that uses up a packet must clear it. register installs the
 * class ahead of JMF's other demultiplexers.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramMapAnalyzer;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.PASectionDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.media.BadHeaderException;
import javax.media.Buffer;
import javax.media.Demultiplexer;
import javax.media.Format;
import javax.media.IncompatibleSourceException;
import javax.media.PlugInManager;
import javax.media.ResourceUnavailableException;
import javax.media.Time;
import javax.media.Track;
import javax.media.TrackListener;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.PullDataSource;
import javax.media.protocol.PullSourceStream;
import javax.media.protocol.Seekable;

public class MPEGTransportDemux implements Demultiplexer {

    protected DataSource source;
    protected Track[] tracks;
    private PullSourceStream[] streams;
    /**
     * Set from streams[0] in getTracks; every packet read goes through it.
     */
    PullSourceStream stream0;
    private boolean positionable;
    private boolean seekable;
    /**
     * The pending packet. Null means the next maybeReadPacket reads a fresh one from stream0.
     */
    private MPEGTransportPacketDecoder transportPacket;
    public static final int PACKET_LENGTH = 188;
    /**
     * A single array refilled on every packet read.
     */
    private byte[] packetBuffer = new byte[PACKET_LENGTH];
    /**
     * These stay -1 until a PAT or PMT sets them; loadPMT stops as soon as videoPID is positive.
     */
    private int PMTPID = -1;
    private int videoPID = -1;
    private int audioPID = -1;

    // ----------------------------------------------------------------------

    public ContentDescriptor[] getSupportedInputContentDescriptors() {
        return new ContentDescriptor[]{new ContentDescriptor("video.mpeg")};
    }
    // ----------------------------------------------------------------------

    public void start() throws IOException {
        if (source != null) {
            source.start();
        }
    }

    public void stop() {
        if (source != null) {
            try {
                source.stop();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built lazily on first call. setSource must have run first, because streams[0] is read here,
     * and the first call blocks until a PMT naming a video stream has been read.
     */
    public Track[] getTracks() throws IOException, BadHeaderException {
        if (null == tracks) {
            stream0 = streams[0];
            loadPMT();
            // Only a video track is created; the audio PID from the PMT is recorded but gets no
            // track.
            tracks = new Track[]{
                        new VideoTrack(videoPID, new Format("mpeg.video"), true, new Time(0), DURATION_UNKNOWN)
                    };
        }
        return tracks;
    }
    // ----------------------------------------------------------------------

    public boolean isPositionable() {
        return false;
    }

    public boolean isRandomAccess() {
        return false;
    }

    public Time setPosition(Time where, int rounding) {
        // Ignores both arguments and returns null, since getMediaTime does.
        return getMediaTime();
    }

    public Time getMediaTime() {
        return null;
    }

    public Time getDuration() {
        return DURATION_UNKNOWN;
    }
    // ----------------------------------------------------------------------

    public String getName() {
        return "Demultiplexer for Transport Streams";
    }
    // ----------------------------------------------------------------------

    public void open() throws ResourceUnavailableException {
    }

    public void close() {
        if (source != null) {
            try {
                source.stop();
                source.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleared even when stop or disconnect fails, so later start and stop calls do
                // nothing.
                source = null;
            }
        }
    }
    // ----------------------------------------------------------------------

    public void reset() {
    }
    // ----------------------------------------------------------------------

    public Object[] getControls() {
        return new Object[0];
    }

    public Object getControl(String controlType) {
        return null;
    }
    // ----------------------------------------------------------------------

    public void setSource(DataSource source) throws IOException, IncompatibleSourceException {
        // Only pull sources are accepted. The stream array must be non-empty because packets are
        // read from element 0.
        if (source instanceof PullDataSource) {
            PullDataSource ps = (PullDataSource) source;
            PullSourceStream[] streams = ps.getStreams();

            if (streams == null) {
                throw new IOException("null stream from data source");
            }
            if (streams.length == 0) {
                throw new IOException("emptpy stream array from data source");
            }
            this.source = source;
            this.streams = streams;

            this.positionable = streams[0] instanceof Seekable;
            this.seekable = positionable && ((Seekable) streams[0]).isRandomAccess();
        } else {
            throw new IncompatibleSourceException("I only do pull sources, not " + source.getClass().getName());
        }
    }

    /**
     * Loops under this object's monitor until a packet for PID turns up, then copies its payload
     * into buf and returns the count from fullRead. PAT and PMT packets are parsed and used up on
     * the way. A packet whose PID no track registers is dropped. An undecodable packet is skipped.
     * IOException from reading, including a short read at end of stream, propagates to the caller.
     */
    protected int consumePayload(int PID, byte[] buf, int offset, int length, VideoTrack track) throws IOException {

        boolean notifiedBlock = false;
        synchronized (this) {
            while (true) {
                try {
                    maybeReadPacket();
                    int pktPid = transportPacket.getPID();
                    if (pktPid == 0) {
                        parsePAT();
                        transportPacket = null;
                    } else if (pktPid == this.PMTPID) {
                        parsePMT();
                        transportPacket = null;
                    } else if (PID == pktPid) {
                        ByteSequence bs = transportPacket.getPayloadBuffer();
                        transportPacket = null;
                        // Payloads larger than the caller's space are rejected; readFrame passes
                        // at least 188 bytes, which covers a payload.
                        if (length < bs.getLength()) {
                            throw new IllegalArgumentException("Buffer too small");
                        }
                        return AbstractByteSequence.fullRead(bs, 0, buf, offset, length);
                    } else if (!registeredPID(pktPid)) {
                        transportPacket = null;
                    } else {
                        // The packet belongs to another registered track, so it is left pending
                        // for that track. The listener is told once per call that the read
                        // blocked, and the wait releases the monitor for up to a minute before the
                        // loop looks again.
                        try {
                            if (!notifiedBlock) {
                                track.listener.readHasBlocked(track);
                                notifiedBlock = true;
                                System.out.println("blocking with buffer for PID " + pktPid);
                            }
                            this.wait(60 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (DecodeException e) {
                    transportPacket = null;
                } // skip
            }
        }
    }

    /**
     * Reads and parses packets until a PMT has supplied a video PID. Packets on other PIDs are
     * discarded. Decode errors are printed and skipped, and an IOException such as a short read at
     * end of stream ends the search.
     */
    protected void loadPMT() throws IOException {
        while (true) {
            try {
                maybeReadPacket();
                int pktPid = transportPacket.getPID();
                if (pktPid == 0) {
                    parsePAT();
                } else if (pktPid == PMTPID) {
                    parsePMT();
                }
                transportPacket = null;
                if (videoPID > 0) {
                    break;
                }
            } catch (DecodeException e) {
                e.printStackTrace();
                transportPacket = null;
                // skip
            }
        }
    }

    /**
     * Takes the PMT PID from the first program entry only; a negative count leaves PMTPID
     * unchanged.
     */
    private void parsePAT() throws DecodeException, IOException {
        PASectionDecoder PAT = new PASectionDecoder(ProgramAssociationAnalyzer.grabAssociation_(transportPacket.getPayloadBuffer()));
        if (PAT.getPIDCount() < 0) {
            return;
        } else {
            PASectionDecoder.PATPID desc = PAT.getPID(0);
            this.PMTPID = desc.getPID();
        }
    }

    /**
     * Each elementary stream overwrites videoPID or audioPID, so the last video and last non-video
     * entries in the PMT win.
     */
    private void parsePMT() throws DecodeException, IOException {
        ProgramMapTableDecoder PMT = new ProgramMapTableDecoder(ProgramMapAnalyzer.getProgramMap(transportPacket.getPayloadBuffer()));
        List<PacketInterpreter> elements = MPEGProgramMapTable.scanPIDDescriptors(null, PMT.getPIDInfoBuffer());
        for (Iterator iter = elements.iterator(); iter.hasNext();) {
            ProgramElement elt = (ProgramElement) iter.next();
            if (elt.decoder.isVideo()) {
                this.videoPID = elt.decoder.getElementaryPID();
            } else {
                this.audioPID = elt.decoder.getElementaryPID();
            }
        }
    }

    /**
     * Keeps reading until 188 bytes are gathered or read returns zero or less. For example, reads
     * of 100 and 88 bytes fill the buffer, while 100 followed by -1 throws "short read".
     */
    private void maybeReadPacket() throws IOException, DecodeException {
        if (null != transportPacket) {
            return;
        }
        int filled = 0;
        int count;
        while (0 < (count = stream0.read(packetBuffer, filled, packetBuffer.length - filled))) {
            filled += count;
        }
        if (filled < packetBuffer.length) {
            throw new IOException("short read");
        }
        transportPacket = new MPEGTransportPacketDecoder(new ByteArraySequence(packetBuffer));
    }

    /**
     * Linear scan of tracks, which must already have been built by getTracks.
     */
    private boolean registeredPID(int pid) {
        for (Track track : tracks) {
            if (((VideoTrack) track).PID == pid) {
                return true;
            }
        }
        return false;
    }

    /**
     * An inner class, so consumePayload runs against the enclosing demultiplexer's packet state
     * and monitor.
     */
    public class VideoTrack implements Track {

        int PID;
        Format format;
        boolean enabled;
        Time startTime;

        public VideoTrack(int PID, Format format, boolean enabled, Time startTime, Time duration) {
            this.PID = PID;
            this.format = format;
            this.enabled = enabled;
            this.startTime = startTime;
            this.duration = duration;
        }
        // ---------------
        private TrackListener listener;

        public Format getFormat() {
            return format;
        }

        public void setEnabled(boolean enable) {
            enabled = enable;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Time getStartTime() {
            return startTime;
        }
        private int sequenceNumber = 1;

        /**
         * A disabled track marks the buffer for discard and reads nothing.
         */
        public void readFrame(Buffer buffer) {
            if (!enabled) {
                buffer.setDiscard(true);
                return;
            }
            buffer.setFormat(format);
            Object obj = buffer.getData();
            byte[] bytes;
            // Reuses the caller's array only if it is a byte array of at least 188 bytes;
            // otherwise a 188-byte array replaces it.
            if (!(obj instanceof byte[]) || ((byte[]) obj).length < PACKET_LENGTH) {
                bytes = new byte[PACKET_LENGTH];
                buffer.setData(bytes);
            } else {
                bytes = (byte[]) obj;
            }
            try {
                int n = consumePayload(PID, bytes, 0, bytes.length, this);
                buffer.setLength(n);
                buffer.setOffset(0);
                // Numbering starts at 1 and advances only on successful reads.
                buffer.setSequenceNumber(sequenceNumber++);
                // XXX compute
                buffer.setTimeStamp(1L);
            } catch (IOException e) {
                // Read failures, such as a short read at end of stream, return an empty buffer
                // marked for discard.
                e.printStackTrace();
                buffer.setLength(0);
                buffer.setDiscard(true);
            }
        }

        public int mapTimeToFrame(Time time) {
            return -1;
        }

        public Time mapFrameToTime(int frameNumber) {
            return Time.TIME_UNKNOWN;
        }
        // ---------------

        public void setTrackListener(TrackListener listener) {
            this.listener = listener;
        }
        // ---------------
        private Time duration;

        public Time getDuration() {
            return duration;
        }
    }

    public static void register() {
        Format[] inputs = {new Format("video.mpeg")};
        // Outputs are an MPEG video format and an MPEG audio format, both as byte arrays with all
        // numeric parameters left unspecified (-1).
        Format[] outputs = {new VideoFormat("mpeg", null, -1, Format.byteArray, -1),
                    new AudioFormat("mpegaudio", -1, -1, -1, -1, -1, -1, -1, Format.byteArray)};
        PlugInManager.addPlugIn(MPEGTransportDemux.class.getName(),
                    inputs, outputs,
                    PlugInManager.DEMULTIPLEXER);
        // JMF's own MPEG parser comes first in its list and takes any "video.mpeg" input, so this
        // one is put ahead of it.
        Vector<String> demultiplexers = PlugInManager.getPlugInList(null, null, PlugInManager.DEMULTIPLEXER);
        // addPlugIn has already listed the class, so it is removed before being inserted at index
        // 0; this avoids a duplicate entry.
        demultiplexers.remove(MPEGTransportDemux.class.getName());
        demultiplexers.add(0, MPEGTransportDemux.class.getName());
        PlugInManager.setPlugInList(demultiplexers, PlugInManager.DEMULTIPLEXER);
    }
}
