/*
 * Builds a browsable tree for a transport stream that lists each SCTE 35 elementary stream and
 * each null packet whose payload is neither all 0xFF nor all 0x00. The constructor attaches three
 * callbacks to one packet scanner and starts it. A program-association catalog, a PAT/PMT tracker
 * and a null-packet collector each see every packet. The tracker follows the PAT to the PMT PIDs
 * and reads from each PMT which PIDs are SCTE 35. It then routes packets on those PIDs into
 * per-stream packet lists whose tree nodes are appended to this catalog as they appear. Tree
 * insertions are reported to the Swing model through SwingThread.
 */
package com.evtario.jmftoy.scte35;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.PacketBrowser;
import com.evtario.jmftoy.SwingThread;
import com.evtario.jmftoy.UnfinishedList;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramMapAnalyzer;
import com.evtario.jmftoy.analysis.TransportStreamScanner;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.PASectionDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.LabelNode;
import com.evtario.jmftoy.pi.MPEGPASection;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PSIStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.catalog.ProgramAssociationCatalog;

import java.awt.Component;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Displays a catalog of SCTE 35 packets in a transport stream.  Additionally,
 * "strange" NULL packets are also referenced, so you can figure out whether
 * any of those are by-design corruption or meta-data related or whatever they might
 * be.
 */
public class SCTE35Catalog extends ParentPacketInterpreter implements MPEGFileNode {

    /**
     * Tree model that is notified whenever a child is appended here or under the null-packet
     * label.
     */
    protected DefaultTreeModel model;
    protected ProgramAssociationCatalog pacat;
    protected LabelNode suspiciousNullPackets;
    protected ByteSequence buffer;
    protected ScanTransportPackets scanner;
    /**
     * Null packets with unusual payloads, in scan order; it backs the suspiciousNullPackets node,
     * so its indexes are the node's child indexes.
     */
    protected ArrayList funkyNulls;
  
    /**
     * @param model 
     * @param buffer 
     */
    public SCTE35Catalog(DefaultTreeModel model, ByteSequence buffer) {
      super(null);
      this.model = model;
      this.buffer = buffer;
      
      this.pacat = new ProgramAssociationCatalog(this, this.model);
      this.funkyNulls = new ArrayList();
      this.suspiciousNullPackets = new LabelNode("weird NULL packets", this, this.funkyNulls);
      // Children start as the association catalog at index 0 and the null-packet label at index 1;
      // SCTE 35 stream nodes are appended after them.
      this.children = new ArrayList();
      this.children.add(pacat);
      this.children.add(this.suspiciousNullPackets);

      this.scanner = new ScanTransportPackets(new TransportPacketList(null, this.buffer), true);
      this.scanner.addCallback(pacat);
      this.scanner.addCallback(new SCTE35Scanner());
      this.scanner.addCallback(new FunkyNullHarvester());
      // Callbacks are registered before start(), so every packet scanned is seen by all three.
      this.scanner.start();
    }

    /** 
     * @see com.evtario.jmftoy.pi.PacketInterpreter#getLength()
     */
    @Override
    public long getLength() {
      // Reports the length of the whole scanned buffer.
      return this.buffer.getLength();
    }

    /** 
     * @see com.evtario.jmftoy.pi.PacketInterpreter#getReadout()
     */
    @Override
    public Component getReadout() {
      return new JLabel("SCTE 35 catalog");
    }

    @Override
    public String treeLabel() {
      return "SCTE 35 catalog";
    }
    
    public void deactivate() {
      // Stops the scanner that was started in the constructor.
      this.scanner.deactivate();
    }
    
    protected void catalogAddNode(PSIStream node) {
      int idx;
      // The index is read and the child added under one lock, so the index passed to the model is
      // the position the node actually received.
      synchronized (this.children) {
        idx = this.children.size();
        this.children.add(node);
      }      
      SwingThread.nodesWereInserted(this.model, this, new int[] {idx});
    }

