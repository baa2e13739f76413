/*
 * Renders the adaptation field of one MPEG transport packet as text beside a hex view of its
 * bytes. getReadout builds the text from decoder getters and report calls keyed by field labels,
 * and adds each optional part only when the flag that governs it is set, following the layout of
 * the transport stream adaptation field. Private data that starts with byte 0xA0 and is at least
 * five bytes long is also decoded as a timecode. Length and hex view both come from the decoder's
 * raw buffer.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.video.GOPHeader;

import java.awt.Component;
import java.io.IOException;

import javax.swing.tree.TreeNode;

public class TransportPacketAdaptation extends LeafPacketInterpreter
{

    /**
     * Source of every field value shown and of the raw bytes returned by getBuffer.
     */
    TransportPacketAdaptationDecoder decoder;
    public static final String DESCRIPTION = Messages.getString("TransportPacketAdaptation.0");

    public TransportPacketAdaptation(
            TreeNode parent,
            TransportPacketAdaptationDecoder decoder)
    {
        super(parent);
        this.decoder = decoder;
    }

    @Override
    public Component getReadout()
    {
        StringBuffer msg = new StringBuffer();
        // The header shows the description, a short underline, and the length reported by the
        // decoder.
        msg.append(DESCRIPTION + "\n" + "==" + "\n" + Messages.getString("TransportPacketAdaptation.4")
                + decoder.getLength() + "\n");
        // A zero adaptation field length means no flag byte follows, so only the header is shown.
        if (decoder.getAdaptationFieldLength() > 0)
        {
            msg.append(
                    report(
                            decoder,
                            "discontinuity indicator") + report(
                            decoder,
                            "Random access indicator") + report(
                            decoder,
                            "Elementary stream priority indicator") + report(
                            decoder,
                            "PCR flag") + report(
                            decoder,
                            "OPCR flag") + report(
                            decoder,
                            "Splicing point flag") + report(
                            decoder,
                            "Transport private data flag") + report(
                            decoder,
                            "Adaptation field extension flag") + "\n");
            // The clock reference base and extension are shown only when the PCR flag is set,
            // indented two spaces under the flags.
            if (decoder.getPCRFlag())
            {
                msg.append("  " + report(
                        decoder,
                        "Program clock reference base"));
                msg.append("  " + report(
                        decoder,
                        "Program clock reference extension"));
            }
            if (decoder.getSplicingPointFlag())
            {
                msg.append(report(
                        decoder,
                        "splice countdown"));
            }
            if (decoder.getTransportPrivateDataFlag())
            {
                msg.append(report(
                        decoder,
                        "transport private data length"));

                ByteSequence privateData = decoder.getTransportPrivateData();
                // The private data is dumped as hex whether or not it is recognized below.
                msg.append("  " + HexDump.hexDump(privateData) + "\n");

                try
                {
                    // The timecode bits run through bit 39, which falls in byte 4, so byte 4 must
                    // exist. The first byte must also equal 0xA0.
                    if (privateData.hasByteAt(4) && 0xA0 == privateData.getUnsignedByte(0))
                    {
                        DirecTVTimecodeReport(
                                privateData,
                                msg);
                    }
                }
                catch (IOException e)
                {
                    // A read failure prints its trace, and the rest of the readout is still built.
                    e.printStackTrace();
                }
            }
            if (decoder.getAdaptationFieldExtensionFlag())
            {
                // The extension report is wrapped in braces and indented by two spaces to set it
                // apart from the outer fields.
                msg.append("{\n" + Util.indent(
                        "  ",
                        adaptationFieldExtensionReport()) + "}\n");
            }
        }

        return scrolledTextWithHex(
                msg.toString(),
                getBuffer());
    }

    /**
     * Always reports the extension length and its three flags, then appends the fields each set
     * flag enables: ltw valid flag and offset, piecewise rate, or splice type and next DTS.
     */
    private CharSequence adaptationFieldExtensionReport()
    {
        StringBuffer rval = new StringBuffer();
        rval.append(
                report(
                        decoder,
                        "adaptation field extension length") + report(
                        decoder,
                        "ltw flag") + report(
                        decoder,
                        "piecewise rate flag") + report(
                        decoder,
                        "seamless splice flag"));
        if (decoder.getLtwFlag())
            rval.append(report(
                    decoder,
                    "ltw valid flag") + report(
                    decoder,
                    "ltw offset"));
        if (decoder.getPiecewiseRateFlag())
            rval.append(report(
                    decoder,
                    "piecewise rate"));
        if (decoder.getSeamlessSpliceFlag())
            rval.append(report(
                    decoder,
                    "splice type") + report(
                    decoder,
                    "DTS next AU"));
        return rval;
    }

    /**
     * Reads fixed bit fields through a CommonDecoder over the private data: the drop-frame flag at
     * bit 16, then 5 bits of hours, 6 of minutes, 6 of seconds and 6 of frames, back to back from
     * bit 17 to bit 39.
     */
    private void DirecTVTimecodeReport(
            ByteSequence privateData,
            StringBuffer msg)
    {
        CommonDecoder dec = new CommonDecoder(
                privateData);
        boolean dropFrame = dec.bit(16);
        int hours = dec.integer(
                17,
                5);
        int minutes = dec.integer(
                22,
                6);
        int seconds = dec.integer(
                28,
                6);
        int frames = dec.integer(
                34,
                6);

        // Drop-frame time codes use ";" before the frame count, and others use ":". Minutes,
        // seconds and frames go through _02d, while hours are printed as a plain integer.
        String timecode = "DirecTV time code data " + hours + ":" + _02d(minutes) + ":" + _02d(seconds)
                + (dropFrame ? ";" : ":") + _02d(frames);

        msg.append("  " + timecode + "\n");
    }

    private static String _02d(int x)
    {
        return GOPHeader._02d(x);
    }

    @Override
    public String treeLabel()
    {
        return "adaptation";
    }

    /**
     * Reports the size of the decoder's raw buffer, not the value of decoder.getLength() shown in
     * the readout header.
     */
    @Override
    public long getLength()
    {
        return getBuffer().getLength();
    }

    protected ByteSequence getBuffer()
    {
        return decoder.buffer;
    }

}
