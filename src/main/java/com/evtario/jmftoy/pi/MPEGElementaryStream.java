/*
 * Wraps a list of program-stream or PES packets as a tree node and lets the user pick, per stream
 * ID, how that stream's payload is decoded. A PacketWrapper scans the packets lazily, grouping
 * them by stream ID and feeding each newly seen ID into a PIDTreeSet, whose add creates or
 * refreshes the PIDTable shown in the readout. Choosing a StreamAction in that table calls
 * pidChanged, which builds a decoder node over the concatenated payload of that stream and
 * rebuilds the children. The static getPESPacket methods turn raw bytes into packet objects by
 * start code, carrying the MPEG-1/MPEG-2 flavor from each pack header to the PES packets that
 * follow it.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.GrepStreamByteSequence2;
import com.evtario.jmftoy.LazyReport;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.PIDTable;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.analysis.DiagnosticsPanel;
import com.evtario.jmftoy.analysis.PTSRate;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.ac3.AC3Stream;
import com.evtario.jmftoy.pi.audio.ADTSStream;
import com.evtario.jmftoy.pi.audio.AudioStream;
import com.evtario.jmftoy.pi.audio.LATMStream;
import com.evtario.jmftoy.pi.catalog.ProgramAssociationCatalog;
import com.evtario.jmftoy.pi.dvb.DVBA009Sequence;
import com.evtario.jmftoy.pi.h264.NALStream;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/** wrapper for a sequence of PES packets, which may belong to several streams;
 * each stream can be decoded as a chosen type */
