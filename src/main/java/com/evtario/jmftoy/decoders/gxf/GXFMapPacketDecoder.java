/*
 * Decodes a map packet payload. Bytes 2–3 hold a 16-bit material-data length. That many bytes of
 * tag-length-value entries follow from byte 4, then a 16-bit track-description length, then the
 * track descriptions. getMaterialData and getTrackDescriptions cut sub-buffers at those offsets
 * and pass them to parseMDL and TrackDescription, and each track description feeds its own bytes
 * after a 4-byte header back through parseMDL. parseTaggedValue picks a typed TaggedValue subclass
 * by the first byte, and the typed subclasses add a readable label and a decoded value to the raw
 * tag, length and hex dump.
 */
package com.evtario.jmftoy.decoders.gxf;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.CommonPacketInterpreter;
import com.evtario.jmftoy.pi.HexDump;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

public class GXFMapPacketDecoder extends CommonDecoder
{
	public GXFMapPacketDecoder(ByteSequence buffer) {
		super(buffer);
	}
	
	/**
	 * Reads bits 16..31, that is bytes 2–3; the material-data entries occupy bytes 4 up to, but
	 * not including, 4 plus this value.
	 */
	public int getMaterialDataLength()
	{
		return integer(16, 16);
	}
	
	/**
	 * The 16-bit length comes right after the material data, so its bit offset is 8 times the byte
	 * offset 4+MDL; with MDL 10 it is read from bytes 14–15, starting at bit 112.
	 */
	public int getTrackDescriptionLength()
	{
		return integer(8*(4+getMaterialDataLength()), 16);
	}
	
	public List<TaggedValue> getMaterialData() {
		// Bounds the view to exactly the material-data bytes so parseMDL stops before the
		// track-description length field.
		return parseMDL(new Subsequence(buffer, 4, getMaterialDataLength()));
	}

	/**
	 * Walks consecutive tag-length-value entries from byte 0 while a byte remains at the cursor,
	 * advancing by each entry's 2+length bytes, so even a zero-length entry moves the cursor by 2.
	 * A DecodeException, such as a declared length running past the end or a 32-bit tag whose
	 * length is not 4, prints its trace and ends the walk, and the entries parsed so far are
	 * returned; an empty buffer gives an empty list.
	 */
	public static List<TaggedValue> parseMDL(ByteSequence buffer)
	{
		ArrayList<TaggedValue> rval = new ArrayList<TaggedValue>();
		int cursor = 0;
		try {
			while(buffer.hasByteAt(cursor))
			{
				TaggedValue md = parseTaggedValue(new ShiftedSequence(buffer, cursor));
				cursor += md.getFullLength();
				rval.add(md);
			}
		} catch (DecodeException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// impossible due to stop on hasByteAt.
			e.printStackTrace();
		}
		return rval;
	}
	
	/**
	 * Parses track descriptions until the cursor reaches the track-description length, giving each
	 * one a view limited to the bytes that remain, and returns whatever was parsed before any
	 * DecodeException; with MDL 10 and TDL 30 the first description starts at byte 16 and parsing
	 * stops once 30 bytes are consumed.
	 */
	public List<TrackDescription> getTrackDescriptions()
	{
		ArrayList<TrackDescription> rval = new ArrayList<TrackDescription>();
		int cursor = 0;
		try {
			int MDL = getMaterialDataLength();
			int TDL = getTrackDescriptionLength();
			// Skips the first 4 bytes (which end with the material-data length), the material data
			// itself, and the 2-byte track-description length.
			int base = 4 + MDL + 2;
			while(cursor < TDL)
			{
				TrackDescription td = parseTrackDescription(new Subsequence(buffer, base+cursor, TDL-cursor));
				cursor += td.getFullLength();
				rval.add(td);
			}
		} catch (DecodeException e) {
			e.printStackTrace();
		}
		return rval;
	}
	

