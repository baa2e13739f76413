/*
 * Shows a time to sample box as its full-box header and entry count, plus a table with one row per
 * entry. Each row holds a sample count and a sample delta. Both column values are read from the
 * decoder by TableToys.fetchRowData, since no explanations map is given.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.TimeToSampleBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TableToys;

import java.awt.Component;

public class TimeToSampleBox extends FullBox<TimeToSampleBoxDecoder> {
    public static final String DESCRIPTION = "time to sample box";

    public TimeToSampleBox(PacketInterpreter parent, ByteSequence buffer, long packetIndex) throws DecodeException {
        super(parent, packetIndex, new TimeToSampleBoxDecoder(buffer));
    }

    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("time to sample box\n===\n");
        msg.append(fullBoxReport());
        msg.append(report(dec, "entry count"));
        final String[] COLUMN_NAMES = {"sample count", "sample delta"};
        // One row per decoded entry: an entry count of 2 yields 2 rows. The long count is narrowed
        // to int.
        Object[][] rows = TableToys.fetchRowData(dec, (int)dec.getEntryCount(), COLUMN_NAMES);
        return scrolledText_Table_Hex(msg, rows, COLUMN_NAMES, getBuffer());
    }

    public String treeLabel() {
        return "time to sample box";
    }
}
