/*
 * Decodes a table header: a 9-byte fixed part with row count, row width, metadata fields and
 * column count, followed by one four-byte descriptor per column, which getColumn reads into a
 * Column.
 */
package com.evtario.jmftoy.decoders.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class EBITableHeaderDecoder extends CommonDecoder {
	public EBITableHeaderDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		// E.g. 2 columns give 9 + 8 = 17 bytes.
		shrinkBuffer(9+4*getColumnsD());
	}
	
	public int getRows() {
		return integer(0,16);
	}
	public int getRowsD() throws DecodeException {
		return integerD(0,16);
	}
	public int getRowWidth() {
		return integer(2*8,16);
	}
	
	public int getMetadata() {
		return integer(4*8,16);
	}
	public int getMetadataCount() {
		return integer(6*8,8);
	}
	
	public int getColumns() {
		return integer(7*8,8);
	}
	public int getColumnsD() throws DecodeException {
		return integerD(7*8,8);
	}
	
	public int getReserved() {
		return integer(8*8,8);
	}
	
	/**
	 * Holds the three fields of one column descriptor, read once at construction: a one-byte type,
	 * a one-byte width and a two-byte offset.
	 */
	public static class Column {
		public Column(CommonDecoder dec, int byteOffset) {
			// byteOffset is in bytes and is multiplied by 8 because the decoder's readers take bit
			// offsets.
			columnType = dec.integer(1*8*byteOffset, 8);
			columnWidth = dec.integer(1*8*byteOffset+1*8, 8);
			columnOffset = dec.integer(1*8*byteOffset+2*8, 2*8);
		}
		
		public int columnType;
		public int columnWidth;
		public int columnOffset;
	}
	public Column getColumn(int idx) {
		// Column idx starts at byte 9 + 4*idx; e.g. idx 1 reads bytes 13..16. There is no bounds
		// check against getColumns here.
		return new Column(this, 9+idx*4);
	}
}
