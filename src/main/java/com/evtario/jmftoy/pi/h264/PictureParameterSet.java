/*
 * Tree node for an H.264 picture parameter set, decoded in full by PictureParameterSetDecoder at
 * construction, so decode errors surface as a DecodeException to NALUnit.parse. The readout lists
 * the decoder's named fields and splits the payload hex by the decoder's partitions. The label is
 * fixed and the icon is shared by all instances.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.PictureParameterSetDecoder;
import com.evtario.jmftoy.pi.CommonPacketInterpreter;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

public class PictureParameterSet extends NALUnitDecodable<PictureParameterSetDecoder> {
    public static final String DESCRIPTION = "picture parameter set";

    public PictureParameterSet(TreeNode parent,ByteSequence buffer) throws DecodeException {
        super(parent,new PictureParameterSetDecoder(buffer));
    }

    /**
     * Fields are fetched by name through report, one line of the readout per name, in the order
     * listed.
     */
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append(DESCRIPTION+"\n==\n");
        msg.append(UnknownNALUnit.basicNALParameters(dec)
                   +report(dec,"pic parameter set id")
                   +report(dec,"seq parameter set id")
                   +report(dec,"entropy coding mode flag")
                   +report(dec,"pic order present flag")
                   +report(dec,"num slice groups minus1"));

        // may or may not have...
        msg.append(report(dec,"num ref idx 10 active minus1")
                   +report(dec,"num ref idx 11 active minus1")
                   +report(dec,"weighted pred flag")
                   +report(dec,"weighted bipred idc")
                   +report(dec,"pic init qp minus26")
                   +report(dec,"pic init qs minus26")
                   +report(dec,"chroma qp index offset")
                   +report(dec,"deblocking filter control present flag")
                   +report(dec,"constrained intra pred flag")
                   +report(dec,"redundant pic cnt present flag"));

        // The after-data bit follows a blank line, apart from the syntax fields.
        msg.append('\n'+report(dec,"after data bit"));

        return scrolledTextWithDoubleHex(msg.toString(),dec.partitions);
    }

    public String treeLabel() {
        return DESCRIPTION;
    }

    /**
     * Loaded once when the class loads and returned for every node.
     */
    private static final Icon ICON = CommonPacketInterpreter.grabIcon("picture-parameter-set.png");

    @Override
    public Icon treeIcon(DefaultTreeCellRenderer cellRenderer) {
        return ICON;
    }
}
