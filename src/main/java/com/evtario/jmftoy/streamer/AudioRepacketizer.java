/*
 * Cuts buffered PES payload bytes into whole audio frames and passes each to the multiplexer with
 * a presentation time. process appends payload and repeatedly extracts frames. Extraction resyncs
 * on a 0xFF byte followed by a byte whose high nibble is all ones, then decodes the header for the
 * frame length, and waits for more data when the frame is incomplete. Timestamps come from PES
 * headers, or are advanced by one frame duration per frame sent.
 */
package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.audio.AudioHeaderDecoder;

import java.io.IOException;

/** 
 * A class that understands audio, so that it can at least group audio data
 *  in reasonably-sized chunks. The type of audio (MPEG, AC3, etc) is not
 *  especially important, as long as the PES packets always start on an 
 *  access unit boundary.
 */
public class AudioRepacketizer extends Repacketizer
{
    /**
     * nextPTS belongs to the next frame sent; latePTS holds a PTS that arrived while earlier bytes
     * were buffered, and it takes over after that frame is sent.
     */
    TimeStamp nextPTS = null,
            latePTS = null;
    TransportMultiplexer multiplexer;
    int pid;

    public AudioRepacketizer(TransportMultiplexer multiplexer, int pid)
    {
        this.multiplexer = multiplexer;
        this.pid = pid;
    }

    public void process(ElementaryPacketDecoder pkt) throws DecodeException, IOException 
    {
        ByteSequence buf = pkt.getPayloadBuffer();
        if (pkt.hasPTS()) {
            if (bytesInBuffer() > 0) {
                latePTS = pkt.getPTS();
            }
            else {
                nextPTS = pkt.getPTS();
            }
        }
        addToBuffer(buf);
        while (extractAccessUnit()) {
            /* */
        }
    }

    private boolean extractAccessUnit()
    {
        int i;
        // Stops one byte short of the end because a sync check reads two bytes.
        for (i = 0; i+1 < bytesInBuffer() && !audioStartCodeAt(i); ++i) {
            /* */
        }
        if (i > 0) {
            burnBytes(i);
        }
        int flen;
        if (3 < bytesInBuffer()) {
            try {
                AudioHeaderDecoder audioHeader = new AudioHeaderDecoder(transientBuffer());
                flen = audioHeader.properFrameLength();
                // An incomplete frame stays buffered until more payload arrives.
                if (flen > bytesInBuffer()) {
                    return false;
                }
                else {
                    sendAccessUnit(audioHeader, subBuffer(flen));

                    burnBytes(flen);
                    return true;
                }
            }
            catch (DecodeException e) {
                // Dropping one byte makes the next search start past this false sync.
                burnBytes(1);
                // assume underflow
            }
        }
        return false;
    }

    private void sendAccessUnit(AudioHeaderDecoder audioHeader, ByteSequence buffer)
            throws DecodeException
    {
        // Frames before the first PTS are discarded.
        if (null != nextPTS) {
            multiplexer.sendAudioAccessUnit(this.pid, nextPTS, null, buffer);
        }
        debug(buffer.getLength()
            + " bytes in access unit; PTS="+nextPTS);
        advancePTS(audioHeader);
    }

    /**
     * Leaves any partial frame in the buffer unsent.
     */
    public void flush()
    {
    }

    private void advancePTS(AudioHeaderDecoder audioHeader) throws DecodeException
    {
        if (null != latePTS) {
            this.nextPTS = latePTS;
            latePTS = null;
        }
        else if (null != nextPTS) {
            long pts = nextPTS.asLong();
            // Adds one frame's duration in 90 kHz ticks, truncated: 1152 samples at 48000 Hz add
            // 2160, and at 44100 Hz the exact 2351.02 becomes 2351.
            this.nextPTS = new TimeStamp(pts + (audioHeader.samplesPerFrame() * 90000) / audioHeader.getSamplingFrequencyHz());
        }
    }

    private boolean audioStartCodeAt(int off) 
    {
        return getByteAt(off) == (byte) 0xFF
            && (getByteAt(off+1) & 0xF0) == 0xF0;
    }

}
