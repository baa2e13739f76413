package com.evtario.jmftoy.pi;

import javax.swing.tree.DefaultTreeModel;

/**
 * A parent packet interpreter that children can be added to.
 */
public interface FrobbableParentPacketInterpreter<T extends PacketInterpreter>
											extends PacketInterpreter
{
	/**
	 * Adds a child, notifying the given tree model.
	 */
	void addChild(T child, DefaultTreeModel model);
}
