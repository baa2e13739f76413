/*
 * Reads one compatibility descriptor at fixed offsets: type and length in bytes 0 and 1, specifier
 * type and data in bytes 2 to 5, then model, version and sub-descriptor count in bytes 6 to 10.
 */
package com.evtario.jmftoy.decoders.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

public class CompatibilityDescriptorDecoder extends CommonDecoder {

    public CompatibilityDescriptorDecoder(ByteSequence buffer) {
        super(buffer);
    }

    public int getDescriptorType() {
        return integer(0, 8);
    }

    public int getDescriptorLength() {
        return integer(8, 8);
    }

    public int getSpecifierType() {
        return integer(16, 8);
    }

    public int getSpecifierData() {
        return integer(24, 24);
    }

    public int getModel() {
        return integer(48, 16);
    }

    public int getVersion() {
        return integer(64, 16);
    }

    public int getSubDescriptorCount() {
        return integer(80, 8);
    }

}
