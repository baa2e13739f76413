/*
 * Decodes an SDB configuration message laid out as a 32-byte fixed header, 6-byte server mappings,
 * 6-byte TSID group mappings, and then a chain of variable-length descriptors. Each section's
 * start is derived from the counts before it, so the group-mapping base depends on the server
 * count and the descriptor walk starts after the last group mapping. The constructor parses the
 * descriptors eagerly and trims the buffer to their end. Mappings are decoded by index on request,
 * and the list getters wrap those lookups in MapLists sized by the header counts.
 */
package com.evtario.jmftoy.decoders.sdv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.pcap.IPPacketDecoder;
import com.evtario.jmftoy.pi.CommonPacketInterpreter;
import com.evtario.jmftoy.pi.sdv.SDBConfiguration;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

public class SDBConfigurationDecoder extends CommonDecoder {

    public static final int SERVER_MAPPING_BASE = 32;

    public final List<Object> descriptors;

    /**
     * Initialised after super(buffer) returns and before the constructor body runs, so the buffer
     * is already set when the server count is read. Example: 2 servers put the group mappings at
     * byte 32 + 12 = 44.
     */
    int groupMappingsBase = SERVER_MAPPING_BASE + 6 * getServerCountD();

    public SDBConfigurationDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
        // Continuing the example: 3 group mappings put the first descriptor at byte 44 + 18 = 62.
        long cursor = groupMappingsBase + 6 * getTsidGroupMappingCountD();

