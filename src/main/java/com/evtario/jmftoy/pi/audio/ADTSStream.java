/*
 * Parent node for an ADTS stream. It builds a lazy list of frames and, still inside the
 * constructor, renders the fixed header of the first real frame. It then starts a
 * LazyPacketTreeBuilder thread that fills children from the same list. getReadout shows the
 * summary it stored.
 */
package com.evtario.jmftoy.pi.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.LazyPacketTreeBuilder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class ADTSStream  extends ParentPacketInterpreter {
	public static final String DESCRIPTION="ADTS stream";

	public ADTSStream(TreeNode parent, ByteSequence buffer, DefaultTreeModel model) {
		super(parent);
		LazyADTSList packets=new LazyADTSList(this, buffer);
		// This runs on the caller's thread before the builder thread starts, so the first frames
		// are parsed here.
		ADTSReport=reportFirstFrame(packets);
		children=new ArrayList<>();
		Thread t=new LazyPacketTreeBuilder<PacketInterpreter.Numbered>(this, packets, children, model, "scan AAC");
		t.start();
	}

	String ADTSReport;
	
	/**
	 * Bogus packets are skipped, and the first other packet is cast to ADTSFrame. Any Throwable,
	 * including a failed cast, comes back as its stack trace text instead of propagating.
	 */
	public static String reportFirstFrame(Iterable<PacketInterpreter.Numbered> packets)
	{
		try{
			Iterator<PacketInterpreter.Numbered> it=packets.iterator();
			PacketInterpreter.Numbered pi;
			while(it.hasNext())	{
				pi=it.next();
				if (pi instanceof BogusPacket)
					continue;
				ADTSFrame frame=(ADTSFrame)pi;
				return frame.reportFixed();
			}
			return "no ADTS frames";
		} catch (Throwable e) {
			return ExceptionPanel.stringStackTrace(e);
		}
	}
	
	@Override
	public long getLength() {
		// The stream node reports a length of zero instead of its buffer size.
		return 0;
	}

	@Override
	public Component getReadout() {
		StringBuffer msg=new StringBuffer();
		msg.append("ADTS stream\n===\n");
		msg.append(ADTSReport);
		return scrolledText(msg);
	}

	@Override
	public String treeLabel() {
		return "ADTS stream";
	}

}
