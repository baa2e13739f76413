/*
 * Root tree node for a raw H.264 NAL byte stream. The constructor starts a low-priority thread
 * whose run walks the lazily parsed packet list and passes each packet to H264TreeBuilder, which
 * grows the tree model and feeds a summarizer that writes into the report text area. The
 * deactivate flag stops that loop, and running out of memory sets truncated instead. run_ is a
 * second tree-building path that groups packets with mpeg4TreeRules and GOPCutter into AUContainer
 * nodes. The readout's closed-caption tab creates, on request, an H264CaptionSequence child and a
 * CCByteSequence that walks the packet list on its own to pull out caption bytes.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.DelayedComputation;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.SwingThread;
import com.evtario.jmftoy.pi.CommonPacketInterpreter;
import com.evtario.jmftoy.pi.FrobbableParentPacketInterpreter;
import com.evtario.jmftoy.pi.LabelNode;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.seeker.LazyByteSequence;

import java.awt.Component;
import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class NALStream extends ParentPacketInterpreter implements Runnable, FrobbableParentPacketInterpreter, MPEGFileNode {
    /**
     * Lazily parsed NAL units of buffer. The scanning thread, CCByteSequence and the caption
     * sequence each iterate over it.
     */
    LazyNALPacketList packets;
    /**
     * Set only when the scanning loop hits OutOfMemoryError, so the tree holds just the packets
     * handled before that.
     */
    boolean truncated = false;

    DefaultTreeModel model;

    protected final Thread thread;
    protected final ByteSequence buffer;
    protected H264Summarizer summarizer;
    protected JTextAreaWritable report;
    /**
     * Polled before each packet by run and run_; once set, the loop breaks.
     */
    boolean deactivate = false;

    /**
     * Maps a packet class to the class of parent it should hang under; run_ passes it to
     * findOrMakeParent.
     */
    public static final Map<Class,CommonPacketInterpreter.ParentRules> mpeg4TreeRules = canonicalMpeg4TreeRules();

    public NALStream(TreeNode parent,ByteSequence buffer,DefaultTreeModel model) {
        super(parent);
        this.buffer = buffer;
        this.packets = new LazyNALPacketList(this,this.buffer);
        this.children = new ArrayList<PacketInterpreter>();
        this.model = model;
        this.report = new JTextAreaWritable();
        this.summarizer = new H264Summarizer(report.getConduit());
        // Started last, after every field that run reads (packets, model, summarizer) has been
        // assigned.
        this.thread = new Thread(this,"scanning as NAL");
        this.thread.setPriority(Thread.MIN_PRIORITY);
        this.thread.start();
    }

    /**
     * Groups top-level packets into AUContainer children of the stream. A new container opens
     * whenever a packet is a cut point. The first container is added in the constructor, so
     * packets before any cut point land in it.
     */
    public static class GOPCutter {
        AUContainer current;
        public FrobbableParentPacketInterpreter nalStream;
        public DefaultTreeModel model;

        public GOPCutter(FrobbableParentPacketInterpreter nalStream,DefaultTreeModel model) {
            this.nalStream = nalStream;
            this.current = new AUContainer(this.nalStream);
            this.model = model;
            this.nalStream.addChild(this.current,this.model);
        }

        public void add(PacketInterpreter node) {
            if (isTreeCutPoint(node)) {
                current = new AUContainer(nalStream);
                nalStream.addChild(current,model);
            }

            current.addChild(node,model);
        }

        /**
         * Checks the node's children, not the node itself. In run_ the node is a top-level packet
         * whose nested packets are attached by then, so a group holding an SPS or PPS starts a new
         * container.
         */
        public boolean isTreeCutPoint(PacketInterpreter container) {
            for (Enumeration e = container.children(); e.hasMoreElements(); ) {
                PacketInterpreter pi = (PacketInterpreter)(e.nextElement());
                if ((pi instanceof SequenceParameterSet) || (pi instanceof PictureParameterSet)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Every packet goes to the builder in stream order. finish still runs after a deactivate
     * break, but not after OutOfMemoryError.
     */
    public void run() {
        H264TreeBuilder builder = new H264TreeBuilder(this,model,summarizer);

        try {
            byte[] kludge = new byte[4*1024*1024];

            for (PacketInterpreter pkt : packets) {
                if (deactivate) {
                    break;
                } else {
                    builder.addPacket(pkt);
                }
            }

            builder.finish();
        } catch (OutOfMemoryError e) {
            truncated = true;
            System.gc();
            e.printStackTrace();

            System.err.println("trying to carry on");
        }
    }


    /**
     * Each packet gets a parent from findOrMakeParent, starting from the previous packet. A packet
     * whose parent comes back as holding is a new top-level packet. The previous top-level packet,
     * with all the children gathered since, is then handed to the cutter, so cut points are judged
     * on complete groups.
     */
    public void run_() {
        PacketInterpreter cursor = null;
        PacketInterpreter c2 = null;

        GOPCutter cutter = new GOPCutter(this,model);

        LabelNode holding =
            new LabelNode<>("temporary storage",
                            null,
                            new LinkedList());

        try {
            byte[] kludge = new byte[4*1024*1024];

            for (PacketInterpreter pkt : packets) {
                if (deactivate) {
                    break;
                }

                summarizer.update(pkt);

                FrobbableParentPacketInterpreter container =
                    findOrMakeParent(pkt.getClass(),holding,cursor,mpeg4TreeRules,model);

                if (container == holding) {
                    if (c2 != null) {
                        cutter.add(c2);
                    }

                    c2 = pkt;

                    // drop packets from top node
                    holding.wipeChildren();
                } else {
                    container.addChild(pkt,model);
                }

                // The last packet becomes the search start for the next packet's parent.
                cursor = pkt;
            }

            // Flushes the last top-level packet, which has no successor to trigger it.
            if (c2 != null) {
                cutter.add(c2);
            }
        } catch (OutOfMemoryError e) {
            truncated = true;
            System.gc();
            e.printStackTrace();

            System.err.println("trying to carry on");
        }
    }

    /**
       Abort thread without warning if it is still running.
    */
    public void deactivate() {
        this.deactivate = true;

        if (null != captionSequence) {
            captionSequence.deactivate();
        }
    }

    public long getLength() {
        return 0;
    }

    /**
     * Tree node holding a run of access units. Its label counts pictures and notes whether it
     * begins with an IDR slice.
     */
    public static class AUContainer extends ParentPacketInterpreter implements FrobbableParentPacketInterpreter {

        public AUContainer(TreeNode parent) {
            super(parent);
            this.children = new ArrayList<PacketInterpreter>();
        }

        public long getLength() {
            return 0;
        }

        public Component getReadout() {
            StringBuffer message = new StringBuffer();
            message.append("sequence structure:"+sequenceStructure() + "\n");
            String timeCode = firstPicTimingCode();
            if (timeCode != null) {
                message.append("first time code : "+timeCode + "\n");
            }
            return scrolledText(message);
        }

        /**
         * Gives one entry per child: the slice-type string for slices and access unit delimiters,
         * nothing for filler and SEI, '?' for anything else. It iterates a copy of children
         * because packets may still be arriving.
         */
        private String sequenceStructure() {
            StringBuffer message = new StringBuffer();

            for (Object aChild : new ArrayList<PacketInterpreter>(children)) {
                PacketInterpreter pi = (PacketInterpreter)aChild;
                if (pi instanceof NALSlice) {
                    NALSlice slice = (NALSlice)pi;
                    message.append(slice.sliceTypeString());
                } else if ((pi instanceof NALFiller) || (pi instanceof SEI)) {
                    // ignore quietly
                } else if (pi instanceof AccessUnitDelimiter) {
                    AccessUnitDelimiter aud = (AccessUnitDelimiter)pi;
                    message.append(aud.sliceTypeString());
                } else {
                    message.append('?');
                }
            }

            return message.toString();
        }

        /**
         * Uses the first SEIPicTiming found among the descendants; returns null when there is
         * none.
         */
        private String firstPicTimingCode() {
            SEIPicTiming found = (SEIPicTiming)findDescendent(SEIPicTiming.class);

            if (found == null) {
                return null;
            } else {
                return found.timeCode();
            }
        }

        /**
         * Leading SEI units are skipped and the first slice decides. Any other kind met first
         * gives false. For example, [SEI, SEI, IDR slice] gives true, while [AUD, IDR slice] gives
         * false.
         */
        public boolean startsWithIDR() {
            List childrenCopy;
            synchronized(children) {
                childrenCopy = new ArrayList<PacketInterpreter>(children);
            }

            if (childrenCopy.isEmpty()) {
                return false;
            } else {
                for (Object pi : childrenCopy) {
                    if (pi instanceof NALSlice) {
                        NALSlice slice = (NALSlice)pi;
                        return slice.isIDR();
                    } else if (pi instanceof SEI) {
                        // pass
                    } else {
                        return false;
                    }
                }
                return false;
            }
        }

        public String treeLabel() {
            String rval = "access units [" + countPictures() + "]";
            if (startsWithIDR()) {
                rval += " w/IDR";
            }
            return rval;
        }

        /**
         * Counts delimiters and slices together, so children [AUD, SEI, slice] count as 2.
         */
        private int countPictures() {
            int rval = 0;

            for (Object o : new ArrayList<PacketInterpreter>(children)) {
                if ((o instanceof AccessUnitDelimiter) || (o instanceof NALSlice)) {
                    rval += 1;
                }
            }

            return rval;
        }

        /**
         * The node-changed call lets the tree redraw this label as its picture count grows.
         */
        public void addChild(PacketInterpreter child,DefaultTreeModel model) {
            this.addChild_(child,model);
            SwingThread.nodeChanged(model,this);
        }
    }


    /**
     * The first readout puts a DelayedComputation in the caption tab. When it runs, it inserts the
     * caption sequence as child 0, reports that insertion to the model, and creates the CC byte
     * view. Later readouts reuse a53D_ATSC1 directly.
     */
    public Component getReadout() {
        JTabbedPane tabs = new JTabbedPane();

        tabs.addTab("summary", new JScrollPane(report));

        JComponent ccPanel;

        if (null == a53D_ATSC1) {
            ccPanel = new DelayedComputation("interpret CC data") {
                    public Component computeResult() {
                        captionSequence = new H264CaptionSequence(NALStream.this, packets, null);
                        synchronized(children) {
                            children.add(0, captionSequence);
                        }
                        SwingThread.nodesWereInserted(model, NALStream.this, new int[]{0});

                        a53D_ATSC1 = new CCByteSequence();
                        return new JScrollPane(new HexTextPane(a53D_ATSC1));
                    }
                };
        } else {
            ccPanel = new JScrollPane(new HexTextPane(a53D_ATSC1));
        }
        tabs.addTab("closed caption", ccPanel);

        return tabs;
    }

    public String treeLabel() {
        return "NAL stream (MPEG4)";
    }

    /**
     * Unlike AUContainer, sends no node-changed notice after adding.
     */
    public void addChild(PacketInterpreter child,DefaultTreeModel model) {
        this.addChild_(child,model);
    }

    /**
     * Every packet class listed maps to AccessUnitDelimiter as its parent class.
     * AccessUnitDelimiter itself has no entry.
     */
    private static HashMap<Class,CommonPacketInterpreter.ParentRules> canonicalMpeg4TreeRules() {
        HashMap<Class,CommonPacketInterpreter.ParentRules> rval = new HashMap<Class,CommonPacketInterpreter.ParentRules>();

        /*
          format : pkt.getClass ==> ParentRules(parentClass)
        */

        rval.put(SEI.class,new CommonPacketInterpreter.ParentRules(AccessUnitDelimiter.class));
        rval.put(NALFiller.class,new CommonPacketInterpreter.ParentRules(AccessUnitDelimiter.class));
        rval.put(NALSlice.class,new CommonPacketInterpreter.ParentRules(AccessUnitDelimiter.class));
        rval.put(SequenceParameterSet.class,new CommonPacketInterpreter.ParentRules(AccessUnitDelimiter.class));
        rval.put(PictureParameterSet.class,new CommonPacketInterpreter.ParentRules(AccessUnitDelimiter.class));

        return rval;
    }

    /**
     * Keeps the picture size and tick rate from the latest SPS. It writes a summary only when the
     * text differs from the last one written, so a repeated identical SPS adds nothing to the
     * report.
     */
    public static class H264Summarizer {
        protected final Writer pw;

        public int height = 0;
        public int width = 0;
        public double fps = 0;

        protected String oldReport = "";

        /**
         * Formats in the default locale with at most two fraction digits and no grouping:
         * 29.97002997 becomes 29.97 and 1000.0 becomes 1000.
         */
        public static final NumberFormat FR_FORMAT = canonicalFrequencyFormat();

        public H264Summarizer(Writer pw) {
            this.pw = pw;
        }

        public void update(PacketInterpreter pkt) {
            if (pkt instanceof SequenceParameterSet) {
                SequenceParameterSet sps = (SequenceParameterSet)pkt;
                this.height = SequenceParameterSet.getHeight(sps.dec);
                this.width = SequenceParameterSet.getWidth(sps.dec);
                this.fps = sps.dec.fps();

                String newReport = streamSummary();

                if (!oldReport.equals(newReport)) {
                    try {
                        pw.write(newReport);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    oldReport = newReport;
                }
            }
        }

        public String streamSummary() {
            return new StringBuilder()
                .append("picture size : ").append(width).append("x").append(height).append("\n")
                .append("tick rate : ").append(FR_FORMAT.format(fps)).append("Hz\n")
                .append("\n")
                .toString();
        }

        public static NumberFormat canonicalFrequencyFormat() {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(2);
            nf.setGroupingUsed(false);
            return nf;
        }
    }

    /**
     * Null until the closed-caption computation first runs; afterwards it is shared by every later
     * readout.
     */
    protected CCByteSequence a53D_ATSC1 = null;
    protected H264CaptionSequence captionSequence = null;

    /**
     * Each anotherBuffer call scans forward with its own iterator for the next ATSC1Data inside an
     * SEI. It copies the two data bytes of each cc entry flagged valid. For example, ccCount 3
     * with entry 1 invalid yields 4 bytes in a 6-byte array. Entries with no valid bytes are
     * skipped, and EOFException marks the end of the packets.
     */
    public class CCByteSequence extends LazyByteSequence {
        private Iterator<PacketInterpreter> iter = packets.iterator();

        protected ByteSequence anotherBuffer() throws IOException {
            while (iter.hasNext()) {
                PacketInterpreter pkt_ = iter.next();
                if (pkt_ instanceof SEI) {
                    SEI sei = (SEI)pkt_;
                    for (Enumeration en = sei.children(); en.hasMoreElements(); ) {
                        Object child = en.nextElement();
                        if (child instanceof ATSC1Data) {
                            ATSC1Data pkt = (ATSC1Data)child;
                            byte[] accum = new byte[2 * pkt.dec.getCcCount()];
                            int n = 0;
                            for (int i = 0; i < pkt.dec.getCcCount(); i += 1) {
                                if (pkt.dec.getCCValid(i)) {
                                    accum[n++] = (byte)pkt.dec.getCCData1(i);
                                    accum[n++] = (byte)pkt.dec.getCCData2(i);
                                }
                            }
                            if (n > 0) {
                                return new ByteArraySequence(accum,0,n);
                            }
                        }
                    }
                }
            }
            throw new EOFException("out of buffers");
        }
    }
}
