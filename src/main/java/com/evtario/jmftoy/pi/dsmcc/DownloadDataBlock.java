/*
 * Interprets a DSM-CC download data block. The decoder exposes the module id, module version and
 * block number, and the block data is shown as a single hex dump child.
 */
package com.evtario.jmftoy.pi.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.dsmcc.DownloadDataBlockDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.tree.TreeNode;

public class DownloadDataBlock extends ParentPacketInterpreter {
    public DownloadDataBlockDecoder dec;
    public final static String DESCRIPTION = "download_data_block";
    
    public DownloadDataBlock(TreeNode parent, ByteSequence buffer) {
        super(parent);
        this.dec = new DownloadDataBlockDecoder(buffer);
        this.children = new ArrayList<>();
        ByteSequence subBuffer = dec.getBlockData();
        children.add(new HexDump("payload", this, subBuffer));
    }

    public long getLength() {
        return dec.buffer.getLength();
    }

    public Component getReadout() {
        final StringBuffer msg = new StringBuffer();
        msg.append("download_data_block\n===\n");
        msg.append(
                report(dec, "module id")+
                report(dec, "module version")+
                report(dec, "block number")
        );
        return scrolledTextWithHex(msg, dec.buffer);
    }
    /**
     * Example: module 5, block 12 gives "download_data_block 5.12".
     */
    public String treeLabel() {
        return MessageFormat.format("download_data_block {0}.{1}", dec.getModuleId(), dec.getBlocknumber());
    }
    /**
     * Builds a fresh interpreter over the same buffer under a new parent, so the decoder and child
     * are rebuilt rather than shared.
     */
    public DownloadDataBlock cloneWithParent(TreeNode parent) {
        return new DownloadDataBlock(parent, dec.buffer);
    }
}
