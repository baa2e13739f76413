/*
 * Decodes the channel-list descriptor, whose channels vary in length. The constructor walks the
 * channels from byte 8, builds each Channel on a view shifted to the scan offset, and advances by
 * that channel's trimmed length. Each Channel reads its own two counts, places its source ids
 * after its TSID group ids and trims itself, and that self-sizing is what makes the walk possible.
 * properLength ends as the byte offset just past the last channel that parsed.
 */
package com.evtario.jmftoy.decoders.sdv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

public class SDBChannelListDescriptor extends UnknownDescriptorDecoder {

    public static final int DATA_TAG = 0x02;
    
    public final int properLength;
    
    /**
     * Holds one element per counted channel, either a Channel or the DecodeException it raised, so
     * the list's size equals the count.
     */
    public final List<Object> channels = new ArrayList<Object>();

    public SDBChannelListDescriptor(ByteSequence buf) throws DecodeException {
        super(buf);
        
        int scan = 8;
        for (int i = 0; i < getChannelListCountD(); i++) {
            try {
                final Channel channel = new Channel(new ShiftedSequence(buf, scan));
                channels.add(channel);
                scan += channel.getLength();
            } catch (DecodeException ex) {
                // scan is not advanced here, so the next channel is parsed from the same offset.
                channels.add(ex);
            }
        }
        properLength = scan;
    }

    public int getChannelListCount() {
        try {
            return getChannelListCountD();
        } catch (DecodeException ex) {
            throw new UndeclaredThrowableException(ex);
        }
    }
    
    public int getChannelListCountD() throws DecodeException {
        return integerD(32, 16);
    }

    public int getDescriptorSequenceNo() {
        return integer(48, 8);
    }

    public static class Channel extends CommonDecoder {
        public final int sourcesByteOffset;
        
        public Channel(ByteSequence buffer) throws DecodeException {
            super(buffer);
            // Computed before the shrink because properLength depends on it. Example: 2 TSID
            // groups and 3 source ids put the sources at byte 12 and give a length of 18.
            sourcesByteOffset = 4 + 4 * getTsidGroupCountD();
            shrinkBuffer(properLength());
        }

        public int properLength() throws DecodeException {
            return sourcesByteOffset + 2 * getSourceIdCountD();
        }
        
        public int getTsidGroupCount() {
            try {
                return getTsidGroupCountD();
            } catch (DecodeException ex) {
                throw new UndeclaredThrowableException(ex);
            }
        }
        
        public int getTsidGroupCountD() throws DecodeException {
            return integerD(0, 16);
        }

        public int getSourceIdCount() {
            try {
                return getSourceIdCountD();
            } catch (DecodeException ex) {
                throw new UndeclaredThrowableException(ex);
            }
        }
        
        public int getSourceIdCountD() throws DecodeException {
            return integerD(16, 16);
        }
        
        public long getTsidGroupId(int idx) {
            // Group idx is the 32 bits at byte 4 + 4*idx.
            return long_(32 + 32 * idx, 32);
        }

        public int getSourceId(int idx) {
            // Converts the byte offset to bits: with the sources at byte 12, id 1 reads bits 112
            // to 127.
            return integer(sourcesByteOffset * 8 + 16 * idx, 16);
        }
    }
}
