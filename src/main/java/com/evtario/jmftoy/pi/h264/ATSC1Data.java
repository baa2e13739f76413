/*
 * Wraps an ATSC1DataDecoder built over an SEI payload buffer and renders the decoded
 * closed-caption fields as a text report. The report sits beside a hex dump that is split at the
 * decoder's partitions.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.ATSC1DataDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class ATSC1Data extends SEIUserDataRegistered<ATSC1DataDecoder> {
  public static final String DESCRIPTION = "ATSC1_data";

  public ATSC1Data(PacketInterpreter parent, ByteSequence buffer) throws DecodeException {
    super(parent, new ATSC1DataDecoder(buffer));
  }

  public Component getReadout() {
    StringBuffer msg = new StringBuffer();
    msg.append("ATSC1_data\n===\n" + coreReport());
    msg.append(
           report(dec, "country code")
         + report(dec, "provider code")
         + " ( ATSC A/53D amended Annex F : )\n"
         + report(dec, "user identifier")
         + report(dec, "user data type code")
         + report(dec, "process CC data flag")
         + report(dec, "CC count")
      );
      // Each caption entry becomes a brace block. From the second entry on, the previous block is
      // closed with "}, " before the next opens. The brace appended after the loop closes the last
      // block.
      for (int i = 0; i < dec.ccCount; i++) {
          if (i > 0) msg.append("}, ");
          msg.append("{\n");
           msg.append(
                      "  CC valid : " + dec.getCCValid(i) + "\n"
                    + "  CC type : " + dec.getCCType(i) + "\n"
                    + "  CC data 1 : " + dec.getCCData1(i) + "\n"
                    + "  CC data 2 : " + dec.getCCData2(i) + "\n"
               );
        }
      msg.append("}\n");
      return scrolledTextWithHex(msg, dec.buffer, dec.partitions);
  }

  public String treeLabel() {
    return DESCRIPTION;
  }
}