    /**
     * @param argv
     * @throws IOException 
     */
    public static void main(String[] argv) throws IOException {
      String fname = argv[0];
      RandomAccessFile raf = new RandomAccessFile(fname, "r");
      FileByteSequence fbs = new FileByteSequence(raf, fname);
      // Only one factory is offered, and it accepts any buffer because likely always returns true.
      PacketBrowser pb = new PacketBrowser(fbs, new PacketBrowser.PacketInterpreterFactory[] {
          new PacketBrowser.PacketInterpreterFactory() {
            /** @see com.evtario.jmftoy.PacketBrowser.PacketInterpreterFactory#make(com.evtario.jmftoy.ByteSequence, javax.swing.tree.TreeNode, javax.swing.tree.DefaultTreeModel) */
            @Override
            public MPEGFileNode make(ByteSequence buffer, TreeNode parent, DefaultTreeModel model) throws DecodeException {
              return new SCTE35Catalog(model, buffer);
            }

            /** @see com.evtario.jmftoy.PacketBrowser.PacketInterpreterFactory#likely(com.evtario.jmftoy.ByteSequence) */
            @Override
            public boolean likely(ByteSequence buffer) throws IOException, DecodeException {
              return true;
            }
            
            /** @see java.lang.Object#toString() */
            @Override
            public String toString() {
              return "transport w/SCTE35";
            }
          }
      });
      JFrame fr = new JFrame("SCTE 35 catalog");
      fr.getContentPane().add(pb);
      fr.pack();
      fr.setVisible(true);
    }
    
    
    private class SCTE35Scanner implements TransportStreamScanner {
      /**
       * Maps each PMT PID listed in the current PAT to its tracker; it is replaced as a whole
       * whenever a PAT packet arrives.
       */
      protected Map<Integer, PerPMT> PMTs = new TreeMap<Integer, PerPMT>();

      /** @see com.evtario.jmftoy.analysis.TransportStreamScanner#processGarbage(com.evtario.jmftoy.pi.PacketInterpreter) */
      @Override
      public void processGarbage(PacketInterpreter p) {
      }