	/**
	 * Dispatches on the tag byte: the two file-name tags and the auxiliary tag become strings, the
	 * field, mark, size and version tags 32-bit values returned as long, and the frame-rate and
	 * per-frame tags int values; any unlisted tag stays a raw TaggedValue reported as hex. The
	 * typed 32-bit constructors throw DecodeException when the length byte is not 4.
	 */
	public static TaggedValue parseTaggedValue(ByteSequence buffer) throws IOException, DecodeException
	{
		TaggedValue md;
		switch(buffer.getUnsignedByte(0)) {
		case TaggedValue.TAG_MEDIA_FILE_NAME:		md = new TaggedValue_String(buffer, "media file name"); 			break;
		case TaggedValue.TAG_FIRST_FIELD:			md = new TaggedValue_UInt32(buffer, "first field");					break;
		case TaggedValue.TAG_LAST_FIELD:			md = new TaggedValue_UInt32(buffer, "last field");					break;
		case TaggedValue.TAG_MARK_IN:				md = new TaggedValue_UInt32(buffer, "mark in");						break;
		case TaggedValue.TAG_MARK_OUT:				md = new TaggedValue_UInt32(buffer, "mark out");					break;
		case TaggedValue.TAG_ESTIMATED_SIZE:		md = new TaggedValue_UInt32(buffer, "estimated size");				break;

		case TaggedValue.TAG_MEDIA_FILE_NAME2:		md = new TaggedValue_String(buffer, "media file name");				break; 
		case TaggedValue.TAG_MFS_VERSION:			md = new TaggedValue_UInt32(buffer, "media file system version");	break;
		case TaggedValue.TAG_AUX:					md = new TaggedValue_String(buffer, "MPEG auxiliary information");	break;
		case TaggedValue.TAG_FRAME_RATE:			md = new TaggedValue_Int32 (buffer, "frame rate" );					break;
		case TaggedValue.TAG_LINES_PER_FRAME:		md = new TaggedValue_Int32 (buffer, "lines per frame");				break;
		case TaggedValue.TAG_FIELDS_PER_FRAME:		md = new TaggedValue_Int32 (buffer, "fields per frame");			break;
		
		default:
			md = new TaggedValue(buffer); break;
		}
		return md;
	}
	
	public static TrackDescription parseTrackDescription(ByteSequence buffer) throws DecodeException
	{
		return new TrackDescription(buffer);
	}
	

	
	
	
	/**
	 * One track description: a 4-byte header of media type, track id and 16-bit length, followed
	 * by that many bytes of tagged values.
	 */
	public static class TrackDescription extends CommonDecoder
	{
		public TrackDescription(ByteSequence buffer) throws DecodeException
		{
			super(buffer);
			// Trims the view to 4 plus the declared length so getTaggedValues stops at this track
			// instead of running into the next one.
			shrinkBuffer(getFullLength());
		}
		
		public int getMediaType() {
			// The stored byte carries the media type plus 0x80, so a byte of 0x83 reports 3.
			return integer(0, 8) - 0x80;
		}
		
		public int getTrackId() {
			// Byte 1 likewise holds the track id plus 0xC0, so 0xC1 reports 1.
			return integer(8, 8) - 0xC0;
		}
		
		public int getTrackLength() {
			return integer(16, 16); 
		}
		
		public int getFullLength() {
			// getTrackDescriptions advances its cursor by this amount to reach the next
			// description.
			return 4 + getTrackLength();
		}
		
		public List<TaggedValue> getTaggedValues() {
			// Starts after the 4-byte header and relies on the constructor's trim to end at this
			// track's last byte.
			return GXFMapPacketDecoder.parseMDL(new ShiftedSequence(buffer, 4));
		}
		
		/**
		 * Prints the header fields, then one line per tagged value, all indented by four spaces
		 * inside a single brace block.
		 */
		public String shortReport()
		{
			StringBuilder rval = new StringBuilder(coreReport());
			rval.append("{\n");
			for(TaggedValue md : getTaggedValues())
				rval.append("    "+md.shortReport() + "\n");
			rval.append("}\n");
			return rval.toString();
		}
				
		/**
		 * Unlike shortReport, wraps each tagged value's multi-line report in its own indented
		 * brace block.
		 */
		public String longReport()
		{
			StringBuilder rval = new StringBuilder(coreReport());
			for(TaggedValue md : getTaggedValues())
				rval.append("{\n"+Util.indent("    ", md.longReport())+"}\n");
			return rval.toString();
		}
	
		public String coreReport()
		{
			return 
				CommonPacketInterpreter.report(this, "media type") + 
				CommonPacketInterpreter.report(this, "track id") +
				CommonPacketInterpreter.report(this, "track length");
		}
	}
	
	/**
	 * Raw tag-length-value entry: byte 0 is the tag, byte 1 the value length (0..255), and the
	 * value follows, so an entry spans 2 to 257 bytes.
	 */
	public static class TaggedValue
	{
		public static final int TAG_MEDIA_FILE_NAME		= 0x40;
		public static final int TAG_FIRST_FIELD			= 0x41;
		public static final int TAG_LAST_FIELD			= 0x42;
		public static final int TAG_MARK_IN				= 0x43;
		public static final int TAG_MARK_OUT			= 0x44;
		public static final int TAG_ESTIMATED_SIZE		= 0x45;

		public static final int TAG_MEDIA_FILE_NAME2	= 0x4C; // seems to be another name for the medium.
		public static final int TAG_MFS_VERSION			= 0x4E;
		public static final int TAG_AUX					= 0x4F;
		public static final int TAG_FRAME_RATE			= 0x50;
		public static final int TAG_LINES_PER_FRAME		= 0x51;
		public static final int TAG_FIELDS_PER_FRAME   	= 0x52;
		
		/**
		 * A view cut by the constructor to exactly this entry's 2+length bytes.
		 */
		public final ByteSequence buffer;
		
