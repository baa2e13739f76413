/*
 * Reads the flags and frame rate code packed into byte 2 of a video stream descriptor: a multiple
 * frame rate flag at bit 16, a 4-bit frame rate code at bits 17 to 20, then the MPEG-1 only,
 * constrained parameter and still picture flags at bits 21 to 23. The flag getters use bitD, which
 * declares DecodeException, while getFrameRateCode uses integer, which declares none.
 */
package com.evtario.jmftoy.decoders.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

/**
    Decoder for the video stream descriptor.
 */
public class VideoStreamDescriptorDecoder extends ProgramDescriptorDecoder
{
    public static final int TAG = 2;

    public VideoStreamDescriptorDecoder( ByteSequence buffer ) throws DecodeException
    {
        super(buffer);
    }

    public boolean getMultipleFrameRateFlag() throws DecodeException
    {
        return bitD(16);
    }

    public int getFrameRateCode()
    {
        return integer(17,4);
    }

    public boolean getMPEG1OnlyFlag() throws DecodeException
    {
        return bitD(21);
    }

    public boolean getConstrainedParameterFlag() throws DecodeException
    {
        return bitD(22);
    }

    public boolean getStillPictureFlag() throws DecodeException
    {
        return bitD(23);
    }

}
