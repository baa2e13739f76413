/*
 * Decodes an active-channel-list message: a 16-byte header, then 8-byte frequency entries, then
 * 10-byte channel entries, with both counts read from the header. The start of the channel run is
 * derived from the frequency count, and the constructor trims the buffer to the end of the channel
 * run. Entries are decoded by index over fixed-size subsequences, and the list getters wrap those
 * lookups in MapLists sized by the header counts.
 */
package com.evtario.jmftoy.decoders.sdv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.sdv.SDBConfiguration;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;

public class SDBActiveChannelListDecoder extends CommonDecoder {
    
    public SDBActiveChannelListDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
        // Example: 2 frequencies and 3 channels put the channels at byte 16 + 16 = 32 and give 32
        // + 30 = 62 bytes in all.
        shrinkBuffer(properLength());
    }

    public long getTsidGroupId() {
        return long_(0, 32);
    }

    public int getMessageFormatVersion() {
        return integer(32, 8);
    }

    public int getSequenceNo() {
        return integer(40, 8);
    }

    public int getTotalMessageSegments() {
        return integer(48, 8);
    }

    public int getMessageSegmentIndex() {
        return integer(56, 8);
    }

    public long getUtcDateTime() {
        return long_(64, 32);
    }

    public int getCurrentChannelCount() {
        return integer(96, 16);
    }

    public int getCurrentChannelCountD() throws DecodeException {
        return integerD(96, 16);
    }

    public int getFrequencyCount() {
        return integer(112, 8);
    }

    /**
     * The D getters are used on the constructor path, where a DecodeException propagates to the
     * caller.
     */
    public int getFrequencyCountD() throws DecodeException {
        return integerD(112, 8);
    }

    protected int channelsOffset() {
        // Rethrows the checked exception as an unchecked one, so getChannel can call it.
        try {
            return channelsOffsetD();
        } catch (DecodeException ex) {
            throw new UndeclaredThrowableException(ex);
        }
    }

    protected int channelsOffsetD() throws DecodeException {
        // Frequencies begin right after the 16-byte header, so the channels begin just after the
        // last frequency.
        return 16 + getFrequencyCountD() * Frequency.BYTE_LENGTH;
    }

    public int properLength() throws DecodeException {
        return channelsOffsetD() + getCurrentChannelCountD() * Channel.BYTE_LENGTH;
    }

    public Frequency getFrequency(int i) {
        // Frequency i starts at byte 16 + 8i, so frequency 1 starts at byte 24.
        return new Frequency(new Subsequence(buffer, 16 + i * Frequency.BYTE_LENGTH, Frequency.BYTE_LENGTH));
    }

    public Channel getChannel(int i) {
        // Channel i starts at channelsOffset + 10i; the offset is recomputed from the header on
        // each call.
        return new Channel(new Subsequence(buffer, channelsOffset() + i * Channel.BYTE_LENGTH, Channel.BYTE_LENGTH));
    }

    public List<Frequency> getFrequencies() {
        return new SDBConfiguration.MapList<Frequency>(getFrequencyCount(), new SDBConfiguration.MapList.Mapping<Frequency>() {
            @Override
            public Frequency map(int idx) {
                return getFrequency(idx);
            }
        });
    }

    public List<Channel> getChannels() {
        return new SDBConfiguration.MapList<Channel>(getCurrentChannelCount(), new SDBConfiguration.MapList.Mapping<Channel>() {
            @Override
            public Channel map(int idx) {
                return getChannel(idx);
            }
        });
    }

    public static class Channel extends CommonDecoder {
        
        /**
         * The fields end at bit 80, exactly 10 bytes: a 2-byte TTL, source id and CA system id, a
         * 1-byte frequency index, two 4-bit encoding fields and a 2-byte program number.
         */
        public static final int BYTE_LENGTH = 10;
        
        public Channel(ByteSequence buffer) {
            super(buffer);
        }
        
        public int getTTL() { return integer(0, 16); }
        public int getSourceID() { return integer(16, 16); }
        public int getCASystemId() { return integer(32, 16); }
        public int getFreqIndex() { return integer(48, 8); }
        public int getAudioEncoding() { return integer(56, 4); }
        public int getVideoEncoding() { return integer(60, 4); }
        public int getProgramNumber() { return integer(64, 16); }        
    }
    
    public static class Frequency extends CommonDecoder {
        
        /**
         * Only the first six of the eight bytes are read: a 2-bit mode, a 30-bit frequency and a
         * 16-bit TSID.
         */
        public static final int BYTE_LENGTH = 8;
        
        public Frequency(ByteSequence buffer) {
            super(buffer);
        }
        
        public int getModulationMode() { return integer(0, 2); }
        public int getFrequency() { return integer(2, 30); }
        public int getTSID() { return integer(32, 16); }
    }
}
