/*
 * Callback for each elementary stream of a PMT, with start and stop calls around one table's
 * stream list; Simple supplies empty start and stop methods.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;

public interface ProgramElementDecider
{
    public void startDecidingElementaryStreams();

    public void decideElementaryStream(ProgramElement pe, 
                                       ScanTransportPackets scanner,
                                       int pmtPCRPID);

    public void stopDecidingElementaryStreams();

    public abstract class Simple implements ProgramElementDecider
    {
        public void startDecidingElementaryStreams() {}
        public void stopDecidingElementaryStreams() {}
    }
}
