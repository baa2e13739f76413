/*
 * Base decoder for program descriptors, the tag-length-body records that the other descriptor
 * decoders extend. Both constructors read the one-byte body length at byte 1, then trim the buffer
 * to the 2 header bytes plus that length, so subclass getters and getLength see only this
 * descriptor. The second constructor can refuse a descriptor whose declared size is below a
 * minimum before trimming. throwIfTooSmall lets a subclass check after trimming that enough bytes
 * are present. interpretDescriptorTag turns a tag number into a readable name for reports.
 */
package com.evtario.jmftoy.decoders.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.text.MessageFormat;

public class ProgramDescriptorDecoder extends CommonDecoder
{
    public ProgramDescriptorDecoder( ByteSequence buffer ) throws DecodeException
    {
        super(buffer);
        // getDescriptorLength counts only body bytes, so a descriptor with length 4 is trimmed to
        // 6 bytes.
        shrinkBuffer(2+getDescriptorLength());
    }

    /**
        Constructor allowing for subclasses to insist on a minimum packet size.
     */
    public ProgramDescriptorDecoder( ByteSequence buffer, int minBytes ) throws DecodeException
    {
        super(buffer);
        // The check uses the declared length, not the bytes actually present. For example,
        // minBytes 5 with a length byte of 2 gives 4 < 5, so it throws before trimming.
        if( (2+getDescriptorLength()) < minBytes )
        {
            throw new DecodeException(MessageFormat.format("stream_identifier_descriptor must be at least {0} bytes long",new Object[]{new Integer(minBytes)}),this.buffer);
        }
        shrinkBuffer(2+getDescriptorLength());
    }

    /**
        Returns the descriptor_tag field of this descriptor.  For example, 15
        would be returned for the private_data_indicator_descriptor.
     */
    public int getDescriptorTag()
    {
        return integer(0,8);
    }

    /**
        Returns the descriptor_length field of this descriptor.  Returned value
        is in bytes.
     */
    public final int getDescriptorLength()
    {
        return integer(8,8);
    }

    /**
     * Requires the byte at index bytes-1 to exist in the trimmed buffer, meaning at least that
     * many bytes are present; for example, bytes=5 needs index 4. packetClassName is used only in
     * the exception message.
     */
    public void throwIfTooSmall( int bytes, String packetClassName ) throws DecodeException
    {
        if( !buffer.hasByteAt(bytes-1) ) throw new DecodeException("too short to be a "+packetClassName,this.buffer);
    }

    /**
        Obtain human understandable description of descriptor tags.
     */
    public static String interpretDescriptorTag( int descriptorTag )
    {
        // Tags listed below get fixed names; every unlisted value falls to the range tests in the
        // default branch.
        switch( descriptorTag )
        {
            case 0x00: case 0x01: return "reserved";
            case 0x02: return "video_stream_descriptor";
            case 0x03: return "audio_stream_descriptor";
            case 0x04: return "hierarchy_descriptor";
            case 0x05: return "registration_descriptor";
            case 0x06: return "data_stream_alignment_descriptor";
            case 0x07: return "target_background_grid_descriptor";
            case 0x08: return "Video_window_descriptor";
            case 0x09: return "CA_descriptor";
            case 0x0A: return "ISO_639_language_descriptor";
            case 0x0B: return "System_clock_descriptor";
            case 0x0C: return "Multiplex_buffer_utilization_descriptor";
            case 0x0D: return "Copyright_descriptor";
            case 0x0E: return "Maximum_bitrate_descriptor";
            case 0x0F: return "Private_data_indicator_descriptor";
            case 0x10: return "Smoothing_buffer_descriptor";
            case 0x11: return "STD_descriptor";
            case 0x12: return "IBP_descriptor";
            case 0x1B: return "MPEG-4_video_descriptor";
            case 0x1C: return "MPEG-4_audio_descriptor";
            case 0x1D: return "IOD_descriptor";
            case 0x1E: return "SL_descriptor";
            case 0x1F: return "FMC_descriptor";
            case 0x20: return "External_ES_ID_descriptor";
            case 0x21: return "MuxCode_descriptor";
            case 0x22: return "FmxBufferSize_descriptor";
            case 0x23: return "MultiplexBuffer_descriptor";
            case 0x40: return "network_name_descriptor";
            case 0x41: return "service_list_descriptor";
            case 0x42: return "stuffing descriptor";
            case 0x43: return "satellite_delivery_system_descriptor";
            case 0x44: return "cable_delivery_system_descriptor";
            case 0x47: return "bouquet_name_descriptor";
            case 0x48: return "service_descriptor";
            case 0x49: return "country_availability_descriptor";
            case 0x4A: return "linkage_descriptor";
            case 0x4B: return "NVOD_reference_descriptor";
            case 0x4C: return "time_shifted_service_descriptor";
            case 0x4D: return "short_event_descriptor";
            case 0x4E: return "extended_event_descriptor";
            case 0x4F: return "time_shifted_event_descriptor";
            case 0x50: return "component_descriptor";
            case 0x51: return "mosaic_descriptor";
            case 0x52: return "stream_identifier_descriptor";
            case 0x53: return "CA_identifiter_descriptor";
            case 0x54: return "content_descriptor";
            case 0x55: return "parental_rating_descriptor";
            case 0x56: return "teletext_descriptor";
            case 0x57: return "telephone_descriptor";
            case 0x58: return "local_time_offset_descriptor";
            case 0x59: return "subtitling_descriptor";
            case 0x5A: return "terrestrial_delivery_system_descriptor";
            case 0x5B: return "multilingual_network_name_descriptor";
            case 0x5C: return "multilingual_bouquet_name_descriptor";
            case 0x5D: return "multilingual_service_name_descriptor";
            case 0x5E: return "multilingual_component_name_descriptor";
            case 0x5F: return "private_data_specifier_descriptor";
            case 0x60: return "service_move_descriptor";
            case 0x61: return "short_smoothing_buffer_descriptor";
            case 0x62: return "frequency_list_descriptor";
            case 0x63: return "partial_transport_stream_descriptor";
            case 0x64: return "data_broadcast_descriptor";
            case 0x65: return "CA_system_descriptor";
            case 0x66: return "data_broadcast_id_descriptor";
            case 0x86: return "caption_service_descriptor";
            case 0xA2: return "etv_integrated_signaling_descriptor";
            default:
                // The range tests run only for unlisted tags. 0x13 to 0x1A and 0x24 to 0x3F get
                // their own labels, and unlisted values from 0x40 up, such as 0x45 or 0x87, report
                // as user private. Every tag from 0x00 to 0x12 is listed, so only negative input
                // reaches unknown.
                if( 0x13 <= descriptorTag && 0x1A >= descriptorTag ) return "something from ISO/IEC 13818-6?";
                else if( 0x24 <= descriptorTag && 0x3F >= descriptorTag ) return "reserved #"+descriptorTag;
                else if( 0x40 <= descriptorTag ) return "user private #"+descriptorTag;
                else return "unknown #"+descriptorTag;
        }
    }
}
