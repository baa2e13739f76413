/*
 * A tree node for a composition time to sample box. Its readout shows the header, the entry count,
 * and a table of sample counts and offsets with a row-number column.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.CompositionTimeToSampleBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TableToys;

import java.awt.Component;
import java.util.TreeMap;

public class CompositionTimeToSampleBox extends FullBox<CompositionTimeToSampleBoxDecoder>
{
	/**
	 * Column getters keyed by column name. Only "row" is overridden here, and it returns the
	 * zero-based index. The other columns go through TableToys' default lookup.
	 */
	public static final TreeMap<String, TableToys.GetterIndexed<CompositionTimeToSampleBoxDecoder>> EXPLANATIONS
		= new TreeMap<String, TableToys.GetterIndexed<CompositionTimeToSampleBoxDecoder>>();
	
	static
	{
		EXPLANATIONS.put("row", new TableToys.GetterIndexed<CompositionTimeToSampleBoxDecoder>()
		{
			public Object extract(CompositionTimeToSampleBoxDecoder decoder, int idx) { return idx; }
		});
	}

	public CompositionTimeToSampleBox(PacketInterpreter parent, ByteSequence buffer, long packetIndex)
		throws DecodeException
    {
    	super(parent, packetIndex, new CompositionTimeToSampleBoxDecoder(buffer));
   	}
	    
    public Component getReadout()
    {
    	StringBuffer msg = new StringBuffer();
    	msg.append(DESCRIPTION + "\n===\n");
        msg.append(fullBoxReport());
        msg.append(report(dec, "entry count"));
        String[] COLUMN_NAMES = new String[] { "row", "sample count", "sample offset" };
        // The column names and the keys of EXPLANATIONS must match exactly for an override to
        // apply.
        Object[][] rows = TableToys.fetchRowData(dec, (int) dec.getEntryCount(), COLUMN_NAMES, EXPLANATIONS);
        return scrolledText_Table_Hex(msg, rows, COLUMN_NAMES, getBuffer());
    }
	
    public String treeLabel() { return DESCRIPTION; }
    
    public static final String DESCRIPTION = "composition time to sample box";
	
}
