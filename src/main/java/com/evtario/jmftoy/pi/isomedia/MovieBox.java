/*
 * Movie box container. MultiBox parses its child boxes, which are kept as coreNodes. Each TrackBox
 * child becomes a row of a PIDTable keyed by its index. When the user picks a TrackAction for a
 * row, pidChanged builds a node that interprets that track's samples as hex or H.264 and stores it
 * in perTrack, replacing and deactivating any earlier node for that track. It then rebuilds
 * children as the core nodes followed by the track nodes, on the Swing event thread. mediaSamples
 * turns a track's sample tables into an ISOMediaSampleIterator over the whole stream.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.PIDTable;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.BoxPacketDecoder;
import com.evtario.jmftoy.pi.HexWrapperIterator;
import com.evtario.jmftoy.pi.LabelNode;
import com.evtario.jmftoy.pi.LazyPacketTreeBuilder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.h264.H264Iterator;
import com.evtario.jmftoy.pi.h264.H264TreeBuilder;
import com.evtario.jmftoy.pi.h264.NALStream;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class MovieBox
  extends MultiBox<BoxPacketDecoder>
  implements PIDTable.AdjustListener
    <java.lang.Integer, MovieBox.TrackAction>
{
  public static final String DESCRIPTION =
    "movie box";

  // "moov"
  public static final long BOX_TYPE = 1836019574L;

  protected PIDTable<Integer, TrackAction> pidTable;
  /**
   * TrackBox children in tree order; a table key is an index into this list.
   */
  protected List<TrackBox> tracks;

  /**
   * A TreeMap, so track nodes follow the core nodes in ascending track-index order.
   */
  protected Map<Integer, MPEGFileNode> perTrack =
    new TreeMap();

  private DefaultTreeModel model;
  /**
   * Snapshot of the parsed child boxes, taken before any track node is added, so children can be
   * rebuilt from scratch on every change.
   */
  private ArrayList coreNodes;
  /**
   * Samples are read from the whole stream, because chunk offsets are used as positions in it
   * rather than in this box. This is null if the buffer does not lead back to a WrapperBuffer.
   */
  private ByteSequence masterBuffer;

  public MovieBox(PacketInterpreter parent_,
      ByteSequence buffer,
      long packetIndex,
      Set<Long> unrecognizedBoxTypes,
      DefaultTreeModel model_)
    throws DecodeException
  {
    super(parent_, packetIndex,
        new BoxPacketDecoder(buffer), 
        unrecognizedBoxTypes,
        model_);

    model = model_;

    coreNodes = new ArrayList(children);

    masterBuffer = ISOMediaStream.getMasterBuffer(buffer);

    // Create PIDTable, with tracks as the table rows.
    // How to analyze each track will be offered as
    // menu options.

    tracks = new ArrayList();
    // One key per TrackBox, numbered from 0. For example, children [header, track, track] give
    // county [0, 1], and key 1 names the second track.
    List<Integer> county = new ArrayList();
    for (Object child_ : children) {
      if (child_ instanceof TrackBox) {
        tracks.add((TrackBox)(child_));
        county.add(county.size());
      }
    }

    PIDTable.MenuBuilder<Integer, TrackAction> menuBuilder =
      new PIDTable.MenuBuilder<Integer, TrackAction>()
      {
        public TrackAction getDefaultAction()
        {
          return new NullTrackAction();
        }

        // Every row offers the same three actions; the pid is built into the labels of the two
        // parsing actions.
        public TrackAction[] menuOptions(
          Integer pid)
        {
          return new TrackAction[]
          {
            new NullTrackAction(),

            new HexTrackAction(
              "track payloads for "+pid),

            new H264TrackAction(
              "track payloads for "+pid)
          };
        }
      };
    // This box is passed as the listener, so table changes arrive at pidChanged.
    pidTable = new PIDTable(
        county, menuBuilder,
        this);
  } 

  public Component getReadout()
  {
    StringBuffer msg = new StringBuffer();
    msg.append(treeLabel()+"\n===\n");
    msg.append(baseReport());

    // One column with as many rows as needed, so the text, the table and the hex view are stacked
    // with equal heights.
    JPanel rval = new JPanel(new GridLayout(0,1));
    rval.add(scrolledText(msg));
    rval.add(new JScrollPane(pidTable));
    rval.add(new JScrollPane(new HexTextPane(getBuffer())));

    return rval;
  }

  public String treeLabel()
  {
    return DESCRIPTION;
  }



  //////////
  // PIDTable.AdjustListener interface

  public void pidChanged(Integer pid,
      TrackAction newAction)
  {
    ByteSequence buffer = masterBuffer;

    // pid indexes tracks directly, matching how county was numbered. A NullTrackAction returns
    // null here.
    MPEGFileNode newNode =
      newAction.parseTrack(
          tracks.get(pid),
          buffer, this, model);

    MPEGFileNode oldNode;
    // A null node removes the track's entry; otherwise put replaces it. Either way, the previous
    // node comes back.
    if (newNode == null) {
      oldNode = perTrack.remove(pid);
    } else {
      oldNode = perTrack.put(pid, newNode);
    }

    // The replaced node's background parsing is stopped so it does not keep running after it
    // leaves the tree.
    if (null != oldNode) {
      oldNode.deactivate();
    }

    // A new list is built rather than editing children, so the tree keeps a consistent list until
    // the swap below.
    final List<TreeNode> newChildren =
        new ArrayList<TreeNode>();
    newChildren.addAll(coreNodes);
    newChildren.addAll(perTrack.values());

    // TreeModel update needs to be in Swing
    // event loop
    SwingUtilities.invokeLater(
      new Runnable() 
        {
          public void run()
          {
            // Issue nodeChanges() notices
            final List oldChildren = children;
            // The swap and the change notices happen together on the event thread, with the old
            // and new lists given so the differences can be reported.
            children = newChildren;
            ParentPacketInterpreter.issueNodeChanges(
                MovieBox.this, model,
                oldChildren, newChildren);
          }
        });
  }
  
  public static ISOMediaSampleIterator mediaSamples(
      TrackBox trackBox, ByteSequence masterBuffer)
  {
    // The three sample tables are looked up anywhere below the track box and cast to their box
    // classes. Only their decoders go to the iterator.
    SampleToChunkBox stcb =
        (SampleToChunkBox) (
            trackBox.findDescendent(SampleToChunkBox.class));
    SampleSizeBox sizes =
        (SampleSizeBox) (
            trackBox.findDescendent(SampleSizeBox.class));
    ChunkOffsetBox chunks =
        (ChunkOffsetBox) (
            trackBox.findDescendent(ChunkOffsetBox.class));
    
    // Next, an iterator of byte sequences.
    return new ISOMediaSampleIterator(
        masterBuffer, stcb.dec, sizes.dec, chunks.dec);
  }
  
  /**
   * Strategy chosen per track in the table. A returned node is added under the movie box, and null
   * means the track gets no node.
   */
  public interface TrackAction
  {
    MPEGFileNode parseTrack(
      TrackBox trackBox,
      ByteSequence masterBuffer,
      PacketInterpreter parent,
      DefaultTreeModel model);
  }

  /**
   * The default choice. It returns null, which removes any node already built for the track.
   */
  private static class NullTrackAction
    implements TrackAction
  {
    public MPEGFileNode parseTrack(
        TrackBox trackBox,
        ByteSequence masterBuffer,
        PacketInterpreter parent,
        DefaultTreeModel model)
    {
      return null;
    }

    public String toString()
    {
      return "no interpretation";
    }
  }

  /**
   * Builds a node that lists each sample as a hex packet. label becomes the node's label, and
   * toString gives the fixed option name.
   */
  public static class HexTrackAction
    implements TrackAction
  {
    public String label;

    public HexTrackAction(String label_)
    {
      label = label_;
    }

    public MPEGFileNode parseTrack(
        TrackBox trackBox,
        ByteSequence masterBuffer,
        PacketInterpreter parent,
        DefaultTreeModel model)
    {
      return new HexPayloadTrack(label, parent, 
        mediaSamples(trackBox, masterBuffer),
        model);
    }

    public String toString()
    {
      return "hex samples";
    }
  }

  /**
   * Builds a node that parses the track's samples as H.264 NAL units. label becomes the node's
   * label, and toString gives the fixed option name.
   */
  public static class H264TrackAction
    implements TrackAction
  {
    public String label;

    public H264TrackAction(String label_)
    {
      label = label_;
    }

    public MPEGFileNode parseTrack(
        TrackBox trackBox,
        ByteSequence masterBuffer,
        PacketInterpreter parent,
        DefaultTreeModel model)
    {
      return new H264PayloadTrack(label, parent, 
        mediaSamples(trackBox, masterBuffer),
        model);
    }

    public String toString()
    {
      return "H.264";
    }
  }

  /**
   * Track node whose children are filled by a LazyPacketTreeBuilder, with each sample wrapped as a
   * hex packet.
   */
  public static class HexPayloadTrack
    extends LabelNode<PacketInterpreter.Numbered>
    implements MPEGFileNode
  {
    private LazyPacketTreeBuilder<PacketInterpreter.Numbered> builder;

    public HexPayloadTrack(
        String label,
        PacketInterpreter parent_,
        final Iterator<ByteSequence> samples,
        DefaultTreeModel model_)
    {
      super(label, parent_, new ArrayList());

        // Every iterator() call wraps the same samples iterator, so a second iteration continues
        // where the first stopped rather than starting over.
        Iterable<PacketInterpreter.Numbered> packets =
            new Iterable<PacketInterpreter.Numbered>()
        {
          public Iterator<PacketInterpreter.Numbered> iterator()
          {
            return new HexWrapperIterator(samples);
          }
        };
        builder =
          new LazyPacketTreeBuilder<PacketInterpreter.Numbered>(
              this,
              packets, children, model_,
              "track payloads builder");
        builder.start();
    }

    public void deactivate()
    {
      builder.deactivate();
    }
  }


  /**
   * Track node parsed on its own thread. The NAL packets from every sample are fed to an
   * H264TreeBuilder until the packets run out or deactivate is called.
   */
  public static class H264PayloadTrack
    extends LabelNode
    implements MPEGFileNode, Runnable
  {
    protected boolean deactivate =
        false;
    protected Iterator<PacketInterpreter> packets;
    private DefaultTreeModel model;

    public H264PayloadTrack(
        String label,
        PacketInterpreter parent_,
        final Iterator<ByteSequence> samples,
        DefaultTreeModel model_)
    {
      super(label, parent_, new ArrayList());
      model = model_;
      packets = new H264IterIter(samples);
      Thread t = new Thread(this, "H.264 track parser");
      t.start();
    }

    public void deactivate()
    {
      deactivate = true;
    }

    public void run()
    {
      final H264TreeBuilder builder =
          new H264TreeBuilder(
              this, model,
              new NALStream.H264Summarizer(new StringWriter()));
      // The flag is checked between packets, so a stop takes effect after the current packet.
      // finish is still called on an early stop.
      while (packets.hasNext() && !deactivate) {
        PacketInterpreter pi = (PacketInterpreter) packets.next();
        builder.addPacket(pi);
      }
      builder.finish();
    }
  }

  /**
   * Flattens samples into one stream of NAL packets by walking a new H264Iterator over each sample
   * in turn. Samples that yield nothing are skipped by the while loop, and null is returned when
   * no samples remain. For example, samples with 2, 0 and 1 units yield three packets.
   */
  public static class H264IterIter
    extends CachingIterator<PacketInterpreter>
  {
    private final Iterator<ByteSequence> samples;
    public H264Iterator subIter = null;

    public H264IterIter(
        Iterator<ByteSequence> samples)
    {
      this.samples = samples;
    }

    protected PacketInterpreter manufactureForCache()
    {
      while (subIter == null ||
          !subIter.hasNext())
      {
        if (!(samples.hasNext())) return null;
  
        ByteSequence x =
            (ByteSequence) (samples.next());
        subIter = new H264Iterator(x);
      }

      return subIter.next();
    }
  }
}
