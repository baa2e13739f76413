/*
 * Groups a stream of numbered packets into a hierarchy of block nodes, so a Swing tree can show
 * very long packet runs without putting one node per packet at the top. process gives each packet
 * to the first block child whose cumulative capacity is not yet reached. When every block is at
 * capacity, it closes the last block and appends a deeper MetaHardBlock, so the running capacities
 * are 100, 10000, 1000000 and so on. MetaHardBlock nests sub-blocks made by a BlockFactory down to
 * leaf blocks. HardBlock keeps the packets as real children, while LazyBlock and LazySparseBlock
 * keep only index bounds into the shared allPackets list and build their children on demand.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.SwingThread;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class LazyPIDTree<PI extends PacketInterpreter.Numbered, P2 extends PacketInterpreter.Numbered>
extends ParentPacketInterpreter
{
    /**
     * Decides whether a packet belongs to a subset; LazySparseBlock uses it to pick which packets
     * from allPackets it shows as children.
     */
    public static interface PacketPredicate<PI>
    {
        public boolean belongs(PI pkt);
    }

    /**
     * A node covering a run of packets in ascending index order: add extends the run until full()
     * is true, after which callers close it and start a new block; asPacketInterpreter gives the
     * form that goes into a children list.
     */
    public static interface PacketBlock<PI extends PacketInterpreter.Numbered>
	extends PacketInterpreter
    {
	public void add(PI pkt);
	public boolean full();
	public long firstPacketIndex();
	public long lastPacketIndex();
        public boolean closed();
        public void close();
	public PacketInterpreter asPacketInterpreter();
    }

    /**
     * Reaches the tree only through SparseBlockFactory, which hands it to the lazy leaf blocks as
     * their filter.
     */
    public final PacketPredicate<P2> predicate;

    /**
     * Indexed by packet index: LazyBlock.myPackets and LazySparseBlock.fillMe read get(i) as the
     * packet whose getIndex() is i.
     */
    protected List<PI> allPackets;
    boolean finished = false;
    /**
     * Counts every packet given to this node, including the first; process compares it with
     * blockLimit to pick a child, and treeLabel shows it once closed.
     */
    long packetCount;
    
    /**
     * Branching factor: a leaf block holds Q packets and a meta block holds up to Q sub-blocks.
     */
    public static final int Q = 100;

    protected DefaultTreeModel model;
    protected String baseLabel;

    public LazyPIDTree(TreeNode parent, PacketPredicate<P2> predicate,
                       String baseLabel,
		       List<PI> allPackets,
		       DefaultTreeModel model // may be null
                       )
    {
        super(parent);
        this.predicate = predicate;
        this.allPackets = allPackets;
	this.model = model;
        // Besides blocks, this list may also hold nodes that are not PacketBlocks; LazyPIDTree2
        // puts its subset trees at the front.
        children = new ArrayList();
        packetCount = 0;
	this.baseLabel = baseLabel;
    }

    public LazyPIDTree(TreeNode parent, PacketPredicate<P2> predicate,
                       String baseLabel,
                       List<PI> allPackets,
                       DefaultTreeModel model, // may be null
                       PI firstPacket
                       )
    {
        this(parent, predicate, baseLabel, allPackets, model);
        addFirstPacket(firstPacket);
    }

    /**
     * The first child is a leaf from makeBlock; unlike the later appends in process, no model
     * insertion event is sent here.
     */
    private void addFirstPacket(PI pkt)
    {
        PacketBlock<PI> firstBlock = makeBlock(pkt);
        synchronized (children) {
            children.add(firstBlock.asPacketInterpreter());
            packetCount = 1;
        } // synchronized (children)
    }

    public void process(PI pkt)
    {
        if (children.isEmpty()) {
            addFirstPacket(pkt);
            return;
        }

	// Cumulative packet capacity up to and including the current child: 100 through child 0, 10000
	// through child 1, 1000000 through child 2.
	int blockLimit = Q;
	
        int level = 0;
	for (Iterator it = children.iterator(); it.hasNext(); ) {
            Object child = it.next();
            // Skips non-block children, such as subset trees, so level counts only block children.
            if (!(child instanceof PacketBlock)) {
                continue;
            }
	    PacketBlock<PacketInterpreter.Numbered> subBlock = (PacketBlock) child; 
	    // Example: with packetCount 150, child 0 fails (150 is not below 100), blockLimit becomes
	    // 10000 and level 1, and child 1 takes the packet.
	    if (packetCount < blockLimit)
	    {
		subBlock.add(pkt);
		packetCount++;
		
		return;
	    }
	    blockLimit *= Q;
            level++;
	}

        // Every block is at capacity. Example: packetCount 100 with one HardBlock gives level 1,
        // so the HardBlock is closed and a level-1 meta block starts with pkt. This relies on the
        // last child being a block.
        closeLastChild();

        PacketBlock subBlock = makeMetaBlock(level, pkt);
	int newIdx;
	synchronized (children) {
	    // The index is read under the same lock as the add, so the insertion event names the slot
	    // the new block really took.
	    newIdx = children.size();
            children.add(subBlock.asPacketInterpreter());
	}
	SwingThread.nodesWereInserted(model, this, new int[]{ newIdx });
	SwingThread.nodeChanged(model, this);
	packetCount++;
    }

    /**
     * topLevel is true, so a level-1 block takes 99 leaves of 100 packets (9900), bringing the
     * total to 10000, which matches blockLimit in process; its leaves are filtered lazy blocks.
     */
    protected MetaHardBlock<PI> makeMetaBlock(int level, PI pkt)
    {
        BlockFactory<PI> factory = new SparseBlockFactory();
        return new MetaHardBlock<PI>(this, model, level, pkt, factory, true);
    }
    
    protected HardBlock<PI> makeBlock(PI pkt)
    {
        return new HardBlock<PI>(this, model, pkt);
    }

    /**
     * Closing the last block is enough, because earlier blocks were closed as they filled;
     * finished switches treeLabel from '?' to the count.
     */
    public void close()
    {
        closeLastChild();
        finished = true;
        SwingThread.nodeChanged(model, this);
    }

    private void closeLastChild()
    {
        closeLastChild(children);
    }

    public boolean closed() { return finished; }
    
    public long getLength() { return 0; }

    public Component getReadout()
    {
	return scrolledText(treeLabel());
    }
    
    /**
     * Example: "PID 17 [?]" while packets still arrive, and "PID 17 [250]" after close.
     */
    public String treeLabel() {
	StringBuffer rval = new StringBuffer();

	rval.append(baseLabel).append(" [");
	if (closed()) {
	    rval.append(packetCount);
	} else {
	    rval.append('?');
	}
	rval.append(']');
	return rval.toString();
    }

    /**
     * A static variant for some other wrapper node, locked on the wrapper. It picks the first
     * child whose full() is false rather than using a packet count. A new meta block gets a level
     * equal to the number of children and a HardBlockFactory, so all its leaves hold real packets.
     */
    public static void addChildPacket(TreeNode wrapper,
				      List<PacketBlock<PacketInterpreter.Numbered>> children,
				      DefaultTreeModel model,
				      PacketInterpreter.Numbered pkt)
    {
    synchronized (wrapper)
	{
            if (!children.isEmpty()) {
		int level = 0;
		for (Iterator<PacketBlock<PacketInterpreter.Numbered>> it = children.iterator(); it.hasNext(); )
		{
		    PacketBlock<PacketInterpreter.Numbered> subBlock = it.next();
		    if (!subBlock.full())
		    {
			subBlock.add(pkt);
			return;
		    }
                    level++;
		}
		
                closeLastChild(children);

                PacketBlock<PacketInterpreter.Numbered> subBlock = new MetaHardBlock<PacketInterpreter.Numbered>(wrapper, model, level, pkt, new HardBlockFactory(), true);
		int newIdx = children.size();
		children.add(subBlock);
		// If the insertion event throws, the stack trace is printed and a plain nodeChanged is
		// sent instead.
		try {
		    SwingThread.nodesWereInserted(model, wrapper, new int[]{ newIdx });
                    return; // -- on success.
		}
		catch (Exception e) {
		    e.printStackTrace();
		    SwingThread.nodeChanged(model, wrapper);
		}
	    }
	    else {
		// With no children yet, the packet starts a HardBlock, and the insertion event is sent
		// only when a model exists.
		int idx = children.size();
		children.add(new HardBlock(wrapper, model, pkt));
		if (null != model) {
		    SwingThread.nodesWereInserted(model, wrapper, new int[] { idx });
		}
	    }
	} // end synch
    }

    /**
     * Assumes the last element is a PacketBlock; an empty list raises IllegalStateException.
     */
    public static <PI extends PacketInterpreter.Numbered> void closeLastChild(List children)
    {
        if (children.size() < 1) {
            throw new IllegalStateException("wuh?");
        }

        PacketBlock<PI> x = (PacketBlock) children.get(children.size() - 1);
			   
        x.close();
    }
    
    /**
     * Examples: a closed block of 0..99 gives "0..99", and an open block holding only packet 5
     * gives "5 ...".
     */
    protected static <PI extends PacketInterpreter.Numbered>
	String packetRange(PacketBlock<PI> lazyBlock)
    {
        StringBuffer rval = new StringBuffer();

        long fpi = lazyBlock.firstPacketIndex();
        long lpi = lazyBlock.lastPacketIndex();

        rval.append(fpi);
        if (lpi != fpi) {
            rval.append("..").append(lpi);
        }
        if (!lazyBlock.closed()) {
            rval.append(" ...");
        }
        
        return rval.toString();
    }

    public static long indexFor(PacketInterpreter.Numbered pi) {
	return pi.getIndex();
    }

    /**
     * Leaf block that holds up to Q packets directly as its children.
     */
    public static class HardBlock<PI extends PacketInterpreter.Numbered>
	extends ParentPacketInterpreter
	implements PacketBlock<PI>
    {
	DefaultTreeModel model;

	private boolean closed = false;

	public HardBlock(TreeNode parent, DefaultTreeModel model,
			 PacketInterpreter.Numbered firstPacket) {
	    super(parent);
	    children = new ArrayList(Q);

	    children.add(firstPacket);
	    // Reparents the packet so its tree path runs through this block.
	    firstPacket.setParent(this);

	    this.model = model;
	}

	public Component getReadout() {
	    return scrolledText("NYI");
	}

	public long getLength() { return 0; }

	public String treeLabel() { return packetRange(this); }

	private PacketInterpreter.Numbered getPacket(int idx) {
	    return (PacketInterpreter.Numbered) children.get(idx);
	}

	public void add(PI pkt) {
	    addChild_(pkt, model);
	}
	
	public boolean full() {
	    return Q <= children.size();
	}
	
	public void close() {
            closed = true;
            if (null != model) {
                SwingThread.nodeChanged(model, this);
            }
        }

        public boolean closed() { return closed; }

	/**
	 * Children are kept in arrival order, so the first and last children give the bounds.
	 */
	public long firstPacketIndex() { return indexFor(getPacket(0)); }
	public long lastPacketIndex() { return indexFor(getPacket(children.size()-1)); }

        public PacketInterpreter asPacketInterpreter() { return this; }
    }

    public static class PIDPredicate implements PacketPredicate<MPEGTransportPacket>
    {
        final int pid;
        public PIDPredicate(int pid) { this.pid = pid; }
        public boolean belongs(MPEGTransportPacket pkt) {
            return pkt.getPID() == pid;
        }
    }

    /**
     * Leaf that stores only its first and last index and a count. Its children are the contiguous
     * slice of allPackets between the bounds, while getChildCount reports the number of packets
     * added.
     */
    public static class LazyBlock<PI extends PacketInterpreter.Numbered>
        extends CommonPacketInterpreter
        implements PacketBlock<PI>
    {
        DefaultTreeModel model;
        protected List<PI> allPackets;

        long firstIndex = 0;
        long lastIndex = 0;
        int packetCount = 0;

        private boolean closed = false;
	
	public LazyBlock(TreeNode parent, List<PI> allPackets, DefaultTreeModel model,
                         PI firstPacket) {
            super(parent);

            if (null == allPackets) {
                throw new NullPointerException("duh!");
            }
            this.allPackets = allPackets;

            this.model = model;
            lastIndex = firstIndex = firstPacket.getIndex();
            packetCount = 1;
        }

	public Component getReadout() {
	    return scrolledText("NYI");
	}

	public long getLength() { return 0; }

        /**
         * Example: firstIndex 200 and lastIndex 299 give subList(200, 300), which is 100 packets.
         */
        public synchronized List<PI> myPackets()
        {
            return allPackets.subList((int) firstIndex, 1 + (int) lastIndex);
        }

        public Enumeration children()
        {
            // Copies the slice into a Vector to obtain an Enumeration.
            return new Vector<PI>(myPackets()).elements();
        }
                
        public TreeNode getChildAt(int childIndex)
        {
            return (TreeNode) myPackets().get(childIndex);
        }

        public int getIndex(TreeNode node)
        {
            return myPackets().indexOf(node);
        }

        public synchronized void add(PI pkt)
	{
	    // Packets are not stored; only the upper bound and the count move.
	    lastIndex = (int) pkt.getIndex();
            packetCount++;
	}

	public String treeLabel() { return packetRange(this); }

	/**
	 * The first packet counts, so the block is full after Q - 1 further add calls.
	 */
	public synchronized boolean full() { return Q <= packetCount; }
	
	public void close() {
            closed = true;
            SwingThread.nodeChanged(model, this);
        }

        public boolean closed() { return closed; }

	public synchronized long firstPacketIndex() { return firstIndex; }
	public synchronized long lastPacketIndex() { return lastIndex; }

        public synchronized int getChildCount() {
            return packetCount;
        }

        public boolean getAllowsChildren() {
            return true;
        }

        public boolean isLeaf() {
            return 0 == getChildCount();
        }
	
	public Icon treeIcon(DefaultTreeCellRenderer cellRenderer) {
	    return cellRenderer.getDefaultClosedIcon();
	}

        public PacketInterpreter asPacketInterpreter() { return this; }
    }

    /**
     * Lazy leaf whose index bounds span the packets it was given, but whose children are only the
     * packets in allPackets that pass the predicate, found by scanning from firstIndex.
     */
    public static class LazySparseBlock<PI extends PacketInterpreter.Numbered, P2 extends PacketInterpreter.Numbered>
        extends LazyBlock<PI>
    {
        protected PacketPredicate<P2> predicate;
        
        /**
         * Null until the first children or getChildAt call; after that, add keeps it current.
         */
        List<PI> cache = null;

        public LazySparseBlock(TreeNode parent, DefaultTreeModel model,
                               List<PI> allPackets, PacketPredicate<P2> pred,
                               PI firstPacket)
        {
            super(parent, allPackets, model, firstPacket);
            this.predicate = pred;
        }
        
        public List<PI> myPackets()
        {
            return cache;
        }

        /**
         * Resumes the scan one past the last cached packet's index, or at firstIndex when the
         * cache is empty, and appends matches until the cache holds maxChildren; it returns the
         * next index to scan. Example: with cached packets 3 and 7 and maxChildren 3, the scan
         * starts at 8. At least maxChildren matches must lie in allPackets, or get throws.
         */
        private synchronized long fillMe(int maxChildren) {
            long packetIndex;

            if (0 < cache.size()) {
                packetIndex = cache.get(cache.size()-1).getIndex() + 1;
            }
            else {
                packetIndex = this.firstIndex;
            }

            while (cache.size() < maxChildren) {
                PI pkt2 = allPackets.get((int) packetIndex);
                if (belongs(pkt2)) {
                    cache.add(pkt2);
                }
                packetIndex++;
            }

            return packetIndex;
        }

        private boolean belongs(PI pkt2)
        {
            try {
                // A null predicate accepts everything; the generic cast is unchecked, so a type
                // mismatch shows up as a ClassCastException from the predicate call and counts as
                // not belonging.
                return null == predicate || predicate.belongs((P2) pkt2);
            }
            catch (ClassCastException e) {
                return false;
            }
        }
        
        public synchronized void add(PI pkt)
        {
            super.add(pkt);
            
            if (null != cache) {
                // packetCount already includes pkt, so the cache is filled to the earlier count; a
                // returned index beyond pkt's index would mean the scan already took pkt in, and
                // appending it would duplicate it.
                long packetIndex = fillMe(packetCount - 1);
                if (packetIndex > pkt.getIndex()) {
                    throw new IllegalStateException(packetIndex + " > "
                                                    + pkt.getIndex());
                }
                cache.add(pkt);
            }
        }
        
        public synchronized Enumeration children()
        {
            if (null == cache) {
                cache = new ArrayList();
            }
            // Brings the cache up to the full count before the inherited code enumerates it.
            fillMe(packetCount);
            return super.children();
        }

        public synchronized TreeNode getChildAt(int childIndex)
        {
            if (null == cache) {
                cache = new ArrayList();
            }
            // Scans only as far as needed to reach the requested child.
            if (cache.size() <= childIndex) {
                fillMe(childIndex + 1);
            }

            // cache.size() should == childCount
            return super.getChildAt(childIndex);
        }
    }
    
    /**
     * Interior block whose children are blocks one level lower; at level 1 the children are leaves
     * from the factory. Only the last child receives packets.
     */
    public static class MetaHardBlock<PI extends PacketInterpreter.Numbered>
	extends ParentPacketInterpreter
	implements PacketBlock<PI>
    {
	protected DefaultTreeModel model;
	final int level;
        final BlockFactory<PI> factory;
        /**
         * When true, full() counts one extra slot, so this block takes one fewer child.
         */
        public boolean topLevel;
	
	public MetaHardBlock(TreeNode parent, DefaultTreeModel model,
			     int level,
			     PI firstPacket, BlockFactory<PI> factory,
                             boolean topLevel)
	{
	    this(parent, model, level, factory, topLevel);

	    // The first child sits one level down and starts with the first packet.
	    children.add(make(model, level - 1, firstPacket));
	}
	
	public MetaHardBlock(TreeNode parent, DefaultTreeModel model,
			     int level, BlockFactory<PI> factory,
                             boolean topLevel)
        {
	    super(parent);
	    this.model = model;
	    this.level = level;
	    this.children = new ArrayList(Q - 1); 
            this.factory = factory;
            this.topLevel = topLevel;
	}

	public Component getReadout() {
	    return scrolledText("NYI");
	}

	public long getLength() { return 0; }

	private PacketBlock<PI> lastChild() {
	    return (PacketBlock<PI>) children.get(children.size() - 1);
	}

	public String treeLabel() { return packetRange(this); }

	public void add(PI pkt)
	{
	    int childCount = children.size();
	    PacketBlock<PI> subBlock = lastChild();
	
	    if (!subBlock.full())
	    {
		subBlock.add(pkt);
	    }
	    else {
		// The full child is closed and a new sibling starts with pkt; childCount, the size before
		// the add, is the new child's index for the insertion event.
		subBlock.close();
		subBlock = make(model, level - 1, pkt);
                synchronized (children) {
                    children.add(subBlock.asPacketInterpreter());
                }
		SwingThread.nodesWereInserted(model, this, new int[]{ childCount });
		SwingThread.nodeChanged(model, this);
	    }
	}

	/**
	 * Example: a level-1 block that is not top level is full at 100 full leaves (10000 packets); a
	 * top-level one is full at 99 (9900).
	 */
	public boolean full() {
	    return Q <= (topLevel ? 1 : 0) + children.size()
                    && lastChild().full();
	}
	
	/**
	 * Only the last child can still be open; an ArrayIndexOutOfBoundsException from the model
	 * event is printed rather than thrown.
	 */
	public void close() {
            lastChild().close();
            try {
                SwingThread.nodeChanged(model, this);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        public boolean closed() {
            PacketBlock<PI> last = lastChild();
            if (null == last) {
                throw new NullPointerException("how can lastChild() be null?");
            }
            return last.closed();
        }

        /**
         * Bounds recurse: the first packet comes from the first child and the last packet from the
         * last child.
         */
        public long firstPacketIndex() { return ((PacketBlock<PI>) children.get(0)).firstPacketIndex(); }
	public long lastPacketIndex() { return lastChild().lastPacketIndex(); }

        /**
         * Positive i gives a meta block of level i from the factory; otherwise a leaf.
         */
        public PacketBlock<PI> make(DefaultTreeModel model, int i, PI firstPacket)
        {
            if (0 < i) {
                return factory.makeMetaBlock(this, model, i, firstPacket);
            }
            return factory.makeBlock(this, model, firstPacket);
        }

        public PacketInterpreter asPacketInterpreter() { return this; }
    }

    /**
     * Every leaf holds real packets; nested meta blocks are created with topLevel false.
     */
    public static class HardBlockFactory<PI extends PacketInterpreter.Numbered>
        implements BlockFactory<PI>
    {
        public PacketBlock<PI> makeBlock(PacketInterpreter parent, DefaultTreeModel model,
                                         PI firstPacket)
        {
            return new HardBlock<PI>(parent, model, firstPacket);
        }

        public PacketBlock<PI> makeMetaBlock(PacketInterpreter parent, DefaultTreeModel model,
                                             int level, PI firstPacket)
        {
            return new MetaHardBlock<PI>(parent, model, level, firstPacket,
                                         new HardBlockFactory(), false);
        }
    }
    
    /**
     * An inner class, so its blocks share the enclosing tree's allPackets and predicate; nested
     * meta blocks reuse this same factory.
     */
    private class SparseBlockFactory
        implements BlockFactory<PI>
    {
        public PacketBlock<PI> makeBlock(PacketInterpreter parent, DefaultTreeModel model,
                                         PI firstPacket)
        {
            return new LazySparseBlock<PI, P2>(parent, model, allPackets, predicate, firstPacket);
        }

        public PacketBlock<PI> makeMetaBlock(PacketInterpreter parent, DefaultTreeModel model,
                                             int level, PI firstPacket)
        {
            return new MetaHardBlock<PI>(parent, model, level, firstPacket, this, false);
        }
    }

    public static interface BlockFactory<PI extends PacketInterpreter.Numbered>
    {
        public PacketBlock<PI> makeBlock(PacketInterpreter parent, DefaultTreeModel model,
                                         PI firstPacket);

        public PacketBlock<PI> makeMetaBlock(PacketInterpreter parent, DefaultTreeModel model,
                                             int level, PI firstPacket);
    }
}
