package com.evtario.jmftoy;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Calls to a Swing component (e.g. JTree) should be performed only by the
 * Swing thread, not by any random thread. These helpers post the
 * DefaultTreeModel "nodes changed" notifications onto the Swing event thread
 * via {@link SwingUtilities#invokeLater(Runnable)}.
 */
public class SwingThread{

	/**
	 * Constructor always throws, so the class can never be instantiated, even by reflection. Only
	 * the static helpers are meant to be used.
	 */
	private SwingThread() throws Exception {
		throw new Exception("utility class");
	}

	/**
	 * @see DefaultTreeModel#nodesWereInserted(TreeNode, int[])
	 * @param model on which we'll make this method call
	 * @param parent treenode
	 * @param childIndices of the inserted nodes
	 */
	public static void nodesWereInserted(
			final DefaultTreeModel model, final TreeNode parent, final int[] childIndices){
		// invokeLater returns at once and the model call runs later on the event thread. The
		// childIndices array is captured by reference, not copied, so the caller must not change
		// it or the tree until the call has run.
		SwingUtilities.invokeLater(	new Runnable() {

			public void run() {
				model.nodesWereInserted(parent,childIndices);
			}
		});
	}

	/**
	 * @see DefaultTreeModel#nodesWereRemoved(TreeNode, int[], Object[])
	 * @param model on which we'll make this method call
	 * @param parent treenode
	 * @param childIndices whose nodes have changed
	 * @param removedChildren the children that are being removed
	 */
	public static void nodesWereRemoved(
			final DefaultTreeModel model,
			final TreeNode parent,
			final int[] childIndices,
			final Object[] removedChildren) {
		// Same deferral as above. Here childIndices and removedChildren must stay unchanged until
		// the event thread runs the notification.
		SwingUtilities.invokeLater(	new Runnable() {

			public void run() {
				model.nodesWereRemoved(parent,childIndices,removedChildren);
			}
		});
	}

	/**
	 * @see DefaultTreeModel#nodeChanged(TreeNode)
	 * @param model on which we'll make this method call
	 * @param node whose state has changed
	 */
	public static void nodeChanged(final DefaultTreeModel model, final TreeNode node) {
		SwingUtilities.invokeLater(	new Runnable() {

			public void run() {
				model.nodeChanged(node);
			}
		});
	}

	/**
	 * @see DefaultTreeModel#nodesChanged(TreeNode, int[])
	 * @param model on which we'll make this method call
	 * @param parent node
	 * @param childIndices whose nodes have changed
	 */
	public static void nodesChanged(final DefaultTreeModel model,
			final TreeNode parent, final int[] childIndices) {
		SwingUtilities.invokeLater(	new Runnable() {

			public void run() {
				model.nodesChanged(parent, childIndices);
			}
		});
	}

	/**
	 * @see DefaultTreeModel#nodeStructureChanged(TreeNode)
	 * @param model on which we'll make this method call
	 * @param node whose structure has changed
	 */
	public static void nodeStructureChanged(final DefaultTreeModel model,
			final TreeNode node) {
		SwingUtilities.invokeLater(	new Runnable() {

			public void run() {
				model.nodeStructureChanged(node);
			}
		});
	}
}
