/*
 * Tree node that can supply a display component and can be deactivated.
 */
package com.evtario.jmftoy;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public interface MPEGFileNode extends TreeNode {
    public Component getReadout();

    public void deactivate();
}