public class MPEGElementaryStream extends ParentPacketInterpreter<PacketInterpreter> 
implements PIDTable.AdjustListener<Integer, MPEGElementaryStream.StreamAction>, MPEGFileNode {
	/**
	 * Decoder nodes keyed by stream ID; a null value means the stream is not decoded. The TreeMap
	 * keeps decoded children in ascending stream ID order.
	 */
	private TreeMap<Integer, PacketInterpreter> streamNodes= new TreeMap<Integer, PacketInterpreter>();
	
	/**
	 * Builds the decoder node for one stream ID, or returns null to show no decoder for it.
	 */
	public interface StreamAction { PacketInterpreter go(int streamID); }
	/**
	 * Returning null makes pidChanged store null, which redoChildren skips, so choosing this
	 * removes any decoder node for the stream.
	 */
	public static class DoNotDecodeStream implements StreamAction {
		public PacketInterpreter go(int pid) { return null; }
		public String toString() { return MPEGElementaryStream.likelyString(false) + "default"; }
	}
	/**
	 * Never flagged likely, since it applies to any stream.
	 */
	private class HexDumpStream implements StreamAction {
        public PacketInterpreter go(int streamID) { 
        	ByteSequence buffer= concatenateStream(streamID); 
        	return new HexDump("stream"+streamID, MPEGElementaryStream.this, buffer);
        }
		public String toString() { return MPEGElementaryStream.likelyString(false) + "hex dump"; }
	}
	private class VideoStream implements StreamAction {
		private boolean likely; 
		VideoStream(boolean likely) { this.likely = likely; }
        public PacketInterpreter go(int pid) { 
        	ByteSequence buffer= concatenateStream(pid); 
        	return new MPEGVideoStream(MPEGElementaryStream.this, buffer, model);
        }
		public String toString() { return MPEGElementaryStream.likelyString(likely) + "MPEG2 video"; }
	}
	private class MPEG4Stream implements StreamAction {
		private boolean likely; 
		MPEG4Stream(boolean likely) { this.likely = likely; }
        public PacketInterpreter go(int pid) {
        	ByteSequence buffer= concatenateStream(pid); 
        	return new NALStream(MPEGElementaryStream.this, buffer, model);
        }
		public String toString() { return MPEGElementaryStream.likelyString(likely) + "MPEG4 video"; }
	}
	private class VC1Stream implements StreamAction {
		private boolean likely; 
		VC1Stream(boolean likely) { this.likely = likely; }
        public PacketInterpreter go(int streamID) {
        	ByteSequence buffer= concatenateStream(streamID); 
        	return new com.evtario.jmftoy.pi.vc1.VC1Stream(MPEGElementaryStream.this, buffer, model);
        }
		public String toString() { return MPEGElementaryStream.likelyString(likely) + "VC1 video"; }
	}
	/**
	 * If decoding runs out of memory, the concatenated buffer is shown as a hex dump labelled with
	 * the error message instead.
	 */
	class MPEGAudioStreamAction implements StreamAction {
		boolean likely;
		MPEGAudioStreamAction(boolean likely) { this.likely= likely; }
		public PacketInterpreter go(int streamID) { 
        	ByteSequence buffer= concatenateStream(streamID); 
        	try {
                return new AudioStream(MPEGElementaryStream.this, buffer, model);
        	} catch (OutOfMemoryError e) {
        		e.printStackTrace();
        		return new HexDump(e.getMessage(),MPEGElementaryStream.this,  buffer);
        	}
		}
		public String toString() { return MPEGElementaryStream.likelyString(likely) + "MPEG audio stream"; }
	}
	private class AC3StreamAction implements StreamAction {
		private boolean likely; 
		AC3StreamAction(boolean likely) { this.likely = likely; }
        public PacketInterpreter go(int pid) {
        	ByteSequence buffer= concatenateStream(pid); 
        	try {
                return new AC3Stream(MPEGElementaryStream.this, buffer, model);
        	} catch (OutOfMemoryError e) {
        		e.printStackTrace();
        		return new HexDump(e.getMessage(),MPEGElementaryStream.this,  buffer);
        	}
        }
		public String toString() { return MPEGElementaryStream.likelyString(likely) + "AC-3 stream"; }
	}
	class ADTSStreamAction implements StreamAction {
		boolean likely;
		ADTSStreamAction(boolean likely) { this.likely= likely; }
		public PacketInterpreter go(int streamID) { 
        	ByteSequence buffer= concatenateStream(streamID); 
        	try {
                return new ADTSStream(MPEGElementaryStream.this, buffer, model);
        	} catch (OutOfMemoryError e) {
        		e.printStackTrace();
        		return new HexDump(e.getMessage(),MPEGElementaryStream.this,  buffer);
        	}
		}
		public String toString() { return MPEGElementaryStream.likelyString(likely) + "ADTS stream"; }
	}
	class LATMStreamAction implements StreamAction {
		boolean likely;
		LATMStreamAction(boolean likely) { this.likely= likely; }
		public PacketInterpreter go(int streamID) { 
        	ByteSequence buffer = concatenateStream(streamID); 
        	try {
                return new LATMStream(MPEGElementaryStream.this, buffer, model);
        	} catch (OutOfMemoryError e) {
        		e.printStackTrace();
        		return new HexDump(e.getMessage(),MPEGElementaryStream.this,  buffer);
        	}
		}
		public String toString() { return MPEGElementaryStream.likelyString(likely) + "LATM stream"; }
	}
	/**
	 * Unlike the other actions, this hands the decoder the packet iterator and the stream ID
	 * rather than a concatenated buffer; the concatenated buffer is built only for the
	 * out-of-memory hex dump fallback.
	 */
	class DVBA009StreamAction implements StreamAction {
		boolean likely;
		DVBA009StreamAction(boolean likely) { this.likely= likely; }
		public PacketInterpreter go(int streamID) { 
        	try {
                return new DVBA009Sequence(MPEGElementaryStream.this, pesiterator(), streamID,model);
        	} catch (OutOfMemoryError e) {
        		e.printStackTrace();
        		return new HexDump(e.getMessage(), MPEGElementaryStream.this, concatenateStream(streamID));
        	}
		}
		public String toString() { return likelyString(likely) + "DVB A009 subtitles"; }
	}
	/**
	 * Menu labels start with LIKELY_PREFIX when the type matches the stream or its program
	 * element, otherwise with UNLIKELY_PREFIX.
	 */
	public static final String LIKELY_PREFIX= "\u2605 ";
    public static final String UNLIKELY_PREFIX= "\u2003 ";
	public static String likelyString(boolean likely) { return likely ? LIKELY_PREFIX : UNLIKELY_PREFIX; }

	public enum Flavor { ISO13818, ISO11172 }
	
	/** decoding state carried from packet to packet; the pack header
	 * determines which flavor the following PES packets are decoded as */
	public static class State {
		/**
		 * Defaults to ISO13818, so PES packets seen before any pack header decode as PESPacket.
		 */
		public Flavor flavor= Flavor.ISO13818;
	}
		
	String label;
	PacketWrapper packets;
    ProgramAssociationCatalog pacat = null;
    Integer transportPID = null;
    private Component readout;
    DefaultTreeModel model;
    protected JPanel ptPlus;

    
    public MPEGElementaryStream(DefaultTreeModel model, TreeNode parent, List<Numbered>pes) { 
        this(model,parent,"elementary stream",pes);
    }
    public MPEGElementaryStream(DefaultTreeModel model, TreeNode parent, String label, List<Numbered>pes) { 
        this(model,parent,label,pes,null,null);
    }
    /**
     * pacat and pid may be null; when both are set, the type guesses in the menu come from the
     * program element for that PID instead of the stream ID ranges.
     */
    public MPEGElementaryStream(DefaultTreeModel model, TreeNode parent, String label, List<Numbered>pes, ProgramAssociationCatalog pacat, Integer pid) {
    	super(parent);
        this.model= model;
    	this.label= label;
        this.pacat= pacat;
        this.transportPID= pid;
    	// Must run before the PacketWrapper is built: it creates ptPlus, which setPidTable
    	// searches once stream IDs arrive, and diag, which is passed to the wrapper.
    	readout= constructReadout();
    	// The wrapper starts scanning in its constructor, and every new stream ID it finds goes
    	// through PIDTreeSet.add into setPidTable.
    	packets= new PacketWrapper(this, model, new PIDTreeSet(), pes, diag);
    	redoChildren();
    }

    /**
     * Decoded streams come first in stream ID order and the packet wrapper always last; the model
     * is told of the change so the tree redraws.
     */
    private void redoChildren() {
    	List<PacketInterpreter> al= new ArrayList<PacketInterpreter>();
    	for (PacketInterpreter pi : streamNodes.values()) {
    		if (pi != null) {
    			al.add(pi);
    		}
    	}
    	al.add(packets);
    	children= al;
    	if (model != null) {
    		model.nodeStructureChanged(this);
    	}
    }
    
	/**
	 * Each call takes a fresh iterator over the raw packets, so repeated calls each see the full
	 * packet list.
	 */
	public ByteSequence concatenateStream(int streamID) {
    	return new GrepStreamByteSequence2(streamID, pesiterator());
	}
	public void deactivate() { packets.deactivate(); }
	public Component getReadout() { return readout; }
    
	/** @param streamIDs the stream IDs seen so far */
    void setPidTable(Collection<Integer> streamIDs) {
        PIDTable<Integer,StreamAction> pt= findPIDTable(ptPlus);
    	if (pt == null) {
            pt = new PIDTable<Integer,StreamAction>
                (streamIDs, new PIDTable.MenuBuilder<Integer,StreamAction>() {
                    public StreamAction getDefaultAction() {
                        return new DoNotDecodeStream(); 
                    }
                    // Without a program element, the flags come from the stream ID range alone, so
                    // for a video ID all three video types are marked likely and for an audio ID
                    // all four audio types are.
                    public StreamAction[] menuOptions(Integer streamID) {
                    	ProgramMapTableDecoder.ProgramElementDescriptor elt = null;
                    	if (pacat != null) {
                    		elt= pacat.findProgramElement(transportPID);
                    	}
                    	boolean mpeg2_video = null==elt ? PESPacket.isVideoStreamID(streamID) : elt.isMPEG12();
                    	boolean h264_video = null==elt ? PESPacket.isVideoStreamID(streamID) : elt.isH264();
                    	boolean vc1_video = null==elt ? PESPacket.isVideoStreamID(streamID) : elt.isVC1();
                    	boolean mpeg_audio = null==elt ? PESPacket.isAudioStreamID(streamID) : elt.isMPEGAudio();
                    	boolean ac3_audio = null==elt ? PESPacket.isAudioStreamID(streamID) : elt.isAC3();
                    	boolean adts = null==elt ? PESPacket.isAudioStreamID(streamID) : elt.isAAC();
                    	boolean heaac = null==elt ? PESPacket.isAudioStreamID(streamID) : elt.isHEAAC();
                        // DVB A009 subtitles are never marked likely, having no stream ID or
                        // element test here.
                        return new StreamAction[] {
                                new DoNotDecodeStream(), 
                                new HexDumpStream(),
                                new VideoStream(mpeg2_video),
                                new MPEG4Stream(h264_video),
                                new VC1Stream(vc1_video),
                                new MPEGAudioStreamAction(mpeg_audio),
                                new AC3StreamAction(ac3_audio),
                                new ADTSStreamAction(adts),
                                new LATMStreamAction(heaac),
                                new DVBA009StreamAction(false),
                        };
                        }
                }, 
                this,
                Arrays.asList(new PIDTable.ButtonCallback[] { new SavePayloadCallback() })
                );
    		// The table sits inside a JScrollPane, which is why findPIDTable descends into scroll
    		// panes and viewports.
    		ptPlus.add(new JScrollPane(pt), BorderLayout.CENTER);
    		ptPlus.invalidate();
    		ptPlus.validate();
    	} else {
    		pt.refresh(streamIDs);
    	}
    }
    /** finds first component of class PIDTable within Container parent */
    public static PIDTable findPIDTable(Container parent) {
    	Component childs[]= parent.getComponents();
    	for (Component child : childs) {
    		if (child instanceof PIDTable) {
    			return (PIDTable)child;
    		}
    		if (child instanceof javax.swing.JScrollPane || child instanceof javax.swing.JViewport) {
    			PIDTable rval= findPIDTable((Container)child);
    			if (rval != null)
    				return rval;
    		}
    	}
    	return null;
    }
    
	/**
	 * Sets ptPlus and diag as side effects. The PTS tab is a LazyReport whose generator runs a
	 * PTSRate analysis over a fresh packet iterator when the report is produced.
	 */
	private Component constructReadout() {
		this.ptPlus = new JPanel(new BorderLayout());
    	ptPlus.add(scrolledText(Messages.getString("MPEGElementaryStream.4")), BorderLayout.SOUTH);
    	LazyReport PTS= new LazyReport(new LazyReport.Generator() {
            public void go(PrintWriter ps) throws Exception {
                PTSRate x= new PTSRate();
                x.analyze(MPEGElementaryStream.this.pesiterator());
                x.report(ps);
            }
    	}, Messages.getString("MPEGElementaryStream.0")); //$NON-NLS-1$
        this.diag = new DiagnosticsPanel();
    	JTabbedPane tabs= new JTabbedPane();
    	tabs.addTab(Messages.getString("MPEGElementaryStream.1"), ptPlus); //$NON-NLS-1$
    	tabs.addTab(Messages.getString("MPEGElementaryStream.2"), PTS); //$NON-NLS-1$
        tabs.addTab("errors", diag);
    	return tabs;
	}
    protected DiagnosticsPanel diag;

    private Iterator<Numbered> pesiterator(){ 
        return packets.getPackets(); 
    }

    /**
     * Builds the new node before replacing the old one; the old node is deactivated when it is an
     * MPEGFileNode, then the children are rebuilt.
     */
    public void pidChanged(Integer pid, StreamAction action) {
    	PacketInterpreter old= streamNodes.put(pid, action.go(pid));
        if (null != old && old instanceof MPEGFileNode) {
            MPEGFileNode cu= (MPEGFileNode) old;
            cu.deactivate();
        }
        redoChildren();
    }

    public String treeLabel() { return label; }

    /** wrapper for packets to delay parsing until drawn */
    public static class PacketWrapper extends ParentPacketInterpreter {
        TreeSet<Integer> streamIDs;
        private boolean truncated= false; 
        Iterable<Numbered> rawPackets;
        public Map<Integer,LazyPacketTreeBuilder> perstreamID= new TreeMap<Integer,LazyPacketTreeBuilder>();
        protected LazyMultiTreeBuilder builder;
        protected DiagnosticSink diagSink;

        /**
         * builder.start() comes last, after streamIDs and diagSink are set, because the per-packet
         * callback uses both.
         */
        public PacketWrapper(TreeNode parent, final DefaultTreeModel model, TreeSet<Integer> streamIDs, List<Numbered> rawPackets, DiagnosticSink diag) {
        	super(parent);
        	this.rawPackets= rawPackets;
            children= new ArrayList<PacketInterpreter>();
            this.streamIDs = streamIDs;
            this.diagSink= diag;
            // PES and ISO 11172 packets are keyed by their stream ID. Pack and system headers are
            // keyed by dec.integer(24,8), the same fourth byte that getPESPacket_ reads as the
            // start code. Any other packet type gets a null key.
            LazyMultiTreeBuilder.KeyCallback<Numbered, Integer> keyCallback = new LazyMultiTreeBuilder.KeyCallback<Numbered, Integer>() {
                public Integer getKey(Numbered pkt) {
        			if (pkt instanceof PESPacket) {
        				PESPacket pes= (PESPacket) pkt;
        				return pes.getStreamID();
        			} else if (pkt instanceof Packet11172) {
        				Packet11172 pes= (Packet11172) pkt;
        				return pes.getStreamID();
        			} else if (pkt instanceof ProgramStreamPack) {
        				ProgramStreamPack psPack = (ProgramStreamPack) pkt;
        				return psPack.dec.integer(24,8);
        			} else if (pkt instanceof ProgramStreamPackHeader) {
        				ProgramStreamPackHeader psPack = (ProgramStreamPackHeader) pkt;
        				return psPack.dec.integer(24,8);
        			} else if (pkt instanceof ProgramStreamSystemHeader) {
        				ProgramStreamSystemHeader psSys= (ProgramStreamSystemHeader) pkt;
        				return psSys.dec.integer(24,8);
        			} else {
        			    return null;
        			}
                }
    			public String labelFor(Integer key) {
    				return "stream "+key; //$NON-NLS-1$
    			}
            };
        	builder= new LazyMultiTreeBuilder(this,rawPackets, children, model, "scanning as PES", keyCallback) { //$NON-NLS-1$
                // After the base class places the packet, its stream ID is recorded and it is
                // scanned for errors, so IDs and diagnostics grow as scanning proceeds.
                public void perPacketCallback(Numbered pkt) {
                	super.perPacketCallback(pkt);
                    PacketWrapper.this.addToPerStream(pkt);
                	diagnoseErrors(pkt);
                }
        		// Marks the wrapper truncated so treeLabel shows that scanning stopped early.
        		public void outOfMemoryCallback() {
        			super.outOfMemoryCallback();
        			PacketWrapper.this.truncated= true;
        		}
        	};
        	builder.start();
        }
        /**
         * IOExceptions are printed rather than rethrown, so one bad packet does not stop the scan.
         */
        protected void diagnoseErrors(Numbered pkt) {
        	try {
                if (null != diagSink && pkt instanceof SelfDiagnosing) {
        			SelfDiagnosing sdpkt = (SelfDiagnosing) pkt;
        			sdpkt.scanForErrors(diagSink);
        		}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        /**
         * Only PES and ISO 11172 packets add stream IDs; pack and system headers never reach the
         * PID table. With a PIDTreeSet, the first sighting of an ID refreshes the table.
         */
        protected void addToPerStream(Numbered pkt) {
			if (pkt instanceof PESPacket) {
                PESPacket pes= (PESPacket) pkt;
                int streamID= pes.decoder.getStreamID();
                this.streamIDs.add(streamID);
			} else if (pkt instanceof Packet11172) {
                Packet11172 p2= (Packet11172) pkt;
                int streamID= p2.getStreamID();
                this.streamIDs.add(streamID);
			}
        }
        public Iterator<Numbered> getPackets() {
            return rawPackets.iterator();
        }
        public Component getReadout() { return scrolledText(getReadoutMessage()); }
        /**
         * Lists the stream IDs found so far, so the text depends on how far the scan has reached
         * when the readout is built.
         */
        protected String getReadoutMessage() {
            StringBuffer buf= new StringBuffer();
            buf.append(MessageFormat.format(
                    Messages.getString("MPEGElementaryStream.23"), //$NON-NLS-1$
                    Util.join(streamIDs, ", ")));
            return buf.toString();
        }
        public String treeLabel() { return "packets [?"+(truncated?" truncated":"")+']'; } //$NON-NLS-1$ //$NON-NLS-2$
        public long getLength() {
          throw new UnsupportedOperationException("getLength is ephemeral()");
        }
        public void deactivate() {
            builder.deactivate();
        }
    }

    /* set of stream IDs that refreshes the PID table whenever a new ID is added */
    private class PIDTreeSet extends TreeSet {
        public boolean add(Object o) {
            boolean rval= super.add(o);
            if (rval) { setPidTable(this); }
            return rval;
        }
        public Object clone() { super.clone(); throw new UnsupportedOperationException("blam"); }
    }

    /**
     * Adds a save button to each table row that writes that stream's concatenated payload to a
     * chosen file.
     */
    private class SavePayloadCallback implements PIDTable.ButtonCallback<Integer> {
		public String getTitle() { return "file"; }
		public String getLabel() { return "save"; }
		public void fire(Integer streamID) {
            dialogSaveBuffer(readout, new GrepStreamByteSequence2(streamID, pesiterator()));
		}
    }

    /**
     * Returns without writing when the chooser is cancelled or closed; a failed write is reported
     * in an error dialog rather than thrown.
     */
    public static void dialogSaveBuffer(Component parentComponent, ByteSequence buffer) {
        JFileChooser fc = new JFileChooser();
        int code= fc.showSaveDialog(parentComponent);
        if (code != JFileChooser.APPROVE_OPTION) { return; }
        try {
        	AbstractByteSequence.saveStreamTo(buffer, fc.getSelectedFile());
        } catch (java.io.IOException e) {
            JOptionPane.showMessageDialog(parentComponent, e.getLocalizedMessage(), "save failed", JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
        }
    }
    
    /**
     * Uses -1 as the packet number when none is known.
     */
    public static PacketInterpreter getPESPacket(TreeNode parent, ByteSequence buffer, State state) {
        return getPESPacket(parent, buffer, -1, state);
    }
    
    /**
     * Never throws on bad input: any decoding exception turns the bytes into a BogusPacket.
     */
    public static Numbered getPESPacket(TreeNode parent, ByteSequence buffer, long packetNumber, State state) {
        Numbered pkt;
        try {
            pkt= getPESPacket_(parent, buffer, packetNumber, state);
        } catch (Exception e) {
            // kludge: skip the undecodable bytes up to the next start code
            long i= 4+Util.findNextStartCode(new ShiftedSequence(buffer, 4));
            // When bytes remain past i+4, the bogus packet gets buffer.shrunk(i), ending where the
            // next start code begins; otherwise the whole buffer is taken.
            if (buffer.hasByteAt(i+4)) {
                try {
                    pkt= new BogusPacket(e.getMessage(), parent, buffer.shrunk(i), packetNumber);
                } catch (DecodeException e1) {
                    throw new UndeclaredThrowableException(e1,"inconceivable");
                }
            } else {
                pkt= new BogusPacket(e.getMessage(), parent, buffer, packetNumber);
                System.out.println("final kludge"+i);
            }
        }
        return pkt;
    }

    public static Numbered getPESPacket_(TreeNode parent, ByteSequence buffer, long packetNumber, State state) 
    throws DecodeException, IOException {
        return getPESPacket_(parent, buffer, packetNumber, state, null);
    }
    /**
     * Byte 3 is the stream ID or start code after the 00 00 01 prefix. Codes 0xbc and up are PES
     * packets decoded by the current flavor; 0xba, 0xbb and 0xb9 are pack, system header and end
     * code; any other code throws.
     */
    public static Numbered getPESPacket_(TreeNode parent, ByteSequence buffer, long packetNumber, State state, Object magic) 
    throws DecodeException, IOException {
        Numbered pkt;
        int startCode= buffer.getUnsignedByte(3);
        if (isPESPacketCode(startCode)) {
            if (state.flavor == Flavor.ISO13818) {
                pkt= new PESPacket(parent, buffer, packetNumber, magic);
            } else {
                pkt= new Packet11172(parent, buffer, packetNumber, magic);
            }
        } else if (startCode == 0xba) { // program stream pack
            CommonDecoder tmp= new CommonDecoder(buffer);
            // Per ISO 13818-1 and 11172-1, an MPEG-2 pack header has '01' right after the start
            // code and an MPEG-1 pack has '0010'; the choice sets the flavor for the PES packets
            // that follow.
            if (1 == tmp.integer( 32, 2)) {
                pkt= new ProgramStreamPackHeader(parent, buffer, packetNumber);
                state.flavor = Flavor.ISO13818;
            } else if (2 == tmp.integer(32, 4)) {
                pkt= new ProgramStreamPack(parent, buffer, packetNumber);
                state.flavor = Flavor.ISO11172;
            } else {
                throw new DecodeException("I do not know which version of the pack_header this is");
            }
        } else if (startCode ==  0xbb) { // program stream system header
            pkt= new ProgramStreamSystemHeader(parent, buffer, packetNumber);
        } else if (startCode == 0xb9) { // program stream end code 
            pkt= new ProgramEndCode(parent, buffer, packetNumber);
        } else {
            throw new DecodeException("unrecognized start code"+startCode, buffer);
        }
        return pkt;
    }
    /**
     * Excludes pack (0xba), system header (0xbb) and end code (0xb9), which getPESPacket_ handles
     * separately.
     */
    public static boolean isPESPacketCode(int startCode) { return startCode >= 0xbc; }
    /**
     * Covers PES packets plus pack and system headers, but not the end code 0xb9.
     */
    public static boolean isPESPackOrSys(int startCode) { return startCode >= 0xba; }
    
    /**
     * The stream has no fixed length since its packets are scanned lazily, so the call always
     * throws.
     */
    public long getLength() {
      throw new UnsupportedOperationException("getLength is ephemeral");
    }
}
