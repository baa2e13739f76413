package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.decoders.h264.ATSC1DataDecoder;
import com.evtario.jmftoy.decoders.h264.SEIDirecTVCaptionsDecoder;
import com.evtario.jmftoy.pi.FrobbableParentPacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.video.CEA708DTVSequence;
import com.evtario.jmftoy.pi.video.CEA708Line21Sequence;
import com.evtario.jmftoy.pi.video.CaptionStyledDocument;
import com.evtario.jmftoy.pi.video.SCTE20Sequence;
import com.evtario.jmftoy.seeker.LazyByteSequence;

import java.awt.Component;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class H264CaptionSequence extends ParentPacketInterpreter implements MPEGFileNode, FrobbableParentPacketInterpreter  {
	public static final String DESCRIPTION = "ATSC 53 captions";
	protected DefaultStyledDocument line21Doc;
	public final ByteSequence line21Buffer;
	protected DefaultStyledDocument dtvDoc;
	protected Thread scanner;
	protected boolean deactivated = false;

	public H264CaptionSequence(TreeNode parent,
	                           final Iterable<PacketInterpreter> rawPackets,
	                           final DefaultTreeModel model) {
		super(parent);
		children = new ArrayList();
		line21Doc = new DefaultStyledDocument();
		CaptionStyledDocument.fabricateStyles(line21Doc);
		// Line21Buffer takes its own iterator from rawPackets and reads independently of the
		// scanner thread, so rawPackets must support more than one iteration.
		line21Buffer = new Line21Buffer(rawPackets);
		dtvDoc = new DefaultStyledDocument();
		CaptionStyledDocument.fabricateStyles(dtvDoc);
		// The scanner starts during construction, so the documents fill while the UI runs and a
		// readout may show partial text. As a daemon thread it does not keep the JVM alive.
		scanner = new Thread(new Runnable() {
			public void run() {
				addPacketsToLog(rawPackets, model);
			}
		});
		scanner.setPriority(SCTE20Sequence.CAPTION_SCAN_PRIORITY);
		scanner.setDaemon(true);
		scanner.start(); // XXX does this guy *need* to be a daemon?
	}

	public long getLength() {
		// Has no bytes of its own; the caption bytes belong to the SEI packets.
		return 0;
	}

	public Component getReadout() {
		JTabbedPane rval = new JTabbedPane();
		rval.addTab("line 21", scrolledDocumentWithHex(line21Doc, line21Buffer));
		rval.addTab("DTV", scrolledDocument(dtvDoc));
		return rval;
	}

	public String treeLabel() {
		return DESCRIPTION;
	}

	public void deactivate() {
		deactivated = true;
	}

	public void addChild(PacketInterpreter child, DefaultTreeModel model) {
		addChild_(child, model);
	}

	private void addPacketsToLog(Iterable<PacketInterpreter> rawPackets, DefaultTreeModel model) {
		CEA708Line21Sequence.ScannerContext ctx21 = new CEA708Line21Sequence.ScannerContext(line21Doc);
		CEA708DTVSequence.ScannerContext ctxDTV = new CEA708DTVSequence.ScannerContext(this, model, dtvDoc);
		// SEIs are fed to the contexts in the groups and order that SEIReorderedIterator yields.
		Iterator<List<SEI>> iter = new SEIReorderedIterator(rawPackets.iterator());
		while (iter.hasNext()) {
			List<SEI> multi = iter.next();
			for (SEI sei : multi) {
				for (int i = 0; i < sei.getChildCount(); i++) {
					PacketInterpreter pi = (PacketInterpreter) sei.getChildAt(i);
					parseSEIChild(pi, ctx21, ctxDTV);
				}
			}
		}
		// Both contexts are flushed only after the whole stream has been consumed.
		ctx21.finish();
		ctxDTV.finished();
	}

	public static void parseSEIChild(PacketInterpreter pi,
	                                 final CEA708Line21Sequence.ScannerContext ctx21,
	                                 final CEA708DTVSequence.ScannerContext ctxDTV) {
		// Only ATSC1Data and SEIDirecTVCaptions children carry captions; any other child is
		// ignored.
		if (pi instanceof ATSC1Data) {
			ATSC1DataDecoder dec = ((ATSC1Data) pi).dec;
			addATSC1(ctx21, ctxDTV, dec);
		} else if (pi instanceof SEIDirecTVCaptions) {
			SEIDirecTVCaptionsDecoder dec = ((SEIDirecTVCaptions) pi).dec;
			addDirecTV(dec, ctx21, ctxDTV);
		}
	}

	public static void debugPacket(PacketInterpreter pi) {
		System.out.println(pi.getClass());
	}

	public static void addDirecTV(SEIDirecTVCaptionsDecoder dec,
	                              final CEA708Line21Sequence.ScannerContext ctx21,
	                              final CEA708DTVSequence.ScannerContext ctxDTV) {
		for (int i = 0; i < dec.ccCount; i++) {
			if (dec.getCCValid(i)) {
				switch (dec.getCCType(i)) {
					case 0: // NTSC line 21 field 1 captions
						ctx21.addPair(dec.getCCData1(i), dec.getCCData2(i));
						break;
					case 1: // NTSC line 21 field 2 captions
						ctx21.addPair(dec.getCCData1(i), dec.getCCData2(i));
						break;
					case 2: // DTVCC channel packet data
						ctxDTV.addData(dec.getCCData1(i), dec.getCCData2(i));
						break;
					case 3: // DTVCC channel packet start
						ctxDTV.packetStart();
						ctxDTV.addData(dec.getCCData1(i), dec.getCCData2(i));
						break;
				}
			}
		}
	}

	public static void addATSC1(CEA708Line21Sequence.ScannerContext ctx21,
	                            final CEA708DTVSequence.ScannerContext ctxDTV,
	                            ATSC1DataDecoder dec) {
		// Same dispatch as addDirecTV. Type 3 opens a new DTVCC packet before its own pair is
		// added.
		int n = dec.ccCount;
		for (int i = 0; i < n; i++) {
			if (dec.getCCValid(i)) {
				switch (dec.getCCType(i)) {
					case 0: // NTSC line 21 field 1 captions
						ctx21.addPair(dec.getCCData1(i), dec.getCCData2(i));
						break;
					case 1: // NTSC line 21 field 2 captions
						ctx21.addPair(dec.getCCData1(i), dec.getCCData2(i));
						break;
					case 2: // DTVCC channel packet data
						ctxDTV.addData(dec.getCCData1(i), dec.getCCData2(i));
						break;
					case 3: // DTVCC channel packet start
						ctxDTV.packetStart();
						ctxDTV.addData(dec.getCCData1(i), dec.getCCData2(i));
						break;
				}
			}
		}
	}

	/**
	 * Byte sequence that pulls line 21 caption data out of an H.264 stream.
	 */
	public static class Line21Buffer extends LazyByteSequence {
		private Iterator<PacketInterpreter> base;

		public Line21Buffer(final Iterable<PacketInterpreter> rawPackets) {
			base = rawPackets.iterator();
		}

		/**
		 * Given a child packet of an SEI in the H264 stream, extract any line 21
		 * caption data.
		 * @param pi child packet of an SEI
		 * @return the extracted line 21 bytes, or null if there are none
		 */
		public static ByteSequence extractFromSEIChild(PacketInterpreter pi) {
			if (pi instanceof ATSC1Data) {
				ATSC1DataDecoder dec = ((ATSC1Data) pi).dec;
				// Sized for the worst case of two bytes per entry; soFar counts how many are
				// actually used.
				byte[] tmp = new byte[2 * dec.getCcCount()];
				int soFar = 0;
				for (int i = 0; i < dec.getCcCount(); i++) {
					if (dec.getCCValid(i)) {
						switch (dec.getCCType(i)) {
							case 0: // NTSC line 21 field 1 captions
							case 1: // NTSC line 21 field 2 captions
								// Clears the top bit of each byte, for example 0xC1 becomes 0x41.
								tmp[soFar++] = (byte)(dec.getCCData1(i) & 0x7F); // XXX wonder if needs parity?
								tmp[soFar++] = (byte)(dec.getCCData2(i) & 0x7f);
								break;
						}
					}
				}
				if (soFar > 0) {
					return new ByteArraySequence(tmp, 0, soFar, soFar < tmp.length);
				}
			} else if (pi instanceof SEIDirecTVCaptions) {
				SEIDirecTVCaptionsDecoder dec = ((SEIDirecTVCaptions) pi).dec;
				byte[] tmp = new byte[2 * dec.ccCount];
				int soFar = 0;
				for (int i = 0; i < dec.ccCount; i++) {
					if (dec.getCCValid(i)) {
						switch (dec.getCCType(i)) {
							case 0: // NTSC line 21 field 1 captions
							case 1: // NTSC line 21 field 2 captions
								tmp[soFar++] = (byte)(dec.getCCData1(i) & 0x7F); // XXX wonder if needs parity?
								tmp[soFar++] = (byte)(dec.getCCData2(i) & 0x7f);
								break;
						}
					}
				}
				if (soFar > 0) {
					return new ByteArraySequence(tmp, 0, soFar, soFar < tmp.length);
				}
			}
			return null;
		}

		/**
		 * Reads from the kind of packets in the H264 stream that can be a *source* of caption
		 * data. For each such packet it returns extracted bytes. Packets not involved in captions
		 * are just skipped over.
		 * @return Extracted line 21 byte sequence
		 * @throws IOException If H264 stream runs out before it finds any more interesting packets
		 */
		protected ByteSequence anotherBuffer() throws IOException {
			// Each call returns the bytes of at most one SEI child: the first one that yields any.
			while (base.hasNext()) {
				PacketInterpreter pi = base.next();
				if (pi instanceof SEI) {
					SEI sei = (SEI) pi;
					for (int i = 0; i < sei.getChildCount(); i++) {
						ByteSequence rval = extractFromSEIChild((PacketInterpreter) sei.getChildAt(i));
						if (rval != null) {
							return rval;
						}
					}
				}
			}
			throw new EOFException("ran out of packets");
		}
	}
}
