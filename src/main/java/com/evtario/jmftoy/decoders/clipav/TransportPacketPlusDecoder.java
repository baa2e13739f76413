/*
 * Decodes a 192-byte packet made of a 4-byte header followed by a transport packet. The
 * constructor trims the buffer to PACKET_LENGTH. The header holds a 2-bit copy permission
 * indicator in its top bits and a 30-bit arrival time stamp after it. getTransportPacket hands the
 * bytes from offset 4 on to MPEGTransportPacketDecoder.
 */
package com.evtario.jmftoy.decoders.clipav;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;

import java.io.IOException;

public class TransportPacketPlusDecoder extends CommonDecoder
{
    public static final int PACKET_LENGTH=192;

    public TransportPacketPlusDecoder( ByteSequence buffer ) throws DecodeException
    {
        super(buffer);
        shrinkBuffer(PACKET_LENGTH);
    }

    public MPEGTransportPacketDecoder getTransportPacket() throws IOException, DecodeException
    {
        return new MPEGTransportPacketDecoder( getTransportPacketBuffer() );
    }

    public int getCopyPermissionIndicator()
    {
        return integer(0,2);
    }

    public int getArrivalTimeStamp()
    {
        return integer(2,30);
    }

    public ByteSequence getTransportPacketBuffer()
    {
        // The view starts at byte 4, just past the 32 header bits that the two integer getters
        // read.
        return new ShiftedSequence(buffer,4);
    }
}
