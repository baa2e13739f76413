package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.SwingThread;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A PacketInterpreter node which contains references to one or more
 * sub-elements interpreting some interesting substructures in their own
 * rights.
 * 
 */
public abstract class ParentPacketInterpreter<T extends PacketInterpreter> extends CommonPacketInterpreter
{
    /**
     * An empty immutable list used to apply a space-saving default initial
     * setting of the 'children' field in a node until it is filled out at
     * packet-processing time, without having to worry about null references
     * in users of the children field.
     */
    private static final List noChildren = Arrays.asList(new Object[] { });

    /**
     * The list of contained PacketInterpreter elements. Defaults to an
     * immutable empty list to be replaced when appropriate.
     */
    protected List<T> children = noChildren;

    /**
     * Builds one item from the start of buffer. parseSubobjects advances by the item's
     * getLength(), so that must equal the bytes it consumed.
     */
    public interface ItemFactory
    {
        public PacketInterpreter manufacture
            (TreeNode parent, ByteSequence buffer)
            throws DecodeException, IOException;
    }

    /**
     * @param parent this node's tree parent, if any
     */
    public ParentPacketInterpreter(TreeNode parent)
    {
        super(parent);
    }

    public TreeNode getChildAt(int childIndex)
    {
        try
        {
            // The catch only rethrows, so a bad index still surfaces as IndexOutOfBoundsException.
            return (TreeNode) children.get(childIndex);
        }
        catch (IndexOutOfBoundsException e)
        {
            throw e;
        }
    }

    public int getChildCount()
    {
        return children.size();
    }

    public int getIndex(TreeNode node)
    {
        return children.indexOf(node);
    }

    public boolean getAllowsChildren()
    {
        // A node with no children yet reports that it allows none. This changes once children are
        // added.
        return ! isLeaf();
    }

    public boolean isLeaf()
    {
        return getChildCount() == 0;
    }

    public Enumeration<T> children()
    {
        // Enumerates a Vector copy, so children added by addChild_ don't disturb an enumeration in
        // progress.
        return new Vector<T>(children).elements();
    }

    /**
     * Sanctioned hack to allow parent override of children list content.
     * @param al new children list
     */
    protected void setChildren(List<T> al)
    {
        // addChild_ adds to and locks on this list. It must be mutable if children will be added,
        // because add on the default empty list throws UnsupportedOperationException.
        children = al;
    }

    /**
     * Cuts buffer into consecutive items from offset 0 until no byte exists at the scan offset.
     * Any exception ends the scan with a HexDump of the rest, named by the exception message. The
     * partial list is returned instead of the exception being thrown.
     */
    public static List<PacketInterpreter> parseSubobjects(
        TreeNode parent, ByteSequence buffer, ItemFactory factory
    )
    {
        ArrayList<PacketInterpreter> rval =
            new ArrayList<PacketInterpreter>();
        long scan = 0;
        try
        {
            while (buffer.hasByteAt(scan))
            {
                ByteSequence subBuffer = new ShiftedSequence(buffer, scan);
                PacketInterpreter pi = factory.manufacture(parent, subBuffer);

                rval.add(pi);

                // Example: items of 5 and 3 bytes put the next one at offset 8. An item of length
                // 0 would keep scan from moving.
                scan += pi.getLength();
            }
        }
        catch (Exception e)
        {
            // scan still points at the item that failed, so the dump covers it and everything
            // after it.
            rval.add(new HexDump
                (e.getLocalizedMessage(), parent,
                 new ShiftedSequence(buffer, scan)));
        }
        return rval;
    }

    protected void addChild_(final T child, final DefaultTreeModel model)
    {
        int n;
        // Taking the size and adding under one lock makes n the new child's index.
        synchronized (children)
        {
            n = children.size();
            child.setParent(this);
            children.add(child);
        }

        if (null != model)
        {
            try {
                SwingThread.nodesWereInserted(model, this, new int[] { n });
            }
            catch (Exception e)
            {
                e.printStackTrace();

                System.err.println("threading kludge @" + n + "...");

                // If the insertion notice fails, a full structure change for this node is reported
                // instead.
                model.nodeStructureChanged(this);
            }
        }
    }

