/*
 * Shows a sample size box as text, adding a per-sample table only when the box has no single
 * uniform size. Column values come from TableToys.fetchRowData. TABLE_EXPLANATIONS supplies the
 * getter for the synthetic row column, and the entry sizes come from the decoder.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.SampleSizeBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TableToys;

import java.awt.Component;
import java.util.Map;
import java.util.TreeMap;

public class SampleSizeBox extends FullBox<SampleSizeBoxDecoder> {
    public static final String DESCRIPTION = "sample size box";

    public SampleSizeBox(PacketInterpreter parent, ByteSequence buffer, long packetIndex) throws DecodeException {
        super(parent, packetIndex, new SampleSizeBoxDecoder(buffer));
    }

    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("sample size box\n===\n");
        msg.append(fullBoxReport());
        msg.append(multiReport(dec, "sample size", "sample count"));
        // A sample size of zero means sizes vary per sample. So one table row is built per sample
        // count, for example 3 rows for a count of 3. Any other size skips the table and returns
        // plain text with hex.
        if (dec.getSampleSize() == 0) {
            final String[] COLUMN_NAMES = {"row", "entry size"};
            // The long sample count is narrowed to int for the row count that fetchRowData
            // expects.
            Object[][] rows = TableToys.fetchRowData(dec, (int)dec.getSampleCount(), COLUMN_NAMES, TABLE_EXPLANATIONS);
            return scrolledText_Table_Hex(msg, rows, COLUMN_NAMES, getBuffer());
        }
        return scrolledTextWithHex(msg, dec.buffer);
    }

    public String treeLabel() {
        return "sample size box";
    }

    /**
     * Static map from column name to an indexed getter. It is filled once in the static block
     * below, before any readout can use it.
     */
    private static final Map<String, TableToys.GetterIndexed<Object>> TABLE_EXPLANATIONS = new TreeMap<String, TableToys.GetterIndexed<Object>>();

    static {
        // The row column shows the index handed to the getter rather than any decoded field.
        TABLE_EXPLANATIONS.put("row", new TableToys.GetterIndexed<Object>() { public Object extract(Object decoder, int idx) {
            return idx;
        }});
    }
}
