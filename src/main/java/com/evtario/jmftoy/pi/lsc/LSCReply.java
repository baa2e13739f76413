/*
 * Interprets the LSC reply packets that parse routes here for op codes 0x81 through 0x86. The
 * title is derived once in the constructor from the decoded op code, and the report adds the
 * current NPT, scale and mode fields after the common header.
 */
package com.evtario.jmftoy.pi.lsc;

import com.evtario.jmftoy.decoders.lsc.LSCReplyDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class LSCReply extends LSCPacket<LSCReplyDecoder> {
    public final String DESCRIPTION;
    
    public LSCReply(PacketInterpreter parent, LSCReplyDecoder dec, long index) {
        super(parent, dec, index);
        
        DESCRIPTION = "LSC " + interpretOpCode(dec, dec.getOpCode());
    }
    /**
     * Codes outside 0x81 to 0x86 fall back to "unknown" plus the decimal value, e.g. 0x87 gives
     * "unknown 135".
     */
    public static String interpretOpCode(LSCReplyDecoder dec, int opCode) {
        switch (opCode) {
        case 0x81 : return "pause reply";
        case 0x82 : return "resume reply";
        case 0x83 : return "status reply";
        case 0x84 : return "reset reply";
        case 0x85 : return "jump reply";
        case 0x86 : return "play reply";
        default : return "unknown " + opCode;
        }

    }
    @Override
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append(DESCRIPTION + "\n===\n");
        
        msg.append(nestedReport());
        
        return scrolledTextWithHex(msg, dec.buffer);
    }

    @Override
    public String nestedReport() {
        return shortReport(dec) +
                report(dec, "current NPT") +
                report(dec, "scale num" ) +
                report(dec, "scale denom") + 
                report(dec, "mode"); 
    }
    
    @Override
    public String treeLabel() {
        return DESCRIPTION;
    }
}
