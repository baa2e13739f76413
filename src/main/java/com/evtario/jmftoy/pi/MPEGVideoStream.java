/*
 * Splits an MPEG-2 video elementary stream into start-code units and arranges them as a tree under
 * this node. Packets come from a lazy list over a packet iterator, and a background thread files
 * each one under a parent chosen by the class-to-parent rules. While units are decoded,
 * interpretVideoCode feeds each header or extension into a shared State, so later units see the
 * current sequence and picture parameters; the same State drives the summary report. The readout
 * has a summary tab and a closed-captioning tab built on demand, which also inserts three caption
 * nodes at the front of the tree; the nested helpers harvest caption byte pairs from user-data
 * children.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CountingReportSummary;
import com.evtario.jmftoy.DelayedComputation;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.LazyListFromIterator;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.SwingThread;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CCDataDecoder;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.SCTE20Decoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.video.PictureCodingExtensionDecoder;
import com.evtario.jmftoy.decoders.video.PictureHeaderDecoder;
import com.evtario.jmftoy.decoders.video.SequenceExtensionDecoder;
import com.evtario.jmftoy.decoders.video.SequenceHeaderDecoder;
import com.evtario.jmftoy.pi.video.CEA708DTVSequence;
import com.evtario.jmftoy.pi.video.CEA708Line21Sequence;
import com.evtario.jmftoy.pi.video.GOPHeader;
import com.evtario.jmftoy.pi.video.PictureCodingExtension;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.SCTE20Sequence;
import com.evtario.jmftoy.pi.video.SequenceDisplayExtension;
import com.evtario.jmftoy.pi.video.SequenceEnd;
import com.evtario.jmftoy.pi.video.SequenceExtension;
import com.evtario.jmftoy.pi.video.SequenceHeader;
import com.evtario.jmftoy.pi.video.SequenceScalableExtension;
import com.evtario.jmftoy.pi.video.Slice;
import com.evtario.jmftoy.pi.video.UserData;
import com.evtario.jmftoy.pi.video.UserDataExtractedBuffer;
import com.evtario.jmftoy.seeker.VideoPacketIterator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Tree node for one video stream; it is both the root that collects units and a parent that other
 * code can add children to through addChild.
 */
