/*
 * Abstract base for sample entries: adds the data reference index to the common box report.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.decoders.isomedia.SampleEntryDecoder;

import javax.swing.tree.TreeNode;

public abstract class SampleEntry<D extends SampleEntryDecoder> extends BoxPacket<D> {
    protected SampleEntry(TreeNode parent, long index, D dec) {
        super(parent, index, dec);
    }

    /**
     * Uses baseReport, not a full-box report, because a sample entry extends BoxPacket rather than
     * FullBox.
     */
    public String sampleEntryReport() {
        return baseReport() + report(dec, "data reference index");
    }
}
