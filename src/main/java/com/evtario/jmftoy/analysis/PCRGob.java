/*
 * Pairs a PCR value with the byte offset it was read at; PIDAnalyzer keeps one per PCR to fit PCR
 * against offset and to measure jitter.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.decoders.TimeStamp;

public class PCRGob {
    public long byteOffset;
    public TimeStamp.F PCR;

    public PCRGob(long byteOffset, TimeStamp.F PCR) {
        super();
        this.byteOffset = byteOffset;
        this.PCR = PCR;
    }
    
    public long getOffset() { return byteOffset; }
    
}
