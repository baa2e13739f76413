/*
 * Shows a sync sample box as its header and entry count, plus a table with one row per entry. The
 * table pairs a synthetic row index with each sample number. The public TABLE_EXPLANATIONS map
 * supplies the row getter, and fetchRowData reads the sample number column from the decoder.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.SyncSampleBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TableToys;

import java.awt.Component;
import java.util.TreeMap;

public class SyncSampleBox extends FullBox<SyncSampleBoxDecoder> {
    public static final String DESCRIPTION = "sync sample box";

    public SyncSampleBox(PacketInterpreter parent, ByteSequence buffer, long packetIndex) throws DecodeException {
        super(parent, packetIndex, new SyncSampleBoxDecoder(buffer));
    }

    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("sync sample box\n===\n");
        msg.append(fullBoxReport());
        msg.append(report(dec, "entry count"));
        final String[] COLUMN_NAMES = {"row", "sample number"};
        // The row count comes from the decoded entry count, narrowed to int. An entry count of 0
        // gives a table with no rows.
        Object[][] rows = TableToys.fetchRowData(dec, (int)dec.getEntryCount(), COLUMN_NAMES, TABLE_EXPLANATIONS);
        return scrolledText_Table_Hex(msg, rows, COLUMN_NAMES, getBuffer());
    }

    /**
     * Public and typed to SyncSampleBoxDecoder, unlike the private Object-typed map in
     * SampleSizeBox. It is filled in the static block right after it, at class initialization and
     * so before any readout.
     */
    public static final TreeMap<String, TableToys.GetterIndexed<SyncSampleBoxDecoder>> TABLE_EXPLANATIONS = new TreeMap<String, TableToys.GetterIndexed<SyncSampleBoxDecoder>>();
    static {
        // The row column shows the index passed in, not a decoded value.
        TABLE_EXPLANATIONS.put("row", new TableToys.GetterIndexed<SyncSampleBoxDecoder>() { public Object extract(SyncSampleBoxDecoder decoder, int idx) {
            return idx;
        }});
    }

    public String treeLabel() {
        return "sync sample box";
    }
}