public class MPEGVideoStream
    extends ParentPacketInterpreter
    implements MPEGFileNode, FrobbableParentPacketInterpreter {

    /**
     * Every decoded unit of the stream in bitstream order; it is read both by the tree builder and
     * again by the caption views, so it must support more than one pass.
     */
    List<PacketInterpreter> rawPackets;
    private Component readout;

    /**
     * Built once and shared by all streams; it is only read after class initialization.
     */
    private static final Map<Class,CommonPacketInterpreter.ParentRules> mpeg2TreeRules = canonicalMpeg2TreeRules();

    /**
     * Slices, picture coding extensions, user data and hex dumps all share one ParentRules
     * instance that names PictureHeader as their parent, and picture headers are placed under GOP
     * headers; classes with no entry get no rule here.
     */
    private static Map<Class,CommonPacketInterpreter.ParentRules> canonicalMpeg2TreeRules() {
        Map<Class,CommonPacketInterpreter.ParentRules> rval = new HashMap<Class,CommonPacketInterpreter.ParentRules>();
        CommonPacketInterpreter.ParentRules phc = new CommonPacketInterpreter.ParentRules(PictureHeader.class);
        rval.put(Slice.class,phc);
        rval.put(PictureCodingExtension.class,phc);
        rval.put(UserData.class,phc);
        rval.put(HexDump.class,phc);
        rval.put(PictureHeader.class,new CommonPacketInterpreter.ParentRules(GOPHeader.class));
        return rval;
    }

    /**
     * MPEG Video stream
     * @param buffer the video stream data beginning at the first byte
     * following the PES header
     */
    public MPEGVideoStream(TreeNode parent,ByteSequence buffer,DefaultTreeModel model) {
        // The node is fully built before the builder thread starts, so children, rawPackets and
        // readout must all be assigned above the thread start.
        super(parent);

        // One State is shared by the iterator, which updates it as units are decoded, and by the
        // summary widget through reportSink.
        State state = new State();

        rawPackets = new LazyListFromIterator<PacketInterpreter>
            (new VideoPacketIterator(buffer,this,state,model));
        // State.parse only adds reports while reportSink is non-null, so until this assignment
        // sequence headers update fields without reporting.
        state.reportSink
            = new CountingReportSummary("MPEG 2 video stream\nISO 13818-2\n\n");
        // Must follow the reportSink assignment because the summary tab wraps the sink's widget.
        readout = constructReadout(state.reportSink.getReportWidget(),model);

        // Created before the builder thread starts, because populateTree adds to it at once.
        this.children = new ArrayList<PacketInterpreter>();

        // Interpreting the whole shebang might take a little time: run in
        // a separate thread.
        Thread t = new Thread(new Runnable(){ public void run() {
            populateTree(model);
        }},"video tree builder");
        // A daemon thread, so a long parse does not keep the JVM alive once the user interface
        // exits.
        t.setDaemon(true); t.start();
    }

    /**
     * Iterating rawPackets is what drives decoding, so this loop runs the whole parse on the
     * builder thread.
     */
    private void populateTree(DefaultTreeModel model) {
        byte[] kludge = new byte[8*1024*1024];
        PacketInterpreter cursor = null;
        // cursor is the previously filed packet, which findOrMakeParent receives together with the
        // rules to pick or create the container for the next one.
        for (PacketInterpreter pkt: rawPackets) {
            FrobbableParentPacketInterpreter container =
                findOrMakeParent
                (pkt.getClass(),this,cursor,mpeg2TreeRules,model);
            container.addChild(pkt,model);
            cursor = pkt;
        }
    }

    /**
     * Running decoder state: raw field values from sequence headers, sequence extensions, picture
     * headers and picture coding extensions, plus the timestamps of the current PES header. Each
     * parse call overwrites the relevant fields and drops the cached stable clone.
     */
    public static class State
        implements Cloneable, Serializable {
        /**
         * Not assigned anywhere in this class.
         */
        public int video_size;
        public boolean scalable;

        // Sequence Header
            public int frameRateCode;

            // Picture Header
            public int pictureCodingType; // P,B,I
    
            // Picture Coding Extension
            public int[][] fCode;
            public int pictureStructure;
            public boolean framePredFrameDCT;
            public boolean concealmentMotionVectors;
            public int intraDCPrecision;
            public boolean alternateScan;
            public boolean qScaleType;
            public boolean intraVLCFormat;

            // Sequence header
            public int aspectRatioInformation;
    
            // native coded units
            public int bitRateValue; // 18 bits
            public int bitRateExtension; // 12 bits
            public int vbvBufferSizeValue; // 10 bits
            public int vbvBufferSizeExtension; // 8 bits
            public int horizontalSizeValue; // 12 bits
            public int horizontalSizeExtension; // 2 bits
            public int verticalSizeValue; // 12 bits
            public int verticalSizeExtension; // 2 bits

            // Sequence Extension
            public int profileAndLevel; // 8 bits
            /**
             * Stays at 1 until a sequence extension supplies a value.
             */
            public int chromaFormat = 1; // 2 bits

            /**
             * Set by checkDTS; both are null when a unit repeats the timestamps already seen, so
             * each timestamp is attached only once.
             */
            public TimeStamp DTS;
            public TimeStamp PTS;
            
            // used to find PTSs, DTSs at slice levels
            protected transient ElementaryPacketDecoder lastPESHeader;
            /**
             * Copied from the buffer's PTSOFFSET property only when a new PTS is present;
             * otherwise it keeps its previous value.
             */
            public long PTSOffset;

        public transient CountingReportSummary reportSink = null;

        /**
         * Counts sequence headers parsed so far; the first one never triggers a report.
         */
        private int sequenceHeaderCount = 0; // the number we've seen.

        // support for quantization matrices.
        public static final
        int[][] defaultIntraQuantMatrix
            = { {  8,16,19,22,26,27,29,34},
                { 16,16,22,24,27,29,34,37},
                { 19,22,26,27,29,34,34,38},
                { 22,22,26,27,29,34,37,40},
                { 22,26,27,29,32,35,40,48},
                { 26,27,29,32,35,40,48,58},
                { 26,27,29,34,38,46,56,69},
                { 27,29,35,38,46,56,69,83} };
        private static
        final int[][] sixteens
            = { {16,16,16,16,16,16,16,16},
                {16,16,16,16,16,16,16,16},
                {16,16,16,16,16,16,16,16},
                {16,16,16,16,16,16,16,16},
                {16,16,16,16,16,16,16,16},
                {16,16,16,16,16,16,16,16},
                {16,16,16,16,16,16,16,16},
                {16,16,16,16,16,16,16,16} };
        /**
         * Starts at the default intra matrix and is replaced only when a sequence header sets its
         * load flag, so a later header without the flag keeps the previously loaded matrix rather
         * than reverting.
         */
        private int[][] intraQuantMatrix = defaultIntraQuantMatrix;
        /**
         * Non-intra matrix; all 16s until a sequence header loads one, with the same
         * keep-unless-loaded rule as the intra matrix.
         */
        private int[][] otherQuantMatrix = sixteens;

        /**
         * The extension supplies the bits above the 18-bit base value; e.g. extension 1 and value
         * 5 give (1<<18)|5 = 262149, which report multiplies by 400 to get bits per second.
         */
        public int getBitRate() {
            return (bitRateExtension<<18) | bitRateValue;
        }
        /**
         * Joins the 8-bit extension above the 10-bit value; e.g. extension 0 and value 112 give
         * 112, shown by report as 16*112 = 1792 Kbits.
         */
        public int getVBVBufferSize() {
            return (vbvBufferSizeExtension<<10) | vbvBufferSizeValue;
        }
        /**
         * Joins the 2-bit extension above the 12-bit value; e.g. extension 1 and value 1920 give
         * 4096+1920 = 6016.
         */
        public int getHorizontalSize() {
            return (horizontalSizeExtension<<12) | horizontalSizeValue;
        }
        public int getVerticalSize() {
            return (verticalSizeExtension<<12) | verticalSizeValue;
        }

        /**
         * Zeroes all extension fields, since a sequence header's values stand alone until a
         * following sequence extension supplies the high bits; a report made here therefore shows
         * the new header with extension parts of zero, while profile, level and chroma format
         * still come from the previous extension.
         */
        public void parse(SequenceHeaderDecoder decoder) {
            bitRateValue = decoder.getBitRateValue();
            bitRateExtension = 0;
            vbvBufferSizeValue = decoder.getVbvBufferSizeValue();
            vbvBufferSizeExtension = 0;
            frameRateCode = decoder.getFrameRateCode();
            horizontalSizeValue = decoder.getHorizontalSizeValue();
            horizontalSizeExtension = 0;
            verticalSizeValue = decoder.getVerticalSizeValue();
            verticalSizeExtension = 0;
            aspectRatioInformation = decoder.getAspectRatioInformation();

            if (decoder.getLoadIntraQuantiserMatrix()) {
                intraQuantMatrix = decoder.getIntraQuantiserMatrix();
            }
            if (decoder.getLoadNonIntraQuantiserMatrix()) {
                otherQuantMatrix = decoder.getNonIntraQuantiserMatrix();
            }

            sequenceHeaderCount++;

            // Reports from the second header onward, each describing the state right after that
            // header.
            if (sequenceHeaderCount > 1 && null != reportSink) {
                reportSink.addReport(report());
            }

            invalidateClone();
        }

        /**
         * Must come after the sequence header it extends: the header's parse resets these
         * extension fields to zero, so the reverse order would lose them.
         */
        public void parse(SequenceExtensionDecoder decoder) {
            profileAndLevel = decoder.getProfileAndLevelIndication();
            bitRateExtension = decoder.getBitRateExtension();
            vbvBufferSizeExtension = decoder.getVBVBufferSizeExtension();

            horizontalSizeExtension = decoder.getHorizontalSizeExtension();
            verticalSizeExtension = decoder.getVerticalSizeExtension();
            chromaFormat = decoder.getChromaFormat();

            invalidateClone();
        }

        public void parse(PictureCodingExtensionDecoder decode) {
            // Keeps the decoder's array reference rather than copying it.
            this.fCode = decode.getFCode();
            pictureStructure = decode.getPictureStructure();
            framePredFrameDCT = decode.getFramePredFrameDCT();
            concealmentMotionVectors = decode.getConcealmentMotionVectors();
            intraDCPrecision = decode.getIntraDCPrecision();
            alternateScan = decode.getAlternateScan();
            qScaleType = decode.getQScaleType();
            intraVLCFormat = decode.getIntraVLCFormat();

            invalidateClone();
        }

        public void parse(PictureHeaderDecoder decode) {
            pictureCodingType = decode.getPictureCodingType();
            invalidateClone();
        }

        /**
         * 
         * @param buf the slice (or GOP or Picture or whatever), positioned
         * at offset 0
         */
        public void checkDTS(ByteSequence buf,long offset) throws IOException {
            TimeStamp newDTS = (TimeStamp)buf.getProperty(offset,"DTS");
            TimeStamp newPTS = (TimeStamp)buf.getProperty(offset,"PTS");

            
            TimeStamp DTSorPTS =  newDTS == null ? newPTS : newDTS;

            if (same(newDTS,DTS) && same(newPTS,PTS)) {
              PTS = null;
              DTS = null;
            } else {
              this.PTS = newPTS; this.DTS = newDTS;
              Long po = (Long)buf.getProperty(offset,"PTSOFFSET");
              if (this.PTS != null) {
                PTSOffset = po;
              } else {
                int x=1;
              }
            }
            this.lastPESHeader = ElementaryPacketDecoder.getPESHeader(buf);
            invalidateClone();
        }

        /**
         * Null-aware equality: two nulls match, and a null never matches a timestamp.
         */
        private boolean same(TimeStamp b, TimeStamp a) {
            return a == null ? b == null : a.equals(b);
        }

        // arguments in order in which they appear in the bitstream
        public int getQuantiser(boolean intra,int x,int y) {
            return (intra ? intraQuantMatrix : otherQuantMatrix)[y][x];
        }

        /**
         * Object.clone makes a shallow copy, so the fCode and quantiser matrix arrays are shared
         * with the original.
         */
        public Object clone() {
            try {
                return (State)super.clone();
            } catch (java.lang.CloneNotSupportedException e) {
                throw new java.lang.reflect.UndeclaredThrowableException(e);
            }
        }

        /**
         * Called by every parse method, so the next getStableClone snapshots the updated fields.
         */
        private void invalidateClone() {
            this.stableClone = null;
        }

        private State stableClone = null;

        /**
         * Returns one snapshot until the next parse call, so units decoded between two state
         * changes all share the same State object instead of each taking a copy.
         */
        public State getStableClone() {
            if (stableClone == null) {
                stableClone = (State)clone(); 
            }
            return stableClone;
        }

        /**
         * alters this state by reference to node, setting fields from node
         * if it contains them 
         * @param node a PacketInterpreter that can alter the state of the 
         * stream as it interprets its buffer
         * @return true if it contained some method of altering the state
         */
        public boolean parse(PacketInterpreter node) {
            if (node instanceof PictureHeader) {
                PictureHeader ph = (PictureHeader)node;
                parse(ph.decoder);
            } else if (node instanceof PictureCodingExtension) {
                PictureCodingExtension pce = (PictureCodingExtension)node;
                parse(pce.decoder);
            } else if (node instanceof SequenceExtension) {
                SequenceExtension se = (SequenceExtension)node;
                parse(se.decoder);
            } else if (node instanceof SequenceHeader) {
                SequenceHeader sh = (SequenceHeader)node;
                parse(sh.decoder);
            } else {
                return false;
            }
            return true;
        }

        /**
         * Summary of the current sequence parameters wrapped in braces and indented two spaces;
         * the aspect ratio is printed as its raw code, and the bit rate and VBV size are scaled to
         * bits per second and Kbits.
         */
        public String report() {

            return "{\n" 
                + Util.indent("  ",
                              new StringBuilder()
                              .append("dimension : ")
                              .append(getHorizontalSize())
                              .append("x")
                              .append(getVerticalSize())
                              .append("\n")
                              .append("aspect ratio : ")
                              .append(aspectRatioInformation) // encoding?
                              .append('\n')
                              .append("frame rate : ")
                              .append(SequenceHeaderDecoder.
                                      interpretFrameRate(frameRateCode))
                              .append('\n')
                              .append("bit rate : ")
                              .append(getBitRate()*400)
                              .append(" bits/second\n")
                              .append("VBV buffer size : ")
                              .append(16*getVBVBufferSize())
                              .append("Kbits\n")
                              .append(SequenceExtensionDecoder.
                                      profileAndLevelString(profileAndLevel))
                              .append('\n')
                              .append("chroma format : ")
                              .append(SequenceExtensionDecoder.
                                      interpretChromaFormat(chromaFormat))
                              .append('\n')
                              .toString()
                              )
                + "}\n";
        }

        /**
         * Returns the recorded PES header and clears it, so a second call before the next checkDTS
         * returns null.
         */
        public ElementaryPacketDecoder eatLastPESHeader() {
          ElementaryPacketDecoder rval = this.lastPESHeader;
          this.lastPESHeader = null;
          return rval;
        }

        /**
         * Closes the summary report once the packet source is exhausted; does nothing when no sink
         * was set.
         */
        public void fireRanOutOfPackets() {
            if (null != reportSink) {
                reportSink.closeReport();
            }
        }
    }

    public Component getReadout() {
        return readout;
    }


    /**
     * addChild_ changes the children, and the model is then told this node changed so the tree
     * view refreshes.
     */
    public void addChild(PacketInterpreter child,DefaultTreeModel model) {
        addChild_(child,model);
        SwingThread.nodeChanged(model,this);
    }

    private Component constructReadout(final Component stateSummary,
                                       final DefaultTreeModel model) {
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("summary",new JScrollPane(stateSummary));
        // The closed-caption panel is produced by computeResult of a DelayedComputation labelled
        // "Interpret CC data", rather than while the readout is built.
        JPanel cc = new DelayedComputation("Interpret CC data") {
                public Component computeResult() {
                   return closedCaptionPane(model);
                }
        };
        tabs.addTab("closed captioning",cc);
        return tabs;
    }

    /**
     * Builds the three caption sequences from rawPackets, shows each raw byte buffer in its own
     * titled hex pane inside two nested vertical split panes, and adds the sequences as this
     * node's first three children.
     */
    public Component closedCaptionPane(DefaultTreeModel model)  {
      SCTE20Sequence scte20Sequence
        = new SCTE20Sequence(this,rawPackets);
      CEA708Line21Sequence cea708Line21Sequence
        = new CEA708Line21Sequence(this,rawPackets);
      CEA708DTVSequence cea798DTVSequence
        = new CEA708DTVSequence(this,rawPackets,model);

      JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      
      JSplitPane sp2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      sp.setBottomComponent(sp2);
      
      sp.setTopComponent
        (borderedScrolled("SCTE20",new HexTextPane(scte20Sequence.rawBuffer)));
      sp2.setTopComponent
        (borderedScrolled("CEA-708-B line 21",
                          new HexTextPane(cea708Line21Sequence.rawBuffer)));
      sp2.setBottomComponent
        (borderedScrolled("CEA-708-B DTV",
                          new HexTextPane(cea798DTVSequence.rawBuffer)));
      // message our tree.
      synchronized(children) {
        children.add(0,scte20Sequence);
        children.add(1,cea708Line21Sequence);
        children.add(2,cea798DTVSequence);
      }
      SwingThread.nodesWereInserted(model,this,new int[] {0,1,2});
      return sp;    }

    /**
     * Wraps a component in a scroll pane inside a panel with a black line border titled by label.
     */
    private Component borderedScrolled(final String label,
                                       final Component component) {
        JPanel rval = new JPanel(new BorderLayout());
        rval.setBorder
            (BorderFactory.createTitledBorder
             (BorderFactory.createLineBorder(Color.BLACK),label));
        rval.add(new JScrollPane(component));
        return rval;
    }

    public static class CaptionAnalyzer {
      public ByteArrayOutputStream line21 = new ByteArrayOutputStream();
      protected ByteArrayOutputStream DTV = new ByteArrayOutputStream();
      protected ByteArrayOutputStream scte20 = new ByteArrayOutputStream();
      
      /**
       * Temporal reference of the picture whose pairs are being gathered; null until the first
       * picture header, which keeps parse from flushing before any picture exists.
       */
      private Integer PHTR = null;

      private PictureSequenceQueue<List<List<CCDataDecoder.Pair>>> queue21
        = new PictureSequenceQueue<List<List<CCDataDecoder.Pair>>>();
      private List<List<CCDataDecoder.Pair>> SCTE21gob
        = new LinkedList<List<CCDataDecoder.Pair>>();
      
      private PictureSequenceQueue<List<List<SCTE20Decoder.Pair>>> queue20
        = new PictureSequenceQueue<List<List<SCTE20Decoder.Pair>>>();
      private List<List<SCTE20Decoder.Pair>> SCTE20gob
        = new LinkedList<List<SCTE20Decoder.Pair>>();      
      
      /**
       * Sorts each element by its runtime type; elements of any other type are skipped.
       */
      public <T> void parsePairList(List<T> pairs) {
        for (T q: pairs) {
          if (q instanceof CCDataDecoder.Pair) {
            parse21Pair((CCDataDecoder.Pair)q);
          } else if (q instanceof SCTE20Decoder.Pair){
            parse20Pair((SCTE20Decoder.Pair)q);
          }
        }
      }
      /**
       * Pairs whose two bytes are both 1 are dropped; each kept byte is written as its low 8 bits.
       */
      private void parse20Pair(SCTE20Decoder.Pair x) {
        if (x.data1 == 1 && x.data2 == 1) return;
        scte20.write(x.data1); scte20.write(x.data2);
      }
      
      /**
       * Invalid pairs are dropped; types 0 and 1 go to line21 unless both bytes are 0x80, types 2
       * and 3 go to DTV, and any other type is ignored.
       */
      private void parse21Pair(CCDataDecoder.Pair x) {
        if (! x.valid) return;
        switch (x.type) {
                case 0: case 1: {
                    if (x.data1 == 0x80 && x.data2 == 0x80) {
                        // ignore
                    } else {
                        line21.write(x.data1); line21.write(x.data2);
                    }
                }
                break;
                case 2: case 3: {
                    DTV.write(x.data1); DTV.write(x.data2);
                }
                break;
        }
      }

      /**
       * A picture header first flushes the previous picture's gathered pairs, then starts empty
       * lists and records the new temporal reference; only UserData nodes are then searched for
       * caption children.
       */
      public void parse(PacketInterpreter node) {
        if (node instanceof PictureHeader) {
          if (PHTR != null) parseAllGobs();
          SCTE21gob = new LinkedList<List<CCDataDecoder.Pair>>();
          SCTE20gob = new LinkedList<List<SCTE20Decoder.Pair>>();
          PHTR = ((PictureHeader)node).decoder.getTemporalReference();
        }
        if (!(node instanceof UserData)) return;
        UserData ud = (UserData)node;
        if (ud.children.isEmpty()) return;
        for (Object aChildren : ud.children) {
          PacketInterpreter pi = (PacketInterpreter)aChildren;
          if (pi instanceof CCData) {
            List<CCDataDecoder.Pair> pairs = ((CCData)pi).dec.getPairs();
            SCTE21gob.add(pairs);
          } else if (pi instanceof SCTE20) {
            List<SCTE20Decoder.Pair> pairs = ((SCTE20)pi).dec.getPairs();
            SCTE20gob.add(pairs);
          }
        }

        // keep only the longest CC pair list of this picture
        while (SCTE21gob.size() > 1) {
          List<CCDataDecoder.Pair> p0 = SCTE21gob.get(0);
          List<CCDataDecoder.Pair> p1 = SCTE21gob.get(1);
          if (p1.size() > p0.size()) {
            SCTE21gob.remove(0);
          } else {
            SCTE21gob.remove(1);
          }
        }
      }
      private void parseAllGobs() {
        parseGob(SCTE21gob,queue21,PHTR);
        parseGob(SCTE20gob,queue20,PHTR);
      }
      /**
       * Flushes the last picture, then drains both queues so pictures still held by them are
       * written too.
       */
      public void finishParse() {
        if (PHTR != null) parseAllGobs();
        if (! queue21.isEmpty()) parseGob_(queue21.drain());
        if (! queue20.isEmpty()) parseGob_(queue20.drain());
      }      
      /**
       * Whatever the queue returns for this temporal reference is decoded at once; a null return
       * writes nothing.
       */
      private <T extends List> void parseGob(T gob,PictureSequenceQueue<T> queue,Integer PHTR) {
        gob = (T)queue.process(PHTR.intValue(),gob);
        if (gob != null) parseGob_(gob);
      }
      private <T> void parseGob_(List<List<T>> gob) {
        for (List<T> pairs: gob) parsePairList(pairs);
      }
    }
    
    /**
     * Walks every decoded unit through a fresh analyzer and finishes it, so the result holds the
     * whole stream's caption bytes.
     */
    private CaptionAnalyzer harvestCCData() {
        CaptionAnalyzer rval = new CaptionAnalyzer();
        for (PacketInterpreter node: rawPackets) {
            rval.parse(node);
        }
        rval.finishParse();
        return rval;
    }

    public String treeLabel() {
        return "video stream";
    }
    
    /**
     * Builds the node for one unit from its start code, where buffer begins at the unit's start
     * code. Picture headers, sequence headers and the sequence and picture coding extensions also
     * update state, so the units that follow are decoded with current parameters. Any
     * DecodeException inside the try turns the unit into a HexDump carrying the exception message.
     */
    public static PacketInterpreter interpretVideoCode(PacketInterpreter parent, int startCode, ByteSequence buffer, State state,DefaultTreeModel model) {
        PacketInterpreter pkt;
        try {
            // Start codes 1 through 0xaf are all treated as slices.
            if (startCode >= 1 && startCode <= 0xaf) {
                pkt = new Slice(state,parent,buffer,model);
            } else switch (startCode) {
            case 0:
                try{
                    // Runs before the PictureHeader is built, so it receives the timestamps that
                    // checkDTS has just kept or cleared.
                    state.checkDTS(buffer,0);
                } catch (IOException e){
                  e.printStackTrace();
                }
                PictureHeader x = new PictureHeader(parent,buffer,state.DTS,state.PTS,state);
                state.parse(x.decoder);
                pkt = x;
                break;
            case 0xb2:
                pkt = new UserData(parent,buffer);
                break;
            case 0xb3: {
                SequenceHeader hdr = new SequenceHeader(parent,buffer);
                pkt = hdr;
                state.parse(hdr.decoder);
                break;
            }
            case 0xb5: {
                // The four bits just after the 32-bit start code select the extension kind; only
                // ids 1, 2, 5 and 8 are recognized.
                int eid = new CommonDecoder(buffer).integer(32,4);
                if (eid == 1) {
                    SequenceExtension ext = new SequenceExtension(parent,buffer);
                    state.parse(ext.decoder);
                    pkt = ext;
                } else if (eid == 2) {
                    pkt = new SequenceDisplayExtension(parent,buffer);
                } else if (eid == 5) {
                    pkt = new SequenceScalableExtension(parent,buffer);
                } else if (eid == 8) {
                    PictureCodingExtension x2 =  new PictureCodingExtension(parent,buffer);
                    pkt = x2;
                    state.parse(x2.decoder);
                } else {
                    throw new DecodeException("I do not know what extension is " + eid,buffer);
                }
                break;
                
            }
            case 0xb7:
                pkt = new SequenceEnd(parent,buffer);
                break;
            case 0xb8: // group of pictures header
                pkt = new GOPHeader(parent,buffer);
                break;
            default:
                throw new DecodeException("unrecognized start code " + startCode,buffer);
            }
        } catch (DecodeException e) {
            // i is the offset, from the start of buffer, of the next start code, searched for past
            // this unit's own 4-byte start code; e.g. a search result of 10 gives i = 14.
            long i = 4 + Util.findNextStartCode(new ShiftedSequence(buffer,4));
            // When a byte exists at i+4 the dump is built from buffer.shrunk(i); otherwise the
            // dump is built over the whole buffer.
            if (buffer.hasByteAt(i + 4)) {
              try {
                pkt = new HexDump(e.getMessage(),parent,buffer.shrunk(i));
              } catch (DecodeException e1) {
                throw new java.lang.reflect.UndeclaredThrowableException(e1,"inconceivable");
              }            
            } else { // final kludge
              pkt = new HexDump(e.getMessage(),parent,buffer);
              System.out.println("final kludge" + i);
            }

        }
        return pkt;
    }

    public long getLength() {
        return 0;
    }
    

    public void deactivate() {}


  /**
   * Lazily splits a buffer into start-code units: each fillCache adds at most two packets, a
   * HexDump for any bytes before the next start code and then the decoded unit itself, and scan
   * advances past what was added.
   */
  public static class VideoPacketIterator_
        implements Iterator<PacketInterpreter> {
        LinkedList<PacketInterpreter> cache = new LinkedList<PacketInterpreter>();
        /**
         * Byte offset of the next undecoded byte in buffer; it only grows.
         */
        long scan = 0;
        ByteSequence buffer;
        PacketInterpreter parent;
        State state;
        DefaultTreeModel model;

        public VideoPacketIterator_(ByteSequence buffer,PacketInterpreter parent, State state,DefaultTreeModel m) {
            this.buffer = buffer; this.parent = parent; this.state = state;
            this.model = m;
        }

        /**
         * With no bytes left nothing is added, which is how hasNext reports the end. With fewer
         * than four bytes left there is no room for a start code, so the tail becomes one HexDump
         * and scan jumps to the end.
         */
        protected void fillCache() {
            if (! buffer.hasByteAt(scan)) {
                return;
            } else if (!buffer.hasByteAt(scan + 3)) {
                cache.add(new HexDump(parent,new ShiftedSequence(buffer,scan)));
                scan = buffer.getLength();
                return;
            }
            // dump any junk accumulated
            final long j = Util.findNextStartCode
                (new ShiftedSequence(buffer,scan));
            if (j > 0) {
                PacketInterpreter pkt =
                    new HexDump(parent,new Subsequence(buffer,scan,j));
                cache.add(pkt);
                scan += j;
            }
            // Guards the case where the skipped bytes ran to the end of the buffer.
            if (! buffer.hasByteAt(scan)) return;
            final CommonDecoder cd =
                new CommonDecoder(new ShiftedSequence(buffer,scan));
            // The first 24 bits must equal 1 for a start code; the following 8 bits pick the unit
            // kind in interpretVideoCode.
            if (cd.integer(0,24)==1) {
                PacketInterpreter pkt =
                    interpretVideoCode(parent,cd.integer(24,8),new ShiftedSequence(buffer,scan),state,model);
                cache.add(pkt);
                // Advances by the decoded unit's reported length.
                scan += pkt.getLength();
            } else {
                String hex;
                try {
                    hex = "["+buffer.getByte(scan)
                        +","+buffer.getByte(scan+1)
                        +","+buffer.getByte(scan+2)
                        +"]";
                } catch (java.io.IOException e) {
                    hex = " *kablam* ";
                }
                throw new IllegalStateException("programmer error"
                                                +hex+" "
                                                +cd.integer(0,24)+" "
                                                +cd+" "
                                                +scan+" "
                                                +j
                                               );
            }
        }
        /**
         * Fills the cache only when empty, so calling hasNext repeatedly never skips a packet.
         */
        public boolean hasNext() {
            if (cache.isEmpty()) fillCache();
            return ! cache.isEmpty();
        }
        /**
         * Throws NoSuchElementException once a fill adds nothing.
         */
        public PacketInterpreter next() {
            if (cache.isEmpty()) fillCache();
            if (cache.isEmpty())
                throw new NoSuchElementException("stream over; no packets");
            return cache.removeFirst();
        }
        public void remove() {
             throw new UnsupportedOperationException("immutable");
        }
    }

  
  /**
   * Caption buffer fed with the SCTE 20 pair lists found among user-data children.
   */
  public static class SCTE20Buffer
    extends UserDataExtractedBuffer<SCTE20Decoder.Pair> {

    public SCTE20Buffer(java.util.Iterator<PacketInterpreter> base) {
      super(base);
    }
    
    /**
     * Appends, in child order, the pair list of every SCTE20 child; other children are ignored.
     */
    public void harvestFromUserData
      (List<List<SCTE20Decoder.Pair>> multi,UserData ud) {
      for (Object aChildren : ud.children) {
        PacketInterpreter pi = (PacketInterpreter)aChildren;
        if (pi instanceof SCTE20) {
          List<SCTE20Decoder.Pair> pairs = ((SCTE20)pi).dec.getPairs();
          multi.add(pairs);
        }
      }    
    }
    
    /**
     * Concatenates each list's bytes in order into one FrankensteinByteSequence.
     */
    public ByteSequence toBytes(List<List<SCTE20Decoder.Pair>> multi) {
      FrankensteinByteSequence fbs = new FrankensteinByteSequence();
      for (List<SCTE20Decoder.Pair> pairs: multi) {
        fbs.add(toBytes_(pairs));
      }
      return fbs;
    }
    
    /**
     * Two bytes per pair with no filtering; the casts keep the low 8 bits of each value.
     */
    private static ByteArraySequence toBytes_
    (java.util.List<SCTE20Decoder.Pair> pairs) {
      byte[] rval = new byte[2*pairs.size()];
      for (int i=0; i<pairs.size(); i++) {
          SCTE20Decoder.Pair q = pairs.get(i);
          // we can't check the validity bit
          rval[2*i] = (byte)q.data1;
          rval[2*i+1] = (byte)q.data2;
      }
      return new ByteArraySequence(rval);
   }   
    

  }
  
  public static class SCTE21Line21Buffer
    extends UserDataExtractedBuffer<CCDataDecoder.Pair> {
    
    public SCTE21Line21Buffer(java.util.Iterator<PacketInterpreter> base) {
      super(base);
    }
    
    /**
     * Appends, in child order, the pair list of every CCData child.
     */
    public void harvestFromUserData
      (List<List<CCDataDecoder.Pair>> multi,UserData ud) {
      for (Object aChildren : ud.children) {
        PacketInterpreter pi = (PacketInterpreter) aChildren;
        if (pi instanceof CCData) {
          List<CCDataDecoder.Pair> pairs = ((CCData) pi).dec.getPairs();
          multi.add(pairs);
        }
      }
    }

    public ByteSequence toBytes(List<List<CCDataDecoder.Pair>> multi) {
      FrankensteinByteSequence fbs = new FrankensteinByteSequence();
      for (List<CCDataDecoder.Pair> pairs: multi) {
        fbs.add(toBytes_(pairs));
      }
      return fbs;
    }      
    
    // strips out parity checking bits.
    private static ByteArraySequence toBytes_
        (java.util.List<CCDataDecoder.Pair> pairs) {
        // Sized for every pair, but only the first n bytes are used; e.g. three pairs with one
        // valid type 0 pair give a 6-byte array and n = 2.
        byte[] rval = new byte[2*pairs.size()];
        int n = 0;
        for (CCDataDecoder.Pair pair: pairs) {
            if (pair.valid) switch (pair.type) {
            case 0: case 1:
                // Masking with 0x7f clears the top bit, so 0xC1 becomes 0x41.
                rval[n++] = (byte)(0x7f & pair.data1);
                rval[n++] = (byte)(0x7f & pair.data2);
                break;
            default:
            }
        }
        return new ByteArraySequence(rval,0,n);
    }
  }

  /**
   * Caption buffer for CC data pairs, keeping the DTV types.
   */
  public static class SCTE21DTVBuffer
    extends UserDataExtractedBuffer<CCDataDecoder.Pair> {

    public SCTE21DTVBuffer(java.util.Iterator<PacketInterpreter> base) {
      super(base);
    }    

    public void harvestFromUserData
      (List<List<CCDataDecoder.Pair>> multi,UserData ud) {
      for (Object aChildren : ud.children) {
        PacketInterpreter pi = (PacketInterpreter) aChildren;
        if (pi instanceof CCData) {
          List<CCDataDecoder.Pair> pairs = ((CCData) pi).dec.getPairs();
          multi.add(pairs);
        }
      }
    }

    public ByteSequence toBytes(List<List<CCDataDecoder.Pair>> multi) {
      FrankensteinByteSequence fbs = new FrankensteinByteSequence();
      for (List<CCDataDecoder.Pair> pairs: multi) {
        fbs.add(toBytes_(pairs));
      }
      return fbs;
    }      
    
    // keeps only the valid DTV pairs (types 2 and 3)
    private static ByteArraySequence toBytes_
        (java.util.List<CCDataDecoder.Pair> pairs) {
        // Only valid type 2 and 3 pairs are written, unmasked, and the returned sequence covers
        // the first n bytes.
        byte[] rval = new byte[2*pairs.size()];
        int n = 0;
        for (CCDataDecoder.Pair pair: pairs) {
            if (pair.valid) switch (pair.type) {
            case 2: case 3:
                rval[n++] = (byte)(pair.data1);
                rval[n++] = (byte)(pair.data2);
                break;
            default:
            }
        }
        return new ByteArraySequence(rval,0,n);
    }
  }
  
}
