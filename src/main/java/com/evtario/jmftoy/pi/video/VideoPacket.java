/*
 * Abstract base for video packet interpreters; it adds nothing beyond the parent-node constructor.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import javax.swing.tree.TreeNode;

public abstract class VideoPacket extends ParentPacketInterpreter {
    public VideoPacket( TreeNode parent ) {
        super(parent);
    }
}