		public TaggedValue(ByteSequence buffer) throws DecodeException
		{
			try {
				// Byte 1 must exist: a length byte of 5 gives newLength 7, so byte 6 must be
				// present or the entry is rejected. An IOException from these reads is rethrown as
				// DecodeException.
				int newLength = 2 + buffer.getUnsignedByte(1);
				if(!buffer.hasByteAt(newLength-1))
					throw new DecodeException("buffer is too short ("+buffer.getLength()+"<"+newLength+")");
				this.buffer = new Subsequence(buffer, 0, newLength);
			} catch (IOException e) { throw new DecodeException(e, buffer); }
		}
		
		/**
		 * Reads a byte the constructor already confirmed exists; any IOException is rethrown
		 * unchecked, so callers need no throws clause.
		 */
		public int getTag() {
			try {
				return buffer.getUnsignedByte(0);
			} catch (IOException e) {
				throw new UndeclaredThrowableException(e);
			}
		}
		
		public int getLength() {
			try {
				return buffer.getUnsignedByte(1);
			} catch (IOException e) {
				throw new UndeclaredThrowableException(e);
			}
		}
		
		/**
		 * Value bytes start after the tag and length bytes and end where the constructor's trim
		 * ends, so their count equals getLength().
		 */
		public ByteSequence getValueBytes() {
			return new ShiftedSequence(buffer, 2);
		}
		
		public int getFullLength() {
			return 2 + getLength();
		}
		
		/**
		 * The generic form prints the numeric tag right after "tag" and the value as a hex dump;
		 * the typed subclasses override it with a label and a decoded value.
		 */
		public String shortReport()
		{
			return "tag"+getTag()+" : "+HexDump.hexDump(getValueBytes());
		}
		
		public String longReport()
		{
			return
				CommonPacketInterpreter.report(this, "tag") + 
				CommonPacketInterpreter.report(this, "length") + 
				"value : "+HexDump.hexDump(getValueBytes())+"\n"; 
		}
	}

	public static class TaggedValue_String extends TaggedValue
	{
		public final String tagInterpretation;
		
		public TaggedValue_String(ByteSequence buffer, String tagInterpretation) throws DecodeException
		{
			super(buffer);
			this.tagInterpretation = tagInterpretation;
		}
		
		public String getValue()
		{
			try {
				// On an IOException the exception message is returned in place of the value, so
				// reports still render.
				return AbstractByteSequence.asString(getValueBytes());
			} catch (IOException e) {
				e.printStackTrace();
				return e.getMessage();
			} 
		}
		
		public String longReport()
		{
			return
				"tag : "+getTag()+" (means "+tagInterpretation+")\n" + 
				"length : "+getLength() + "\n" + 
				"value : \""+getValue()+"\"\n";
		}
		
		public String shortReport()
		{
			return tagInterpretation+" : \""+getValue()+"\"";
		}
	}
	
	
	public static class TaggedValue_UInt32 extends TaggedValue
	{
		public final String tagInterpretation;
		
		public TaggedValue_UInt32(ByteSequence buffer, String tagInterpretation) throws DecodeException
		{
			super(buffer);
			this.tagInterpretation = tagInterpretation;
			// Runs after super has confirmed the bytes exist; any length other than 4 is rejected,
			// which also ends parseMDL's walk.
			if(getLength() != 4)
				throw new DecodeException("uint32 material data must have length=4");
		}
		
		public long getValue() {
			// Bits 16..47 are value bytes 0–3, just after the tag and length bytes.
			return new CommonDecoder(buffer).long_(16, 32);
		}
		
		public String longReport()
		{
			return
				"tag : "+getTag()+" (means "+tagInterpretation+")\n" + 
				"length : "+getLength() + "\n" + 
				"value : "+getValue()+"\n";
		}
		
		public String shortReport()
		{
			return tagInterpretation+" : "+getValue();
		}
	}
	
	
	/**
	 * Same 4-byte layout as TaggedValue_UInt32, but the value is narrowed to int.
	 */
	public static class TaggedValue_Int32 extends TaggedValue
	{
		public final String tagInterpretation;
		
		public TaggedValue_Int32(ByteSequence buffer, String tagInterpretation) throws DecodeException
		{
			super(buffer);
			this.tagInterpretation = tagInterpretation;
			if(getLength() != 4)
				throw new DecodeException("int32 material data must have length=4");
		}
		
		public int getValue() {
			// The cast keeps the low 32 bits, so a raw value of 4294967295 (all bits set) becomes
			// -1.
			return (int)new CommonDecoder(buffer).long_(16, 32);
		}
		
		public String longReport()
		{
			return
				"tag : "+getTag()+" (means "+tagInterpretation+")\n" + 
				"length : "+getLength() + "\n" + 
				"value : "+getValue()+"\n";
		}
		
		public String shortReport()
		{
			return tagInterpretation+" : "+getValue();
		}
	}
}
