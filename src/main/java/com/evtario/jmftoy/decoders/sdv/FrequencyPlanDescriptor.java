/*
 * Decodes the frequency-plan descriptor. After the four-byte tag and length header come the report
 * address, port and interval, the scan settings, a sequence number, a discovery method at byte 16
 * and an entry count at byte 17, followed by four-byte frequency entries from byte 18. The generic
 * parent first trims the buffer to the declared data length, and this constructor then trims it
 * again to 18 bytes plus four per entry. getFrequencyList returns a MapList sized by the count,
 * whose mapping calls getFrequency with each index.
 */
package com.evtario.jmftoy.decoders.sdv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.sdv.SDBConfiguration;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;

public class FrequencyPlanDescriptor extends UnknownDescriptorDecoder {
    
    public static final int DATA_TAG = 0x01;
    public static final int FREQUENCY_MODULATION_MODE = 1;
    public static final int SOURCE_ID = 2;
    public static final int VIRTUAL_CHANNEL = 3;

    public FrequencyPlanDescriptor(ByteSequence buffer) throws DecodeException {
        super(buffer);
        // Example: 3 frequencies give 18 + 12 = 30 bytes.
        shrinkBuffer(FIRST_FREQUENCY_OFFSET + 4 * getFrequencyCountD());
    }

    public long getReportIpAddress() {
        return long_(32, 32);
    }

    public int getReportPort() {
        return integer(64, 16);
    }

    public int getReportInterval() {
        return integer(80, 8);
    }

    public int getMinFrequencyScanCount() {
        return integer(88, 8);
    }

    public int getMaxFrequencyScanTime() {
        return integer(96, 16);
    }

    public int getDescriptorSequenceNo() {
        return integer(112, 8);
    }

    public int getDiscoveryMethod() {
        return integer(128, 8);
    }

    public int getFrequencyCount() {
        // Rethrows the checked DecodeException as an unchecked one, so callers such as
        // getFrequencyList need no throws clause.
        try {
            return getFrequencyCountD();
        } catch (DecodeException ex) {
            throw new UndeclaredThrowableException(ex);
        }
    }
    
    public static final int FIRST_FREQUENCY_OFFSET = 4 + 14;
    
    public int getFrequencyCountD() throws DecodeException {
        return integerD(136, 8);
    }
    
    public Frequency getFrequency(int idx) {
        // Entry idx spans bytes 18 + 4*idx to 21 + 4*idx, so index 2 covers bytes 26 to 29.
        return new Frequency(new Subsequence(buffer, FIRST_FREQUENCY_OFFSET + idx * 4, 4));
    }

    public List<Frequency> getFrequencyList() {
        return new SDBConfiguration.MapList<Frequency>(getFrequencyCount(), new SDBConfiguration.MapList.Mapping<Frequency>() {
            @Override
            public Frequency map(int idx) {
                return getFrequency(idx);
            }
        });
    }

    public static class Frequency extends CommonDecoder {
        
        public Frequency(ByteSequence buffer) {
            super(buffer);
        }
        
        public int getModulationMode() {
            return integer(0, 2);
        }
        
        public int getFrequency() {
            return integer(2, 30);
        }
        
        /**
         * Each of the three long readers returns the entry's full 32 bits, the same bits that
         * getModulationMode and getFrequency split into 2 and 30.
         */
        public long getSourceId() {
            return long_(0, 32);
        }
        
        public long getVirtualChannel() {
            return long_(0, 32);
        }
        
        public long getUnknown() {
            return long_(0, 32);
        }
    }
}
