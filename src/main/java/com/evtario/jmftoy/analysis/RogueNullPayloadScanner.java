/*
 * Checks NULL packets (PID 8191) and warns through the DiagnosticSink, with the packet index, when
 * a payload is neither all-ones nor all-zero bytes; other packets and garbage are ignored.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;

public class RogueNullPayloadScanner implements TransportStreamScanner
{
    protected final DiagnosticSink sink;

    public RogueNullPayloadScanner(DiagnosticSink sink)
    {
        this.sink = sink;
    }

    public void processGarbage(PacketInterpreter p)
    {}

    public void processTransportPacket(MPEGTransportPacket pkt,
                                       ScanTransportPackets scanner)
    {
        try {
            // 8191 (0x1FFF) is the NULL packet PID
            if (8191 == pkt.getPID()) {
                ByteSequence payload = pkt.decoder.getPayloadBuffer();
                if (!(HexDump.allOnes(payload) || HexDump.allZero(payload))) {
                    sink.diagnostic(new DiagnosticSink.WarningDiagnostic("possible data in payload of NULL packet",
                                                           Long.valueOf(pkt.getIndex())));
                }
            }
        } catch (Exception e) {
            // A failure on one packet is printed and scanning continues with the next.
            e.printStackTrace();
        }
    }

    public void transportPostprocess()
    {}
}
