/*
 * A tree node for an edit list box. Its readout shows the full-box header and a four-column table
 * of edit segments, one row per entry.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.EditListBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TableToys;

import java.awt.Component;

public class EditListBox
extends FullBox<EditListBoxDecoder>
{
	
	public EditListBox(PacketInterpreter parent, ByteSequence buffer, long packetIndex)
	throws DecodeException
	{
		super(parent, packetIndex, new EditListBoxDecoder(buffer));
	}

	public Component getReadout()
	{
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n");
        msg.append(fullBoxReport());
        String[] COLUMN_NAMES = new String[] { "segment duration", "media time", "media rate integer", "media rate fraction" };
        // There is no explanations map, so TableToys.fetchRowData resolves all four columns.
        // Unlike the other tables, no row-number column and no entry-count line are shown.
        Object[][] rows = TableToys.fetchRowData(dec, (int) dec.getEntryCount(), COLUMN_NAMES);
        return scrolledText_Table_Hex(msg, rows, COLUMN_NAMES, getBuffer());
	}
	
	public String treeLabel() { return DESCRIPTION; }
	
	public static final String DESCRIPTION = "edit list box";


}
