/*
 * Adds subset trees to the PID tree, each holding the packets on this PID that match a narrower
 * predicate: having an adaptation field, the splicing point flag, the transport private data flag,
 * or an adaptation field of length zero. A subset's LazyPIDTree is created on its first matching
 * packet and inserted at child index 0. Every later packet given to process goes both to the
 * ordinary blocks and to each subset, and close closes the blocks and each subset that exists.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.SwingThread;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class LazyPIDTree2<PI extends PacketInterpreter.Numbered>
    extends LazyPIDTree<PI, MPEGTransportPacket>
{
    protected List<SubsetTree> subsets;
    
    public LazyPIDTree2(TreeNode parent, int pid,
			List<PI> allPackets,
			DefaultTreeModel model,
			PI firstPacket)
    {
	super(parent, new PIDPredicate(pid),
	      "PID " + pid,
	      allPackets, model, firstPacket);
	subsets = clicheSubsets(pid);

        // The superclass constructor put firstPacket into the blocks before subsets existed, so
        // each subset sees that packet here.
        for (SubsetTree subset : subsets) {
            subset.check(firstPacket);
        }
    }

    /**
     * Labels extend the base label, for example "PID 17 w/splice". Each predicate rechecks the PID
     * first; in the anonymous ones, a decoding exception is printed and the packet counts as a
     * non-match.
     */
    public List<SubsetTree> clicheSubsets(int pid)
    {
        SubsetTree adaptationHavers =
            new SubsetTree(" w/adaptation",
		     new AdaptationPredicate(pid));
	
        SubsetTree spliceHavers =
            new SubsetTree(" w/splice",
                     new PIDPredicate(pid) {
                         public boolean belongs(MPEGTransportPacket pkt) {
                             try {
                                 return super.belongs(pkt)
                             && pkt.decoder.hasAdaptation()
                             && hasSplicing(pkt);
                             }
                             catch (Exception e) {
                                 e.printStackTrace();
                                 return false;
                             }
                         }
                     });
	
        SubsetTree privateHavers =
            new SubsetTree(" w/private",
                     new PIDPredicate(pid) {
                         public boolean belongs(MPEGTransportPacket pkt) {
                             try {
                                 return super.belongs(pkt)
                             && pkt.decoder.hasAdaptation()
                             && hasPrivate(pkt);
                             }
                             catch (Exception e) {
                                 e.printStackTrace();
                                 return false;
                             }
                         }
                     });

	
        SubsetTree flaglessHavers =
            new SubsetTree(" flagless adaptation",
                     new PIDPredicate(pid) {
                         public boolean belongs(MPEGTransportPacket pkt) {
                             try {
                                 // Adaptation is present but its field length is zero.
                                 return super.belongs(pkt)
                             && pkt.decoder.hasAdaptation()
                             && 0 == pkt.decoder.getAdaptation().getAdaptationFieldLength();
                             }
                             catch (Exception e) {
                                 e.printStackTrace();
                                 return false;
                             }
                         }
                     });

        return Arrays.asList(
                adaptationHavers,
                spliceHavers,
                privateHavers,
                flaglessHavers);
    }

    public static class AdaptationPredicate
        extends PIDPredicate
    {
        public AdaptationPredicate(int pid) { super(pid); }

        /**
         * Has no try block, so decoding exceptions reach SubsetTree.check, which catches them.
         */
        public boolean belongs(MPEGTransportPacket pkt) {
            return super.belongs(pkt)
                && pkt.decoder.hasAdaptation();
        }
    }

    private static boolean hasSplicing(MPEGTransportPacket pkt)
	throws IOException, DecodeException
    {
	return pkt.decoder.getAdaptation().getSplicingPointFlag();
    }
    
    private static boolean hasPrivate(MPEGTransportPacket pkt)
	throws IOException, DecodeException
    {
	return pkt.decoder.getAdaptation().getTransportPrivateDataFlag();
    }

    public void process(PI pkt) {
        super.process(pkt);

        if (subsets == null) {
            throw new NullPointerException("doh");
        }

        for (SubsetTree subset : subsets) {
            subset.check(pkt);
        }
    }

    public void close() {
        super.close();
        
        for (SubsetTree subset : subsets) {
            subset.close();
        }
    }
    
    /**
     * Pairs one predicate with a subset tree that is created only once a packet matches.
     */
    public class SubsetTree
    {
        PIDPredicate pred;
        LazyPIDTree<PI, MPEGTransportPacket> tree = null;
        protected String label;

        public SubsetTree(String extraLabel, PIDPredicate pred)
        {
            this.pred = pred;
            this.label = baseLabel + extraLabel;
        }

        public void check(PI pkt) {
            try {
                // A packet that is not an MPEGTransportPacket raises ClassCastException, which is
                // caught below and the packet is skipped.
                if (!pred.belongs((MPEGTransportPacket) pkt)) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (null == tree) {
                // The subset tree gets this predicate, so its lazy leaf blocks filter allPackets
                // by it when they build children.
                tree = new LazyPIDTree<PI, MPEGTransportPacket>(LazyPIDTree2.this, pred, label, allPackets, model, pkt);
                synchronized (children) {
                    // Index 0 puts subsets ahead of the blocks, and LazyPIDTree.process skips
                    // non-block children, so block levels are unaffected; a subset created later
                    // lands before earlier ones.
                    children.add(0, tree);
                    // re-arrange the order of the kids to make subset
                    // nodes first
                }
                SwingThread.nodesWereInserted(model, LazyPIDTree2.this, new int[]{ 0 });
            }
            else {
                tree.process(pkt);
            }
        }

        public void close() {
            if (tree != null) {
                tree.close();
            }
        }
    }
}