    /**
     * Recursively scans subnodes of this ParentPacketInterpreter looking
     * for one that is an instance of the given class.
     */
    public <R> R findDescendent(Class<R> cl)
    {
        // Depth-first search: a matching child is returned before its own subtree is searched.
        // Returns null when nothing matches.
        for (T child: children)
        {
            PacketInterpreter pi = (PacketInterpreter) child;

            if (cl.isInstance(pi)) return (R) pi;

            if (pi instanceof ParentPacketInterpreter)
            {
                @SuppressWarnings("unchecked")
                ParentPacketInterpreter<?> ppi =
                    (ParentPacketInterpreter<?>) pi;

                R rval = ppi.findDescendent(cl);

                if (rval != null) return rval;
            }
        }

        return null;
    }

    /**
     * Do surgical prune-and-graft operations on a tree
     * (represented by a DefaultTreeModel) in order to report the
     * changes from 'old' to 'future' to the model listeners.
     * 
     * @param model the (tree) model to be modified
     * @param old the old tree (state)
     * @param future the desired new tree (state)
     */
    public static <T> void issueNodeChanges
        (TreeNode parent,
         DefaultTreeModel model,
         List<? extends T> old, List<? extends T> future)
    {
        try {
            // o walks old and f walks future. Entries that are the same object advance both.
            int o = 0, f = 0;
            while (o < old.size() && f < future.size())
            {
                T oldItem = old.get(o), futureItem = future.get(f);
    
                if (oldItem == futureItem)
                {
                    o++;
                    f++;
                }
                else
                {
                    // indexOf matches by equals(), while the test above matches by ==. An equal
                    // but distinct item can be found here.
                    int oib = old.indexOf(futureItem);
                    int fia = future.indexOf(oldItem);
    
                    // futureItem sits later in old, so old[o..oib-1] were removed. Example: o=1,
                    // oib=4 removes indices 1, 2 and 3.
                    if (o < oib)
                    {
                        SwingThread.nodesWereRemoved
                            (model,
                             parent,
                             intRange(f, f + oib - o - 1),
                             old.subList(o, oib).toArray());
    
                        // skip past old[oib], because it's current in the
                        // new list; increment the future index to match
                        o = oib + 1;
                        f++;
                    }
                    else if (f < fia)
                    {
                        try {
                            // oldItem sits later in future, so future[f..fia-1] are new.
                            SwingThread.nodesWereInserted
                                 (model, parent, intRange(f, fia - 1));
                        }
                        catch (ArrayIndexOutOfBoundsException e)
                        {
                            throw e;
                        }

                        // skip future[fia], because it's current in the old
                        // array; increment the old index to match
                        f = fia + 1;
                        o++;
                    }
                    else
                    {
                        // Neither item is found ahead in the other list, including when indexOf
                        // gives -1. The tails below are then reported as whole removals and
                        // insertions.
                        break;
                    }
                }
            }
    
            // Whatever is left of old after the walk is reported as removed.
            if (o < old.size())
                SwingThread.nodesWereRemoved
                    (model,
                     parent,
                     intRange(f, f + old.size() - o - 1),
                     old.subList(o, old.size()).toArray());
    
            // Whatever is left of future is reported as inserted.
            if (f < future.size())
            {
                    SwingThread.nodesWereInserted
                        (model, parent, intRange(f, future.size() - 1));
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            e.printStackTrace();

            // An index mismatch falls back to one changed notice for parent.
            SwingThread.nodeChanged(model, parent);
        }
    }

    /**
     * Return a list of ints from 'first' to 'last' inclusive.
     */
    public static int[] intRange(int first, int last)
    {
        // Example: intRange(2,4) gives {2,3,4}. last = first-1 gives an empty array, and anything
        // lower throws NegativeArraySizeException.
        int[] rval = new int[last - first + 1];
        for (int i = 0; i + first <= last; i++) rval[i] = first + i;
        return rval;
    }

    /**
     * Return an icon for this node in a minimal files-and-folders tree.
     * (This implementation will not be called if the node has no children.)
     */
    public Icon treeIcon(DefaultTreeCellRenderer cellRenderer)
    {
        return cellRenderer.getDefaultClosedIcon();
    }
}
