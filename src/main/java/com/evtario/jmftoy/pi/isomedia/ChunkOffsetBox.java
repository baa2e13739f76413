/*
 * A tree node for a chunk offset box. Its readout lists the header, the entry count, and a table
 * with one row per entry.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.ChunkOffsetBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TableToys;

import java.awt.Component;
import java.util.Map;
import java.util.TreeMap;

public class ChunkOffsetBox
extends FullBox<ChunkOffsetBoxDecoder>
{
	public ChunkOffsetBox(PacketInterpreter parent, ByteSequence buffer, long packetIndex)
	throws DecodeException
	{
		super(parent, packetIndex, new ChunkOffsetBoxDecoder(buffer));
	}
	
	public Component getReadout()
	{
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n");
        msg.append(fullBoxReport());
        msg.append(report(dec, "entry count"));
        String[] COLUMN_NAMES = new String[] { "row", "chunk offset" };
        // The "row" column comes from TABLE_EXPLANATIONS. Columns with no entry in that map are
        // left to TableToys.fetchRowData to resolve from the decoder.
        Object[][] rows = TableToys.fetchRowData(dec, (int) dec.getEntryCount(), COLUMN_NAMES, TABLE_EXPLANATIONS);
        return scrolledText_Table_Hex(msg, rows, COLUMN_NAMES, getBuffer());
	}
	
	public String treeLabel() { return DESCRIPTION; }
	
	private static final Map<String, TableToys.GetterIndexed<ChunkOffsetBoxDecoder>> TABLE_EXPLANATIONS
		= new TreeMap<String, TableToys.GetterIndexed<ChunkOffsetBoxDecoder>>();
	static
	{
		TABLE_EXPLANATIONS.put("row", new TableToys.GetterIndexed<ChunkOffsetBoxDecoder>()
		{
			// Shows the zero-based entry index, so the first entry is labelled 0.
			public Object extract(ChunkOffsetBoxDecoder decoder, int idx) { return idx; }
		});
	}
	
	public static final String DESCRIPTION = "chunk offset box";

}