        descriptors = new ArrayList<Object>(getDescriptorCountD());
        // The try wraps the whole loop, so the first DecodeException is appended after any
        // descriptors already parsed and ends the walk. cursor then stays at the end of the last
        // good descriptor.
        try {
            for (int i = 0; i < getDescriptorCountD(); i++) {
                final UnknownDescriptorDecoder x =
                        UnknownDescriptorDecoder.parseDescriptor(new ShiftedSequence(buffer, cursor));
                descriptors.add(x);
                cursor += x.getLength();
            }
        } catch (DecodeException ex) {
            descriptors.add(ex);
        }
        // Trims to the end of the last parsed descriptor, which covers the header, the mappings
        // and the descriptors.
        shrinkBuffer(cursor);
    }

    public int getMessageFormatVersion() {
        return integer(0, 8);
    }

    public int getSequenceNo() {
        return integer(8, 8);
    }

    public int getTotalMessageSegments() {
        return integer(16, 8);
    }

    public int getMessageSegmentIndex() {
        return integer(24, 8);
    }

    public boolean getMinimizeChannelReporting() {
        return bit(47);
    }

    public int getRetransmitProgramSelectInterval() {
        return integer(48, 16);
    }

    public long getLastUserActivityReportInterval() {
        return long_(64, 32);
    }

    public int getMessageResponseTimeout() {
        return integer(96, 16);
    }

    public int getMessageRequestMaxRetries() {
        return integer(112, 16);
    }

    public int getMessageRequestMinRetryInterval() {
        return integer(128, 16);
    }

    public int getMessageRequestMaxRetryInterval() {
        return integer(144, 16);
    }

    public int getPromptUserInteractionTimeout() {
        return integer(160, 16);
    }

    public int getDefaultCaSystemId() {
        return integer(176, 16);
    }

    public int getDefaultEncoding_Audio() {
        // Audio and video encodings share byte 24, with audio in the high four bits.
        return integer(192, 4);
    }

    public int getDefaultEncoding_Video() {
        return integer(196, 4);
    }

    public int getDefaultCapabilities_ModulationMode() {
        // Byte 25 holds the capabilities: a 2-bit mode at bits 204 to 205, followed by the HD and
        // wide-screen flags.
        return integer(204, 2);
    }

    public boolean getDefaultCapabilities_HD() {
        return bit(206);
    }

    public boolean getDefaultCapabilities_WideScreen() {
        return bit(207);
    }

    public boolean getQAMHealthTest_validateTSID() {
        return bit(215);
    }
    
    public int getServerCount() {
        // Rethrows the checked DecodeException as an unchecked one, so MapList mappings and other
        // callers need no throws clause.
        try {
            return getServerCountD();
        } catch (DecodeException ex) {
            throw new UndeclaredThrowableException(ex);
        }
    }
    
    public int getServerCountD() throws DecodeException {
        // The server count is byte 28, the descriptor count byte 29 and the group mapping count
        // bytes 30 to 31, just before the server mappings at byte 32.
        return integerD(224, 8);
    }

    public int getDescriptorCount() {
        try {
            return getDescriptorCountD();
        } catch (DecodeException ex) {
            throw new UndeclaredThrowableException(ex);
        }
    }
    
    public int getDescriptorCountD() throws DecodeException {
        return integerD(232, 8);
    }

    public int getTsidGroupMappingCount() {
        try {
            return getTsidGroupMappingCountD();
        } catch (DecodeException ex) {
            throw new UndeclaredThrowableException(ex);
        }
    }

    public int getTsidGroupMappingCountD() throws DecodeException {
        return integerD(240, 16);
    }

    public ServerMapping getServerMapping(int i) {
        try {
            // Mapping i starts at byte 32 + 6i. The exception is wrapped because the ServerMapping
            // constructor trims its buffer and can throw.
            final int base = SERVER_MAPPING_BASE + i * ServerMapping.BYTE_COUNT;
            return new ServerMapping(new Subsequence(buffer, base, ServerMapping.BYTE_COUNT));
        } catch (DecodeException ex) {
            throw new UndeclaredThrowableException(ex);
        }
    }

    public SDBConfiguration.MapList<ServerMapping> getServerMappings() {
        return new SDBConfiguration.MapList<ServerMapping>(getServerCount(), new SDBConfiguration.MapList.Mapping<ServerMapping>() {
            @Override
            public ServerMapping map(int idx) {
                return getServerMapping(idx);
            }
        });
    }

    public GroupMapping getTsidGroupMapping(int i) {
        // Uses the precomputed groupMappingsBase, so with a base of 44, index 1 starts at byte 50.
        final int base = groupMappingsBase + i * GroupMapping.BYTE_COUNT;
        return new GroupMapping(new Subsequence(buffer, base, GroupMapping.BYTE_COUNT));
    }

    public SDBConfiguration.MapList<GroupMapping> getTsidGroupMappings() {
        return new SDBConfiguration.MapList<GroupMapping>(getTsidGroupMappingCount(), new SDBConfiguration.MapList.Mapping<GroupMapping>() {
            @Override
            public GroupMapping map(int idx) {
                return getTsidGroupMapping(idx);
            }
        });
    }

    public Object getDescriptor(int i) {
        // Returns either a decoded descriptor or the DecodeException recorded during the walk.
        return descriptors.get(i);
    }

    public static class GroupMapping extends CommonDecoder {

        public static final int BYTE_COUNT = 6;

        public GroupMapping(ByteSequence buffer) {
            super(buffer);
        }

        public long getTsidGroupId() {
            return long_(0, 32);
        }

        public int getPrimaryServerIndex() {
            return integer(32, 8);
        }

        public int getSecondaryServerIndex() {
            return integer(40, 8);
        }

        public CharSequence baseReport() {
            // Joins the report entries for the three fields in this order.
            return CommonPacketInterpreter.report(this, "TSID group id")
                    + CommonPacketInterpreter.report(this, "primary server index")
                    + CommonPacketInterpreter.report(this, "secondary server index")
                    ;
        }
    }

    public static class ServerMapping extends CommonDecoder {

        public static final int BYTE_COUNT = 6;

        public ServerMapping(ByteSequence buffer) throws DecodeException {
            super(buffer);
            // Trims to six bytes: a 4-byte IPv4 address followed by a 2-byte port.
            shrinkBuffer(BYTE_COUNT);
        }

        public long getServerIpAddressInt() {
            return long_(0, 32);
        }

        public String getServerIpAddress() {
            try {
                // Formats the first four bytes as a dotted quad and rethrows an IOException from
                // the read as an unchecked exception.
                return IPPacketDecoder.dottedQuad(buffer, 0);
            } catch (IOException ex) {
                throw new UndeclaredThrowableException(ex);
            }
        }

        public int getServerPort() {
            return integer(32, 16);
        }

        public String baseReport() {
            return CommonPacketInterpreter.report(this, "server IP address")
                    + CommonPacketInterpreter.report(this, "server port");
        }
    }
}
