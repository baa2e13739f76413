/*
 * Decodes an SDB active channel list from a byte buffer at construction and renders it as header
 * fields, a frequencies table and a channels table, stacked in a scroll pane above a hex view. Two
 * static maps, built once when the class loads, hold explainers keyed by column header. These add
 * a readable name to the numeric modulation, audio and video codes in those tables. The tree label
 * carries the TSID group id.
 */
package com.evtario.jmftoy.pi.sdv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.sdv.SDBActiveChannelListDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;
import com.evtario.jmftoy.pi.TableToys;

import java.awt.Component;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.tree.TreeNode;

public class SDBActiveChannelList extends LeafPacketInterpreter {

	/**
	 * These initialisers call the factory methods below when the class loads, and every instance
	 * shares the resulting maps.
	 */
	protected static final Map<String, TableToys.Explainer<Object>> channelExplanations=channelExplanations_();
	protected static final Map<String, TableToys.Explainer<Object>> frequencyExplanations=frequencyExplanations_();
	public static final String DESCRIPTION="SDB active channel list";
	public SDBActiveChannelListDecoder dec;
	
	public SDBActiveChannelList(TreeNode parent, ByteSequence buffer) throws DecodeException {
		super(parent);
		// Decoding happens here, so a DecodeException leaves no node constructed.
		this.dec=new SDBActiveChannelListDecoder(buffer);
	}

	public long getLength() {
		return dec.getLength();
	}
	public Component getReadout() {
		StringBuffer msg=new StringBuffer();
		msg.append("SDB active channel list\n===\n");
		msg.append(
				report(dec, "tsid group id")
				+ report(dec, "message format version")
				+ report(dec, "sequence no")
				+ report(dec, "total message segments")
				+ report(dec, "message segment index")
				+ report(dec, "UTC date time")
				+ report(dec, "current channel count")
				+ report(dec, "frequency count")
				);
		Box b=Box.createVerticalBox();
		b.add(scrolledText(msg));
		b.add(TableToys.simpleTable(
				dec.getFrequencies(),
				new String[] { "modulation mode", "frequency", "TSID" },
				"frequencies",
				frequencyExplanations
			));
		b.add(TableToys.simpleTable(
				dec.getChannels(),
				new String[] { "TTL", "source ID", "CA system ID", "freq index", "audio encoding", "video encoding", "program number" },
				"channels",
				channelExplanations
			));
		return
			topAndBottom(
				new JScrollPane(b),
				new JScrollPane(new HexTextPane(dec.buffer))
				);
	}
	public void printReport(PrintWriter pw) {
	}
	@Override
	public String treeLabel() {
		// For group id 7 the label reads "SDB active channel list .7".
		return DESCRIPTION + " ." + dec.getTsidGroupId();
	}
	/**
	 * Only the "modulation mode" column gets an explainer. The cell value must be an Integer: 1
	 * becomes "1 (QAM 256)", and codes above 2 read as reserved.
	 */
	public static Map<String,TableToys.Explainer<Object>> frequencyExplanations_() {
		HashMap<String,TableToys.Explainer<Object>> rval=new HashMap<String,TableToys.Explainer<Object>>();
		rval.put("modulation mode", new TableToys.Explainer<Object>() {
			@Override
			public String explain(Object in) {
				Integer mm=(Integer)in;
				switch(mm) {
				case 0: return mm + " (QAM 64)";
				case 1: return mm + " (QAM 256)";
				case 2: return mm + " (QAM 1024)";
				default: return mm + " (reserved)";
				}
			}
		});
		return rval;
	}
	/**
	 * The audio and video columns each get an explainer over Integer codes; for example, audio 1
	 * yields "1 (AAC)" and video 0 yields "0 (MPEG-2)".
	 */
	public static Map<String,TableToys.Explainer<Object>> channelExplanations_() {
		HashMap<String,TableToys.Explainer<Object>> rval=new HashMap<String,TableToys.Explainer<Object>>();
		rval.put("audio encoding", new TableToys.Explainer<Object>() {
			@Override
			public String explain(Object in) {
				Integer am=(Integer)in;
				switch(am) {
				case 0: return am + " (AC3)";
				case 1: return am + " (AAC)";
				case 2: return am + " (MP3)";
				default: return am + " (reserved)";
				}
			}
		});
		rval.put("video encoding", new TableToys.Explainer<Object>() {
			@Override
			public String explain(Object in) {
				Integer vm=(Integer)in;
				switch(vm) {
				case 0: return vm + " (MPEG-2)";
				case 1: return vm + " (H.264)";
				case 2: return vm + " (VC-1)";
				default: return vm + " (reserved)";
				}
			}
		});
		return rval;
	}
}
