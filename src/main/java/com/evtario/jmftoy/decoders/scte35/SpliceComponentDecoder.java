/*
 * Decodes one component entry of a splice_insert loop: a component tag byte, optionally followed
 * by a splice time decoded by SpliceTimeDecoder. It then trims its buffer to exactly that span, so
 * the caller can advance by getLength().
 */
package com.evtario.jmftoy.decoders.scte35;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public
class SpliceComponentDecoder
    extends CommonDecoder
{
    /**
     * Null when the splice is immediate.
     */
    SpliceTimeDecoder decoder;
    public
    SpliceComponentDecoder(ByteSequence buffer, boolean spliceImmediate)
        throws DecodeException
    {
        super(buffer);
        // a splice_time() follows the component tag only when not splicing immediately
        if (!spliceImmediate)
            decoder = new SpliceTimeDecoder(new Subsequence(buffer, 1));
        // The entry is one tag byte plus the splice time's own decoded length.
        shrinkBuffer(1 + (null == decoder ? 0 : decoder.getLength()));
    }

    public int getComponentTag() { return integer(0, 8); }
}
