/*
 * Builds small hand-made inputs and checks what the decoders and iterators make of them. syncInfo
 * packs a five-byte AC-3 header from the two codes under test. The AC-3 scan runs over a buffer of
 * two back-to-back frames. report() is given a fixture whose getters, has-methods and fields
 * compete for the same label. The lazy sequence is fed fixed chunks until it hits EOF.
 */
package com.evtario.jmftoy.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ac3.SyncInfoDecoder;
import com.evtario.jmftoy.pi.ac3.AC3Iterator;
import com.evtario.jmftoy.seeker.LazyByteSequence;

import java.io.EOFException;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

/**
 * The rules the AC-3 and lazy-stream nodes rest on: the A/52 syncinfo tables, the end of an AC-3
 * scan, report()'s look-up order, and the length of a lazily read sequence.
 */
public class SyncInfoDecoderTest {

    /**
     * Byte 4 holds fscod in its top two bits and frmsizecod in its low six, so frmsizecod must
     * stay within 0..63. For example, fscod 2 and frmsizecod 37 give 0x80 | 37 = 0xA5. Bytes 2 and
     * 3 fill the CRC slot and are never checked here.
     */
    private static SyncInfoDecoder syncInfo(int fscod, int frmsizecod) throws DecodeException {
        return new SyncInfoDecoder(new ByteArraySequence(new byte[] {
                0x0B, 0x77, 0x12, 0x34, (byte) (fscod << 6 | frmsizecod) }));
    }

    @Test
    public void frameLengthAndPeriodFollowA52Tables() throws DecodeException {
        // fscod 0 is 48 kHz and frmsizecod 20 is 192 kbit/s. The expected 768 is the table's 384
        // words times 2, so getFrameLength counts bytes. The period is 1536 samples at 48 kHz,
        // which is 32 ms, or 2880 ticks of a 90 kHz clock.
        SyncInfoDecoder d = syncInfo(0, 20);
        assertEquals(768, d.getFrameLength());
        assertEquals(192, d.getBitRateKHz());
        assertEquals(2880.0, d.framePeriod(), 0.0);
        // 44.1 kHz: the odd code of a pair carries one more word
        assertEquals(2 * 69, syncInfo(1, 0).getFrameLength());
        assertEquals(2 * 70, syncInfo(1, 1).getFrameLength());
        assertEquals(2 * 1920, syncInfo(2, 37).getFrameLength());
        // At 32 kHz the same 1536 samples last 48 ms, which is 4320 ticks of 90 kHz.
        assertEquals(4320.0, syncInfo(2, 0).framePeriod(), 0.0);
        // A reserved frmsizecod reads back as a bit rate of 0 instead of throwing; only
        // getFrameLength refuses it.
        assertEquals(0, syncInfo(0, 38).getBitRateKHz());
    }

    @Test
    public void badSyncwordAndReservedCodesAreRefused() throws DecodeException {
        try {
            // A bad syncword is refused as soon as the decoder is built, while reserved codes fail
            // only when the frame length is asked for.
            new SyncInfoDecoder(new ByteArraySequence(new byte[] { 0x0B, 0x78, 0, 0, 0 }));
            fail("bad syncword accepted");
        } catch (DecodeException expected) {
        }
        try {
            syncInfo(3, 0).getFrameLength();
            fail("fscod 3 accepted");
        } catch (DecodeException expected) {
        }
        try {
            syncInfo(0, 38).getFrameLength();
            fail("frmsizecod 38 accepted");
        } catch (DecodeException expected) {
        }
    }

    @Test
    public void ac3ScanEndsAtTheEndOfTheBuffer() {
        // At 48 kHz and 32 kbit/s a frame is 64 words, or 128 bytes, so the two frames abut and
        // one stray byte follows them.
        byte[] buf = new byte[2 * 128 + 1];
        for (int f = 0; f < 2; f++) {
            buf[f * 128] = 0x0B;
            buf[f * 128 + 1] = 0x77;
            buf[f * 128 + 4] = 0; // 48 kHz, 32 kbit/s: 64 words
        }
        Iterator<PacketInterpreter.Numbered> it = new AC3Iterator(new ByteArraySequence(buf), null);
        int n = 0;
        // The cap of 10 makes a scan that never ends fail the assertion instead of hanging the
        // test.
        for (; it.hasNext() && n < 10; n++) it.next();
        assertEquals(3, n); // two sync frames and the 1-byte tail
    }

    /**
     * getCount shadows the count field, hasLimited() returning false hides getLimited, and the
     * null field hidden shows how an absent value is reported.
     */
    public static class Fields {
        public String shown = "x";
        public String hidden = null;
        public boolean hasLimited() { return false; }
        public int getLimited() { return 1; }
        public int getCount() { return 7; }
        public String count = "field loses to getter";
    }

    @Test
    public void reportLooksUpHasThenGetThenField() {
        Fields f = new Fields();
        // The label matches getCount even with a space and capitals in it, and the output echoes
        // the label as it was given.
        assertEquals("CO unt : 7\n", CommonPacketInterpreter.report(f, "CO unt"));
        assertEquals("", CommonPacketInterpreter.report(f, "limited"));
        assertEquals("shown : x\n", CommonPacketInterpreter.report(f, "shown"));
        assertEquals("", CommonPacketInterpreter.report(f, "hidden"));
        try {
            // A label that matches no has-method, getter or field ends in a NullPointerException,
            // not in an empty string.
            CommonPacketInterpreter.report(f, "missing");
            fail("unknown label reported");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void lazySequenceLengthIsKnownWithoutReadingFirst() {
        Iterator<byte[]> parts = Arrays.asList(new byte[3], new byte[4]).iterator();
        // The subclass hands out a 3-byte chunk, then a 4-byte chunk, then signals EOF.
        LazyByteSequence lazy = new LazyByteSequence() {
            protected ByteSequence anotherBuffer() throws EOFException {
                if (!parts.hasNext()) throw new EOFException();
                return new ByteArraySequence(parts.next());
            }
        };
        // Asking for the length first forces every chunk to be pulled until EOF, giving 3 + 4.
        assertEquals(7, lazy.getLength());
    }
}
