/*
 * Wraps one PES packet buffer in an ElementaryPacketDecoder, rejects it if the declared length
 * runs past the buffer, and exposes the decoded payload as its only tree child. getReadout turns
 * the decoder's fields into text beside a hex view split at field bit boundaries. scanForErrors
 * checks the fixed marker bits of the optional header, PTS, DTS and ESCR, and sends one error
 * diagnostic per mismatch to a DiagnosticSink. adoptedClone builds a copy under a new parent that
 * shares the same decoder.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;

import java.awt.Component;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.swing.tree.TreeNode;

/** High-level encapsulation of a PES packet.
 * Although technically it's a packet<em>ized</em> elementary <em>stream</em>,
 * nobody else calls 'em "packetized elementary streams", and there are so many
 * buzzwords crammed into that already that it's starting to behave like an accidental
 * acronym. */
public class PESPacket extends ParentPacketInterpreter
implements PacketInterpreter.Numbered,
PacketInterpreter.PacketCloneable<PESPacket>,
PacketInterpreter.SelfDiagnosing {
  
  /**
   * Holds the packet buffer and decodes every field shown or checked here; clones share this
   * instance.
   */
  public ElementaryPacketDecoder decoder;
  PacketPayload payload;
  /**
   * Tags the tree label, the readout and every diagnostic this packet reports.
   */
  public final long packetNumber;

  public PESPacket(TreeNode parent, ByteSequence buffer, long packetNumber)
  throws DecodeException {
    this(parent, buffer, packetNumber, null);
  }
  /**
   * magic is handed to the decoder unchanged.
   */
  public PESPacket(TreeNode parent, ByteSequence buffer, long packetNumber, Object magic)
  throws DecodeException {
    super(parent);
    this.packetNumber = packetNumber;
    decoder = new ElementaryPacketDecoder(buffer, magic);
    
    // verify length
    long length = decoder.getLength();
    // The last byte of a packet of declared length L sits at index L-1, so for L = 2048 the buffer
    // must hold byte 2047 or the packet counts as truncated.
    if (!buffer.hasByteAt(length-1)) {
      throw new DecodeException("truncated PES packet", buffer); //$NON-NLS-1$
    }

    // create single child with the payload
    payload = new PacketPayload(this, decoder.getPayloadBuffer());
    // A payload of length zero gets no child node.
    if (payload.getLength() > 0)
      children = Arrays.asList(new PacketInterpreter[] { payload });
  }

  /**
   * Reuses the given decoder, but clones the payload with this packet as its parent, so the
   * child's parent link points at the new packet.
   */
  protected PESPacket(TreeNode parent, ElementaryPacketDecoder dec,
  PacketPayload payload, long packetNumber) {
    super(parent);
    this.decoder = dec;
    this.payload = (PacketPayload) payload.adoptedClone(this);
    this.packetNumber = packetNumber;
    if (this.payload.getLength() > 0)
      children = Arrays.asList(new PacketPayload[] { this.payload });
  }
  
  /** Returns the stream ID. */
  public int getStreamID() {
    return decoder.getStreamID();
  }
  

  public Component getReadout() {
    StringBuffer msg = new StringBuffer();
    
    int streamID = decoder.getStreamID();
    msg.append(MessageFormat.format(Messages.getString("PESPacket.1"), new Object[]{new Long(packetNumber)}) + '\n' + //$NON-NLS-1$
      MessageFormat.format(Messages.getString("PESPacket.3"), new Object[]{new Integer(streamID), interpretStreamID(streamID)}) + '\n' + //$NON-NLS-1$
      report(decoder,"PES packet length") + "(length)" + " : " + decoder.getLength() + "\n" //$NON-NLS-1$ //$NON-NLS-2$
    );
    
    // The optional header fields are shown only when hasOptionalPESHeader holds, the same condition
    // scanForErrors uses.
    if (decoder.hasOptionalPESHeader()) {
      msg.append(
               report(decoder,"PES scrambling control") //$NON-NLS-1$
           + report(decoder,"PES priority") //$NON-NLS-1$
         + report(decoder,"Data alignment indicator") //$NON-NLS-1$
       + report(decoder,"Copyright") //$NON-NLS-1$
       + report(decoder,"Original or copy") //$NON-NLS-1$
       + report(decoder,"PTS DTS flags") //$NON-NLS-1$
      );
      // PTS and DTS lines appear only when the decoder reports them, indented under the PTS DTS
      // flags line.
      if (decoder.hasPTS()) msg.append(  "  " + report(decoder,"PTS"));
      if (decoder.hasDTS()) msg.append(  "  " + report(decoder,"DTS"));
      msg.append(
        report(decoder,"ESCR flag") //$NON-NLS-1$
      + report(decoder,"ES rate flag") //$NON-NLS-1$
      + report(decoder,"DSM trick mode flag") //$NON-NLS-1$
      + report(decoder,"additional copy info flag") //$NON-NLS-1$
      + report(decoder,"PES CRC flag") //$NON-NLS-1$
      + report(decoder,"PES extension flag") //$NON-NLS-1$
      + report(decoder,"PES header data length") //$NON-NLS-1$
      );
      // Reading the extension flags can throw DecodeException; its stack trace is appended to the
      // text so the rest of the readout still shows.
      try {
        if (decoder.getPESExtensionFlag()) {
          msg.append('\n'
            + report(decoder,"PES private data flag") //$NON-NLS-1$
          + report(decoder,"pack header field flag") //$NON-NLS-1$
        + report(decoder,"program packet sequence counter flag") //$NON-NLS-1$
      + report(decoder,"P STD buffer flag") //$NON-NLS-1$
        + report(decoder,"PES extension flag 2") //$NON-NLS-1$
        );
          // Buffer scale and size follow only when the P STD buffer flag is set.
          if (decoder.getPSTDBufferFlag())
            msg.append(
                report(decoder,"P STD buffer scale") //$NON-NLS-1$
              + report(decoder,"P STD buffer size") //$NON-NLS-1$
        );
        }
      } catch (DecodeException e) {
        msg.append(ExceptionPanel.stringStackTrace(e));
      }
    }
    
    // Adds the transport packet number when the lookup finds one. An IOException just leaves that
    // line out.
    try {
        Long tpn = MPEGTransportPacket.lookupPacketNumber(getBuffer());
        if (null != tpn) {
          msg.append("\n transport packet # " + tpn + '\n'); //$NON-NLS-1$
        }
    } catch (IOException e) {}
    
    // Bit widths of the fixed header fields add up to 72 bits (9 bytes), from the start code
    // prefix through PES header data length. Each timestamp group adds 40 bits (5 bytes).
    int[] core = { 24, 8, 16, 2, 2, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 8 };
    int[] PTSbits = new int[] {4, 3, 1, 15, 1, 15, 1};
    // A timestamp group's widths are passed only when the decoder has that timestamp, and null
    // otherwise, so the hex view is split only at fields present in this packet.
    long[] partitions = HexTextPane.sumsA(
        core,
        decoder.hasPTS() ? PTSbits : null,
        decoder.hasDTS() ? PTSbits : null
    );
    return scrolledTextWithHex(msg.toString(),
        getBuffer(),
        partitions);
  }
      
  public long getIndex() {
    return packetNumber;
  }
  public ByteSequence getPayloadBuffer() {
    return decoder.getPayloadBuffer();
  }
  
  public String treeLabel() {
    // For example "PES packet S224 [2048] #7" for stream 224, a 2048-byte buffer and packet 7.
    return "PES packet S"+getStreamID()+" ["+getBuffer().getLength()+"]"+" #"+packetNumber;
  }
  public long getLength() {
    return getBuffer().getLength();
  }
  protected ByteSequence getBuffer() {
    return decoder.buffer;
  }
  
  /**
   * Shares the decoder and packet number; only the payload node is cloned.
   */
  public PESPacket adoptedClone(TreeNode parent) {
    return new PESPacket(parent, decoder, payload, packetNumber);
  }

  public void scanForErrors(DiagnosticSink sink) throws IOException {
    // Packets without the optional header get no marker checks at all.
    if (!decoder.hasOptionalPESHeader()) return;

    // The two bits right after the 48-bit prefix, stream ID and length must read 2, that is '10'.
    assertMarker_(sink, "PES ", 2, "'10'", 48, 2); //$NON-NLS-1$ //$NON-NLS-2$

    // PTS_DTS_flags
    switch(decoder.getPTSDTSFlags()) {
      // 00 means no time stamps
      case 0:
        break;
      case 2: // '10'
        // The PTS starts at bit 72, right after the 72 core bits. Its 4-bit prefix is followed by
        // marker bits at 79, 95 and 111, each after a 3- or 15-bit timestamp piece, following the
        // 4,3,1,15,1,15,1 layout.
        assertMarker_(sink, "PES PTS ", 2, "'0010'", 72, 4); //$NON-NLS-1$ //$NON-NLS-2$
        assertMarker_(sink, "PES PTS ", 1, "1", 79, 1); //$NON-NLS-1$ //$NON-NLS-2$
        assertMarker_(sink, "PES PTS ", 1, "1", 95, 1); //$NON-NLS-1$ //$NON-NLS-2$
        assertMarker_(sink, "PES PTS ", 1, "1", 111, 1); //$NON-NLS-1$ //$NON-NLS-2$
        break;
      case 3: // '11'
        // prefix 0011
        assertMarker_(sink, "PES PTS ", 3, "'0011'", 72, 4); //$NON-NLS-1$ //$NON-NLS-2$
        assertMarker_(sink, "PES PTS ", 1, "1", 79, 1); //$NON-NLS-1$ //$NON-NLS-2$
        assertMarker_(sink, "PES PTS ", 1, "1", 95, 1); //$NON-NLS-1$ //$NON-NLS-2$
        assertMarker_(sink, "PES PTS ", 1, "1", 111, 1); //$NON-NLS-1$ //$NON-NLS-2$
        // DTS follows the PTS
        assertMarker_(sink, "PES DTS ", 1, "'0001'", 112, 4); //$NON-NLS-1$ //$NON-NLS-2$
        assertMarker_(sink, "PES DTS ", 1, "1", 119, 1); //$NON-NLS-1$ //$NON-NLS-2$
        assertMarker_(sink, "PES DTS ", 1, "1", 135, 1); //$NON-NLS-1$ //$NON-NLS-2$
        assertMarker_(sink, "PES DTS ", 1, "1", 151, 1); //$NON-NLS-1$ //$NON-NLS-2$
        break;
      default:
        // Any other flag value, such as 1, is reported once, and no timestamp bits are checked.
        sink.diagnostic(new DiagnosticSink.ErrorDiagnostic(
            "PES "+decoder.getPTSDTSFlags()+" is not a valid value for PTS_DTS_flags", //$NON-NLS-1$ //$NON-NLS-2$
            new Long(packetNumber)));
        break;
    }
    
    try {
      if (decoder.getESCRFlag()) {
        // ESCR markers sit at offsets relative to the position the decoder computes: two '11' bits
        // at pos, then single 1 bits at pos+5, pos+21, pos+37 and pos+47.
        final int pos = decoder.getESCRPos();
        assertMarker_(sink, "PES ESCR ", 3, "'11'", pos, 2); //$NON-NLS-1$ //$NON-NLS-2$
        assertMarker_(sink, "PES ESCR ", 1, "1", pos+5, 1); //$NON-NLS-1$ //$NON-NLS-2$
        assertMarker_(sink, "PES ESCR ", 1, "1", pos+21, 1); //$NON-NLS-1$ //$NON-NLS-2$
        assertMarker_(sink, "PES ESCR ", 1, "1", pos+37, 1); //$NON-NLS-1$ //$NON-NLS-2$
        assertMarker_(sink, "PES ESCR ", 1, "1", pos+47, 1); //$NON-NLS-1$ //$NON-NLS-2$
      }
    } catch (DecodeException e) {
      // A decode failure while locating the ESCR becomes a diagnostic carrying the stack trace,
      // rather than an exception from scanForErrors.
      sink.diagnostic(new DiagnosticSink.ErrorDiagnostic(
          "PES"+" "+e.getMessage(),
          ExceptionPanel.stringStackTrace(e),
          new Long(packetNumber)));
    }
  }
  /**
   * Binds this packet's decoder and number to the static check.
   */
  public void assertMarker_(DiagnosticSink sink, String messagePrefix,
      int expected, String expectedString,
      int bitOff, int bitLength) {
    assertMarker(sink, messagePrefix, expected, expectedString,
        decoder, bitOff, bitLength, packetNumber);
  }
  public static void assertMarker(DiagnosticSink sink, String messagePrefix,
      int expected, String expectedString,
      CommonDecoder decoder, int bitOff, int bitLength,
      long packetNumber) {
        // Reads bitLength bits starting at bitOff as one integer and compares it with expected.
        // For bitOff 72 and bitLength 4, a mismatch reads "bits 72-75 must be '0010'" with "(were
        // ...)". A single bit at 79 gives "bit 79" and "was".
        int marker0 = decoder.integer(bitOff,bitLength);
        if (expected != marker0) {
          String rangeString
            = bitOff + (bitLength>1 ? ("-"+(bitOff+bitLength-1)) : "");
          String msg = messagePrefix + "bit" + (bitLength==1 ? "" : "s") + " " + rangeString + " must be " + expectedString; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
          String detail = "(" + (bitLength==1?"was":"were") + " " + HexTextPane.bitString(marker0,bitLength) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
          sink.diagnostic(new DiagnosticSink.ErrorDiagnostic(msg,detail,new Long(packetNumber)));
        }
      }

  public static String interpretStreamID(int id) {
    // Audio IDs carry their stream number in the low 5 bits, so 0xC5 gives 5. Video IDs use the
    // low 4 bits, so 0xE3 gives 3. Audio is tested first, and the two masks do not overlap.
    if (isAudioStreamID(id)) return MessageFormat.format(Messages.getString("PESPacket.29"), new Object[] { new Integer(id&31) }); //$NON-NLS-1$
    if (isVideoStreamID(id)) return MessageFormat.format(Messages.getString("PESPacket.30"), new Object[] { new Integer(id&15) }); //$NON-NLS-1$
    switch(id) {
      case 0xBC: return Messages.getString("PESPacket.31"); //$NON-NLS-1$
      case 0xBD: return Messages.getString("PESPacket.32"); //$NON-NLS-1$
      case 0xBE: return Messages.getString("PESPacket.33"); //$NON-NLS-1$
      case 0xBF: return Messages.getString("PESPacket.34"); //$NON-NLS-1$
      case 0xF0: return Messages.getString("PESPacket.35"); //$NON-NLS-1$
      case 0xF1: return Messages.getString("PESPacket.36"); //$NON-NLS-1$
      case 0xF2: return Messages.getString("PESPacket.37"); //$NON-NLS-1$
      case 0xF3: return Messages.getString("PESPacket.38"); //$NON-NLS-1$
      case 0xF4: return Messages.getString("PESPacket.39"); //$NON-NLS-1$
      case 0xF5: return Messages.getString("PESPacket.40"); //$NON-NLS-1$
      case 0xF6: return Messages.getString("PESPacket.41"); //$NON-NLS-1$
      case 0xF7: return Messages.getString("PESPacket.42"); //$NON-NLS-1$
      case 0xF8: return Messages.getString("PESPacket.43"); //$NON-NLS-1$
      case 0xF9: return Messages.getString("PESPacket.44"); //$NON-NLS-1$
      case 0xFA: return Messages.getString("PESPacket.45"); //$NON-NLS-1$
      case 0xFB: return Messages.getString("PESPacket.46"); //$NON-NLS-1$
      // 0xFC and 0xFD share one description; any ID not matched here, such as 0xFE, falls to the
      // default text.
      case 0xFC: case 0xFD:
                 return Messages.getString("PESPacket.47");
      case 0xFF: return Messages.getString("PESPacket.48"); //$NON-NLS-1$
      default: return Messages.getString("PESPacket.49"); //$NON-NLS-1$
    }
  }
  
  public static boolean isVideoStreamID(int id) {
    // Matches 0xE0 through 0xEF.
    return (id & 0xF0) == 0xE0;
  }
  public static boolean isAudioStreamID(int id) {
    // Matches 0xC0 through 0xDF.
    return (id & 0xE0) == 0xC0;
  }

}
