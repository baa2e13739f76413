/*
 * Shows a sample to chunk box as its full-box header and entry count, followed by a three-column
 * table with one row per entry. All three column values come from the decoder through
 * TableToys.fetchRowData.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.SampleToChunkBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TableToys;

import java.awt.Component;

public class SampleToChunkBox extends FullBox<SampleToChunkBoxDecoder> {
    public static final String DESCRIPTION = "sample to chunk box";

    public SampleToChunkBox(PacketInterpreter parent, ByteSequence buffer, long packetIndex) throws DecodeException {
        super(parent, packetIndex, new SampleToChunkBoxDecoder(buffer));
    }

    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("sample to chunk box\n===\n");
        msg.append(fullBoxReport());
        msg.append(multiReport(dec, "entry count"));
        final String[] COLUMN_NAMES = {"first chunk", "samples per chunk", "sample description index"};
        // No explanations map is passed, so every column, unlike in the sample size box, is read
        // from the decoder by name. The entry count is narrowed to int for the row count.
        Object[][] rows = TableToys.fetchRowData(dec, (int)dec.getEntryCount(), COLUMN_NAMES);
        return scrolledText_Table_Hex(msg, rows, COLUMN_NAMES, getBuffer());
    }

    public String treeLabel() {
        return "sample to chunk box";
    }
}
