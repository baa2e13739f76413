/*
 * Base for NAL unit nodes backed by a NALUnitDecoder, whose buffer doubles as the node's buffer.
 * Readouts show text above two stacked hex views, one of the whole unit and one of the decoded
 * payload.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.decoders.h264.NALUnitDecoder;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.tree.TreeNode;

public abstract class NALUnitDecodable<D extends NALUnitDecoder> extends NALUnit {
    public D dec;

    protected NALUnitDecodable(TreeNode parent,D dec) {
        super(parent);
        this.dec = dec;
    }

    public ByteSequence getBuffer() {
        return dec.buffer;
    }

    public JComponent scrolledTextWithDoubleHex(String msg) {
        return scrolledTextWithDoubleHex(msg,null);
    }

    /**
     * Partitions apply only to the payload view; the one-argument overload passes null. The
     * divider starts halfway.
     */
    public JComponent scrolledTextWithDoubleHex(String msg,long[] partitions) {

        JSplitPane rval = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        rval.setTopComponent(scrolledText(msg));

        JPanel doubleHex = new JPanel(new GridLayout(0,1));
        rval.setBottomComponent(doubleHex);

        doubleHex.add(new JScrollPane(new HexTextPane(getBuffer())));
        doubleHex.add(new JScrollPane(new HexTextPane(dec.payload,partitions)));

        rval.setDividerLocation(0.5);

        return rval;
    }
}
