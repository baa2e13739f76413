/*
 * Interprets an LSC pause packet: the readout stacks a title, the common header fields and the
 * stop NPT above a hex dump of the packet bytes.
 */
package com.evtario.jmftoy.pi.lsc;

import com.evtario.jmftoy.decoders.lsc.LSCPauseDecoder;
import com.evtario.jmftoy.pi.CommonPacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class LSCPause extends LSCPacket <LSCPauseDecoder> {
    public static final String DESCRIPTION = "LSC pause packet";
    
    public LSCPause(PacketInterpreter parent, LSCPauseDecoder decoder, long index) {
        super(parent, decoder, index);
    }
    
    @Override
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append(DESCRIPTION + "\n===\n");
        
        msg.append(nestedReport());
        
        return CommonPacketInterpreter.scrolledTextWithHex(msg, dec.buffer);
    }

    @Override
    public String nestedReport() {
        // The stop NPT goes through interpretNPT so its now and end sentinels are shown by name
        // rather than as plain milliseconds.
        return shortReport(dec)
                + "stop NPT : " + interpretNPT(dec.getStopNPT()) + "\n";
    }
    @Override
    public String treeLabel() {
        return DESCRIPTION;
    }
}