      /** @see com.evtario.jmftoy.analysis.TransportStreamScanner#processTransportPacket(com.evtario.jmftoy.pi.MPEGTransportPacket, com.evtario.jmftoy.pi.ScanTransportPackets) */
      @Override
      public void processTransportPacket(MPEGTransportPacket pkt, ScanTransportPackets scanner) {
        int pid = pkt.getPID();
        try {
          // PID 0 carries the PAT, which redefines which PIDs are PMTs.
          if (0 == pid) {
            MPEGPASection child = ProgramAssociationAnalyzer.grabAssociation(pkt);
            PMTs = computeNewPAT(child);
            return;
          }
          
          PerPMT pmt = PMTs.get(pid);
          
          if (pmt != null) {
            MPEGProgramMapTable pmap = ProgramMapAnalyzer.getProgramMap(pkt);
            // Every PMT packet recomputes the full set of SCTE 35 PIDs for its program. Entries of
            // the per-PID list that are Throwables are decoding errors, and they are printed
            // rather than used.
            Set<Integer> SCTE35PIDs = new TreeSet<Integer>();
            for (Object o : pmap.decoder.getPidInfo()) {
              if (o instanceof ProgramMapTableDecoder.ProgramElementDescriptor) {
                ProgramMapTableDecoder.ProgramElementDescriptor desc = (ProgramMapTableDecoder.ProgramElementDescriptor) o;
                if (desc.isSCTE35()) {
                  SCTE35PIDs.add(desc.getElementaryPID());
                }
              } else if (o instanceof Throwable) {
                ((Throwable) o).printStackTrace();
              }
            }
            pmt.setSCTE35PIDs(SCTE35PIDs);
            updateOverview();
          } else {
            // Any packet that is neither a PAT nor a PMT is offered to every program, and each
            // keeps it only if the PID is one of its SCTE 35 streams.
            for (PerPMT perPMT : PMTs.values()) {
              perPMT.process(pkt);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      
      private void updateOverview() {
      }

      public Map<Integer, PerPMT> computeNewPAT(MPEGPASection child) {
        // Trackers for PMT PIDs still listed in the new PAT are carried over with their streams,
        // new PIDs get fresh trackers, and PIDs no longer listed are dropped from the map.
        Map<Integer, PerPMT> newPAT = new TreeMap<Integer, PerPMT>();
        for (int n = child.decoder.getPIDCount(), i = 0; i < n; ++i) {
          PASectionDecoder.PATPID x = child.decoder.getPID(i);
          PerPMT old = PMTs.get(x.getPID());
          if (null == old) {
            old = new PerPMT();
          }
          newPAT.put(x.getPID(), old);
        }
        return newPAT;
      }

      /** @see com.evtario.jmftoy.analysis.TransportStreamScanner#transportPostprocess() */
      @Override
      public void transportPostprocess() {
        // At the end of the scan, every stream list still tracked is closed.
        for (PerPMT perPMT : PMTs.values()) {
          perPMT.close();
        }
      }
    }
    
    public class PerPMT {
      protected Map<Integer, PerStream> streams = new TreeMap<Integer, PerStream>();
      
      public PerPMT() {
      }
      
      /**
       * Existing streams are reused for PIDs that stay SCTE 35, new ones get a catalog node, and
       * streams whose PID left are closed. For example, old {500, 501} and new {501, 502} keep
       * 501, add a node for 502 and close 500.
       */
      public synchronized void setSCTE35PIDs(Set<Integer> scte35PIDs) {
        Map<Integer, PerStream> old = streams;
        streams = new TreeMap<Integer, PerStream>();
        for (Integer pid : scte35PIDs) {
          PerStream x = old.remove(pid);
          if (null == x) {
            x = new PerStream("PID " + pid, pid);
            catalogAddNode(x.node);
          }
          streams.put(pid, x);
        }
        for (PerStream orphaned : old.values()) {
          orphaned.close();
        }
      }
      
      /**
       * Synchronized with setSCTE35PIDs so a packet is never routed while the stream map is being
       * swapped.
       */
      public synchronized void process(MPEGTransportPacket pkt) {
        int pid = pkt.decoder.getPID();
        PerStream s = streams.get(pid);
        if (s != null) {
          s.parse(pkt);
        }
      }
      
      public void close() {
        for (PerStream perStream : streams.values()) {
          perStream.close();
        }
      }
      
    }

    public class PerStream {
      PSIStream node;
      /**
       * Packets of this PID in arrival order; closing it marks the list as finished.
       */
      protected UnfinishedList<MPEGTransportPacket> packets = new UnfinishedList<MPEGTransportPacket>();
  
      public PerStream(String label, int pid) {
        // The node shares this packet list, so packets added later appear under the same tree
        // node.
        node = new PSIStream(SCTE35Catalog.this, label, pid, this.packets, model);
      }
      
      void parse(MPEGTransportPacket pkt) {
        this.packets.add(pkt);
      }
      
      void close() {
        this.packets.close();
      }
    }

    private class FunkyNullHarvester implements TransportStreamScanner {
      
      public FunkyNullHarvester() {
        
      }

      /** @see com.evtario.jmftoy.analysis.TransportStreamScanner#processGarbage(com.evtario.jmftoy.pi.PacketInterpreter) */
      @Override
      public void processGarbage(PacketInterpreter p) {
      }

      /** @see com.evtario.jmftoy.analysis.TransportStreamScanner#processTransportPacket(com.evtario.jmftoy.pi.MPEGTransportPacket, com.evtario.jmftoy.pi.ScanTransportPackets) */
      @Override
      public void processTransportPacket(MPEGTransportPacket pkt, ScanTransportPackets scanner) {
        /* Only NULL packets (PID 0x1FFF) are of interest */
        if (pkt.getPID() != 8191) {
          return;
        }
        try {
          ByteSequence payload = pkt.decoder.getPayloadBuffer();
          // Payloads filled entirely with 0xFF or entirely with 0x00 count as ordinary stuffing
          // and are not collected.
          if (HexDump.allOnes(payload)) {
            return;
          }
          if (HexDump.allZero(payload)) {
            return;
          }
          // The index is taken before the add so that it names the new packet's position for the
          // model notification. Any exception while reading the payload drops the packet silently.
          int idx = funkyNulls.size();
          funkyNulls.add(pkt);
          SwingThread.nodesWereInserted(model, suspiciousNullPackets, new int[] {idx});
        } catch (Exception e) {
        }
      }

      /** @see com.evtario.jmftoy.analysis.TransportStreamScanner#transportPostprocess() */
      @Override
      public void transportPostprocess() {
      }
      
    }

}
